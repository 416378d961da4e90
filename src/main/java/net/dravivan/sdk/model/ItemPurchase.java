/*
 * Plain holder for one purchase row, found by id, product id or the key of its category.
 */
package net.dravivan.sdk.model;

/**
 * One purchase of an item category, linked to it by categoryKey.
 */
public class ItemPurchase 
{
	public String id;
	public String categoryKey;
	public String productId;
	public String productType;
	public int itemCount;
	public String itemName;
	/**
	 * Prices stay text and are never parsed here; price is the listed price and realPrice the one
	 * charged, as in "3.99" against "3.49".
	 */
	public String price;
	public String realPrice;
	public String currency;
	
	public ItemPurchase(String id, String categoryKey, String productId, String productType, int itemCount,
			String itemName, String price, String realPrice, String currency) 
	{
		this.id = id;
		this.categoryKey = categoryKey;
		this.productId = productId;
		this.productType = productType;
		this.itemCount = itemCount;
		this.itemName = itemName;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
	}
}
