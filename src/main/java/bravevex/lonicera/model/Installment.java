/*
 * Describes an installment plan and works out each period's principal, service charge and due date
 * from it. Period 0 is the initial order, and periods 1 to periodCount are the repayments. The
 * principal, and the charge in AVERAGE mode, are divided by periodCount and scaled to decimalMode
 * places. The leftover from that scaling is added to period 1 or to the last period, as
 * chargeTiming selects. Due dates step monthly from startTime. One static Calendar is shared
 * across all instances by the constructor and getPeriodTime.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DecimalCalc;
import bravevex.lonicera.util2.FormatUtils;

/**
 * 分期付款计划
 */
public class Installment implements Serializable {
    public long id;

    /**
     * 本金
     */
    public double principal;
    /**
     * 期数
     */
    public int periodCount;

    public int startPeriod;

    /**
     * 首期付款日（除此之外，每期的付款日是首期付款日的往后期次）
     */
    public long startTime;

    /**
     * 手续费
     */
    public double serviceCharge;
    /**
     * 手续费的收取方式
     */
    public ChargeCollectMode collectMode;
    /**
     * 保留的小数位层级
     */
    public DecimalKeepMode decimalMode;
    /**
     * 付款时机
     */
    public ChargeTiming chargeTiming;

    /**
     * 是否启用
     */
    public boolean enabled;
    public boolean prepaid;

    /**
     * 默认账户
     */
    public long accountId;

    public Account bill;

    /**
     * 所属项目
     */
    public long projectId;
    /**
     * 创建时间
     */
    public long createTime;
    /**
     * createTime converted to whole seconds, with the fraction truncated.
     */
    public int createTimeSec;

    /**
     * Defaults: 12 periods, AVERAGE charge collection, two decimal places, the leftover on the
     * first period, and the plan disabled. The first due date is one month after today.
     */
    public Installment() {
        this.periodCount = 12;
        this.startPeriod = 0;
        this.collectMode = ChargeCollectMode.AVERAGE;
        this.decimalMode = DecimalKeepMode.KEEP2;
        this.chargeTiming = ChargeTiming.FIRST;
        this.enabled = false;
        this.prepaid = false;

        // Moves to day 1 before adding the month, then puts back today's day through
        // DateUtils.setDayOfMonthClamped. The month step therefore starts from a fixed day
        // whatever today's date is.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        DateUtils.setDayOfMonthClamped(calendar, dayOfMonth);
        this.startTime = calendar.getTimeInMillis();
        this.createTime = System.currentTimeMillis();
        this.createTimeSec = (int) (this.createTime / 1000);
    }

    /**
     * Per-period principal is principal / periodCount at decimalMode scale. For example, 100 over
     * 3 periods at KEEP2 gives 33.333…, scaled to two places (33.33 when rounding down or
     * half-up). A principal of zero or less gives 0.
     */
    public double getRoundedPrincipal() {
        if (this.principal <= 0) {
            return 0;
        }
        DecimalCalc decimalCalc = new DecimalCalc(this.principal);
        decimalCalc.divide(this.periodCount);
        int scale = this.decimalMode.decimalPlaces;
        decimalCalc.setScale(scale);
        return decimalCalc.toDouble();
    }

    /**
     * 获取每期该还款多少本金
     *
     * @param index 期号，从0开始，0表示首付
     * @return 每期应还款金额
     */
    public double getPeriodPayment(int index) {
        // Period 0 carries the whole principal, the amount of the order itself.
        if (index == 0) {
            return this.principal;
        }
        double result = getRoundedPrincipal();
        // && binds tighter than ||, so the leftover goes to period 1 under FIRST or to the last
        // period under FINAL. For example, with 100 over 3 at KEEP2 and FIRST, period 1 pays 33.33
        // + 0.01 and periods 2 and 3 pay 33.33 each, which adds up to 100.
        if (this.chargeTiming == ChargeTiming.FIRST && index == 1
                || this.chargeTiming == ChargeTiming.FINAL && index == this.periodCount) {
            result += getRoundedInterest();
        }
        return result;
    }

    /**
     * Puts the principal, formatted to two decimals in the given currency, and the period count
     * into the installment_amount_and_period string.
     */
    public String formatSummary(Context context, String currencyCode) {
        return context.getResources().getString(
                R.string.installment_amount_and_period, FormatUtils.formatCurrency(context, this.principal, 2, currencyCode), this.periodCount
        );
    }

    /**
     * Uses the linked account's currency when accountId is positive and the account is found.
     * Otherwise the activity's currency symbol is passed in as the currency code.
     */
    public String formatSummaryWithAccount(BaseActivity activity, SQLiteDatabase database) {
        Account account = null;
        if (this.accountId > 0) {
            account = AccountDao.findById(database, this.accountId);
        }
        String currencyCode;
        if (account != null) {
            Currency currency = Currencies.getCurrency(activity, account.currencyCode);
            currencyCode = currency.code;
        } else {
            currencyCode = activity.getCurrencySymbol();
        }
        return formatSummary(activity, currencyCode);
    }

    /**
     * Number of decimal places kept when amounts are split. The code is the place count itself, so
     * fromCode(2) returns KEEP2, and any code other than 0 to 2 throws.
     */
    public enum DecimalKeepMode {
        KEEP0(0), KEEP1(1), KEEP2(2);

        public final int decimalPlaces;

        DecimalKeepMode(int decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        public static DecimalKeepMode fromCode(int code) {
            DecimalKeepMode[] values = values();
            for (DecimalKeepMode type : values) {
                if (type.decimalPlaces == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown value:" + code);
        }

        public String getLabel(Context context) {
            return context.getResources().getString(R.string.installment_keep_decimal_places, this.decimalPlaces);
        }
    }

    /**
     * The same split and scaling as getRoundedPrincipal, applied to serviceCharge.
     */
    public double getRoundedServiceCharge() {
        if (this.serviceCharge <= 0) {
            return 0;
        }
        DecimalCalc decimalCalc = new DecimalCalc(this.serviceCharge);
        decimalCalc.divide(this.periodCount);
        int scale = this.decimalMode.decimalPlaces;
        decimalCalc.setScale(scale);
        return decimalCalc.toDouble();
    }

    /**
     * IMMEDIATE charges the whole fee at period 0, and FIRST charges it at period 1. AVERAGE
     * charges the scaled share on every non-zero period, plus the leftover on the period chosen by
     * chargeTiming. Every other combination gives 0.
     */
    public double getPeriodServiceCharge(int index) {
        if (index == 0 && this.collectMode == ChargeCollectMode.IMMEDIATE) {
            return this.serviceCharge;
        } else if (index == 1 && this.collectMode == ChargeCollectMode.FIRST) {
            return this.serviceCharge;
        } else if (index != 0 && this.collectMode == ChargeCollectMode.AVERAGE) {
            double result = getRoundedServiceCharge();
            if (this.chargeTiming == ChargeTiming.FIRST && index == 1
                    || this.chargeTiming == ChargeTiming.FINAL && index == this.periodCount) {
                result += getAverageServiceCharge();
            }
            return result;
        }
        return 0;
    }

    /**
     * Returns the leftover from splitting the principal, |share × periodCount − principal|. For
     * example, |33.33 × 3 − 100| = 0.01.
     */
    public double getRoundedInterest() {
        if (this.principal <= 0) {
            return 0;
        }
        DecimalCalc decimalCalc = new DecimalCalc(this.principal);
        decimalCalc.divide(this.periodCount);
        int scale = this.decimalMode.decimalPlaces;
        decimalCalc.setScale(scale);
        decimalCalc.multiply(this.periodCount);
        decimalCalc.subtract(this.principal);
        decimalCalc.abs();
        return decimalCalc.toDouble();
    }

    /**
     * Chooses which period gets the leftover. Codes 1 and 2 map back through fromCode, and
     * getLabel picks the matching string.
     */
    public enum ChargeTiming {
        FIRST(1), FINAL(2);

        public final int code;

        ChargeTiming(int code) {
            this.code = code;
        }

        public static ChargeTiming fromCode(int code) {
            switch (code) {
                case 1:
                    return FIRST;
                case 2:
                    return FINAL;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

        public String getLabel(Context context) {
            switch (this.code) {
                case 1:
                    return context.getResources().getString(R.string.installment_first_period);
                case 2:
                    return context.getResources().getString(R.string.installment_final_period);
                default:
                    throw new IllegalArgumentException("unknown value:" + this.code);
            }
        }
    }

    /**
     * Shared by every instance, the constructor and getPeriodTime. Each use first resets it with
     * setTimeInMillis, so no earlier value carries over.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 获取每期的付款日期
     *
     * @param index 期号，从0开始，0表示首付
     */
    public long getPeriodTime(int index) {
        // Period 0 falls at the plan's creation time and period 1 at startTime.
        if (index == 0) {
            return this.createTime;
        }
        if (index == 1) {
            return this.startTime;
        }
        // Later periods are index − 1 months after startTime's month, on startTime's day as set by
        // DateUtils.setDayOfMonthClamped. Each period is worked out from startTime, not from the
        // previous period, so a day changed in a short month does not move later periods.
        calendar.setTimeInMillis(this.startTime);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, index - 1);
        DateUtils.setDayOfMonthClamped(calendar, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * The leftover from splitting the service charge, computed the same way as getRoundedInterest.
     * It is 0 when there is no charge or when the charge is collected in one piece (IMMEDIATE or
     * FIRST).
     */
    public double getAverageServiceCharge() {
        if (this.serviceCharge <= 0) {
            return 0;
        }
        if (this.collectMode == ChargeCollectMode.IMMEDIATE || this.collectMode == ChargeCollectMode.FIRST) {
            return 0;
        }
        DecimalCalc decimalCalc = new DecimalCalc(this.serviceCharge);
        decimalCalc.divide(this.periodCount);
        int scale = this.decimalMode.decimalPlaces;
        decimalCalc.setScale(scale);
        decimalCalc.multiply(this.periodCount);
        decimalCalc.subtract(this.serviceCharge);
        decimalCalc.abs();
        return decimalCalc.toDouble();
    }

    /**
     * 手续费收费方式
     */
    public enum ChargeCollectMode {
        /**
         * 立即一次性收取
         */
        IMMEDIATE(1),
        /**
         * 首次一次性收取
         */
        FIRST(2),
        /**
         * 平均收取
         */
        AVERAGE(3);

        public final int code;

        ChargeCollectMode(int code) {
            this.code = code;
        }

        /**
         * Turns a stored code back into the mode. Codes outside 1 to 3 throw
         * IllegalArgumentException.
         */
        public static ChargeCollectMode fromCode(int code) {
            switch (code) {
                case 1:
                    return IMMEDIATE;
                case 2:
                    return FIRST;
                case 3:
                    return AVERAGE;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

        public String getLabel(Context context) {
            switch (this.code) {
                case 1:
                    return context.getResources().getString(R.string.installment_charge_collect_immediate);
                case 2:
                    return context.getResources().getString(R.string.installment_charge_collect_first);
                case 3:
                    return context.getResources().getString(R.string.installment_charge_collect_average);
                default:
                    throw new IllegalArgumentException("unknown value:" + this.code);
            }
        }
    }
}
