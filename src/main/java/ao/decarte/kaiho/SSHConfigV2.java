/*
 * Computes a fingerprint of a package's signing certificate: the SHA-256 digest of its first
 * signer, Base64-encoded. Any lookup or digest failure yields an empty string.
 */
package ao.decarte.kaiho;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

public class SSHConfigV2 {
    public static String buscar_hash_do_app(PackageManager packageManager, String packageName) {
        try {
            // API 28 and later read signers from signingInfo; older releases read the signatures
            // array, and a missing array throws and is caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo != null) {
                    Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                    if (signatures.length > 0) {
                        // Use o primeiro certificado de assinatura
                        Signature signature = signatures[0];
                        return retornarHashB64Encoded(signature);
                    }
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                if (signatures.length > 0) {
                    // Use o primeiro certificado de assinatura
                    Signature signature = signatures[0];
                    return retornarHashB64Encoded(signature);
                }
            }
        } catch (Exception ex) {
        }
        // Reached when no signer is present or any step above threw.
        return "";
    }

    private static String retornarHashB64Encoded(Signature signature) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash_bytes = md.digest(signature.toByteArray());
            // NO_WRAP encodes the 32-byte digest as a single 44-character line with no trailing
            // newline.
            return Base64.encodeToString(hash_bytes, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }
}
