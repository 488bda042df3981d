/*
 * Holds one purchase parsed from its JSON text, plus the purchase type and signature passed in
 * beside it. The constructor throws JSONException only when the text is not a JSON object. Missing
 * fields fall back to an empty string, 0 or false, and only productId is exposed.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private boolean autoRenewing;
	private String developerPayload;
	private String orderId;
	private String packageName;
	private String productId;	
	private long purchaseTime;
	private String purchaseToken;
	private String signature;
	private String purchaseType;
	private String purchaseJson;
	
	public Purchase(String purchaseType, String purchaseJson, String signature) throws JSONException{
		this.purchaseType = purchaseType;
		this.purchaseJson = purchaseJson;
		
		JSONObject o = new JSONObject(this.purchaseJson);
		this.orderId = o.optString("odderId");
		this.packageName = o.optString("packageName");
		this.productId = o.optString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.developerPayload = o.optString("developerPayload");
		// Prefers the token key and falls back to purchaseToken; with neither present the token is
		// an empty string.
		this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
		this.autoRenewing = o.optBoolean("autoRenewing");
		
		this.signature = signature;
	}
	
	public String getProductId(){
		return this.productId;
	}
}
