package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a transaction
 */
public class Transaction implements Serializable, Cloneable {

    /**
     * ID
     */
    public long id;

    /**
     * Type
     */
    public TransactionType type;

    /**
     * Account ID
     */
    public long accountId;

    /**
     * Out account ID
     */
    public long outAccountId;

    /**
     * In account ID
     */
    public long inAccountId;

    /**
     * Amount
     */
    public double amount;

    /**
     * Currency code
     */
    public String currencyCode;

    /**
     * Base currency code
     */
    public String baseCurrencyCode;

    /**
     * Base currency rate
     */
    public double baseRate;

    /**
     * Account currency code
     */
    public String accountCurrencyCode;

    /**
     * Account currency rate
     */
    public double accountRate;

    /**
     * Out currency code
     */
    public String outCurrencyCode;

    /**
     * Out currency rate
     */
    public double outRate;

    /**
     * In currency code
     */
    public String inCurrencyCode;

    /**
     * In currency rate
     */
    public double inRate;

    /**
     * Category ID
     */
    public long categoryId;

    /**
     * Project ID
     */
    public long projectId;

    /**
     * Merchant ID (column merchantId). Not read by the JSON constructor, but equals compares it.
     */
    public long revision;

    /**
     * Merchant
     */
    public String merchant;

    /**
     * Date posted
     */
    public int datePosted;

    /**
     * Creation time
     */
    public int createTime;

    /**
     * Latitude
     */
    public double latitude;

    /**
     * Longitude
     */
    public double longitude;

    /**
     * Address
     */
    public String address;

    /**
     * Note
     */
    public String note;

    /**
     * Both constructors start this at an empty string. getName treats any non-empty value as a
     * reason to prefer the note over other names.
     */
    public String categoryLabel;
    public String title;// Project name (column nProjectName)
    /**
     * The derived amounts below are not read from JSON. equals compares them all the same, so two
     * copies of one record differ if only one had them filled in.
     */
    public double accountCurrencyAmount;
    public double accountBalance;// Out amount in the out account's currency (column nOutAmount)
    public double inBalance;// In amount in the in account's currency (column nInAmount)
    public String categoryName;// Category name
    public boolean effective;
    public String parentCategoryName;// Name of the category's parent
    public String subCategoryName;

    /**
     * -1 is the default here and for the installment ids. The JSON constructor never sets them, so
     * parsed transactions keep -1.
     */
    public long parentId = -1L;// ID of the recurring plan that made it (column cycleId)
    public boolean installmentCharge;
    public TransactionSubtype subtype;// Transaction subtype
    public long installmentChargeId;
    public long installmentInterestId;
    public long installmentPrincipalId;
    public String accountName;// Account name
    public String outAccountName;// Out account name
    public String inAccountName;// In account name

    public double baseOutAmount;
    public double baseInAmount;
    public double baseAmount;
    public double accountAmount;

    /**
     * The object references below are not compared by equals. copy and clone share them between
     * the original and the copy, so changing one of these objects shows in both.
     */
    public Category2 category;// Category
    public MerchantItem merchantItem;
    public Project project;// Project
    public ArrayList<Category> tags;// Tags

    public Account fromAccount;// Account
    public Account toAccount;// Out account information
    public Account relatedAccount;// In account information
    public Account2 reimbursement;// Counterparty (blender) of installmentId

    public Transfer debt;// Borrowing, lending or reimbursement record of debtId
    public Double exchangeRateOverride;// Handling charge amount of a transfer, null if none

    public Transaction handlingCharge;
    public boolean split;

    public int label;
    public int photoCount;
    public int fileCount;
    public boolean needReimbursement;
    public long checkTime;
    public List<Category2> categories;
    public ArrayList<String> recentTags;
    public ArrayList<String> imagePaths;

    /**
     * True when the handling charge is booked on the out account, false for the in account.
     */
    public boolean enabled;

    /**
     * The columns below are derived when the ledger is rebuilt: the posting date split into
     * year, month (0 = January) and day, the parent category, the budget and hidden flags, the
     * repayment and counterparty links, and the balances of the accounts after this transaction.
     */
    public int year;// nYear
    public int sortOrder;// nMonth
    public int recurrence;// nDay
    public boolean reconciled;// nIsHidden
    public long syncVersion;// nParentCategoryId
    public boolean deleted;// notIncludedInBudget
    public long refundOfId;// repaymentTime: repayment due date in milliseconds
    public long debtId;// repaymentId
    public long installmentId;// blenderId
    public String reimbursementNote;// nRepaymentName
    public String tradeNo;// nBlenderName
    public double fee;// nAccountBalance
    public double discount;// nInBalance
    public double tax;// nOutBalance

    private Calendar calendar;


    /**
     * The JSON constructor repeats these defaults line for line. Keep the two in step, or parsed
     * and new transactions will start from different values.
     */
    public Transaction() {
        this.installmentCharge = false;
        this.subtype = TransactionSubtype.NONE;
        this.installmentChargeId = -1L;
        this.installmentInterestId = -1L;
        this.installmentPrincipalId = -1L;
        this.categoryLabel = "";
        this.title = "";
        this.effective = true;
        this.calendar = Calendar.getInstance();
    }


    /**
     * Load the transaction from JSON
     *
     * @param jsonObject JSON form of the transaction
     * @throws JSONException
     */
    public Transaction(JSONObject jsonObject) throws JSONException {
        // Defaults are set first so fields that the JSON does not carry keep the same values as
        // with the plain constructor.
        this.installmentCharge = false;
        this.subtype = TransactionSubtype.NONE;
        this.installmentChargeId = -1L;
        this.installmentInterestId = -1L;
        this.installmentPrincipalId = -1L;
        this.categoryLabel = "";
        this.title = "";
        this.effective = true;
        this.calendar = Calendar.getInstance();
        // Every key read with get* is required, and a missing one throws JSONException. Only
        // "tags" is optional.
        this.id = jsonObject.getLong("id");
        // An unknown type code throws IllegalArgumentException from fromCode, not JSONException,
        // so callers catching only JSONException will not catch it.
        this.type = TransactionType.fromCode(jsonObject.getInt("type"));
        this.accountId = jsonObject.getLong("accountId");

        this.outAccountId = jsonObject.getLong("outAccountId");
        this.inAccountId = jsonObject.getLong("inAccountId");

        this.amount = jsonObject.getDouble("amount");
        this.currencyCode = jsonObject.getString("currencyCode");
        this.baseCurrencyCode = jsonObject.getString("baseCurrencyCode");
        this.baseRate = jsonObject.getDouble("baseRate");
        this.accountCurrencyCode = jsonObject.getString("accountCurrencyCode");
        this.accountRate = jsonObject.getDouble("accountRate");

        this.outCurrencyCode = jsonObject.getString("outCurrencyCode");
        this.outRate = jsonObject.getDouble("outRate");

        this.inCurrencyCode = jsonObject.getString("inCurrencyCode");
        this.inRate = jsonObject.getDouble("inRate");

        this.categoryId = jsonObject.getLong("categoryId");
        this.projectId = jsonObject.getLong("projectId");
        this.merchant = jsonObject.getString("merchant");

        // datePosted is in seconds; getName multiplies it by 1000L before formatting it.
        this.datePosted = jsonObject.getInt("datePosted");
        this.createTime = jsonObject.getInt("createTime");
        this.latitude = jsonObject.getDouble("latitude");
        this.longitude = jsonObject.getDouble("longitude");
        this.address = jsonObject.getString("address");
        this.note = jsonObject.getString("note");

        // Without "tags" the field stays null, not an empty list. A tag that fails to parse aborts
        // the whole constructor.
        if (jsonObject.has("tags")) {
            ArrayList<Category> tagList = new ArrayList<Category>();
            JSONArray tagArray = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); i++) {
                JSONObject tagObject = tagArray.getJSONObject(i);
                Category tag = new Category(tagObject);
                tagList.add(tag);
            }
            this.tags = tagList;
        }

    }


    /**
     * Get color of transaction by type
     *
     * @param context
     * @return Transaction color
     */
    public int getColor(Context context) {
        // A PUBLIC or null type falls through to the default foreground color, the same as
        // EXPENSE.
        if (this.type == TransactionType.INCOME) {
            return context.getResources().getColor(R.color.green);
        }
        if (this.type == TransactionType.EXPENSE) {
            return context.getResources().getColor(R.color.skin_content_foreground);
        }
        if (this.type == TransactionType.TRANSFER) {
            return context.getResources().getColor(R.color.transaction_transfer_color);
        }
        return context.getResources().getColor(R.color.skin_content_foreground);
    }

    /**
     * Get formatted string of transaction amount
     *
     * @param context
     * @param maxIntegerDigits  Passed on to the formatter.
     * @param negativeIncluding If true, format the negative absolute amount.
     * @return Formatted string of transaction amount
     */
    public String formatAmount(Context context, int maxIntegerDigits, boolean negativeIncluding) {
        // With negativeIncluding the sign is forced negative whatever it was: 12.5 and -12.5 both
        // format as -12.5. Without it the stored sign is kept.
        double amount = this.amount;
        if (negativeIncluding) {
            amount = -Math.abs(amount);
        }
        return FormatUtils.formatCurrencyWithUnit(context, amount, maxIntegerDigits, 10,
                Currencies.getCurrency(context, this.currencyCode).symbol);
    }


    /**
     * Get the name of the transaction. Falls back in turn to the note, the sub category name,
     * the merchant, the type name and finally a text with the posting date.
     *
     * @param context
     * @param excludeCategory If true, the category label or note is preferred when a category label is set
     * @return Transaction name
     */
    public String getName(Context context, boolean excludeCategory) {
        // subtype must not be null here. A reimbursement subtype returns the label even when the
        // note is empty; any other subtype returns the note if there is one, otherwise it falls
        // through.
        if (excludeCategory && !TextUtils.isEmpty(this.categoryLabel)) {
            if (this.subtype.isReimbursement()) {
                return this.categoryLabel;
            } else if (!TextUtils.isEmpty(this.note)) {
                return this.note;
            }
        }

        // With a label and a note the note wins even when excludeCategory is false. The
        // reimbursement shortcut above is the only case that skips it.
        if (!TextUtils.isEmpty(this.categoryLabel) && !TextUtils.isEmpty(this.note)) {
            return this.note;
        }

        // This comes before the note check, so a refund without a category label shows the subtype
        // name, not its note.
        if ((this.subtype == TransactionSubtype.EXPENSE_REFUND || this.subtype == TransactionSubtype.INCOME_REFUND)) {
            return this.subtype.getName(context);
        }

        if (!TextUtils.isEmpty(this.note)) {
            return this.note;
        }
        if (!TextUtils.isEmpty(this.subCategoryName)) {
            return this.subCategoryName;
        }
        if (!TextUtils.isEmpty(this.merchant)) {
            return this.merchant;
        }
        // A PUBLIC type reaches TransactionType.getName, which throws
        // UnsupportedOperationException for it.
        if (this.type != null) {
            return this.type.getName(context);
        }
        // The 1000L makes the product long. With an int product, 3,000,000 seconds times 1000
        // would exceed 2,147,483,647 and wrap.
        return context.getString(R.string.app_cash) + " " + FormatUtils.formatHourMinute(this.datePosted * 1000L);
    }


    /**
     * Get the category of the transaction, prefixed with its parent category when there is one
     *
     * @param context
     * @return Category of the transaction
     */
    public String getFullCategoryName(Context context) {
        // A missing id (0 or less) or an empty name both give the no-category text. With a parent
        // "Food" and a name "Lunch" the result is "Food - Lunch".
        if (categoryId <= 0 || TextUtils.isEmpty(categoryName)) {
            return context.getResources().getString(R.string.app_no_category);
        }
        if (!TextUtils.isEmpty(parentCategoryName)) {
            return parentCategoryName + " - " + categoryName;
        }
        return categoryName;
    }


    /**
     * Get the category name of the transaction
     *
     * @param context
     * @return Category of the transaction
     */
    public String getCategoryName(Context context) {
        if (categoryId <= 0 || TextUtils.isEmpty(categoryName)) {
            return context.getResources().getString(R.string.app_no_category);
        }
        return categoryName;
    }

    /**
     * Same shallow copy as copy(); fields that hold objects are shared, not duplicated.
     */
    @Override
    public Object clone() {
        return copy();
    }


    /**
     * Get the name of the transaction, preferring the category label or note.
     *
     * @param context
     * @return Transaction name
     */
    public String getName(Context context) {
        return getName(context, true);
    }

    /**
     * Get the account name of the transaction
     *
     * @param context
     * @return Account name of the transaction
     */
    public String getAccountName(Context context) {
        // Each side of a transfer falls back to the no-account text on its own, so one missing
        // side still shows the other name, as in "Cash → " followed by that text.
        if (this.type == TransactionType.TRANSFER) {
            String outAccount = TextUtils.isEmpty(this.outAccountName) ? context.getString(R.string.trans_no_accounts) : this.outAccountName;
            String inAccount = TextUtils.isEmpty(this.inAccountName) ? context.getString(R.string.trans_no_accounts) : this.inAccountName;
            return outAccount + " → " + inAccount;
        }
        return TextUtils.isEmpty(this.accountName) ? context.getString(R.string.trans_no_accounts) : this.accountName;
    }

    /**
     * Get a shallow copy of the transaction
     *
     * @return A shallow copy of the transaction
     */
    public Transaction copy() {
        // super.clone cannot throw here because the class implements Cloneable; the catch only
        // satisfies the checked exception.
        try {
            Transaction cloneObj = (Transaction) super.clone();
            return cloneObj;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Compares ids, codes, rates, amounts, counts, names and the balances after the entry, so the
     * ledger rebuild writes back every entry whose balance moved. Object references, tags, effective,
     * split and exchangeRateOverride are left out. Doubles are compared by bits, so NaN equals NaN while
     * 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Transaction other = (Transaction) obj;
        if (!StringUtils.equalsIgnoreNull(this.accountCurrencyCode, other.accountCurrencyCode))
            return false;
        if (accountId != other.accountId)
            return false;
        if (Double.doubleToLongBits(accountRate) != Double
                .doubleToLongBits(other.accountRate))
            return false;
        if (!StringUtils.equalsIgnoreNull(address, other.address))
            return false;
        if (Double.doubleToLongBits(amount) != Double
                .doubleToLongBits(other.amount))
            return false;
        if (!StringUtils.equalsIgnoreNull(baseCurrencyCode, other.baseCurrencyCode))
            return false;
        if (Double.doubleToLongBits(baseRate) != Double
                .doubleToLongBits(other.baseRate))
            return false;
        if (categoryId != other.categoryId)
            return false;
        if (createTime != other.createTime)
            return false;
        if (!StringUtils.equalsIgnoreNull(currencyCode, other.currencyCode))
            return false;
        if (datePosted != other.datePosted)
            return false;
        if (id != other.id)
            return false;
        if (parentId != other.parentId)
            return false;

        if (inAccountId != other.inAccountId)
            return false;
        if (!StringUtils.equalsIgnoreNull(inCurrencyCode, other.inCurrencyCode))
            return false;
        if (Double.doubleToLongBits(inRate) != Double
                .doubleToLongBits(other.inRate))
            return false;
        if (Double.doubleToLongBits(latitude) != Double
                .doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double
                .doubleToLongBits(other.longitude))
            return false;
        if (revision != other.revision)
            return false;
        if (Double.doubleToLongBits(baseInAmount) != Double
                .doubleToLongBits(other.baseInAmount))
            return false;
        if (!StringUtils.equalsIgnoreNull(accountName, other.accountName))
            return false;
        if (Double.doubleToLongBits(baseOutAmount) != Double
                .doubleToLongBits(other.baseOutAmount))
            return false;
        if (!StringUtils.equalsIgnoreNull(categoryName, other.categoryName))
            return false;
        if (fileCount != other.fileCount)
            return false;
        if (!StringUtils.equalsIgnoreNull(inAccountName, other.inAccountName))
            return false;
        if (Double.doubleToLongBits(accountAmount) != Double
                .doubleToLongBits(other.accountAmount))
            return false;
        if (needReimbursement != other.needReimbursement)
            return false;
        if (installmentCharge != other.installmentCharge)
            return false;
        if (!StringUtils.equalsIgnoreNull(merchant, other.merchant))
            return false;
        if (photoCount != other.photoCount)
            return false;
        if (!StringUtils.equalsIgnoreNull(outAccountName, other.outAccountName))
            return false;
        if (Double.doubleToLongBits(baseAmount) != Double
                .doubleToLongBits(other.baseAmount))
            return false;
        if (checkTime != other.checkTime)
            return false;
        if (!StringUtils.equalsIgnoreNull(parentCategoryName, other.parentCategoryName))
            return false;
        if (!StringUtils.equalsIgnoreNull(subCategoryName, other.subCategoryName))
            return false;
        if (label != other.label)
            return false;
        if (!StringUtils.equalsIgnoreNull(note, other.note))
            return false;
        if (outAccountId != other.outAccountId)
            return false;
        if (!StringUtils.equalsIgnoreNull(outCurrencyCode, other.outCurrencyCode))
            return false;
        if (Double.doubleToLongBits(outRate) != Double
                .doubleToLongBits(other.outRate))
            return false;
        if (projectId != other.projectId)
            return false;
        if (type != other.type)
            return false;
        if (subtype != other.subtype)
            return false;
        if (installmentChargeId != other.installmentChargeId)
            return false;
        if (installmentInterestId != other.installmentInterestId)
            return false;
        if (installmentPrincipalId != other.installmentPrincipalId)
            return false;
        if (!StringUtils.equalsIgnoreNull(categoryLabel, other.categoryLabel))
            return false;
        if (!StringUtils.equalsIgnoreNull(title, other.title))
            return false;
        if (Double.doubleToLongBits(accountCurrencyAmount) != Double
                .doubleToLongBits(other.accountCurrencyAmount))
            return false;
        if (Double.doubleToLongBits(accountBalance) != Double
                .doubleToLongBits(other.accountBalance))
            return false;
        if (Double.doubleToLongBits(inBalance) != Double
                .doubleToLongBits(other.inBalance))
            return false;
        if (Double.doubleToLongBits(fee) != Double.doubleToLongBits(other.fee))
            return false;
        if (Double.doubleToLongBits(discount) != Double.doubleToLongBits(other.discount))
            return false;
        if (Double.doubleToLongBits(tax) != Double.doubleToLongBits(other.tax))
            return false;
        if (!StringUtils.equalsIgnoreNull(reimbursementNote, other.reimbursementNote))
            return false;
        if (!StringUtils.equalsIgnoreNull(tradeNo, other.tradeNo))
            return false;
        return true;
    }

    /**
     * Built only from fields that equals compares exactly, so equal transactions hash alike.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (accountId ^ (accountId >>> 32));
        result = 31 * result + (int) (categoryId ^ (categoryId >>> 32));
        result = 31 * result + datePosted;
        long amountBits = Double.doubleToLongBits(amount);
        result = 31 * result + (int) (amountBits ^ (amountBits >>> 32));
        return result;
    }

}
