/*
 * Reverses ChangeSqlEncoder.encodeChanges. The input is Base64-decoded, then gunzipped, then
 * parsed as a JSON array, and each element becomes a SqlChange built from its changeType and sql
 * fields. Every failure path, whether bad Base64, corrupt gzip, malformed JSON or a missing key,
 * is printed and becomes null. Empty input also gives null, so callers cannot tell failure from
 * nothing to parse.
 */
package bravevex.android.sdk.schema;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.statement.SqlChange;
import bravevex.android.sdk.statement.Statement;
import bravevex.lonicera.util2.Base64Utils;
import bravevex.lonicera.util2.GzipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSqlParser {

    public static final List<Statement> parse(String sql) {
        try {
            if (TextUtils.isEmpty(sql)) {
                return null;
            }

            String decodedSql = decodeString(sql);
            if (TextUtils.isEmpty(decodedSql)) {
                return null;
            }

            JSONArray array = new JSONArray(decodedSql);
            List<Statement> list = new ArrayList<Statement>();
            // Element order is kept, which matters because the statements must be run in the order
            // SchemaDiffer produced them.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                int type = object.getInt("changeType");
                String singleDecodedSql = object.getString("sql");
                list.add(new SqlChange(type, singleDecodedSql));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decodeString(String sql) throws IOException {
        //Base64解码
        if (TextUtils.isEmpty(sql)) {
            return null;
        }
        // A decompressed result that is null or empty is treated like empty input and returns
        // null.
        byte[] decodedBuffer = Base64Utils.decode(sql);

        //Gzip解压
        byte[] decompressedBuffer = GzipUtils.decompress(decodedBuffer);
        if (decompressedBuffer == null || decompressedBuffer.length <= 0) {
            return null;
        }
        // Decoded with the platform default charset, matching the encoder's getBytes.
        return new String(decompressedBuffer);
    }
}
