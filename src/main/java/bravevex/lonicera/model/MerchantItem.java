/*
 * A merchant entry. The no-argument constructor leaves every field at its default. The other
 * constructors set the name and id, mark the entry not hidden, and set create, update and
 * last-used times to the same current millisecond. toString returns the name.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import bravevex.lonicera.database.MerchantDao;

/**
 * 商家项目
 */
public class MerchantItem implements Serializable {

    public long id;

    public String name;

    public int sortIndex;

    public boolean hidden;

    public long createTime;

    public long updateTime;

    public long lastUsedTime;

    public boolean checked;

    public MerchantItem() {
    }

    public MerchantItem(long id, String name) {
        this.id = id;
        this.name = name;
        this.hidden = false;
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
        this.lastUsedTime = this.createTime;
    }

    /**
     * 新建商家
     */
    public MerchantItem(SQLiteDatabase database, String name) {
        // Takes a new id from MerchantDao, then passes it on to the id-and-name constructor.
        this(MerchantDao.newId(database), name);
    }

    /**
     * Id -1 marks the "no merchant" entry, with its name taken from trans_no_merchant.
     */
    public static MerchantItem createDefault(Context context) {
        return new MerchantItem(-1, context.getResources().getString(R.string.trans_no_merchant));
    }

    @Override
    public String toString() {
        return name;
    }
}
