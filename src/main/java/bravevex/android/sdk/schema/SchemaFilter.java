/*
 * Holds the table names to skip when diffing, plus an optional callback that decides per column
 * through matches. Only a non-empty constructor argument creates the name list, so otherwise
 * getNames returns null, which SchemaDiffer.removeIgnored treats as nothing to skip.
 */
package bravevex.android.sdk.schema;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.schema2.Column;

public class SchemaFilter {
    private List<String> names;
    private FilterCallback callback;

    public SchemaFilter(String un) {
        if (!TextUtils.isEmpty(un)) {
            names = new ArrayList<String>();
            names.add(un);
        }
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    public List<String> getNames() {
        return names;
    }

    public boolean matches(String uuid, Column col) {
        // With no callback set, every column is reported as not matching.
        if (callback == null) {
            return false;
        }
        return callback.accept(uuid, col);
    }

    public static interface FilterCallback {
        boolean accept(String uuid, Column col);
    }
}
