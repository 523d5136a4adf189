package bravevex.android.sdk.net;

import java.util.UUID;

/**
 * Makes packet ids: responses are matched to their requests by id, so each id is new.
 */
public class IdGenerator {

    /**
     * A random UUID as 32 hex digits.
     */
    public static String nextId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
