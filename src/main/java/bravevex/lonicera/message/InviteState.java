/*
 * Lists the states an invitation can be in, each with a fixed integer code from 1 to 4, and maps
 * codes back to states. It also fetches a display label from a localized string array resource.
 */
package bravevex.lonicera.message;

import android.content.Context;

import com.buxiang.jizhang.R;

public enum InviteState {

    NEW(1),

    ACCEPTED(2),

    REFUSED(3),

    INVLIAD(4);

    public final int value;

    private InviteState(int value) {
        this.value = value;
    }

    /**
     * Any code outside 1 to 4 throws instead of returning null.
     */
    public static InviteState fromValue(int value) {
        switch (value) {
            case 1:
                return NEW;
            case 2:
                return ACCEPTED;
            case 3:
                return REFUSED;
            case 4:
                return INVLIAD;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    /**
     * The code doubles as a one-based array position, so REFUSED (3) reads element 2; the resource
     * needs at least four entries.
     */
    public String getText(Context context) {
        String[] array = context.getResources().getStringArray(R.array.accountbook_invite_message_state);
        return array[value - 1];
    }
}
