package com.zentato.poueni.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, kept in its SharedPreferences: backend connection (API key and base URL),
 * collection and safety modes, the per-install device id, and the find-my-device loop's memory
 * (last handled ring/lock/wipe timestamps, last SIM identity, low-battery flag).
 *
 * <p>Written in Java with plain getX/setX pairs so Kotlin callers may use either property syntax
 * ({@code store.deviceId}) or method syntax ({@code store.getDeviceId()}). Every mode is off by
 * default; every value is read from the preferences on each call, so a change made elsewhere
 * applies at the next read.
 */
public class ApiKeyStore {

    /** The address the app is built against ("baked in by default" in Settings). */
    private static final String DEFAULT_BASE_URL = "https://pwa.yourdomain.example/";

    /** Presence interval bounds and default, in seconds ("5–60 seconds" in Settings). */
    private static final int MIN_PRESENCE_INTERVAL_S = 5;
    /**
     * Both bounds go through clampInterval, so the getter and the setter agree.
     */
    private static final int MAX_PRESENCE_INTERVAL_S = 60;
    public static final int DEFAULT_PRESENCE_INTERVAL_S = 10;

    private static final String PREFS = "poueni_settings";

    private final SharedPreferences prefs;

    public ApiKeyStore(Context context) {
        // The application context is used, so a store that outlives a screen does not keep that
        // screen's activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored API key, or null when none is stored. */
    public String getApiKey() {
        return prefs.getString("api_key", null);
    }

    /** Stores the key; null or blank removes it. */
    public void setApiKey(String value) {
        putString("api_key", value);
    }

    /** The stored base URL, or {@link #DEFAULT_BASE_URL} when none is stored. */
    public String getBaseUrl() {
        // putString removes blank values, so a stored URL is never blank. A removed one reads as
        // the default.
        return prefs.getString("base_url", DEFAULT_BASE_URL);
    }

    /** Stores the base URL; null or blank removes it, so the default applies again. */
    public void setBaseUrl(String value) {
        putString("base_url", value);
    }

    /**
     * The mode flags below are all false until set. apply() updates memory at once and writes to
     * disk in the background.
     */
    public boolean getHeldOutMode() {
        return prefs.getBoolean("held_out_mode", false);
    }

    public void setHeldOutMode(boolean value) {
        prefs.edit().putBoolean("held_out_mode", value).apply();
    }

    public boolean getInferenceMode() {
        return prefs.getBoolean("inference_mode", false);
    }

    public void setInferenceMode(boolean value) {
        prefs.edit().putBoolean("inference_mode", value).apply();
    }

    public boolean getLiveLocationMode() {
        return prefs.getBoolean("live_location_mode", false);
    }

    public void setLiveLocationMode(boolean value) {
        prefs.edit().putBoolean("live_location_mode", value).apply();
    }

    public boolean getAutoSyncMode() {
        return prefs.getBoolean("auto_sync_mode", false);
    }

    public void setAutoSyncMode(boolean value) {
        prefs.edit().putBoolean("auto_sync_mode", value).apply();
    }

    public boolean getTheftProtectionEnabled() {
        return prefs.getBoolean("theft_protection", false);
    }

    public void setTheftProtectionEnabled(boolean value) {
        prefs.edit().putBoolean("theft_protection", value).apply();
    }

    /** Seconds between presence beacons, always within 5–60; 10 until set. */
    public int getPresenceIntervalSeconds() {
        // The value is clamped on read as well, so one stored out of range still reads within
        // bounds. For example, 3 reads as 5 and 90 reads as 60.
        return clampInterval(prefs.getInt("presence_interval_s", DEFAULT_PRESENCE_INTERVAL_S));
    }

    /** Keeps the value clamped to 5–60 s, so a re-read shows what was actually kept. */
    public void setPresenceIntervalSeconds(int seconds) {
        prefs.edit().putInt("presence_interval_s", clampInterval(seconds)).apply();
    }

    /** Per-install id: a random UUID made on the first read and kept from then on. */
    public String getDeviceId() {
        // Callers make a new store each time: lock on the class so two first reads agree.
        synchronized (ApiKeyStore.class) {
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit() rather than apply(), so the new id is on disk before the lock is
                // released.
                prefs.edit().putString("device_id", id).commit();
            }
            return id;
        }
    }

    /**
     * The last ring, lock and wipe timestamps handled, kept as received. They are null until the
     * first command is handled.
     */
    public String getLastHandledRingAt() {
        return prefs.getString("last_ring_at", null);
    }

    public void setLastHandledRingAt(String value) {
        putString("last_ring_at", value);
    }

    public String getLastHandledLockAt() {
        return prefs.getString("last_lock_at", null);
    }

    public void setLastHandledLockAt(String value) {
        putString("last_lock_at", value);
    }

    public String getLastHandledWipeAt() {
        return prefs.getString("last_wipe_at", null);
    }

    public void setLastHandledWipeAt(String value) {
        putString("last_wipe_at", value);
    }

    /** "operator|name|state" of the SIM last seen by SimMonitor; null before the first check. */
    public String getLastSimIdentity() {
        return prefs.getString("last_sim_identity", null);
    }

    public void setLastSimIdentity(String value) {
        putString("last_sim_identity", value);
    }

    /** True once a low-battery event was sent, until the battery recovers. */
    public boolean getLowBatteryAlerted() {
        return prefs.getBoolean("low_battery_alerted", false);
    }

    public void setLowBatteryAlerted(boolean value) {
        prefs.edit().putBoolean("low_battery_alerted", value).apply();
    }

    private void putString(String key, String value) {
        // A blank value removes the key instead of being stored, so readers see null (or the
        // default URL) and never whitespace.
        if (value == null || value.trim().isEmpty()) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private static int clampInterval(int seconds) {
        // For example, 0 gives 5, 10 stays 10, and 120 gives 60. Negative values also give 5.
        return Math.max(MIN_PRESENCE_INTERVAL_S, Math.min(MAX_PRESENCE_INTERVAL_S, seconds));
    }
}
