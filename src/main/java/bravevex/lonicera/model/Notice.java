/*
 * Builds a notice from a JSON object. Every key is read with a strict getter, so any missing or
 * mistyped field throws JSONException.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知
 */
public class Notice implements Serializable {

    /**
     * ID
     */
    public long id;

    /**
     * 语言
     */
    public String language;

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String content;

    /**
     * 序号
     */
    public int orderNumber;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 更新时间
     */
    public long updateTime;

    /**
     * A static factory instead of a constructor; the class keeps its implicit no-argument
     * constructor.
     */
    public static Notice fromJson(JSONObject jsonObject) throws JSONException {
        Notice object = new Notice();
        object.id = jsonObject.getLong("id");
        object.language = jsonObject.getString("language");
        object.title = jsonObject.getString("title");
        object.content = jsonObject.getString("content");
        object.orderNumber = jsonObject.getInt("orderNumber");
        object.createTime = jsonObject.getLong("createTime");
        object.updateTime = jsonObject.getLong("updateTime");
        return object;
    }

}
