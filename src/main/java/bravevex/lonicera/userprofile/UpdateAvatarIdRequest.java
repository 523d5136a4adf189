/*
 * Request to the updateAvatarId path: encryptValue stores the given id as the avatarId parameter,
 * and any response parses to null.
 */
package bravevex.lonicera.userprofile;

import bravevex.lonicera.api.UserRequest;

public class UpdateAvatarIdRequest extends UserRequest<Void> {


    @Override
    public Void parseContent(int code, Object data) {
        return parseEmpty(code, data);
    }


    @Override
    public String getPath() {
        return "/userprofile/updateAvatarId";
    }


    public Void parseEmpty(int code, Object data) {
        return null;
    }


    public void encryptValue(String avatarId) {
        putParam("avatarId", avatarId);
    }


}
