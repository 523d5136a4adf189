/*
 * Turns bytes from one lazily created SecureRandom into long and int values, with a rejection loop
 * for a lower bound.
 */
package bravevex.lonicera.util2;

import java.security.SecureRandom;

/**
 * 封装SecureRandom方法
 */
public class SecureRandomUtils {

    /**
     * 随机数生成器，首次使用时创建
     */
    private static volatile SecureRandom random;

    /**
     * @return 随机的long数值
     */
    public static long nextRawLong() {
        byte[] bytes = new byte[8];
        fillRandom(bytes);
        long ret = 0;
        for (int i = 0; i < 8; i++) {
            // Byte i fills bits 8i to 8i+7, least significant first; masking with 0xFFL stops a
            // negative byte from sign-extending over the higher bits.
            ret = ret | ((bytes[i] & 0xFFL) << (i * 8));
        }
        return ret;
    }

    /**
     * @param atLeast 返回值不能小于atLeast值
     * @return 随机的long数值, 大于等于atLeast值
     */
    public static long nextLongAtLeast(long atLeast) {
        long ret;
        // For atLeast 100000 about half of all draws are negative and get rejected, so two draws
        // are expected on average.
        do {
            ret = nextRawLong();
        } while (ret < atLeast);
        return ret;
    }

    /**
     * 用随机数据填充数组
     */
    private static void fillRandom(byte[] bytes) {
        if (random == null) {
            synchronized (SecureRandomUtils.class) {
                if (random == null) {
                    random = new SecureRandom();
                }
            }
        }
        random.nextBytes(bytes);
    }

    /**
     * @return 随机的int数值
     */
    public static int nextRawInt() {
        byte[] bytes = new byte[4];
        fillRandom(bytes);
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            ret = ret | ((bytes[i] & 0xFF) << (i * 8));
        }
        return ret;
    }
}
