/*
 * Ignores the input and ends every decrypt call in a GeneralSecurityException, so callers only
 * ever reach their failure path.
 */
package net.fennora.sytaren.rsa.utils;

import java.security.GeneralSecurityException;

/**
 * 地图授权（license）的 RSA 解密。需要厂商的授权公钥；本构建不含该公钥，解密总是失败，
 * 所以授权校验（MapLicense.isLicenseValid）总是不通过。
 */
public class RSAUtils {

    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("no map license public key in this build");
    }
}
