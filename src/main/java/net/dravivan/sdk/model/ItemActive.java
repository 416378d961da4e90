/*
 * Plain holder pairing a key with the item id active under it.
 */
package net.dravivan.sdk.model;

/**
 * One active item: the item id active under a key.
 */
public class ItemActive 
{
	public String key;
	public String itemId;
	
	public ItemActive(String key, String itemId) 
	{
		this.key = key;
		this.itemId = itemId;
	}
}
