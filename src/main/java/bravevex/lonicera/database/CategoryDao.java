/*
 * Reads and writes rows of the SQLite Category table as Category2 objects, through static methods
 * that each take an open database. Queries build a selection string, bind Visibility and
 * TransactionType codes as arguments, and pass the cursor to readList or readFirst. Those two map
 * rows with readCategory and close the cursor. Writes go through toContentValues, so insert and
 * update store the same column set. Categories have two levels: a row with parentId <= 0 is top
 * level, and any other row names its parent's id. listByType and normalizeOrder rebuild that
 * grouping in memory.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;

public class CategoryDao {

    /**
     * Returns visible, non-deprecated categories of one type, ordered by orderNumber. With
     * withTwoLevel false only top-level rows come back. With withTwoLevel true each top-level row
     * is followed by its children. Returns null instead of an empty list. Throws
     * IllegalArgumentException when the type is null.
     */
    public static List<Category2> listByType(SQLiteDatabase db, TransactionType not_null, boolean withTwoLevel) {
        if (not_null == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        selection += (" and type=?");
        // Without two levels, only top-level rows are selected, so the grouping below is not
        // needed.
        if (!withTwoLevel) {
            selection += " and parentId<=0";
        }
        String[] values = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(not_null.code)};
        String orderBy = "orderNumber asc";
        Cursor c = db.query("Category", null, selection, values, null, null, orderBy);
        List<Category2> list = readList(c);
        // A null cursor or no matching rows both give null, so callers must check for null, not
        // for empty.
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (!withTwoLevel) {
            return list;
        }
        // The LinkedHashMap keeps the top-level rows in the orderNumber order the query returned,
        // and each parent's id maps to the group that begins with that parent.
        Map<Long, List<Category2>> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            if (category.parentId > 0) {
                continue;
            }
            List<Category2> subList = new ArrayList<>();
            subList.add(category);
            map.put(category.categoryId, subList);
        }
        // The second pass appends children to their parent's group. Because the rows are already
        // sorted, children stay in orderNumber order inside each group.
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            if (category.parentId <= 0) {
                continue;
            }
            // A child whose parent is not a visible, non-deprecated top-level row of this type has
            // no group and is dropped from the result.
            List<Category2> subList = map.get(category.parentId);
            if (subList == null) {
                continue;
            }
            subList.add(category);
        }
        // This is reached only when every returned row was a child, because each top-level row
        // creates a group.
        if (map.isEmpty()) {
            return null;
        }
        // Flattening the groups: tops A(order 1) and B(order 2), with children a1 under A and b1
        // under B, give A, a1, B, b1.
        list = new ArrayList<>();
        for (List<Category2> subList : map.values()) {
            list.addAll(subList);
        }
        return list;
    }


    /**
     * Returns the visible, non-deprecated rows whose id is in the list, in database order. Returns
     * null for a null or empty id list.
     */
    public static List<Category2> listVisibleByIds(SQLiteDatabase db, List<Long> categoryIds) {
        if (categoryIds == null || categoryIds.isEmpty()) {
            return null;
        }
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        // The ids are joined with commas into the SQL text itself, and are not passed as bound
        // arguments.
        selection += (" and id in(" + StringUtils.join(categoryIds, ",") + ")");
        String[] values = new String[]{String.valueOf(Visibility.VISIBLE.code)};
        Cursor c = db.query("Category", null, selection, values, null, null, null);
        return readList(c);
    }


    /**
     * Same rows as listByType without two levels, but an empty result stays an empty list instead
     * of becoming null.
     */
    public static List<Category2> listTopLevelVisible(SQLiteDatabase db, TransactionType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        selection += (" and type=?");
        selection += (" and parentId<=0");
        String[] args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)};
        Cursor c = db.query("Category", null, selection, args, null, null, "orderNumber asc");
        return readList(c);
    }


    /**
     * Lists the visible, non-deprecated rows whose parentId equals the given id, ordered by
     * orderNumber. The type is not filtered.
     */
    public static List<Category2> listVisibleChildren(SQLiteDatabase db, long categoryId) {
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        selection += (" and parentId=?");
        String[] args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(categoryId)};
        Cursor c = db.query("Category", null, selection, args, null, null, "orderNumber asc");
        return readList(c);
    }


    /**
     * Lists visible top-level categories of one type, ordered by orderNumber, leaving out the ids
     * of the given categories. A null or empty exclusion list adds no filter.
     */
    public static List<Category2> listTopLevelExcluding(SQLiteDatabase db, TransactionType type, List<Category2> excluding) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        selection += (" and type=?");
        selection += (" and parentId<=0");
        // For excluded ids 5 and 9 the builder yields " and id not in (5,9)", with no trailing
        // comma after the last id.
        StringBuilder builder = new StringBuilder();
        if (excluding != null && !excluding.isEmpty()) {
            builder.append(" and id not in (");
            for (int i = 0; i < excluding.size(); i++) {
                Category2 category = excluding.get(i);
                builder.append(category.categoryId);
                if (i < excluding.size() - 1) {
                    builder.append(",");
                }
            }
            builder.append(")");
        }
        selection += (builder.toString());
        String[] args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)};
        String orderBy = "orderNumber asc";
        Cursor c = db.query("Category", null, selection, args, null, null, orderBy);
        return readList(c);
    }


    /**
     * Returns up to limit categories of one type that have been accessed (accessTime > 0), newest
     * access first. Rows must be visible and non-deprecated, and their nParentVisibility column
     * must hold the visible code.
     */
    public static List<Category2> listRecentByAccess(SQLiteDatabase db, TransactionType type, int limit, boolean withTwoLevel) {
        String selection = "accessTime>0";
        selection += (" and isDeprecated=0");
        selection += (" and visibility=?");
        selection += (" and type=?");
        selection += (" and nParentVisibility=?");
        String[] args;
        if (withTwoLevel) {
            args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code), String.valueOf(Visibility.VISIBLE.code)};
        } else {
            args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code), String.valueOf(Visibility.VISIBLE.code)};
            selection += " and parentId<=0";
        }
        String orderBy = "accessTime desc";
        // Limit string "0,limit" means an offset of 0 and at most limit rows. For example, 5 gives
        // "0,5".
        String limits = "0," + limit;
        Cursor c = db.query("Category", null, selection, args, null, null, orderBy, limits);
        return readList(c);
    }


    /**
     * Picks up to limit categories of one type whose balance lies nearest to amount. Both values
     * are compared by absolute size, and ids in excluding are skipped. Returns null when nothing
     * is left.
     */
    public static List<Category2> listNearestByBalance(SQLiteDatabase db,
                                                       TransactionType type,
                                                       int limit,
                                                       final double amount,
                                                       boolean withTwoLevel,
                                                       List<Long> excluding) {
        // The list comes from listByType, which builds a fresh ArrayList, so removing and sorting
        // it here touches no shared data.
        List<Category2> categories = listByType(db, type, withTwoLevel);
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        // After a removal the index steps back one, so the element that moved into the freed slot
        // is still checked.
        if (excluding != null && !excluding.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                Category2 category = categories.get(i);
                if (excluding.contains(category.categoryId)) {
                    categories.remove(i);
                    i--;
                }
            }
        }
        if (categories.isEmpty()) {
            return null;
        }
        // The distance is ||balance| - |amount||. For amount -30, balances 25, -40 and 100 give 5,
        // 10 and 70, and sort in that order.
        Collections.sort(categories, new Comparator<Category2>() {
            public int compareByDistance(Category2 a, Category2 b) {
                return Double.compare(Math.abs(Math.abs(a.balance) - Math.abs(amount)),
                        Math.abs(Math.abs(b.balance) - Math.abs(amount)));
            }

            @Override
            public int compare(Category2 o1, Category2 o2) {
                return compareByDistance(o1, o2);
            }
        });
        // Returns a subList view of the sorted list. A limit above the size is capped, so it never
        // goes out of range.
        return categories.subList(0, Math.min(limit, categories.size()));
    }

    /**
     * Sets the visibility of every row whose parentId matches, and stamps updateTime in epoch
     * seconds. The parent row itself is not changed.
     */
    public static void updateVisibilityByParent(SQLiteDatabase db, long parentId, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        values.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        db.update("Category", values, "parentId=?", new String[]{String.valueOf(parentId)});
    }

    /**
     * Sets one row's visibility and stamps updateTime in epoch seconds. Other columns are left as
     * they are.
     */
    public static void updateVisibility(SQLiteDatabase db, long categoryId, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        values.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        db.update("Category", values, "id=?", new String[]{String.valueOf(categoryId)});
    }


    /**
     * Marks each given category invisible. A top-level category (parentId <= 0) also hides all
     * rows under it, so no visible child is left under a hidden parent.
     */
    public static void hideCategories(SQLiteDatabase db, List<Category2> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            Category2 category = categories.get(i);
            updateVisibility(db, category.categoryId, Visibility.INVISIBLE);
            if (category.parentId <= 0) {
                updateVisibilityByParent(db, category.categoryId, Visibility.INVISIBLE);
            }
        }
    }


    /**
     * Returns one visible, non-deprecated child of the parent, or null. With no order by clause,
     * which row counts as first is whatever SQLite returns.
     */
    public static Category2 getFirstChild(SQLiteDatabase db, long parentId) {
        Cursor c = db.query("Category", null, "parentId=? and visibility=? and isDeprecated=0",
                new String[]{String.valueOf(parentId), String.valueOf(Visibility.VISIBLE.code)}, null, null, null);
        Category2 category = readFirst(c);
        if (c != null) {
            c.close();
        }
        return category;
    }

    /**
     * Returns one visible, non-deprecated category of the type, or null. No order is given, so the
     * row picked is not defined by orderNumber.
     */
    public static Category2 getFirstByType(SQLiteDatabase db, TransactionType type) {
        Cursor c = db.query("Category", null, "type=? and visibility=? and isDeprecated=0",
                new String[]{
                        String.valueOf(type.code),
                        String.valueOf(Visibility.VISIBLE.code)
                }, null, null, null);
        Category2 category = readFirst(c);
        if (c != null) {
            c.close();
        }
        return category;
    }

    /**
     * Finds a category by type, parent and name, or inserts it. The lookup ignores visibility and
     * deprecation. An invisible match is made visible again, and a deprecated match is returned
     * unchanged.
     */
    public static Category2 getOrCreate(SQLiteDatabase db, TransactionType transactionType, long parentId, String name) {
        Category2 category;
        // A positive parentId searches among that parent's children. Otherwise the search is among
        // top-level rows of the type.
        if (parentId > 0) {
            category = findByTypeParentName(db, transactionType, parentId, name);
        } else {
            category = findTopLevelByName(db, transactionType, name);
        }
        // A new row is placed after the current highest orderNumber. For example, with a highest
        // orderNumber of 4 it gets 5, and an empty scope gives 0 + 1 = 1.
        if (category == null) {
            int orderNumber;
            if (parentId > 0) {
                orderNumber = maxChildOrder(db, parentId);
            } else {
                // The top-level maximum is taken across all types, because maxTopLevelOrder does
                // not filter by type.
                orderNumber = maxTopLevelOrder(db);
            }
            orderNumber += 1;
            long categoryId = generateUniqueId(db);
            // The new id comes from generateUniqueId, so it does not collide with any existing
            // row, whatever its visibility.
            category = new Category2(categoryId, name, transactionType, orderNumber, parentId);
            insert(db, category);
            return category;
        }
        // The object is changed before update writes all columns back, so the saved row and the
        // returned object agree.
        if (category.visibility.equals(Visibility.INVISIBLE)) {
            category.visibility = Visibility.VISIBLE;
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            update(db, category);
        }
        return category;
    }

    /**
     * Same as getOrCreate with parent 0. An existing top-level match is reactivated here, and a
     * missing one is created through getOrCreate.
     */
    public static Category2 getOrCreateTopLevel(SQLiteDatabase db, TransactionType type, String name) {
        Category2 category = findTopLevelByName(db, type, name);
        if (category == null) {
            return getOrCreate(db, type, 0, name);
        }
        if (category.visibility.equals(Visibility.INVISIBLE)) {
            category.visibility = Visibility.VISIBLE;
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            update(db, category);
        }
        return category;
    }

    /**
     * Moves every child of sourceParentId under targetParentId and stamps updateTime in epoch
     * seconds. The parent rows themselves are not touched.
     */
    public static void reassignChildren(SQLiteDatabase db, long targetParentId, long sourceParentId) {
        db.execSQL("update Category set parentId=?,updateTime=? where parentId=?",
                new String[]{String.valueOf(targetParentId),
                        String.valueOf((int) (System.currentTimeMillis() / 1000)),
                        String.valueOf(sourceParentId)});
    }


    /**
     * Looks a row up by id whatever its visibility or deprecation. Returns null when no row has
     * that id.
     */
    public static Category2 findById(SQLiteDatabase db, long categoryId) {
        Cursor c = db.query("Category", null, "id=?", new String[]{String.valueOf(categoryId)}, null, null, null);
        Category2 category = readFirst(c);
        return category;
    }

    /**
     * Counts top-level rows of every type, including invisible and deprecated ones. Returns 0 when
     * the cursor is null.
     */
    public static int countTopLevel(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select count(*) as count from Category where parentId<=0", null);
        if (c == null) {
            return 0;
        }
        int count = 0;
        if (c.moveToNext()) {
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }

    /**
     * Counts visible, non-deprecated rows at both levels and of every type.
     */
    public static int countVisible(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select count(*) as count from Category where visibility=? and isDeprecated=0",
                new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (c == null) {
            return 0;
        }
        int count = 0;
        if (c.moveToNext()) {
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }

    /**
     * Counts every row under the parent, whatever its visibility or deprecation.
     */
    public static int countChildren(SQLiteDatabase db, long categoryId) {
        Cursor c = db.rawQuery("select count(*) as count from Category where parentId=?",
                new String[]{String.valueOf(categoryId)});
        if (c == null) {
            return 0;
        }
        int count = 0;
        if (c.moveToNext()) {
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }


    /**
     * Exact-name match among one parent's children of a type. Visibility and deprecation are not
     * checked. If several rows match, the first row returned wins.
     */
    public static Category2 findByTypeParentName(SQLiteDatabase db, TransactionType type, long parentId, String name) {
        Cursor c = db.rawQuery("select * from Category where type=? and parentId=? and name=?",
                new String[]{String.valueOf(type.code), String.valueOf(parentId), name});
        Category2 head = readFirst(c);
        return head;
    }

    /**
     * Exact-name match among top-level rows of a type, including invisible and deprecated ones.
     */
    public static Category2 findTopLevelByName(SQLiteDatabase db, TransactionType type, String name) {
        Cursor c = db.rawQuery("select * from Category where type=? and parentId<=0 and name=?",
                new String[]{String.valueOf(type.code), name});
        Category2 head = readFirst(c);
        return head;
    }

    /**
     * Exact-name match at either level. A top-level row and a child with the same name can both
     * match, and the first row returned wins.
     */
    public static Category2 findByTypeAndName(SQLiteDatabase db, TransactionType type, String name) {
        Cursor c = db.rawQuery("select * from Category where type=? and name=?",
                new String[]{String.valueOf(type.code), name});
        Category2 head = readFirst(c);
        return head;
    }

    /**
     * Maps the cursor's next row, or returns null when there is none. The cursor is closed in both
     * cases.
     */
    private static Category2 readFirst(Cursor c) {
        if (c == null) {
            return null;
        }
        if (!c.moveToNext()) {
            c.close();
            return null;
        }
        Category2 category = readCategory(c);
        if (c != null) {
            c.close();
        }
        return category;
    }

    /**
     * Returns the highest orderNumber among the parent's children, counting every row. Returns 0
     * when the parent has no children.
     */
    public static int maxChildOrder(SQLiteDatabase database, long parentId) {
        Cursor c = database.rawQuery("select * from Category where parentId=? order by orderNumber desc limit 1",
                new String[]{String.valueOf(parentId)});
        if (c == null) {
            return 0;
        }
        Category2 head = readFirst(c);
        if (head == null) {
            return 0;
        }
        return head.orderNumber;
    }

    /**
     * Draws random ids until findById finds no row with that id. The loop ends only once a free id
     * is drawn.
     */
    public static long generateUniqueId(SQLiteDatabase database) {
        long categoryId = RandomIdGenerator.nextId();
        while (findById(database, categoryId) != null) {
            categoryId = RandomIdGenerator.nextId();
        }
        return categoryId;
    }

    /**
     * Returns the highest orderNumber among top-level rows of all types. Returns 0 on an empty
     * table.
     */
    public static int maxTopLevelOrder(SQLiteDatabase database) {
        Cursor c = database.rawQuery("select * from Category where parentId<=0 order by orderNumber desc limit 1",
                null);
        if (c == null) {
            return 0;
        }
        Category2 head = readFirst(c);
        if (head == null) {
            return 0;
        }
        return head.orderNumber;
    }

    /**
     * Returns every row of every type and visibility, in database order.
     */
    public static List<Category2> listAll(SQLiteDatabase db) {
        Cursor c = db.query("Category", null, null, null, null, null, null);
        List<Category2> list = readList(c);
        return list;
    }

    /**
     * Overwrites all stored columns of the row with the category's id from the object's fields.
     */
    public static void update(SQLiteDatabase db, Category2 category) {
        db.update("Category", toContentValues(category), "id=?",
                new String[]{String.valueOf(category.categoryId)});
    }

    /**
     * Writes each category with its own update call, without wrapping them in a transaction. A
     * null or empty list does nothing.
     */
    public static void updateAll(SQLiteDatabase db, List<Category2> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            update(db, category);
        }
    }

    /**
     * Rebuilds the two-level grouping of visible, non-deprecated categories of one type. It then
     * reorders the top-level rows among themselves and each parent's children among themselves, so
     * order numbers never cross between groups.
     */
    public static void normalizeOrder(SQLiteDatabase db, TransactionType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0";
        selection += (" and visibility=?");
        selection += (" and type=?");
        String[] args = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)};
        String orderBy = "orderNumber asc";
        Cursor c = db.query("Category", null, selection, args, null, null, orderBy);
        // The rows are sorted by orderNumber, so the order numbers collected later in
        // reorderByCount come out in ascending order.
        List<Category2> list = readList(c);
        if (list == null || list.isEmpty()) {
            return;
        }
        // A child whose parent is missing from this set joins no group and keeps its orderNumber.
        List<Category2> heads = new ArrayList<>();
        Map<Long, List<Category2>> id2children = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            if (category.parentId > 0) {
                continue;
            }
            List<Category2> children = new ArrayList<>();
            heads.add(category);
            id2children.put(category.categoryId, children);
        }
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            if (category.parentId <= 0) {
                continue;
            }
            List<Category2> children = id2children.get(category.parentId);
            if (children == null) {
                continue;
            }
            children.add(category);
        }
        // Top-level rows are renumbered first, then each children group separately. Each call uses
        // its own transaction.
        if (!heads.isEmpty()) {
            reorderByCount(db, heads);
        }
        if (!id2children.isEmpty()) {
            for (List<Category2> children : id2children.values()) {
                reorderByCount(db, children);
            }
        }
    }

    // Hands the existing order numbers out again so that categories with more transactions come first.
    private static void reorderByCount(SQLiteDatabase db, List<Category2> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The group's current order numbers are saved first. For example, [1, 2, 3] is kept as the
        // pool of slots to hand out again.
        List<Integer> orders = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Category2 category = list.get(i);
            orders.add(category.orderNumber);
        }
        // Sorting by level, highest first: levels [2, 9, 5] become [9, 5, 2] and then receive
        // slots 1, 2 and 3. The sort is stable, so equal levels keep their earlier order.
        Collections.sort(list, new Comparator<Category2>() {
            public int compareByLevelDesc(Category2 o1, Category2 o2) {
                return -Integer.compare(o1.level, o2.level);
            }

            @Override
            public int compare(Category2 o1, Category2 o2) {
                return compareByLevelDesc(o1, o2);
            }
        });
        // The updates run in one transaction, so a failure before setTransactionSuccessful rolls
        // back the whole group.
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                Category2 category = list.get(i);
                int orderNumber = orders.get(i);
                // Only rows whose slot changed are written, which skips updates that would change
                // nothing.
                if (category.orderNumber != orderNumber) {
                    category.orderNumber = orderNumber;
                    update(db, category);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row of the table, of every type and visibility.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Category", null, null);
    }

    /**
     * Inserts all columns from toContentValues, including the caller's chosen id.
     */
    public static void insert(SQLiteDatabase db, Category2 category) {
        db.insert("Category", null, toContentValues(category));
    }

    /**
     * Stamps accessTime in epoch seconds. listRecentByAccess uses this column to order rows,
     * newest first.
     */
    public static void touchAccessTime(SQLiteDatabase db, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("accessTime", (int) (System.currentTimeMillis() / 1000));
        db.update("Category", values, "id=?", new String[]{String.valueOf(categoryId)});
    }

    /**
     * Deletes one row by id. Any children keep their parentId unchanged.
     */
    public static void deleteById(SQLiteDatabase db, long categoryId) {
        db.delete("Category", "id=?", new String[]{String.valueOf(categoryId)});
    }

    /**
     * Builds the full column set for insert and update. The fields code, status, rank, level and
     * balance map to the n-prefixed columns.
     */
    private static ContentValues toContentValues(Category2 category) {
        ContentValues values = new ContentValues();
        values.put("id", category.categoryId);
        values.put("parentId", category.parentId);
        values.put("name", category.name);
        values.put("type", category.type.code);
        values.put("visibility", category.visibility.code);
        values.put("isDeprecated", category.deprecated ? 1 : 0);
        values.put("orderNumber", category.orderNumber);
        values.put("createTime", category.createTime);
        values.put("updateTime", category.updateTime);
        values.put("accessTime", category.accessTime);
        values.put("nParentName", category.code);
        // A null status is replaced with VISIBLE on the passed object itself, so the caller sees
        // this change after a write.
        if (category.status == null) {
            category.status = Visibility.VISIBLE;
        }
        values.put("nParentVisibility", category.status.code);
        values.put("nChildCount", category.rank);
        values.put("nTransactionCount", category.level);
        values.put("nLastTransactionAmount", category.balance);
        return values;
    }

    /**
     * Maps every row and closes the cursor. Returns an empty list when no rows match, and null
     * only when the cursor is null.
     */
    private static List<Category2> readList(Cursor c) {
        if (c == null) {
            return null;
        }
        List<Category2> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(readCategory(c));
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Reads columns by name, so the cursor must include every column listed here. All callers
     * select every column of the table.
     */
    private static Category2 readCategory(Cursor c) {
        Category2 category = new Category2();
        category.categoryId = c.getLong(c.getColumnIndex("id"));
        category.parentId = c.getLong(c.getColumnIndex("parentId"));
        category.name = c.getString(c.getColumnIndex("name"));
        category.type = TransactionType.fromCode(c.getInt(c.getColumnIndex("type")));
        category.visibility = Visibility.fromCode(c.getInt(c.getColumnIndex("visibility")));
        category.deprecated = c.getInt(c.getColumnIndex("isDeprecated")) == 1;
        category.orderNumber = c.getInt(c.getColumnIndex("orderNumber"));
        category.createTime = c.getInt(c.getColumnIndex("createTime"));
        category.updateTime = c.getInt(c.getColumnIndex("updateTime"));
        category.accessTime = c.getInt(c.getColumnIndex("accessTime"));
        category.code = c.getString(c.getColumnIndex("nParentName"));
        category.status = Visibility.fromCode(c.getInt(c.getColumnIndex("nParentVisibility")));
        category.rank = c.getInt(c.getColumnIndex("nChildCount"));
        category.level = c.getInt(c.getColumnIndex("nTransactionCount"));
        category.balance = c.getDouble(c.getColumnIndex("nLastTransactionAmount"));
        return category;
    }

}
