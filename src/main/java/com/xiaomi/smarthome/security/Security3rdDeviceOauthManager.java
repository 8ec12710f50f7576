/*
 * Builds and launches an intent to another app's OAuth activity, and decrypts the string that
 * comes back from it. Open3rdPartyDeviceOauth sends the app id and redirect URL. It also sends a
 * "sign" value: this app's signing certificates are hashed with MD5, and the first 16 hex
 * characters are passed to a native method. decryptOauthString undoes the hex encoding and then
 * AES-CBC, using a key cut from a SHA-256 hex digest of this package name. The hex helpers and the
 * lazily created singleton hold no other state.
 */
package com.xiaomi.smarthome.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security3rdDeviceOauthManager {

    static {
        // Runs once when the class is initialised, so the native getEncryptSign is linked before
        // any instance exists; if the library is missing, the class fails to load.
        System.loadLibrary("smarthome_3rd_device_oauth");
    }

    private static Security3rdDeviceOauthManager sInstance;

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };


    private Security3rdDeviceOauthManager(){}

    /**
     * The context must be an Activity, because it is cast to start the flow for a result; a null
     * context makes getEncryptSign throw RuntimeException before any activity is started.
     */
    public void Open3rdPartyDeviceOauth(Context pContext, long appid, String pUrl, int requestCode){
        Log.i("3rdPartyDevice", "sdk version: 3348");
        Intent oauth3rdIntent = new Intent();
        oauth3rdIntent.setClassName("com.xiaomi.smarthome", "com.xiaomi.youpin.login.api.third_part.Oauth3rdPartyDeviceActivity");
        String smarthomeSign = getEncryptSign(pContext);
        oauth3rdIntent.putExtra("appid", appid);
        oauth3rdIntent.putExtra("sign", smarthomeSign);
        oauth3rdIntent.putExtra("redirect_url", pUrl);
        ((Activity)pContext).startActivityForResult(oauth3rdIntent, requestCode);
    }

    public String decryptOauthString(Context context, String enStr){
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        try {
            String packageName = context.getPackageName();
            // A non-hex pair throws NumberFormatException, which the catch below turns into an
            // empty result.
            byte[] encrypted = hex2Bytes(enStr);
            // The AES key is derived from the SHA-256 hash of the package name
            String keyHash = getHashStrBySHA256(packageName);
            // SHA-256 gives 32 bytes, which is 64 hex chars, or 60 after trimming; the first 16
            // chars are used as their character bytes, giving a 16-byte AES-128 key. If the hash
            // helper returned "", this substring throws and the method yields "".
            String keyFinal = keyHash.substring(0,16);
            SecretKeySpec skeySpec = new SecretKeySpec(keyFinal.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(encrypted);
            return new String(original, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any failure (bad hex, wrong key, bad padding, empty hash), so callers get
        // "" instead of an exception.
        return "";
    }

    public boolean isMihomeHasOauth3rdDeviceAbility(Context pContext){
        Intent oauth3rdIntent = new Intent();
        oauth3rdIntent.setClassName("com.xiaomi.smarthome", "com.xiaomi.youpin.login.api.third_part.Oauth3rdPartyDeviceActivity");
        // Returns false both for a null context and when no installed package resolves that
        // component.
        if (pContext != null && pContext.getPackageManager().resolveActivity(oauth3rdIntent, 0) != null) {
            return true;
        }
        return false;
    }

    public static Security3rdDeviceOauthManager getInstance() {
        // The lock is taken only while sInstance is still null; the inner check stops two racing
        // threads from each creating an instance.
        if (sInstance == null) {
            synchronized (Security3rdDeviceOauthManager.class) {
                if (sInstance == null) {
                    sInstance = new Security3rdDeviceOauthManager();
                }
            }
        }
        return sInstance;
    }

    private native String getEncryptSign(Context pContext, byte[] iv, String encodeString);

    /**
     * Returns "" when the certificate digest is shorter than 16 chars; a package not found is
     * rethrown as RuntimeException.
     */
    private String getEncryptSign(Context context) {
        if (context == null) {
            throw new RuntimeException("context is null!");
        } else {
            String packageName = context.getPackageName();
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                String appSign = generateApkSignatureMD5(packageInfo.signatures);
                // MD5 is 16 bytes, which makes 32 hex chars, so a successful digest passes this
                // check; its first 16 chars go to the native call with a new 16-byte IV array.
                if (!TextUtils.isEmpty(appSign) && appSign.length() >= 16) {
                    String appsignFinal = appSign.substring(0, 16);
                    byte[] iv = new byte[16];
                    return getEncryptSign(context, iv, appsignFinal);
                } else {
                    Log.e("3rd-oauth", "app sign is incorrect! " + appSign);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return "";
    }

    /**
     * Feeds every signature's bytes, in array order, into one digest, so the result is a single
     * MD5 over their concatenation; a null array yields the MD5 of empty input.
     */
    private static String generateApkSignatureMD5(Signature[] signatures) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }
            return toHexString(digest.digest());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    private static String getHashStrBySHA256(Object object) {
        String value = String.valueOf(object);
        // Empty input, "0" and "null" (the text String.valueOf gives for a null object) all map to
        // "" without hashing.
        if (!TextUtils.isEmpty(value) && !TextUtils.equals(value, "0") && !TextUtils.equals(value, "null")) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(value.getBytes());
                String s = toHexString(hash);
                // Drop the first and last two hex characters
                return s.substring(2, s.length() - 2);
            } catch (NoSuchAlgorithmException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    private static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);

        for (byte datum : data) {
            // Each byte becomes two lowercase digits, high nibble first: 0xA7 gives index 10 ('a')
            // then 7, so "a7". The masks keep negative bytes from sign-extending.
            builder.append(HEX_DIGITS[(datum & 240) >>> 4]);
            builder.append(HEX_DIGITS[datum & 15]);
        }

        return builder.toString();
    }

    private static byte[] hex2Bytes(String hex) {
        if (hex != null && !hex.trim().equals("")) {
            // Two hex chars make one byte; an odd trailing char is dropped, so "0aff1" gives two
            // bytes.
            byte[] bytes = new byte[hex.length() / 2];

            for(int i = 0; i < hex.length() / 2; ++i) {
                // parseInt yields 0 to 255, and the cast wraps values above 127, so "ff" becomes
                // -1.
                bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }

            return bytes;
        } else {
            return new byte[0];
        }
    }
}
