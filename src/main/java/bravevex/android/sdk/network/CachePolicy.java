package bravevex.android.sdk.network;

/**
 * 缓存策略
 */
public enum CachePolicy {
    /**
     * 优先读取本地缓存
     */
    CACHE_PRIOR,

    /**
     * 优先读取网络数据
     */
    NETWORK_PRIOR
}
