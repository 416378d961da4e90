/*
 * Walks through the store as a caller would, first the key/value data with its sync state, then a
 * category with its purchases, and prints what it reads back.
 */
package net.dravivan.sdk;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of a caller of the store, run under Robolectric: mvn -q test -Dtest=DBExample
 */
@RunWith(RobolectricTestRunner.class)
public class DBExample 
{
	@Test
	public void run() 
	{
		DB db = new DB(RuntimeEnvironment.getApplication());
		
		db.createData(new Data("coins", "120", 1, 0));
		db.createData(new Data("level", "4", 1, 0));
		// Marks coins as synced, so the loop below prints only level, the one row still at state
		// 0.
		db.storeDataByState("coins", "1");
		for(Data data : db.getDatasByNotSync())
		{
			System.out.println("not synced: " + data.key + " = " + data.value);
		}
		
		// The category is made with an empty purchase list; its purchases are added one by one and
		// tied to it only through the shared key "gems".
		db.createItemCategory(new ItemCategory("c1", "gems", "Gems", new ArrayList<ItemPurchase>(), 0, "1700000000"));
		db.createItemPurchase(new ItemPurchase("p1", "gems", "gems_10", "inapp", 10, "10 Gems", "0.99", "0.99", "USD"));
		db.createItemPurchase(new ItemPurchase("p2", "gems", "gems_50", "inapp", 50, "50 Gems", "3.99", "3.49", "USD"));
		for(ItemPurchase purchase : db.findItemPurchaseByKey("gems"))
		{
			System.out.println("purchase of gems: " + purchase.productId + " x" + purchase.itemCount + " for " + purchase.realPrice + " " + purchase.currency);
		}
	}
}
