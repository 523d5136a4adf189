/*
 * Holds one account's data, together with totals and UI flags. An account is built empty, from a
 * JSON object, or as a new record stamped with the current time and the next order number read
 * from the database. Equality and hash code use only `id`, and `toString` returns the name.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import bravevex.lonicera.database.AccountDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户
 */
public class Account implements Serializable {

    /**
     * 账户id
     */
    public long id;

    /**
     * 账户名称
     */
    public String name;

    /**
     * 账户类型
     */
    public AccountType type;

    /**
     * 开户时间
     */
    public int createTime;

    /**
     * 调整余额时间
     */
    public int balanceTime;

    /**
     * 更新时间
     */
    public int updateTime;

    /**
     * 最近一次访问时间
     */
    public int accessTime;

    /**
     * 是否隐藏
     */
    public boolean hidden;

    public double balanceBase = 0;

    /**
     * 当前账户余额
     */
    public double balance;

    /**
     * 账户币种代号
     */
    public String currencyCode;

    /**
     * 可见状态
     */
    public Visibility visibility = Visibility.VISIBLE;

    /**
     * 排序号
     */
    public int order;

    public int sortOrder = -1;

    public int parentId = -1;

    public boolean archived;

    public boolean pinned = false;

    public String note = "";

    public int sortIndex;

    public double income;

    public double expense;

    public double transfers;
    public double totalBalance;
    public boolean included;
    public boolean excludedFromTotal;

    public int recordCount;

    public boolean selected = false;

    /**
     * Shown in a list whose group is expanded (account pickers).
     */
    public boolean visible;

    public Account() {
    }

    /**
     * Every key listed is read with a `get` method, which throws JSONException when the key is
     * missing. The flag comes from the `isHidden` key. Fields not read here keep their field
     * defaults.
     */
    public Account(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.type = AccountType.fromCode(jsonObject.getInt("type"));
        this.createTime = jsonObject.getInt("createTime");
        this.balanceTime = jsonObject.getInt("balanceTime");
        this.updateTime = jsonObject.getInt("updateTime");
        this.accessTime = jsonObject.getInt("accessTime");
        this.hidden = jsonObject.getBoolean("isHidden");
        this.balance = jsonObject.getDouble("balance");
        this.balanceBase = 0;
        this.currencyCode = jsonObject.getString("currencyCode");
        this.visibility = Visibility.fromCode(jsonObject.getInt("visibility"));
        // The order number is taken from the creation time, so accounts built from JSON sort by
        // when they were created.
        this.order = this.createTime;
    }

    /**
     * The timestamps are whole seconds since the epoch, cast to int. `balanceTime` is set to 1
     * rather than to the current time. The order number is one past the largest in the given
     * database, so a new account sorts after the existing ones.
     */
    public Account(SQLiteDatabase db, long id, String name, AccountType type, double balance, Visibility visibility, String currencyCode) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.balance = balance;
        this.balanceBase = 0;
        this.createTime = (int) (System.currentTimeMillis() / 1000);
        this.updateTime = this.createTime;
        this.balanceTime = 1;
        this.accessTime = this.createTime;
        this.visibility = visibility;
        this.currencyCode = currencyCode;
        this.order = AccountDao.getMaxOrderNumber(db) + 1;
    }

    /**
     * A placeholder account with id -1 and the "no account" label. All other fields keep their
     * defaults.
     */
    public static Account createDefault(Context context) {
        Account defaultAccount = new Account();
        defaultAccount.id = -1;
        defaultAccount.name = context.getResources().getString(R.string.app_no_account);
        return defaultAccount;
    }

    /**
     * Only ids are compared, so two instances with the same id are equal even when their names or
     * balances differ.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        Account other = (Account) object;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        // The high and low 32 bits of the long id are folded together. For example, id 5 gives 31
        // + 5 = 36.
        int result = 31 + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
