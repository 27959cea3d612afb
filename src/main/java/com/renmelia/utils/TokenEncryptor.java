package com.renmelia.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the token handed to the partner app and describes intents for the log without the
 * token in them.
 */
public final class TokenEncryptor {

    /**
     * Both apps derive the AES key as the SHA-256 of this name.
     */
    private static final String KEY_NAME = "taxi.android.client.migration";

    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private TokenEncryptor() {
    }

    /**
     * AES-256-GCM with a random IV. The result is Base64 (no line breaks) of the IV followed by
     * the cipher text; null stays null.
     */
    public static String encryptToken(String token) {
        if (token == null) {
            return null;
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_NAME.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_BYTES];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/GCM is not available", e);
        }
    }

    /**
     * Action, component and extras of the intent; the value of any extra whose key names a token
     * is shown as "***".
     */
    public static String describeIntent(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Intent{action=").append(intent.getAction());
        if (intent.getComponent() != null) {
            sb.append(", component=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(", extras={");
            String separator = "";
            for (String key : extras.keySet()) {
                boolean secret = key.toUpperCase(Locale.US).contains("TOKEN");
                sb.append(separator).append(key).append('=').append(secret ? "***" : extras.get(key));
                separator = ", ";
            }
            sb.append('}');
        }
        return sb.append('}').toString();
    }
}
