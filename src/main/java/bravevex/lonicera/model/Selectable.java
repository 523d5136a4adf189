package bravevex.lonicera.model;

import android.content.Context;

/**
 * Contract for items that carry a selection flag, a timestamp and a title that needs a Context to
 * resolve.
 */
public interface Selectable {

    /**
     * 选中标记
     *
     * @param selected 选中标记
     */
    void setSelected(boolean selected);

    /**
     * 是否选中
     */
    boolean isSelected();

    /**
     * 时间戳
     */
    long getTimestamp();

    /**
     * 标题
     */
    String getTitle(Context context);

}
