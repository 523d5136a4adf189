/*
 * Request for the current user's profile: parseContent builds a UserProfile only for code 200 with
 * a JSONObject holding a userProfile entry, and returns null otherwise. When the profile has an
 * avatar id, the avatar is downloaded into the avatar directory during parsing and its uri stored
 * on the profile.
 */
package bravevex.lonicera.userprofile;

import android.content.Context;
import android.text.TextUtils;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfileRequest extends UserRequest<UserProfile> {

    private Context context;

    public GetUserProfileRequest(Context context) {
        this.context = context;
    }


    @Override
    public UserProfile parseContent(int code, Object data) throws JSONException {
        return parseProfile(code, data);
    }

    @Override
    public String getPath() {
        return "/userprofile/getUserProfile";
    }

    public UserProfile parseProfile(int code, Object data) throws JSONException {
        if (code != 200) {
            return null;
        }
        if (data == null || !(data instanceof JSONObject)) {
            return null;
        }
        JSONObject dataJobj = (JSONObject) data;
        if (!dataJobj.has("userProfile")) {
            return null;
        }

        // getString also returns a nested object's JSON text, which is then parsed again into its
        // own object.
        String userProfileStr = dataJobj.getString("userProfile");
        UserProfile userProfile = new UserProfile(new JSONObject(userProfileStr));

        if (!TextUtils.isEmpty(userProfile.avatarId)) {
            // A failed download only leaves avatarUri unset; the profile is still returned.
            try {
                userProfile.avatarUri = CloudImageUtils.downloadImage(context, userProfile.avatarId, AppDirectories.getAvatarDir(context));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return userProfile;
    }
}
