/*
 * Offers one static check that a Play purchase text was signed with the private half of the app's
 * public key.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
	/**
	 * Checks Play's signature (SHA1withRSA, in Base64) of the purchase JSON against the app's
	 * X.509 RSA public key (in Base64). Empty or malformed input is false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Empty arguments are rejected before any decoding takes place.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// The key must be the DER X.509 form that PublicKey.getEncoded produces, given in
			// Base64.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
