/*
 * Holds the column mapping for reading a bill file: which column holds the type, amount, category,
 * account, note, date, project and merchant. It also holds the policy that decides the transaction
 * type and the labels that tell expense from income. Ready-made templates come from the static
 * factories. Configs are saved and restored through toJson and the JSONObject constructor. equals
 * and hashCode look only at the parsing settings, so two configs with different ids or names but
 * the same mapping are equal.
 */
package bravevex.lonicera.importer;

import android.content.Context;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导入的配置信息
 */
public class ImportConfig implements Serializable {
    /**
     * Set to a random id by the full constructor, to -1 by customConfig, and read back as is from
     * JSON.
     */
    public long id;
    /**
     * 配置的名称
     */
    public String name;
    /**
     * 交易类型的解析策略
     */
    public TypeParsePolicy typeParsePolicy = TypeParsePolicy.FOLLOW_AMOUNT;
    /**
     * 交易类型列
     */
    public int typeColumn = 1;
    /**
     * 支出类型的标识
     */
    public String expenseLabel;
    /**
     * 收入类型的标识
     */
    public String incomeLabel;
    /**
     * 金额列
     */
    public int amountColumn = 4;
    /**
     * 类别列
     */
    public int categoryColumn = 7;
    /**
     * 父类别列
     */
    public int parentCategoryColumn = 8;
    /**
     * 账户名称列
     */
    public int accountColumn = 9;
    /**
     * 固定账户名
     */
    public String fixedAccountName = null;
    /**
     * 备注的列
     */
    public int noteColumn = 15;
    /**
     * 交易时间列
     */
    public int datePostedColumn = 14;
    /**
     * 项目列
     */
    public int projectColumn = 6;
    /**
     * 商家列
     */
    public int merchantColumn = 12;
    /**
     * 是否已删除
     */
    public boolean deleted = false;

    /**
     * The only factory that sets this to true is customConfig; it is kept through JSON.
     */
    public boolean hasUsed = false; //是否已经在导账单的时候选择过

    /**
     * Leaves every field at its declared default (type column 1, amount column 4, and so on) and
     * id 0; sproutsConfig relies on this.
     */
    public ImportConfig() {
    }

    public ImportConfig(String name,
                        TypeParsePolicy typeParsePolicy,
                        int typeColumn,
                        String expenseLabel,
                        String incomeLabel,
                        int amountColumn,
                        int categoryColumn,
                        int parentCategoryColumn,
                        int accountColumn,
                        String fixedAccountName,
                        int noteColumn,
                        int datePostedColumn,
                        int projectColumn, int merchantColumn) {
        // Each config built this way gets a fresh random id and starts not deleted and not used.
        this.id = RandomIdGenerator.nextId();
        this.name = name;
        this.typeParsePolicy = typeParsePolicy;
        this.typeColumn = typeColumn;
        this.expenseLabel = expenseLabel;
        this.incomeLabel = incomeLabel;
        this.amountColumn = amountColumn;
        this.categoryColumn = categoryColumn;
        this.parentCategoryColumn = parentCategoryColumn;
        this.accountColumn = accountColumn;
        this.fixedAccountName = fixedAccountName;
        this.noteColumn = noteColumn;
        this.datePostedColumn = datePostedColumn;
        this.projectColumn = projectColumn;
        this.merchantColumn = merchantColumn;
        this.deleted = false;
        this.hasUsed = false;
    }

    /**
     * Missing integer keys read as 0, not the field defaults above. A missing policy falls back to
     * FOLLOW_AMOUNT, and an unknown policy code makes TypeParsePolicy.fromValue throw
     * IllegalArgumentException.
     */
    public ImportConfig(JSONObject json) {
        this.id = json.optLong("id");
        this.name = json.optString("name");
        this.typeParsePolicy = TypeParsePolicy.fromValue(json.optInt("typeParsePolicy", TypeParsePolicy.FOLLOW_AMOUNT.value));
        this.typeColumn = json.optInt("typeColumn");
        // optString returns an empty string for a missing key, so a label that was null when
        // written (toJson drops null values) comes back as "" rather than null.
        this.expenseLabel = json.optString("expenseLabel");
        this.incomeLabel = json.optString("incomeLabel");
        this.amountColumn = json.optInt("amountColumn");
        this.categoryColumn = json.optInt("categoryColumn");
        this.parentCategoryColumn = json.optInt("parentCategoryColumn");
        this.accountColumn = json.optInt("accountColumn");
        this.fixedAccountName = json.optString("fixedAccountName");
        this.noteColumn = json.optInt("noteColumn");
        this.datePostedColumn = json.optInt("datePostedColumn");
        this.projectColumn = json.optInt("projectColumn");
        this.merchantColumn = json.optInt("merchantColumn");
        this.deleted = json.optBoolean("deleted", false);
        this.hasUsed = json.optBoolean("hasUsed", false);
    }

    /**
     * 获取支付宝账单的导入配置模板
     */
    public static ImportConfig alipayConfig(Context context) {
        String name = context.getResources().getString(R.string.import_alipay_bills);
        // Positional order: type column 11, amount 10, category, parent category and account 0, a
        // fixed account name, note 15, date 4, project 0, merchant 8. The type is read from a
        // label column.
        return new ImportConfig(name, TypeParsePolicy.COLUMN_LABEL, 11, context.getString(R.string.app_expense), context.getString(R.string.app_income), 10, 0, 0, 0, context.getString(R.string.app_alipay), 15, 4, 0, 8);
    }

    /**
     * 获取微信账单的导入配置模板
     */
    public static ImportConfig weixinConfig(Context context) {
        String name = context.getResources().getString(R.string.import_weixin_bills);
        // Same layout as the other label-based template but with type column 5, amount 6, note 11,
        // date 1 and merchant 3.
        return new ImportConfig(name, TypeParsePolicy.COLUMN_LABEL, 5, context.getString(R.string.app_expense), context.getString(R.string.app_income), 6, 0, 0, 0, context.getString(R.string.app_weixin), 11, 1, 0, 3);
    }

    /**
     * 豆荚记账的导入配置
     */
    public static ImportConfig sproutsConfig(Context context) {
        String name = context.getResources().getString(R.string.import_sprouts_transactions);
        ImportConfig config = new ImportConfig();
        // Only the id and name are set; every column index keeps the defaults from the no-arg
        // constructor.
        config.id = RandomIdGenerator.nextId();
        config.name = name;
        return config;
    }

    /**
     * 自定义的导入配置
     */
    public static ImportConfig customConfig(Context context) {
        String name = context.getResources().getString(R.string.import_custom);
        // Every column index is -1 and both labels are null.
        ImportConfig customConfig = new ImportConfig(name, TypeParsePolicy.FOLLOW_AMOUNT, -1, null, null, -1, -1, -1, -1, null, -1, -1, -1, -1);
        customConfig.hasUsed = true;
        // The -1 id replaces the random id given by the constructor.
        customConfig.id = -1;
        return customConfig;
    }


    /**
     * Keys match those read by the JSONObject constructor. The policy is written as its numeric
     * value, so fromValue can restore it.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("typeParsePolicy", typeParsePolicy.value);
        json.put("typeColumn", typeColumn);
        json.put("expenseLabel", expenseLabel);
        json.put("incomeLabel", incomeLabel);
        json.put("amountColumn", amountColumn);
        json.put("categoryColumn", categoryColumn);
        json.put("parentCategoryColumn", parentCategoryColumn);
        json.put("accountColumn", accountColumn);
        json.put("fixedAccountName", fixedAccountName);
        json.put("noteColumn", noteColumn);
        json.put("datePostedColumn", datePostedColumn);
        json.put("projectColumn", projectColumn);
        json.put("merchantColumn", merchantColumn);
        json.put("deleted", deleted);
        json.put("hasUsed", hasUsed);
        return json;
    }

    /**
     * Compares only the policy, the column indices and the two labels. id, name, fixedAccountName,
     * deleted and hasUsed are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ImportConfig that = (ImportConfig) o;
        if (typeColumn != that.typeColumn) {
            return false;
        }
        if (amountColumn != that.amountColumn) {
            return false;
        }
        if (categoryColumn != that.categoryColumn) {
            return false;
        }
        if (parentCategoryColumn != that.parentCategoryColumn) {
            return false;
        }
        if (accountColumn != that.accountColumn) {
            return false;
        }
        if (noteColumn != that.noteColumn) {
            return false;
        }
        if (datePostedColumn != that.datePostedColumn) {
            return false;
        }
        if (projectColumn != that.projectColumn) {
            return false;
        }
        if (merchantColumn != that.merchantColumn) {
            return false;
        }
        if (typeParsePolicy != that.typeParsePolicy) {
            return false;
        }
        if (!ObjectUtils.isEqual(expenseLabel, that.expenseLabel)) {
            return false;
        }
        return ObjectUtils.isEqual(incomeLabel, that.incomeLabel);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return ObjectUtils.hash(typeParsePolicy, typeColumn, expenseLabel, incomeLabel, amountColumn, categoryColumn, parentCategoryColumn, accountColumn, noteColumn, datePostedColumn, projectColumn, merchantColumn);
    }
}
