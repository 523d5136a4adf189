/*
 * Describes the configurable sections of the home screen; each module has a fixed id, a display
 * order, an open flag and a show-all flag. The public static instances carry each known module's
 * default id and order, and getAll lists them. A user's layout is saved with toJsonString and read
 * back with fromJsonString. Equality and hashing use the id alone, so a module rebuilt from JSON
 * matches its static instance, which getName relies on to pick a label.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页模块，如预算、循环交易、分期账单
 */
public class HomeModule implements Serializable {

    /**
     * Ids step by 100, with installment at 310, and orders step by 10. Every module starts open.
     * These are shared mutable objects.
     */
    public static HomeModule savingHowMuch = new HomeModule(100, 10, true);
    public static HomeModule budget = new HomeModule(200, 20, true);
    public static HomeModule cycleTransaction = new HomeModule(300, 30, true);
    public static HomeModule installment = new HomeModule(310, 31, true);
    public static HomeModule transferReimbursement = new HomeModule(400, 40, true);
    public static HomeModule transferBorrowing = new HomeModule(500, 50, true);
    public static HomeModule transferLending = new HomeModule(600, 60, true);
    public static HomeModule blender = new HomeModule(700, 70, true);

    private final int id;
    private int order;
    private boolean open;
    private boolean showAll;

    private HomeModule(int id, int order, boolean open) {
        this.id = id;
        this.order = order;
        this.open = open;
    }

    private HomeModule(JSONObject json) throws JSONException {
        id = json.getInt("id");
        order = json.getInt("order");
        open = json.getBoolean("isOpen");
        // isShowAll is optional and defaults to false, while id, order and isOpen are required and
        // throw JSONException when absent.
        showAll = json.optBoolean("isShowAll", false);
    }

    /**
     * Null or empty input gives null rather than "[]". Each module goes into the array as an
     * object, which the array writes through its toString, the module's own JSON text.
     * fromJsonString therefore reads each element back with getString and parses it again.
     */
    public static String toJsonString(List<HomeModule> modules) {
        if (modules == null || modules.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < modules.size(); i++) {
            HomeModule module = modules.get(i);
            jsonArray.put(module);
        }
        return jsonArray.toString();
    }

    /**
     * Returns the shared static instances, so calling setOrder, setOpen or setShowAll on an
     * element of this list changes that default for every other user of it.
     */
    public static List<HomeModule> getAll() {
        List<HomeModule> modules = new ArrayList<>();
        modules.add(savingHowMuch);
        modules.add(budget);
        modules.add(cycleTransaction);
        modules.add(installment);
        modules.add(transferReimbursement);
        modules.add(transferBorrowing);
        modules.add(transferLending);
        modules.add(blender);
        return modules;
    }

    /**
     * Returns null for empty input or any parse error; otherwise it returns one module per array
     * element, in stored order.
     */
    public static List<HomeModule> fromJsonString(String json) {
        if (android.text.TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<HomeModule> result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                JSONObject jObj = new JSONObject(item);
                result.add(new HomeModule(jObj));
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getName(Context context) {
        // Comparison is by id only, so a module parsed from JSON with id 200 matches budget
        // whatever its order or flags; an unknown id gives null.
        if (this.equals(savingHowMuch)) {
            return context.getString(R.string.saving_how_much);
        } else if (this.equals(budget)) {
            return context.getString(R.string.app_budget);
        } else if (this.equals(cycleTransaction)) {
            return context.getString(R.string.app_cycle_transaction);
        } else if (this.equals(installment)) {
            return context.getString(R.string.installment);
        } else if (this.equals(transferReimbursement)) {
            return context.getString(R.string.app_transfer_reimbursement);
        } else if (this.equals(transferBorrowing)) {
            return context.getString(R.string.app_transfer_borrowing);
        } else if (this.equals(transferLending)) {
            return context.getString(R.string.app_transfer_lending);
        } else if (this.equals(blender)) {
            return context.getString(R.string.app_blender);
        } else {
            return null;
        }
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getOrder() {
        return order;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isShowAll() {
        return showAll;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HomeModule that = (HomeModule) obj;
        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        // Hashes only id, keeping hashCode consistent with equals.
        return bravevex.lonicera.util2.ObjectUtils.hash(id);
    }

    @Override
    public String toString() {
        // Writes the same keys the JSON constructor reads; on JSONException the error is printed
        // and null is returned.
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("order", order);
            json.put("isOpen", open);
            json.put("isShowAll", showAll);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
