/*
 * Tests verifyPurchase with RSA keys made at run time, so no fixed key is needed. A signature must
 * hold only for the exact data and the key it was made with. Every empty or malformed argument
 * must yield false rather than an exception.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
	private static final String DATA = "{\"productId\":\"unit1\",\"purchaseToken\":\"t1\"}";

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static String base64(byte[] bytes) {
		// NO_WRAP keeps the text on one line, and the verifier's DEFAULT decoding accepts it.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	@Test
	public void verifiesOnlyTheSignedDataUnderItsKey() throws Exception {
		KeyPair pair = newKeyPair();
		// Signs the same way the verifier checks: SHA1withRSA over the UTF-8 bytes.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(DATA.getBytes("UTF-8"));
		String signature = base64(signer.sign());
		String key = base64(pair.getPublic().getEncoded());

		assertTrue(SignatureVerifier.verifyPurchase(key, DATA, signature));
		// Changing one sku in the data breaks the signature.
		assertFalse(SignatureVerifier.verifyPurchase(key, DATA.replace("unit1", "unit2"), signature));
		// A fresh key pair's public key must not verify the signature.
		assertFalse(SignatureVerifier.verifyPurchase(base64(newKeyPair().getPublic().getEncoded()), DATA, signature));
	}

	@Test
	public void emptyOrMalformedInputIsFalse() throws Exception {
		String key = base64(newKeyPair().getPublic().getEncoded());
		// Each case leaves one argument empty and keeps the others plausible, so only that
		// argument can cause the false.
		assertFalse(SignatureVerifier.verifyPurchase("", DATA, "c2ln"));
		assertFalse(SignatureVerifier.verifyPurchase(key, "", "c2ln"));
		assertFalse(SignatureVerifier.verifyPurchase(key, DATA, ""));
		// Characters outside Base64 make the decode fail inside the try, which then returns false.
		assertFalse(SignatureVerifier.verifyPurchase(key, DATA, "not base64 *** !"));
		// Here either the decoding or the key parsing fails.
		assertFalse(SignatureVerifier.verifyPurchase("not a key", DATA, "c2ln"));
	}
}
