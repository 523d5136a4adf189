/*
 * Handles the platform-specific uv changed action by parsing the packet data as JSON into a
 * Membership, saving it through the account, and then acknowledging the packet.
 */
package bravevex.lonicera.service.sync;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Membership;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangedHandler extends BaseHandler {

    public ChangedHandler(LoniceraApplication application) {
        super(application);
    }


    @Override
    public String getAction() {
        // The action ends with the platform enum's name, so it differs per platform;
        // UvChangedHandler builds the same string.
        return "action.uv.chanaged." + AppConfig.AppPlatform.name();
    }

    @Override
    public void process(UdpChannel channel, Packet packet) {
        try {
            Membership membership = new Membership(new JSONObject(packet.getData()));
            application.getAccount().saveVeryUser(membership);
            sendOk(channel, packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
