/*
 * getPackageInfo fetches the app's own package with signatures, and the first certificate's bytes
 * are digested with the named MessageDigest algorithm. The digest is then written out as hex.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest of the app's signing certificate.
 */
public class SignatureUtils {

    /**
     * Returns the certificate's digest under the given algorithm (e.g. "SHA1") in upper-case hex,
     * or null when the package has no signature or the algorithm is unknown.
     */
    public static String getAppSignature(Context context, String algorithm) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            // Only the first signature is digested, even when several are present.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X prints each byte as two upper-case digits, a negative byte taken as
                // unsigned: -1 gives FF and 10 gives 0A, so a 20-byte SHA1 digest becomes 40
                // characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
