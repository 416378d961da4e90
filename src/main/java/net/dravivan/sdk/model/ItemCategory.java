/*
 * Plain holder for one category row, created, updated and found by its key through the store.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

/**
 * One item category. Its purchases are kept in their own table, linked by the category key.
 */
public class ItemCategory 
{
	public String id;
	public String categoryKey;
	public String categoryName;
	/**
	 * The store does not keep this list with the category: a category read back by key comes with
	 * an empty list, and purchases go in through their own create calls.
	 */
	public ArrayList<ItemPurchase> purchases;
	public int currentCount;
	public String storeTime;
	
	public ItemCategory(String id, String categoryKey, String categoryName, ArrayList<ItemPurchase> purchases, int currentCount, String storeTime) 
	{
		this.id = id;
		this.categoryKey = categoryKey;
		this.categoryName = categoryName;
		this.purchases = purchases;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
	}
}
