/*
 * Draws secure random longs, repeating until one is at least 100000.
 */
package bravevex.lonicera.util2;

/**
 * 随机ID生成器
 */
public class RandomIdGenerator {

    /**
     * @return 生成随机ID，范围：100000L~Long.MAX_VALUE，即：保证大于等于100000L
     */
    public static long nextId() {
        return SecureRandomUtils.nextLongAtLeast(100000L);
    }
}
