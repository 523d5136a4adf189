/*
 * Returns a random UUID as 32 lowercase hex characters with its hyphens removed.
 */
package bravevex.lonicera.util2;

import java.util.UUID;

/**
 * 字符串唯一ID生成器
 */
public class IdGenerator {

    /**
     * @return 32位十六进制的随机ID（UUID去掉连字符）
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
