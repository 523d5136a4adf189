/*
 * Holds one account book's settings: identity, owner, type, cover and logo, currency, period
 * starts and flags, with JSON conversion and a shallow copy. Cover and logo paths are resolved in
 * order: custom URI, then stored id, then the template for the book's type, then the default
 * template. Week, month and year starts are stored raw, with -1 meaning unset, and their getters
 * supply defaults. Equality and hashing use only id, so two books with the same id but different
 * fields compare equal.
 */
package bravevex.lonicera.storage.accountbook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.template.AccountBookTemplate;
import bravevex.lonicera.template.AccountBookTemplates;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBook implements Serializable, Cloneable {

    /**
     * 该属性没有在table中使用
     */
    public int version;

    /**
     * The only field used by equals and hashCode; it is also the primary key of the AccountBook
     * table.
     */
    public String id;

    public long userId;

    public String name;

    /**
     * Must be non-null before toJson or AccountBookDao writes the book, since both read
     * type.typeId.
     */
    public AccountBookType type;

    /**
     * getCoverPath returns this value as it is, without parsing it as a URI.
     */
    public String coverId;

    // 自定义的封面uri，优先于coverId使用
    public String coverUri;

    public String logoId;

    // 自定义的logo uri，优先于logoId使用
    public String logoUri;

    public String currencyCode;

    public String description;

    public long createTime;

    public long updateTime;

    /**
     * Zero or any negative value means unset; a positive value is returned as the week start and
     * compared against Calendar day constants.
     */
    private int weekStart = -1;

    /**
     * Read back as 1 when zero or negative.
     */
    private int monthStart = -1;

    /**
     * Read back as 0 when negative.
     */
    private int yearStart = -1;

    public int orderNumber = -1;

    public int sortIndex;

    public boolean archived;

    public boolean locked;

    // 是否是在线账本
    public boolean online;

    public AccountBook() {

    }

    /**
     * createTime and updateTime get the same current time in milliseconds. coverId and logoId stay
     * null, so the paths come from the URIs or the template.
     */
    public AccountBook(String id, long userId, String name, AccountBookType type, String coverUri, String logoUri, boolean online, String currencyCode, String description) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.type = type;
        this.coverUri = coverUri;
        this.logoUri = logoUri;
        this.currencyCode = currencyCode;
        this.description = description;
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
        this.online = online;
    }

    public String getCoverPath(Context context) {
        String coverPath;
        if (!TextUtils.isEmpty(coverUri)) {
            coverPath = coverUri;
        } else if (!TextUtils.isEmpty(coverId)) {
            return coverId;
        } else {
            AccountBookTemplate template = AccountBookTemplates.getTemplate(context, type);
            if (template == null) {
                template = AccountBookTemplates.getDefaultTemplate(context);
            }
            coverPath = template.coverUri;
        }
        return Uri.parse(coverPath).getPath();
    }

    public void setWeekStart(int weekStart) {
        this.weekStart = weekStart;
    }

    public int getWeekStart() {
        return weekStart;
    }

    /**
     * A stored value of zero or below falls back to the locale. For example, the -1 default yields
     * Calendar.MONDAY when the locale starts weeks on Monday, otherwise Calendar.SUNDAY.
     */
    public int getWeekStartOrDefault(Context context) {
        if (weekStart <= 0) {
            if (LocaleUtils2.isMondayFirst(context)) {
                return Calendar.MONDAY;
            } else {
                return Calendar.SUNDAY;
            }
        } else {
            return weekStart;
        }
    }

    /**
     * Resolves in the same order as getCoverPath: logoUri is parsed to its path, a non-empty
     * logoId is returned unchanged, and otherwise the template's logoUri is used.
     */
    public String getLogoPath(Context context) {
        String logoPath;
        if (!TextUtils.isEmpty(logoUri)) {
            logoPath = logoUri;
        } else if (!TextUtils.isEmpty(logoId)) {
            return logoId;
        } else {
            AccountBookTemplate template = AccountBookTemplates.getTemplate(context, type);
            if (template == null) {
                template = AccountBookTemplates.getDefaultTemplate(context);
            }
            logoPath = template.logoUri;
        }
        return Uri.parse(logoPath).getPath();
    }

    public void setMonthStart(int monthStart) {
        this.monthStart = monthStart;
    }

    public int getMonthStart() {
        // For example, a stored -1 or 0 returns 1, and 15 returns 15.
        return monthStart <= 0 ? 1 : monthStart;
    }

    public void setYearStart(int yearStart) {
        this.yearStart = yearStart;
    }

    public int getYearStart() {
        // For example, -1 returns 0. Unlike monthStart, a stored 0 is kept as 0.
        return yearStart < 0 ? 0 : yearStart;
    }

    /**
     * The raw period fields are written, so -1 survives a round trip. coverUri, logoUri, online,
     * sortIndex, archived and locked are not written. A null value passed to JSONObject.put
     * removes the key, so a null coverId or logoId is simply left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject accountBook = new JSONObject();
        accountBook.put("id", id);
        accountBook.put("userId", userId);
        accountBook.put("name", name);
        accountBook.put("type", type.typeId);
        accountBook.put("coverId", coverId);
        accountBook.put("logoId", logoId);
        accountBook.put("currencyCode", currencyCode);
        accountBook.put("description", description);
        accountBook.put("weekStart", weekStart);
        accountBook.put("monthStart", monthStart);
        accountBook.put("yearStart", yearStart);
        accountBook.put("orderNumber", orderNumber);
        accountBook.put("createTime", createTime);
        accountBook.put("updateTime", updateTime);
        return accountBook;
    }

    /**
     * The keys read with getString, getLong or getInt are required, and a missing one throws
     * JSONException. An unknown type id throws IllegalArgumentException from
     * AccountBookType.fromId.
     */
    public static AccountBook fromJson(JSONObject json) throws JSONException {
        AccountBook accountBook = new AccountBook();
        accountBook.id = json.getString("id");
        accountBook.userId = json.getLong("userId");
        accountBook.name = json.getString("name");
        accountBook.type = AccountBookType.fromId(json.getInt("type"));
        // optString returns an empty string for a missing key, so coverId and logoId become ""
        // instead of null; getCoverPath and getLogoPath treat both the same way.
        accountBook.coverId = json.optString("coverId");
        accountBook.logoId = json.optString("logoId");
        accountBook.currencyCode = json.getString("currencyCode");
        accountBook.description = json.getString("description");
        accountBook.weekStart = json.optInt("weekStart", -1);
        accountBook.monthStart = json.optInt("monthStart", -1);
        accountBook.yearStart = json.optInt("yearStart", -1);
        accountBook.orderNumber = json.optInt("orderNumber", -1);
        accountBook.createTime = json.getLong("createTime");
        accountBook.updateTime = json.getLong("updateTime");
        // Every book parsed from JSON is marked online, whatever its source.
        accountBook.online = true;
        return accountBook;
    }


    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Object.clone makes a field-by-field copy. All fields are primitives, strings or an enum
     * value, so the copy shares no mutable state with the original. The null return can't be
     * reached, because the class implements Cloneable.
     */
    public AccountBook copy() {
        try {
            return (AccountBook) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AccountBook other = (AccountBook) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
}
