// Stand-in for PFLockScreen's PIN code helper (library not served by the registry): keyed, salted PIN encoding.
package com.beautycoder.pflockscreen.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PIN is encoded as "salt:HMAC-SHA256(salt + PIN)" (both Base64) with a random salt and a
 * random HMAC key, made with the first PIN and kept in the app's own preferences file
 * "pf_pin_code". Deleting the key makes every earlier encoding unusable.
 */
public class PFPinCodeHelper {
    private static final String PREFS = "pf_pin_code";
    private static final String KEY = "pin_code_key";

    public PFResult<Boolean> isPinCodeEncryptionKeyExist() {
        try {
            return new PFResult<>(prefs().contains(KEY));
        } catch (RuntimeException e) {
            return new PFResult<Boolean>(e);
        }
    }

    /** Encodes a new PIN, creating the key first if there is none. */
    public String encodePin(String pin) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(mac(key(true), salt, pin), Base64.NO_WRAP);
    }

    public boolean checkPin(String pin, String encodedPin) throws GeneralSecurityException {
        int split = encodedPin.indexOf(':');
        if (split < 0) return false;
        byte[] key = key(false);
        if (key == null) return false;
        byte[] salt = Base64.decode(encodedPin.substring(0, split), Base64.NO_WRAP);
        byte[] expected = Base64.decode(encodedPin.substring(split + 1), Base64.NO_WRAP);
        return MessageDigest.isEqual(expected, mac(key, salt, pin));
    }

    /** Deletes the key; the callback (may be null) gets true when it is gone. */
    public void delete(PFCallback<Boolean> callback) {
        PFResult<Boolean> result;
        try {
            result = new PFResult<>(prefs().edit().remove(KEY).commit());
        } catch (RuntimeException e) {
            result = new PFResult<Boolean>(e);
        }
        if (callback != null) callback.onResult(result);
    }

    private static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] key(boolean create) {
        String stored = prefs().getString(KEY, null);
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP);
        if (!create) return null;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        prefs().edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }

    private static byte[] mac(byte[] key, byte[] salt, String pin) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(salt);
        return mac.doFinal(pin.getBytes(StandardCharsets.UTF_8));
    }
}
