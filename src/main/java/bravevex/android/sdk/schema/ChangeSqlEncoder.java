/*
 * Turns SQL text, or a list of statements, into a gzip-compressed, Base64-encoded string;
 * ChangeSqlParser reads the same format back. encodeChanges first writes each statement as a JSON
 * object holding its type and SQL, then collects them in an array in list order, and encodes that
 * array's text.
 */
package bravevex.android.sdk.schema;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import bravevex.android.sdk.statement.Statement;
import bravevex.lonicera.util2.Base64Utils;
import bravevex.lonicera.util2.GzipUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSqlEncoder {

    public static String encode(String sql) throws IOException {
        if (TextUtils.isEmpty(sql)) {
            return null;
        }

        //Gzip压缩
        byte[] compressedBuffer = GzipUtils.compress(sql.getBytes());
        if (compressedBuffer == null || compressedBuffer.length <= 0) {
            return null;
        }
        //Base64编码
        return Base64Utils.encode(compressedBuffer);
    }

    public static final String encodeChanges(List<Statement> statements) throws IOException, JSONException {
        // A null or empty list yields null rather than an encoded empty array.
        if (statements == null || statements.isEmpty()) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < statements.size(); i++) {
            JSONObject object = new JSONObject();
            Statement statement = statements.get(i);
            // The keys changeType and sql must match the ones ChangeSqlParser reads.
            object.put("changeType", statement.getType());
            object.put("sql", statement.getSql());
            array.put(object);
        }
        return ChangeSqlEncoder.encode(array.toString());
    }
}
