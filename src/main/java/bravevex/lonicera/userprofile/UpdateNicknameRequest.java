/*
 * Request to the updateNickname path: encryptValue stores the text as the nickname parameter, and
 * any response parses to null.
 */
package bravevex.lonicera.userprofile;

import bravevex.lonicera.api.UserRequest;

public class UpdateNicknameRequest extends UserRequest<Void> {


    @Override
    public Void parseContent(int code, Object data) {
        return parseEmpty(code, data);
    }


    @Override
    public String getPath() {
        return "/userprofile/updateNickname";
    }


    public Void parseEmpty(int code, Object data) {
        return null;
    }


    public void encryptValue(String nickname) {
        putParam("nickname", nickname);
    }


}
