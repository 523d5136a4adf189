/*
 * Tests ByteScrambler, which changes bytes in place: the expected output for a fixed input, that
 * scrambling twice gives the input back, and the bounds of a partial range.
 */
package bravevex.android.sdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteScramblerTest {

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so -100 prints as 9c and
            // not ffffff9c.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    @Test
    public void scrambleIsTheKnownMappingAndItsOwnInverse() {
        byte[] plain = "{\"a\":\"账本\"}".getBytes(StandardCharsets.UTF_8);
        // scramble works in place, so a clone is used and plain is kept to compare against.
        byte[] bytes = plain.clone();
        new ByteScrambler().scramble(bytes);
        assertEquals("9cf76d7d33736531f7dff7b8f79e", hex(bytes));
        // A second pass restores the input, so the same call both encodes and decodes.
        new ByteScrambler().scramble(bytes);
        assertArrayEquals(plain, bytes);
    }

    @Test
    public void scrambleRangeLeavesBytesOutsideTheRange() {
        byte[] bytes = {1, 2, 9, 4, 5, 6};
        new ByteScrambler().scrambleRange(bytes, 1, 3);
        // The arguments act as offset and count: 1,3 changes indexes 1 to 3 and leaves indexes 0,
        // 4 and 5 as they were.
        assertArrayEquals(new byte[]{1, 7, 2, 9, 5, 6}, bytes);
    }

    @Test(expected = IllegalArgumentException.class)
    public void scrambleRangeRejectsARangePastTheEnd() {
        // Offset 2 with count 3 would need index 4 of a four-byte array, so the call must be
        // refused.
        new ByteScrambler().scrambleRange(new byte[4], 2, 3);
    }
}
