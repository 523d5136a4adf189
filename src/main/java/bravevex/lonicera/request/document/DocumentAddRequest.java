/*
 * Builds the request that uploads a local image file as a document and parses the new document's
 * id from the reply. encryptValue must run before sending, since it fills the document and md5
 * parameters.
 */
package bravevex.lonicera.request.document;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import bravevex.lonicera.util2.Base64Utils;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.ImageUtils;
import bravevex.lonicera.util2.Md5Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentAddRequest extends ImageRequest<String> {

    public DocumentAddRequest(Context context) {
        super(context);
    }

    @Override
    public String parseContent(int resultCode, Object data) throws JSONException {
        return parseId(resultCode, data);
    }

    public String parseId(int resultCode, Object data) throws JSONException {
        if (resultCode == 200 && data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            // getString throws JSONException when _id is missing, rather than returning null.
            return json.getString("_id");
        }

        return null;
    }

    public void encryptValue(String imagePath) throws IOException, JSONException {
        byte[] imgBytes = FileUtils2.readBytes(imagePath);
        String value = Base64Utils.encode(imgBytes);
        // The checksum covers the raw file bytes, not the Base64 text. The whole file is held in
        // memory twice, once as bytes and once as encoded text.
        String md5 = Md5Utils.md5(imgBytes);
        JSONObject json = new JSONObject();
        json.put("data", value);
        json.put("format", ImageUtils.getPathExtension(imagePath));
        putParam("document", json.toString());
        if (!TextUtils.isEmpty(md5)) {
            putParam("md5", md5);
        }
    }

    @Override
    public String getPath() {
        return "/document/add";
    }
}
