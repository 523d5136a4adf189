/*
 * Caches statistics pushed with the platform-specific uv changed action: the packet data is parsed
 * as JSON into a StatInfo and saved to the backup database through JsonCacheDao.
 */
package bravevex.lonicera.service.sync;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UvChangedHandler extends BaseHandler {

    public UvChangedHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.uv.chanaged." + AppConfig.AppPlatform.name();
    }

    @Override
    public void process(UdpChannel channel, Packet packet) {
        try {
            StatInfo stat = new StatInfo(new JSONObject(packet.getData()));
            // No reply is sent here; a handler registered later for the same action, such as
            // ChangedHandler, is left to acknowledge the packet.
            JsonCacheDao.saveStat(application.getDefaultBackupDatabase(), stat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Never consumes the packet, so later handlers still see it
    @Override
    public boolean tryHandle(UdpChannel channel, Packet packet) {
        if (packet.getAction().equalsIgnoreCase(getAction())) {
            process(channel, packet);
        }
        return false;
    }

}
