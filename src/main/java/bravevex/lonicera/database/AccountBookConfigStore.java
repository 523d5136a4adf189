/*
 * Stores named configuration values as rows of the AccountBookConfig table, using Note as the row
 * holder with noteId, title, content and createTime mapped to the id, configName, configValue and
 * updateTime columns. setValue replaces a name by deleting every row with it and inserting one new
 * row under a random id that no existing row uses. getValue reads back the row with the newest
 * updateTime. Home-module features and account-type order numbers are turned into strings on top
 * of these two calls, and their getters fall back to built-in defaults when nothing is stored.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.HomeModule;
import bravevex.lonicera.model.Note;
import bravevex.lonicera.util2.RandomIdGenerator;

public class AccountBookConfigStore {

    /**
     * Draws random ids until findById finds no row with that id; there is no retry limit, so it
     * keeps looping as long as each draw collides.
     */
    public static long newConfigId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            Note config = findById(db, id);
            if (config == null) {
                return id;
            }
        }
    }


    public static String getValue(SQLiteDatabase db, String configName) {
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }
        // Several rows may share a name, so ordering by updateTime descending with limit 1 picks
        // the most recently written one; null comes back when no row matches.
        Cursor cursor = db.rawQuery("select * from AccountBookConfig where configName=? order by updateTime desc limit 1", new String[]{configName});
        Note config = readFirst(cursor);
        if (config == null) {
            return null;
        }
        return config.content;
    }

    /**
     * 读取第一行配置并关闭游标
     */
    private static Note readFirst(Cursor cursor) {
        if (cursor == null) {

            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();

            return null;
        }
        Note config = readRow(cursor);
        cursor.close();

        return config;
    }

    public static Note findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("AccountBookConfig", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirst(cursor);
    }

    public static void setValue(SQLiteDatabase db, String configName, String configValue) {
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }

        // Deleting first leaves the name with exactly one row however many duplicates existed; the
        // new id is drawn after the delete, so ids freed by it can be drawn again.
        delete(db, configName);
        long configId = newConfigId(db);
        insert(db, new Note(configId, configName, configValue));
    }

    public static void saveFeatures(SQLiteDatabase db, List<HomeModule> modules) {
        if (modules == null || modules.isEmpty()) {
            // A null or empty list removes the stored value instead of saving an empty one, so
            // getFeatures then tries the older key and the defaults.
            delete(db, "AdvanceFeatures_2");

            return;
        }

        setValue(db, "AdvanceFeatures_2", HomeModule.toJsonString(modules));
    }

    public static void saveAccountTypeOrder(SQLiteDatabase db, Map<AccountType, Integer> orderMap) {
        if (orderMap == null || orderMap.isEmpty()) {
            delete(db, "AccountTypeOrderNumbers");

            return;
        }

        // Builds code:order pairs joined by commas, e.g. codes 1 and 2 with orders 3 and 1 give
        // "1:3,2:1"; map iteration order is unspecified, but getAccountTypeOrder does not depend
        // on it.
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<AccountType, Integer>> iterator = orderMap.entrySet().iterator();
        if (iterator.hasNext()) {
            while (true) {
                Map.Entry<AccountType, Integer> entry = iterator.next();
                sb.append(entry.getKey().code).append(':').append(entry.getValue());
                if (iterator.hasNext()) {
                    sb.append(',');
                } else {
                    break;
                }
            }
        }

        setValue(db, "AccountTypeOrderNumbers", sb.toString());
    }

    public static void insert(SQLiteDatabase db, Note note) {
        db.insert("AccountBookConfig", null, toValues(note));
    }

    public static void setAccountTypeOrder(SQLiteDatabase db, AccountType accountType, int orderNumber) {
        // Read-modify-write keeps the other entries; when nothing is stored yet, the defaults from
        // getAccountTypeOrder are saved together with this one change.
        Map<AccountType, Integer> orderMap = getAccountTypeOrder(db);
        orderMap.put(accountType, orderNumber);
        saveAccountTypeOrder(db, orderMap);
    }

    public static void delete(SQLiteDatabase db, String configName) {
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }

        //delete all records with this name
        db.delete("AccountBookConfig", "configName=?", new String[]{configName});
    }

    public static List<HomeModule> getFeatures(SQLiteDatabase db) {
        String value = getValue(db, "AdvanceFeatures_2");
        // The newer key wins; the older AdvanceFeatures key is read only when the newer one is
        // missing or empty.
        if (TextUtils.isEmpty(value)) {
            value = getValue(db, "AdvanceFeatures");
        }
        List<HomeModule> results = HomeModule.fromJsonString(value);
        if (results == null || results.isEmpty()) {
            results = HomeModule.getAll();
        }

        // installment is appended when absent, so lists stored without it still contain it.
        if (!results.contains(HomeModule.installment)) {
            results.add(HomeModule.installment);
        }

        // Sorting by getOrder ascending fixes the module order regardless of how the stored JSON
        // listed them.
        Collections.sort(results, new Comparator<HomeModule>() {
            @Override
            public int compare(HomeModule a, HomeModule b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });

        return results;
    }

    public static Map<AccountType, Integer> getAccountTypeOrder(SQLiteDatabase db) {
        String value = getValue(db, "AccountTypeOrderNumbers");
        Map<AccountType, Integer> orderMap = new HashMap<>();
        // With nothing stored, each type's order number equals its own code.
        if (TextUtils.isEmpty(value)) {
            AccountType[] accountTypes = AccountType.values();
            for (int i = 0; i < accountTypes.length; i++) {
                AccountType accountType = accountTypes[i];
                orderMap.put(accountType, accountType.code);
            }

            return orderMap;
        }

        // Parses the format written by saveAccountTypeOrder: "1:3,2:1" becomes code 1 to order 3
        // and code 2 to order 1; a non-numeric part makes Integer.valueOf throw
        // NumberFormatException.
        String[] split = value.split(",");
        for (int i = 0; i < split.length; i++) {
            String[] order = split[i].split(":");
            AccountType accountType = AccountType.fromCode(Integer.valueOf(order[0]));
            orderMap.put(accountType, Integer.valueOf(order[1]));
        }
        return orderMap;
    }

    private static ContentValues toValues(Note config) {
        ContentValues values = new ContentValues();
        values.put("id", config.noteId);
        values.put("configName", config.title);
        values.put("configValue", config.content);
        values.put("updateTime", config.createTime);
        return values;
    }

    private static Note readRow(Cursor cursor) {
        Note config = new Note();
        config.noteId = cursor.getLong(cursor.getColumnIndex("id"));
        config.title = cursor.getString(cursor.getColumnIndex("configName"));
        config.content = cursor.getString(cursor.getColumnIndex("configValue"));
        config.createTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        return config;
    }

}
