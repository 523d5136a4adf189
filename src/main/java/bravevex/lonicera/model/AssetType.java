/*
 * Names the three figures a net-worth view can show, each with a stable integer code. fromCode
 * turns a code back into a constant, getName turns a constant into a localized label, and
 * NetWorthSeries uses the constant to choose which series to return.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Resources;

import com.buxiang.jizhang.R;

/**
 * 资产类型
 */
public enum AssetType {
    /**
     * 净资产=资产-欠款
     */
    NET(1),
    /**
     * 资产
     */
    TOTAL(2),
    /**
     * 欠款=负债
     */
    DEBT(3);

    public final int code;

    AssetType(int code) {
        this.code = code;
    }

    /**
     * Accepts only 1, 2 or 3; any other code, such as one read from stored data, throws
     * IllegalArgumentException.
     */
    public static AssetType fromCode(int code) {
        switch (code) {
            case 1:
                return NET;
            case 2:
                return TOTAL;
            case 3:
                return DEBT;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public String getName(Context context) {
        Resources resources = context.getResources();
        switch (this.code) {
            case 1:
                return resources.getString(R.string.app_net_assets);
            case 2:
                return resources.getString(R.string.app_assets);
            case 3:
                return resources.getString(R.string.app_debt);
            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }
}
