/*
 * Signs text with SHA256withRSA using a PEM-encoded PKCS#8 private key and returns the signature
 * as single-line Base64.
 */
package app.util2;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public abstract class RsaSigner {
    public static String sign(String privateKey, String text) {

        String privateKeyPEM = privateKey;
        // Removes header and footer lines that have one word before "PRIVATE KEY", such as the
        // BEGIN and END lines.
        privateKeyPEM = privateKeyPEM.replaceAll("-----\\w+ PRIVATE KEY-----", "");
        // Removing all whitespace leaves only the Base64 body for decoding.
        privateKeyPEM = privateKeyPEM.replaceAll("\\s", "");

        try {
            byte[] privateKeyPEMAsBytes = Base64.decode(privateKeyPEM, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyPEMAsBytes);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(keyFactory.generatePrivate(privateKeySpec));

            // The text is encoded with the platform default charset, so the verifier must hash the
            // same bytes.
            sig.update(text.getBytes());
            byte[] signature = sig.sign();
            return (Base64.encodeToString(signature, Base64.NO_WRAP));
        } catch (Exception e) {
            // Any failure, including a malformed key, becomes a SecurityException with the
            // original cause dropped.
            throw new SecurityException("Error calculating cipher data. SIC!");
        }
    }
}
