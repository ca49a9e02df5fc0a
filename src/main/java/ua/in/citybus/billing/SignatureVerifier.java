/*
 * Checks that a string was signed with SHA1withRSA by the holder of an RSA public key supplied as
 * Base64 X.509 bytes. isSignatureValid rejects empty input, builds the key with parsePublicKey and
 * then checks the signature with verifySignature, turning every exception into false.
 */
package ua.in.citybus.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    public static PublicKey parsePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // Bad key bytes become a checked IOException, which isSignatureValid catches and turns
            // into false.
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String data, String base64Signature) {
        byte[] signature;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input such as bad
            // padding, and that is reported as a failed check.
            signature = Base64.decode(base64Signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // String.getBytes() uses the platform default charset, so the signer must have used
            // the same encoding.
            sig.update(data.getBytes());
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            return false;
        }
    }

    // Checks that the data was signed with the given Base64-encoded RSA public key.
    public static boolean isSignatureValid(String base64PublicKey, String data, String signature) {
        try {
            // Null or empty in any of the three arguments skips parsing and falls through to
            // false.
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
                PublicKey key = parsePublicKey(base64PublicKey);
                return verifySignature(key, data, signature);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
