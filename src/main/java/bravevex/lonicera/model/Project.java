/*
 * A project with name, visibility, selection flag and sort order. The constructors that take no
 * visibility set it to VISIBLE. The three-argument and JSON constructors take the visibility they
 * are given. createDefault makes the "no project" entry.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {
    public long id;
    public String name;
    public Visibility visibility;
    public boolean selected;
    public int sortIndex;

    public Project() {
        this.visibility = Visibility.VISIBLE;
    }

    public Project(long id, String name) {
        this.id = id;
        this.name = name;
        this.visibility = Visibility.VISIBLE;
    }

    /**
     * No id is set, so it keeps the default 0.
     */
    public Project(String name) {
        this.visibility = Visibility.VISIBLE;
        this.name = name;
    }

    public Project(long id, String name, Visibility visibility) {
        this.id = id;
        this.name = name;
        this.visibility = visibility;
    }

    /**
     * id, name and visibility are required and throw JSONException when missing. selected and
     * sortIndex keep their defaults.
     */
    public Project(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        int visibilityCode = json.getInt("visibility");
        // An unknown code throws or fails according to Visibility.fromCode, not with a
        // JSONException.
        this.visibility = Visibility.fromCode(visibilityCode);
    }

    /**
     * Id -1 marks the "no project" entry, with its name from app_no_project.
     */
    public static Project createDefault(Context context) {
        return new Project(-1, context.getResources().getString(R.string.app_no_project));
    }

    @Override
    public String toString() {
        return name;
    }
}
