package bravevex.lonicera.data;

/**
 * The last change made to a record ("update" or "delete") and the record itself, kept by the
 * application so that a list opened elsewhere can apply it without reloading everything. The
 * reader clears both once it has applied the change.
 */
public class DataManager {

    private String action;

    private Object data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
