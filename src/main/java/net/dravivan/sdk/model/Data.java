/*
 * Plain holder for one key/value row with its version and sync state, written and read by the
 * store.
 */
package net.dravivan.sdk.model;

/**
 * One key/value row of the data table. state 0 marks a row that is not synced yet.
 */
public class Data 
{
	public String key;
	public String value;
	public int ver;
	public int state;
	
	public Data(String key, String value, int ver, int state) 
	{
		this.key = key;
		this.value = value;
		this.ver = ver;
		this.state = state;
	}
}
