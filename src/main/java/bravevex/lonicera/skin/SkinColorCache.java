package bravevex.lonicera.skin;

import bravevex.lonicera.util2.TwoKeyMap;

/***
 * Cache of skin resource ids keyed by default resource id and skin suffix, so the lookup need not be repeated each time
 */
public class SkinColorCache {

    private static TwoKeyMap<Integer, String, Integer> cache = new TwoKeyMap<>(64, 1);

    /***
     * get cached skin resource id
     * @param defaultId default resource id
     * @param skinSuffix target skin resource name suffix
     * @return cached skin resource id if exists, otherwise return null
     */
    public static Integer getCachedId(int defaultId, String skinSuffix) {
        return cache.get(defaultId, skinSuffix);
    }

    /***
     * put cached skin resource id
     * @param defaultId default resource id
     * @param skinSuffix target skin resource name suffix
     */
    public static void putCachedId(int defaultId, String skinSuffix, int skinId) {
        cache.put(defaultId, skinSuffix, skinId);
    }
}
