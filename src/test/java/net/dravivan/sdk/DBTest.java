/*
 * Checks the DB store against a real SQLite file under Robolectric. Each test builds a fresh DB on
 * the test application context, writes rows through the create and store methods and reads them
 * back through the find, get and load methods. The tests cover the five tables of a fresh install,
 * a file left at version 7, updates keyed by id or key, and the sync and send status filters. They
 * also cover writes that must change nothing and the null or empty answers for missing rows.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest 
{
	private Context context;
	private DB db;
	
	@Before
	public void setUp() 
	{
		context = RuntimeEnvironment.getApplication();
		db = new DB(context);
	}
	
	/**
	 * Derives the name from the id and fixes count at 1, so tests vary only id, key, time and
	 * status.
	 */
	private static ItemInfo info(String id, String key, String storeTime, String sendStatus) 
	{
		return new ItemInfo(id, key, "name " + id, 1, storeTime, sendStatus);
	}
	
	/**
	 * Uses the one price for both price and realPrice, with itemCount 10 and currency USD, the
	 * values categoryPurchases reads back.
	 */
	private static ItemPurchase purchase(String id, String categoryKey, String productId, String price) 
	{
		return new ItemPurchase(id, categoryKey, productId, "inapp", 10, "item " + id, price, price, "USD");
	}
	
	@Test
	public void freshInstallHoldsTheFiveTables() 
	{
		// Lists the store's tables by their name prefix in sorted order, so the expected list
		// below is alphabetical.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name LIKE ? ORDER BY name", new String[] { "table", "appc_%" });
		ArrayList<String> names = new ArrayList<String>();
		while(cursor.moveToNext())
		{
			names.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		assertEquals(Arrays.asList("appc_active_item", "appc_data", "appc_item_category", "appc_item_purchase", "appc_purchase_item"), names);
	}
	
	@Test
	public void installAtVersion7GetsTheDataTableAndKeepsItsRows() 
	{
		// The hand-built file must exist before the store's first read or write, which is the
		// createData call below.
		SQLiteDatabase old = context.openOrCreateDatabase("appc.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE appc_purchase_item( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', name TEXT DEFAULT '', cnt INTEGER DEFAULT 0, store_time TEXT DEFAULT '', send_status TEXT DEFAULT '');");
		ContentValues row = new ContentValues();
		row.put("id", "1");
		row.put("key", "old");
		old.insert("appc_purchase_item", null, row);
		// Version 7 makes the store find an existing older install rather than an empty one.
		old.setVersion(7);
		old.close();
		
		db.createData(new Data("k", "v", 1, 0));
		assertEquals("v", db.findDataByKey("k").value);
		// The row written above comes back through findItemInfoAll, so the item info rows live in
		// appc_purchase_item and the upgrade must keep that table.
		assertEquals("old", db.findItemInfoAll().get(0).key);
	}
	
	@Test
	public void keyValueData() 
	{
		db.createData(new Data("a", "1", 1, 0));
		db.createData(new Data("b", "2", 1, 0));
		// Matched by key, this replaces value, ver and state of row a in one call.
		db.storeData(new Data("a", "10", 2, 1));
		Data a = db.findDataByKey("a");
		assertEquals("10", a.value);
		assertEquals(2, a.ver);
		assertEquals(1, a.state);
		assertEquals(2, db.getDatas().size());
		// Keys were inserted in alphabetical order, so this test does not tell whether the list
		// follows insert order or key order.
		assertEquals(Arrays.asList("a", "b"), db.getDataKeys());
		db.removeDatas();
		assertTrue(db.getDatas().isEmpty());
	}
	
	@Test
	public void syncStateListsOnlyRowsNotSynced() 
	{
		db.createData(new Data("a", "1", 1, 0));
		db.createData(new Data("b", "2", 1, 0));
		db.createData(new Data("c", "3", 1, 1));
		// Sets a to state 1, and c was made at 1, which leaves b as the only row at state 0.
		db.storeDataByState("a", "1");
		ArrayList<Data> notSynced = db.getDatasByNotSync();
		assertEquals(1, notSynced.size());
		assertEquals("b", notSynced.get(0).key);
		assertEquals(0, notSynced.get(0).state);
	}
	
	@Test
	public void itemInfos() 
	{
		db.createItemInfo(info("1", "k1", "100", "ready"));
		db.createItemInfo(info("2", "k2", "100", "ready"));
		// Matched by id "1", this replaces name, count and store time.
		db.storeItemInfo(new ItemInfo("1", "k1", "renamed", 5, "200", "ready"));
		ItemInfo first = db.findItemInfoByKey("k1");
		assertEquals("renamed", first.name);
		assertEquals(5, first.count);
		assertTrue(db.isItemInfoByKey("k2"));
		assertFalse(db.isItemInfoByKey("k3"));
		assertEquals(2, db.findItemInfoAll().size());
		// This overload takes the id as an int and still removes the row whose id is "1".
		db.removeItemInfo(1);
		assertNull(db.findItemInfoByKey("k1"));
		db.removeItemInfoById("2");
		assertTrue(db.findItemInfoAll().isEmpty());
		db.createItemInfo(info("3", "k3", "100", "ready"));
		db.removeItemInfos();
		assertTrue(db.findItemInfoAll().isEmpty());
	}
	
	@Test
	public void sendStatus() 
	{
		db.createItemInfo(info("1", "k1", "100", "ready"));
		db.createItemInfo(info("2", "k2", "100", "ready"));
		// Only row 1 changes, so each status returns exactly one row.
		db.storeItemInfoBySendStatus("1", "sent");
		ArrayList<ItemInfo> sent = db.findItemInfosBySendStatus("sent");
		assertEquals(1, sent.size());
		assertEquals("1", sent.get(0).id);
		assertEquals("2", db.findItemInfosBySendStatus("ready").get(0).id);
	}
	
	@Test
	public void latestStoreTime() 
	{
		// Times are inserted out of order, and the latest is row 2, not the last insert; all times
		// have the same number of digits, so text order and number order agree.
		db.createItemInfo(info("1", "k", "1700000001", "ready"));
		db.createItemInfo(info("2", "k", "1700000003", "ready"));
		db.createItemInfo(info("3", "k", "1700000002", "ready"));
		assertEquals("1700000003", db.getItemInfoLatestStoreTime());
	}
	
	@Test
	public void itemCategories() 
	{
		ArrayList<ItemPurchase> purchases = new ArrayList<ItemPurchase>();
		purchases.add(purchase("p1", "gems", "gems_10", "0.99"));
		db.createItemCategory(new ItemCategory("c1", "gems", "Gems", purchases, 0, "100"));
		db.storeItemCategory(new ItemCategory("c1", "gems", "More gems", purchases, 3, "200"));
		ItemCategory category = db.findItemCategoryByKey("gems");
		assertEquals("More gems", category.categoryName);
		assertEquals(3, category.currentCount);
		assertEquals("200", category.storeTime);
		// The purchase list passed in is not stored with the category, so the one read back is
		// empty.
		assertTrue(category.purchases.isEmpty());
		db.removeItemCategories();
		assertNull(db.findItemCategoryByKey("gems"));
	}
	
	@Test
	public void categoryPurchases() 
	{
		db.createItemPurchase(purchase("p1", "gems", "gems_10", "0.99"));
		db.createItemPurchase(purchase("p2", "gems", "gems_50", "3.99"));
		db.createItemPurchase(purchase("p3", "coins", "coins_5", "1.99"));
		// The count stays 3 below, which shows this updates p1 in place rather than adding a
		// fourth row.
		db.storeItemPurchase(purchase("p1", "gems", "gems_10", "1.49"));
		assertEquals(3, db.findItemPurchaseAll().size());
		ArrayList<ItemPurchase> gems = db.findItemPurchaseByKey("gems");
		assertEquals(2, gems.size());
		// Both rows come from the gems key and the coins row is left out.
		assertEquals("gems", gems.get(0).categoryKey);
		assertEquals("gems", gems.get(1).categoryKey);
		assertEquals("p3", db.findItemPurchaseByProductId("coins_5").id);
		ItemPurchase loaded = db.loadItemPurchase("p1");
		assertEquals("1.49", loaded.price);
		assertEquals(10, loaded.itemCount);
		assertEquals("USD", loaded.currency);
		db.removeItemPurchases();
		assertTrue(db.findItemPurchaseAll().isEmpty());
	}
	
	@Test
	public void activeItems() 
	{
		db.createActiveItem(new ItemActive("k", "i1"));
		// The same key with a second item id adds a row, so the store ends with two.
		db.createActiveItem(new ItemActive("k", "i2"));
		assertEquals("i2", db.findActiveItemsByKey_Id("k", "i2").itemId);
		assertNull(db.findActiveItemsByKey_Id("k", "i3"));
		assertEquals(2, db.findActiveItemsAll().size());
		db.removeActiveItems();
		assertTrue(db.findActiveItemsAll().isEmpty());
	}
	
	@Test
	public void writesThatMustChangeNothing() 
	{
		db.createData(new Data("a", "first", 1, 0));
		// A second create on an existing key keeps the first value, and no error reaches the
		// caller.
		db.createData(new Data("a", "second", 2, 1));
		assertEquals("first", db.findDataByKey("a").value);
		// Store only updates a row that exists and never inserts one.
		db.storeData(new Data("missing", "v", 1, 0));
		assertNull(db.findDataByKey("missing"));
		// A null key matches no row, so b stays at state 0 and it is still the only row not
		// synced.
		db.storeDataByState(null, "1");
		assertEquals(1, db.getDatasByNotSync().size());
	}
	
	@Test
	public void emptyStoreAnswersNullAndEmptyLists() 
	{
		assertNull(db.findDataByKey("missing"));
		assertNull(db.findItemInfoByKey("missing"));
		assertNull(db.findItemPurchaseByProductId("missing"));
		assertNull(db.loadItemPurchase("missing"));
		assertTrue(db.getDatas().isEmpty());
		assertTrue(db.getDataKeys().isEmpty());
		assertTrue(db.getDatasByNotSync().isEmpty());
		assertTrue(db.findItemInfosBySendStatus("ready").isEmpty());
		assertTrue(db.findItemPurchaseByKey("gems").isEmpty());
		// With no item info rows there is no latest time, and the answer is null.
		assertNull(db.getItemInfoLatestStoreTime());
	}
}
