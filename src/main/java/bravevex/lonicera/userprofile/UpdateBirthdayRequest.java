/*
 * Request to the updateBirthday path: setBirthday sends the long as a decimal string parameter,
 * and parseContent returns null whatever the code or data.
 */
package bravevex.lonicera.userprofile;

import bravevex.lonicera.api.UserRequest;

public class UpdateBirthdayRequest extends UserRequest<Void> {


    @Override
    public Void parseContent(int code, Object data) {
        return parseEmpty(code, data);
    }


    @Override
    public String getPath() {
        return "/userprofile/updateBirthday";
    }


    public Void parseEmpty(int code, Object data) {
        return null;
    }


    public void setBirthday(long birthday) {
        putParam("birthday", String.valueOf(birthday));
    }


}
