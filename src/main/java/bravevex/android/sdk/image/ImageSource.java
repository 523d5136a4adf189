package bravevex.android.sdk.image;

import java.io.InputStream;

/**
 * 图片资源定义
 *
 */
public interface ImageSource {

    /**
     * @return 图片资源的Key值
     */
    String getKey();

    /**
     * 打开图片资源流，不同的资源地址，实现不同的打开方式
     *
     * @return 如果返回空，则表示找不到图片资源了
     */
    InputStream openStream() throws Exception;

    /**
     * @return true表示图片源只能通过流打开
     */
    boolean isStreamOnly();

    /**
     * @return 是否启用内存缓存
     */
    boolean useMemoryCache();

    /**
     * @return 是否启用磁盘缓存
     */
    boolean useDiskCache();

    /**
     * 释放资源，如果有必要的话
     */
    void release();

}
