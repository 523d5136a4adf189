/*
 * Serializable record of a borrowing, lending or reimbursement, with amount, remaining balance,
 * due time and settled flag. TransferType maps codes 1 to 3 to these kinds and yields two
 * localized names for each, one for the transfer itself and one for its project or form. The full
 * constructor stamps the creation time from the clock and keeps a seconds copy alongside it;
 * toString yields the name.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

import java.io.Serializable;

public class Transfer implements Serializable {

    public enum TransferType {

        /**
         * 借入
         */
        BORROWING(1),

        /**
         * 借出
         */
        LENDING(2),

        /**
         * 报销
         */
        REIMBURSEMENT(3);

        public final int value;

        TransferType(int value) {
            this.value = value;
        }

        /**
         * Throws IllegalArgumentException for any code other than 1, 2 or 3.
         */
        public static TransferType fromValue(int value) {
            switch (value) {
                case 1:
                    return BORROWING;
                case 2:
                    return LENDING;
                case 3:
                    return REIMBURSEMENT;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }

        public String getTransferName(Context context) {
            String transferName;
            switch (value) {
                case 1:
                    transferName = context.getString(R.string.app_transfer_borrowing);
                    break;
                case 2:
                    transferName = context.getString(R.string.app_transfer_lending);
                    break;
                case 3:
                    transferName = context.getString(R.string.app_transfer_reimbursement);
                    break;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }

            return transferName;
        }

        /**
         * Reimbursement takes its name from app_reimbursement_form, unlike the project strings of
         * the other two kinds.
         */
        public String getProjectName(Context context) {
            String projectName;
            switch (value) {
                case 1:
                    projectName = context.getString(R.string.app_borrowing_project);
                    break;
                case 2:
                    projectName = context.getString(R.string.app_lending_project);
                    break;
                case 3:
                    projectName = context.getString(R.string.app_reimbursement_form);
                    break;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }

            return projectName;
        }

    }

    public long id;

    public String name;

    public String note;

    public double amount;

    public double remaining;

    /**
     * Field defaults leave a no-argument instance visible, of type BORROWING and unsettled.
     */
    public Visibility visibility = Visibility.VISIBLE;

    public TransferType type = TransferType.BORROWING;

    public long endTime;

    public boolean settled = false;

    public long createTime;

    public int createTimeSeconds;

    public Transfer() {
    }

    /**
     * Leaves amount and remaining at 0 and note null for the caller to fill.
     */
    public Transfer(long id, String name, TransferType type, long endTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.endTime = endTime;
        createTime = System.currentTimeMillis();
        visibility = Visibility.VISIBLE;
        settled = false;
        // Integer division drops the milliseconds: a createTime of 5,500 gives 5. The int cast
        // holds only while the seconds stay below 2,147,483,647.
        createTimeSeconds = (int) (createTime / 1000);
    }

    public boolean hasOutstanding() {
        return settled && Math.abs(remaining) > 1e-9;
    }

    @Override
    public String toString() {
        return name;
    }

}
