// Stand-in for PFLockScreen's PIN code helper (library not served by the registry): keyed, salted PIN encoding.
package com.beautycoder.pflockscreen.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * A PIN is encoded as "salt:HMAC-SHA256(salt + PIN)" (both Base64) with a random salt and an
 * HMAC key that never leaves the Android key store, so a stored encoding cannot be tried
 * offline against all PINs. Deleting the key makes every earlier encoding unusable.
 */
public class PFPinCodeHelper {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "pf_pin_code_key";

    public PFResult<Boolean> isPinCodeEncryptionKeyExist() {
        try {
            return new PFResult<>(keyStore().containsAlias(KEY_ALIAS));
        } catch (GeneralSecurityException | IOException e) {
            return new PFResult<Boolean>(e);
        }
    }

    /** Encodes a new PIN, creating the key first if there is none. */
    public String encodePin(String pin) throws GeneralSecurityException, IOException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(mac(key(true), salt, pin), Base64.NO_WRAP);
    }

    public boolean checkPin(String pin, String encodedPin) throws GeneralSecurityException, IOException {
        int split = encodedPin.indexOf(':');
        if (split < 0) return false;
        SecretKey key = key(false);
        if (key == null) return false;
        byte[] salt = Base64.decode(encodedPin.substring(0, split), Base64.NO_WRAP);
        byte[] expected = Base64.decode(encodedPin.substring(split + 1), Base64.NO_WRAP);
        return MessageDigest.isEqual(expected, mac(key, salt, pin));
    }

    /** Deletes the key; the callback (may be null) gets true when it is gone. */
    public void delete(PFCallback<Boolean> callback) {
        PFResult<Boolean> result;
        try {
            keyStore().deleteEntry(KEY_ALIAS);
            result = new PFResult<>(true);
        } catch (GeneralSecurityException | IOException e) {
            result = new PFResult<Boolean>(e);
        }
        if (callback != null) callback.onResult(result);
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    private static SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore keyStore = keyStore();
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build());
        return generator.generateKey();
    }

    private static byte[] mac(SecretKey key, byte[] salt, String pin) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        mac.update(salt);
        return mac.doFinal(pin.getBytes(StandardCharsets.UTF_8));
    }
}
