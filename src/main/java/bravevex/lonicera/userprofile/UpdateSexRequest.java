/*
 * Request to the updateSex path: setSex sends the Gender's value field as a decimal string, so a
 * null sex throws, and any response parses to null.
 */
package bravevex.lonicera.userprofile;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.model.Gender;

public class UpdateSexRequest extends UserRequest<Void> {
    @Override
    public Void parseContent(int code, Object data) {
        return parseEmpty(code, data);
    }


    @Override
    public String getPath() {
        return "/userprofile/updateSex";
    }

    public Void parseEmpty(int code, Object data) {
        return null;
    }

    public void setSex(Gender sex) {
        putParam("sex", String.valueOf(sex.value));
    }


}
