/*
 * Plain holder for one row of the item info table, updated by id and found by key or send status.
 */
package net.dravivan.sdk.model;

/**
 * One row of the item info table, with the status of its sending.
 */
public class ItemInfo 
{
	public String id;
	public String key;
	public String name;
	public int count;
	public String storeTime;
	/**
	 * Rows are picked out by this value, so setting it to a status such as "sent" moves a row out
	 * of the "ready" results.
	 */
	public String sendStatus;
	
	public ItemInfo(String id, String key, String name, int count, String storeTime, String sendStatus) 
	{
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
}
