package de.seltatec.android.core.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by the store: the signature (Base64) over the purchase
 * JSON must verify as SHA1withRSA under the app's Base64 X.509 public key. Without a key, data or
 * signature nothing is verified.
 */
public class BillingSecurity {

    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        // Null or empty input of any kind is refused before any key or signature work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            Log.e("SELTATEC", "purchase verification failed: missing data, signature or key");
            return false;
        }

        try {
            // Bad Base64, an unreadable key or a malformed signature all throw and end in the
            // catch below as false.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));

            // The algorithm must match the one the data was signed with. Any other gives false.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact purchase JSON is checked as UTF-8 bytes. Any reformatting of it makes
            // verification fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));

            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception exception) {
            Log.e("SELTATEC", "purchase verification failed: " + exception.getMessage());
            return false;
        }
    }
}
