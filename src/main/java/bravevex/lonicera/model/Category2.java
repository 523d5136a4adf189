/*
 * Holds one transaction category that can be loaded from a JSON object. compareTo orders
 * categories by orderNumber, while equals and hashCode identify a category by categoryId alone.
 * Two categories with the same id are equal even if every other field differs.
 */
package bravevex.lonicera.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类实体类
 */
public class Category2 implements Serializable, Comparable {
    /**
     * Stays -1 until a constructor or caller sets a real id; equals compares this value only.
     */
    public long categoryId = -1L;
    public String name;
    public String code;
    public TransactionType type;
    public boolean deprecated;
    public int orderNumber;
    public long parentId;
    public Visibility visibility;
    public int createTime;
    public int updateTime;
    public int accessTime;
    public boolean modified;
    public boolean synced;
    public boolean hidden;
    public boolean pinned;
    public int level;
    public int rank;

    public double balance;

    public boolean selected;
    public Visibility status;
    public boolean checked;


    public Category2() {
    }

    /**
     * Stamps createTime, updateTime and accessTime with the same current time in whole seconds,
     * and starts the category visible and not deprecated.
     */
    public Category2(long categoryId, String name, TransactionType type, int orderNumber, long parentId) {
        this.categoryId = categoryId;
        this.name = name;
        this.type = type;
        this.deprecated = false;
        this.orderNumber = orderNumber;
        this.parentId = parentId;
        this.visibility = Visibility.VISIBLE;
        this.createTime = (int) (System.currentTimeMillis() / 1000);
        this.updateTime = createTime;
        this.accessTime = createTime;

    }

    public Category2(String name) {
        this.name = name;
    }

    /**
     * Every key read here is required, so a missing or mistyped one throws JSONException; code and
     * the display flags are not read from the JSON.
     */
    public Category2(JSONObject jsonObject) throws JSONException {
        this.categoryId = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.type = TransactionType.fromCode(jsonObject.getInt("type"));
        this.deprecated = jsonObject.getBoolean("isDeprecated");
        this.orderNumber = jsonObject.getInt("orderNumber");
        this.parentId = jsonObject.getLong("parentId");
        this.visibility = Visibility.fromCode(jsonObject.getInt("visibility"));
        this.createTime = jsonObject.getInt("createTime");
        this.updateTime = jsonObject.getInt("updateTime");
        this.accessTime = jsonObject.getInt("accessTime");
    }


    public int compareOrder(Category2 other) {
        if (this.orderNumber > other.orderNumber) {
            return 1;
        } else if (this.orderNumber < other.orderNumber) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getDisplayName() {
        if (TextUtils.isEmpty(code)) {
            return name;
        }
        // Code "5001" with name "Food" gives "5001 - Food"; an empty or null code gives just the
        // name.
        return code + " - " + name;
    }


    @Override
    public int compareTo(Object o) {
        // Only accepts Category2 arguments; any other type throws ClassCastException from the
        // cast.
        return compareOrder((Category2) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain Category2
        // with the same id.
        if (getClass() != o.getClass()) {
            return false;
        }
        Category2 other = (Category2) o;
        return categoryId == other.categoryId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves; id 5 gives 31 + 5 =
        // 36.
        result = prime * result + (int) (categoryId ^ (categoryId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

}
