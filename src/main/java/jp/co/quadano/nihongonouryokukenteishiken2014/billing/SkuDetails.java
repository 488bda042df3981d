/*
 * Immutable product listing parsed from store JSON, keeping the raw text and item type beside the
 * parsed fields. It throws JSONException only for text that is not a JSON object. A missing key
 * leaves that field as an empty string, or 0 for the amount, and only the id, price, title and
 * description are exposed.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String itemType;
	private final String skuJson;
	private final String productId;
	private final String type;
	private final String price;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;
	private final String title;
	private final String description;
	
	public SkuDetails(String itemType, String skuJson) throws JSONException{
		this.itemType = itemType;
		this.skuJson = skuJson;
		
		JSONObject o = new JSONObject(this.skuJson);
		this.productId = o.optString("productId");
		this.type = o.optString("type");
		// Display text for the price, kept apart from the numeric amount below.
		this.price = o.optString("price");
		// Amount in millionths of the currency unit, so a price of 1.99 arrives as 1990000.
		this.priceAmountMicros = o.optLong("price_amount_micros");
		this.priceCurrencyCode = o.optString("price_currency_code");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}
	
	public String getProductId(){
		return productId;
	}
	
	public String getPrice(){
		return price;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getDescription(){
		return description;
	}
}
