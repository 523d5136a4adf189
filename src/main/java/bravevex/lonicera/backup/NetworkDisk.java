/*
 * Lists the supported network disks and maps each one to a localized display name and a server
 * string taken from string resources.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 网盘
 */
public enum NetworkDisk {
    NUT,
    BOX,
    TERA;

    public String getName(Context context) {
        // -1 marks an unmapped constant; each current constant has a case, so the exception below
        // is reached only if a constant is added without one.
        int nameId = -1;
        switch (this) {
            case NUT:
                nameId = R.string.backup_network_disk_nut;
                break;
            case BOX:
                nameId = R.string.backup_network_disk_box;
                break;
            case TERA:
                nameId = R.string.backup_network_disk_tera;
                break;
        }
        if (nameId != -1) {
            return context.getString(nameId);
        }
        throw new RuntimeException("Unknown network disk.");
    }

    /**
     * Same mapping pattern as getName, using the _server string resources.
     */
    public String getServerName(Context context) {
        int nameId = -1;
        switch (this) {
            case NUT:
                nameId = R.string.backup_network_disk_nut_server;
                break;
            case BOX:
                nameId = R.string.backup_network_disk_box_server;
                break;
            case TERA:
                nameId = R.string.backup_network_disk_tera_server;
                break;
        }
        if (nameId != -1) {
            return context.getString(nameId);
        }
        throw new RuntimeException("Unknown network disk.");
    }
}
