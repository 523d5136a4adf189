/*
 * Stores strings, JSON and byte arrays in a DiskCache rooted at the app's cache directory, and
 * keeps the user profile as JSON under a key built from the current user id. The constructor
 * initialises the disk cache before any read or write. Empty or null values are never written, so
 * a read returns null both for a missing key and for one that was only ever given empty data.
 */
package bravevex.lonicera.cache;

import android.text.TextUtils;

import bravevex.android.sdk.cache.CacheEntry;
import bravevex.android.sdk.cache.DiskCache;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.image.CacheDirectory;
import bravevex.lonicera.model.UserProfile;

import org.json.JSONObject;

/**
 * 本地缓存读写
 */
public class CacheStore {
    private LoniceraApplication app;
    private DiskCache cache;

    public CacheStore(LoniceraApplication app) {
        this.app = app;
        this.cache = new DiskCache(CacheDirectory.getDirectory(app));
        this.cache.init();
    }

    public UserProfile getUserProfile() {
        // The key is userId + "_user_profile", so user 42 reads "42_user_profile" and each user id
        // has its own cached profile; missing or unparseable JSON gives null.
        String content = readString(app.getSettings().getUserId() + "_user_profile");
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return new UserProfile(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取缓存
     */
    public String readString(String key) {
        CacheEntry item = cache.get(key);
        if (item == null) {
            return null;
        }

        String content = null;
        byte[] bytes = item.getData();
        if (bytes != null && bytes.length > 0) {
            // Decodes with the platform default charset, the same one getBytes uses in
            // writeString, so stored text round-trips.
            content = new String(bytes);
        }

        return content;
    }

    /**
     * 写入缓存
     */
    public void writeString(String key, String value) {
        // Skipping empty values leaves any earlier entry under the key in place.
        if (TextUtils.isEmpty(value)) {
            return;
        }

        CacheEntry item = new CacheEntry(key, value.getBytes());
        cache.put(key, item);
    }

    /**
     * 写入缓存
     */
    public void writeJson(String key, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        writeString(key, jsonObject.toString());
    }

    /**
     * 写入缓存
     */
    public void writeBytes(String key, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        CacheEntry item = new CacheEntry(key, bytes);
        cache.put(key, item);
    }

    public void saveUserProfile(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }

        try {
            String key = app.getSettings().getUserId() + "_user_profile";
            writeJson(key, userProfile.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 读取缓存
     */
    public byte[] readBytes(String key) {
        CacheEntry item = cache.get(key);
        if (item == null) {
            return null;
        }

        byte[] bytes = item.getData();
        if (bytes != null && bytes.length > 0) {
            return bytes;
        }

        return null;
    }


}
