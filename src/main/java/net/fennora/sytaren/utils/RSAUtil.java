/*
 * Keeps one RSA key pair for the app in SpUtil storage as Base64 text without line breaks, the
 * private half in PKCS#8 and the public half in X.509 encoding, and uses it with
 * RSA/ECB/PKCS1Padding. getPublicKey and getPrivateKey each generate a new 1024-bit pair and store
 * both halves when the half they read is empty. encryptHUID transforms text with the private key
 * and decryptHuid reverses it with the public key, while the two decryptByPrivateKey methods
 * decrypt a caller's byte buffer with the private key. Each method catches Throwable, logs it and
 * returns an empty string, false or null.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil  {

    public static final String TAG = RSAUtil.class.getSimpleName();

    /**
     * Returns the stored public key, first generating and saving a whole new pair when none is
     * stored. Any failure, such as RSA being unavailable from KeyPairGenerator, is logged and
     * gives "".
     */
    public static String getPublicKey(Context context){
        try {
            String publicKey = SpUtil.getRSAPublicKey(context);
            if (TextUtils.isEmpty(publicKey))
            {
                KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
                keyPairGen.initialize(1024);
                KeyPair keyPair = keyPairGen.generateKeyPair();
                PrivateKey privateKey = keyPair.getPrivate();
                String privateKeyStr = Base64.encodeToString(privateKey.getEncoded(), Base64.NO_WRAP);
                SpUtil.putRSAPrivateKey(context,privateKeyStr);
                PublicKey publicKey1 = keyPair.getPublic();
                publicKey = Base64.encodeToString(publicKey1.getEncoded(), Base64.NO_WRAP);
                SpUtil.putRSAPublicKey(context,publicKey);
            }
            return publicKey;
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return "";
    }

    /**
     * Generation is triggered by an empty private key and also overwrites the stored public key.
     * Data encrypted under the previous public key can then no longer be decrypted with the new
     * private key.
     */
    private static String getPrivateKey(Context context){
        try {
            String privateKeyStr = SpUtil.getRSAPrivateKey(context);
            if (TextUtils.isEmpty(privateKeyStr)){
                KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
                keyPairGen.initialize(1024);
                KeyPair keyPair = keyPairGen.generateKeyPair();
                PrivateKey privateKey = keyPair.getPrivate();
                privateKeyStr = Base64.encodeToString(privateKey.getEncoded(), Base64.NO_WRAP);
                SpUtil.putRSAPrivateKey(context,privateKeyStr);
                PublicKey publicKey = keyPair.getPublic();
                String publicKeyStr = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                SpUtil.putRSAPublicKey(context,publicKeyStr);
            }
            return privateKeyStr;
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return "";
    }


    /**
     * Returns "" for null or empty input or on any failure. A 1024-bit key with PKCS#1 padding
     * holds at most 128 - 11 = 117 bytes per block, so longer UTF-8 input makes doFinal throw and
     * yields "". Output is Base64 of one 128-byte block, meant for decryptHuid.
     */
    public static String encryptHUID(Context context, String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        try {
            PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(getPrivateKey(context), Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, priKey);
            byte[] encryUserId = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            String encryUserIdStr = Base64.encodeToString(encryUserId, Base64.NO_WRAP);
            L.d(TAG, encryUserIdStr);
            return encryUserIdStr;
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return "";
    }


    /**
     * 使用公钥对用户信息进行解密
     *
     * @param source 待解密的 Base64 串
     * @return 解密串
     */
    public static String decryptHuid(Context context, String source){
        // Reads the key through getPublicKey, which may generate a new pair. Text encrypted under
        // the previous private key then fails to decrypt, and "" is returned.
        if (source == null || source.length() == 0){
            return "";
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");//获取RSA算法 KeyFactory
            String publicKeyStr = getPublicKey(context);
            if (TextUtils.isEmpty(publicKeyStr)){
                return "";
            }
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyStr, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            //只能解密128长度的。
            byte[] data =  cipher.doFinal(Base64.decode(source,Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return "";
    }

    /**
     * Decrypts the first dataLength bytes of data with the private key and only logs the plaintext
     * as hex. The boolean tells whether decryption worked, so a wrong key, bad padding or a
     * dataLength beyond the array gives false.
     */
    public static boolean decryptByPrivateKey(Context context, byte[] data, int dataLength)  {
        if (data == null || data.length == 0){
            return false;
        }
        try {
            String privateKeyStr = getPrivateKey(context);
            if (TextUtils.isEmpty(privateKeyStr)){
                return false;
            }
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] sign = cipher.doFinal(data, 0, dataLength);
            L.d(TAG, "decrypt:" + Bytes2HexString(sign));
            return true;
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return false;
    }

    /**
     * Same steps as decryptByPrivateKey, but returns the plaintext bytes, or null for empty input,
     * a missing key or any failure.
     */
    public static byte[] decryptByPrivateKey1(Context context, byte[] data, int dataLength)  {
        if (data == null || data.length == 0){
            return null;
        }
        try {
            String privateKeyStr = getPrivateKey(context);
            if (TextUtils.isEmpty(privateKeyStr)){
                return null;
            }
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data, 0, dataLength);

        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * ASCII hex digits indexed by nibble value for Bytes2HexString.
     */
    private final static byte[] hex = "0123456789ABCDEF".getBytes();

    /**
     * Writes two uppercase characters per byte, high nibble first. Masking with 0x0f after the
     * shift keeps sign extension from giving a negative index: byte -1 (0xFF) becomes "FF". A null
     * array throws NullPointerException.
     */
    public static String Bytes2HexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }
}
