/*
 * Keeps the SDK's local state in one SQLite file across five tables: key/value records with a
 * version and a sync state, item info records with a send status, item categories, purchases tied
 * to a category by its key, and active key/item pairs. Every public method takes the shared lock,
 * opens the database from the helper, runs one query or one write inside a transaction, and closes
 * the database before returning. Errors are swallowed: a failed write leaves its table unchanged,
 * and a failed read returns an empty list or null. Store methods only update rows that already
 * exist, so each record must first be written with the matching create method.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
 * Helper subclass whose onCreate and onUpgrade the framework calls back; each data method below is
 * self-contained and shares no open handle with the others.
 */
final class DB extends SQLiteOpenHelper 
{
	/**
	 * Name of the file the helper opens in the app's database directory; all five tables live in
	 * it.
	 */
	private static final String _DB_NAME = "appc.db";
	/**
	 * When an existing file carries a lower version the helper runs onUpgrade before handing out
	 * the database; a file that does not exist yet gets onCreate instead.
	 */
	private static final int _DB_VERSION = 8;
	/**
	 * Static, so one lock covers every DB instance in the process and no two open, use and close
	 * cycles run at the same time.
	 */
	private static final Object _LOCK = new Object();
	
	/**
	 * Key/value table; key is the primary key, so there is at most one row per key.
	 */
	private static final String _DATA = "appc_data";
	/**
	 * Table holding ItemInfo rows; id is unique but key is not, so several rows may share a key.
	 */
	private static final String _ITEM_INFO = "appc_purchase_item";
	/**
	 * Category table; id is the primary key, while key links a category to its purchases.
	 */
	private static final String _ITEM_CATEGORY = "appc_item_category";
	/**
	 * Purchase table; its key column holds the owning category's key, which is the link
	 * findItemPurchaseByKey follows.
	 */
	private static final String _ITEM_PURCHASE = "appc_item_purchase";
	/**
	 * Table of key/item_id pairs checked by findActiveItemsByKey_Id.
	 */
	private static final String _ACTIVE_ITEM = "appc_active_item";
	
	// ------------------- Table CreateScript ---------------------------------------------
	private static final String CREATE_TABLE_ITEM_CATEGORY =
		"CREATE TABLE IF NOT EXISTS  " + _ITEM_CATEGORY + "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', cnt INTEGER NOT NULL DEFAULT '', store_time LONG NOT NULL DEFAULT '');";
	/**
	 * Prices and the currency code are kept as text columns, so SQL does no arithmetic on them.
	 */
	private static final String CREATE_TABLE_ITEM_PURCHASE =
		"CREATE TABLE IF NOT EXISTS  " + _ITEM_PURCHASE + "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', product_id TEXT NOT NULL DEFAULT '', product_type TEXT NOT NULL DEFAULT '', cnt INTEGER NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', real_price TEXT NOT NULL DEFAULT '', currency_code TEXT NOT NULL DEFAULT '');";
	/**
	 * store_time is TEXT here, which decides how getItemInfoLatestStoreTime compares values; name,
	 * cnt, store_time and send_status may hold NULL.
	 */
	private static final String CREATE_TABLE_ITEM_INFO =
		"CREATE TABLE IF NOT EXISTS  " + _ITEM_INFO + "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', name TEXT DEFAULT '', cnt INTEGER DEFAULT 0, store_time TEXT DEFAULT '', send_status TEXT DEFAULT '');";
	/**
	 * The autoincrement id is the only unique column, so the same key and item_id pair can be
	 * stored more than once; no query here reads the id back.
	 */
	private static final String CREATE_TABLE_ACTIVE_ITEM =
		"CREATE TABLE IF NOT EXISTS  " + _ACTIVE_ITEM + "( id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL DEFAULT '', item_id TEXT NOT NULL DEFAULT '');";
	/**
	 * state defaults to '1', so a row inserted without an explicit state falls outside the state =
	 * 0 set that getDatasByNotSync returns.
	 */
	private static final String CREATE_TABLE_DATA = 
		"CREATE TABLE IF NOT EXISTS  " + _DATA + "( key  TEXT PRIMARY KEY, value TEXT NOT NULL DEFAULT '', ver INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL DEFAULT '1');";
	
	/**
	 * Nothing is opened here; the file is created or upgraded on the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	public DB(Context context) 
	{
		super(context, _DB_NAME, null, _DB_VERSION);
	}
	
	/**
	 * Runs once, when the file does not exist yet. All five tables are made in one transaction, so
	 * if any statement throws, none of them is kept and the exception is dropped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		try 
		{
        	db.beginTransaction();
        	db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
        	db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
        	db.execSQL(CREATE_TABLE_ITEM_INFO);
        	db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
        	db.execSQL(CREATE_TABLE_DATA);
			// Reached only after every CREATE succeeded; without it, endTransaction rolls all five
			// back.
			db.setTransactionSuccessful();
		} 
		catch (Exception ex) 
		{
		}
		finally
		{
			// Runs on success and failure alike, so the transaction never stays open on the
			// connection.
			db.endTransaction();
		}
	}

	/**
	 * Recreates only the data table, and IF NOT EXISTS leaves an existing one and its rows
	 * untouched. The other four tables keep the shape the old file had. For example, a file at
	 * version 7 opened with version 8 passes the check, and appc_data is added if it is missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) 
	{
		if(oldVer < newVer && oldVer <= 8) 
		{
			try 
			{
				db.beginTransaction();
				db.execSQL(CREATE_TABLE_DATA);
				
				db.setTransactionSuccessful();
			} 
			catch (Exception ex) 
			{
			}
			finally
			{
				db.endTransaction();
			}
		}
	}
	
	//--------------------------------------------- Data Table --------------------------------------
	public void createData(Data data)
	{
		// Inserts a key/value row with all four fields. Key is the primary key, so inserting an
		// existing key fails inside insert, which returns -1 rather than throwing; the old row
		// stays and the transaction still commits.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				// An explicit transaction lets endTransaction in finally roll back when building
				// the values or the insert throws.
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("key", data.key);
				queryValue.put("value", data.value);
				queryValue.put("ver", data.ver);
				queryValue.put("state", data.state);
				
				dbWrite.insert(_DATA, null, queryValue);
				// Follows the insert even when the insert returned -1; in that case the commit
				// leaves the table as it was.
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						// The transaction must end before the database is closed. Both calls share
						// one try, so if endTransaction throws, close is skipped and the error is
						// dropped.
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}
	}

	public void storeData(Data data)
	{
		// Overwrites all four columns of the row whose key matches data.key. A key that is not
		// stored matches no row and changes nothing, so createData must come first.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("key", data.key);
				queryValue.put("value", data.value);
				queryValue.put("ver", data.ver);
				queryValue.put("state", data.state);
				
				dbWrite.update(_DATA, queryValue, "key = ?", new String[]{String.valueOf(data.key)});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void storeDataByState(String key, String state)
	{
		// Changes only the state column for key and leaves value and ver as stored; writing a
		// state other than 0 takes the row out of the set getDatasByNotSync returns.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("state", state);
				
				dbWrite.update(_DATA, queryValue, "key = ?", new String[]{key});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeDatas()
	{
		// A null where clause deletes every row; the table itself stays, so later inserts need no
		// schema step.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_DATA, null, null);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public ArrayList<Data> getDatas()
	{
		// Reads every data row into new Data objects. Columns are mapped by their position in the
		// projection, so reordering the projection changes which value lands in each constructor
		// argument.
		synchronized (_LOCK) 
		{
			ArrayList<Data> items = new ArrayList<Data>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			
			try 
			{
				String[] projection = 
				{ 
					"key", "value", "ver", "state"
				};
				
				cursor = dbRead.query(_DATA, projection, null, null, null, null, null);
				
				try 
				{ 
					// moveToFirst is false on an empty table, which leaves the list empty;
					// otherwise the loop reads getCount rows and advances after each one.
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0;i<cnt;++i)
						 {
							 // ver and state are read as ints; state is stored as TEXT, and SQLite
							 // turns digit text such as '0' into the number 0 for getInt.
							 Data item = new Data(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
							 
							 items.add(item);
							 cursor.moveToNext();
						 }
					}
				}
				catch (Exception ex) 
				{
					// A failure partway through discards the rows already read; the finally block
					// still closes the cursor and the database before this empty list is returned.
					return new ArrayList<Data>();
				}
			}
			catch (Exception ex) 
			{
				return new ArrayList<Data>();
			}
			finally
			{
				// The cursor is closed before the database it came from.
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public ArrayList<String> getDataKeys()
	{
		// Lists every stored key. An empty table leaves success false, which only swaps in another
		// empty list, so an empty table and a failed read look the same to the caller.
		synchronized (_LOCK) 
		{
			ArrayList<String> keys = new ArrayList<String>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"key"
				};
				
				cursor = dbRead.query(_DATA, projection, null, null, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0;i<cnt;++i)
						 {
							 keys.add(cursor.getString(0));
							 cursor.moveToNext();
						 }
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				// Replaces a partly filled list after an exception, so the caller gets either all
				// keys or none.
				if(success == false)
				{
					keys = new ArrayList<String>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return keys;
		}
	}
	
	public ArrayList<Data> getDatasByNotSync()
	{
		// Uses the same column mapping as getDatas, limited by the state selection below.
		synchronized (_LOCK) 
		{
			ArrayList<Data> items = new ArrayList<Data>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"key", "value", "ver", "state"	
				};
				
				// rows not yet synced have state 0
				String selection = "state = ?";
				// Bound as the text '0'. The state column has TEXT affinity, so a stored 0 is held
				// as '0' and matches.
				String[] selectionArgs = 
				{
					String.valueOf(0)
				};
				
				cursor = dbRead.query(_DATA, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0;i<cnt;++i)
						 {
							 Data item = new Data(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
							 
							 items.add(item);
							 cursor.moveToNext();
						 }
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				// As in getDataKeys, no matching rows and a failure both end in an empty list.
				if(success == false)
				{
					items = new ArrayList<Data>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public Data findDataByKey(String key)
	{
		// Looks up one row by primary key; returns null when the key is absent or the read fails.
		synchronized (_LOCK) 
		{
			Data item = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"key", "value", "ver", "state"
				};
				
				String selection = "key = ?";
				String[] selectionArgs = 
				{
					key
				};
				
				cursor = dbRead.query(_DATA, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					// key is unique in this table, so the first row is the only row.
					if (cursor.moveToFirst()) 
					{
						 item = new Data(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					item = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return item;
		}
	}
	
	//--------------------------------------------- ItemInfo DB --------------------------------------
	public void createItemInfo(ItemInfo item)
	{
		// Inserts one ItemInfo row under its id. A duplicate id makes insert return -1, and the
		// existing row is kept.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", item.id);
				queryValue.put("key", item.key);
				queryValue.put("name", item.name);
				queryValue.put("cnt", item.count);
				queryValue.put("store_time", item.storeTime);
				queryValue.put("send_status", item.sendStatus);
				
				dbWrite.insert(_ITEM_INFO, null, queryValue);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}
	}

	public void storeItemInfo(ItemInfo item)
	{
		// Rewrites every column of the row matching item.id, the id included. If no such row
		// exists, nothing is written.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", item.id);
				queryValue.put("key", item.key);
				queryValue.put("name", item.name);
				queryValue.put("cnt", item.count);
				queryValue.put("store_time", item.storeTime);
				queryValue.put("send_status", item.sendStatus);
				
				dbWrite.update(_ITEM_INFO, queryValue, "id = ?", new String[] { String.valueOf(item.id)});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void storeItemInfoBySendStatus(String id, String sendStatus)
	{
		// Changes only send_status for the row with this id. findItemInfosBySendStatus matches
		// this value exactly, so the text written here must equal the text later queried.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("send_status", sendStatus);
				
				dbWrite.update(_ITEM_INFO, queryValue, "id = ?", new String[] { id});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeItemInfo(int id)
	{
		// Deletes by the decimal text of the int: for example 42 is bound as '42' and matches an
		// id stored as that text.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_ITEM_INFO, "id = ?", new String[] { String.valueOf(id)});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeItemInfos()
	{
		// Deletes every ItemInfo row at once.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_ITEM_INFO, null, null);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeItemInfoById(String id)
	{
		// Runs the same delete as removeItemInfo but takes the id as text, so ids that are not
		// numbers can be removed too.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_ITEM_INFO, "id = ?", new String[] { id});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public boolean isItemInfoByKey(String key)
	{
		// Reports whether any ItemInfo row has this key. Only id is fetched, because just the
		// presence of a row decides the answer.
		synchronized (_LOCK) 
		{
			boolean exists = false;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{
					"id"
				};

				String selection = "key = ?";

				String[] selectionArgs = { key };

				cursor = dbRead.query(_ITEM_INFO, projection, selection, selectionArgs, null, null, null);

				try
				{
					if (cursor.moveToFirst())
					{
						exists = true;
					}

					// Set even when no row matched, since an empty result is a normal false answer
					// here.
					success = true;
				}
				catch (Exception ex)
				{
					// A failure also answers false, which the caller cannot tell apart from a key
					// that is not stored.
					success = false;
					exists = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
				exists = false;
			}
			finally
			{
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return exists;
		}
	}
	
	public String getItemInfoLatestStoreTime()
	{
		// Returns the largest store_time among ItemInfo rows. store_time is a TEXT column, so MAX
		// compares strings character by character: '900' beats '1700' because '9' sorts after '1',
		// while values of equal length order as their numbers do.
		synchronized (_LOCK) 
		{
			String storeTime = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String stmt = "SELECT MAX(store_time) FROM " + _ITEM_INFO;
				
				cursor = dbRead.rawQuery(stmt, null);
				
				try 
				{ 
					// An aggregate query always yields one row, so on an empty table moveToFirst
					// is true and getString reads the NULL result. The method then returns null,
					// just as it does on failure.
					if (cursor.moveToFirst()) 
					{
						 storeTime = cursor.getString(0);
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					storeTime = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return storeTime;
		}
	}
	
	public ArrayList<ItemInfo> findItemInfoAll()
	{
		// Maps every ItemInfo row by projection position: id, key, name, cnt read as an int,
		// store_time and send_status. An empty table or any failure gives an empty list.
		synchronized (_LOCK) 
		{
			ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{
					"id", "key", "name" ,"cnt", "store_time", "send_status"
				};
				
				cursor = dbRead.query(_ITEM_INFO, projection, null, null, null, null, null);
				
				try 
				{
					if (cursor.moveToFirst())
					{
						int cnt = cursor.getCount();
						for(int i=0;i<cnt;++i)
						{
							ItemInfo item = new ItemInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
									cursor.getInt(3), cursor.getString(4), cursor.getString(5));
							
							items.add(item);
							cursor.moveToNext();
						}
						success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					items = new ArrayList<ItemInfo>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public ArrayList<ItemInfo> findItemInfosBySendStatus(String sendStatus)
	{
		// Uses the same mapping, limited to rows whose send_status equals the argument exactly. A
		// row whose send_status is NULL never equals the bound text, so it is never returned.
		synchronized (_LOCK) 
		{
			ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{
					"id", "key", "name" ,"cnt", "store_time", "send_status"
				};
				
				String selection = "send_status = ?";

				String[] selectionArgs = { sendStatus };
				
				cursor = dbRead.query(_ITEM_INFO, projection, selection, selectionArgs, null, null, null);
				
				try 
				{
					if (cursor.moveToFirst())
					{
						int cnt = cursor.getCount();
						for(int i=0;i<cnt;++i)
						{
							ItemInfo item = new ItemInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
									cursor.getInt(3), cursor.getString(4), cursor.getString(5));
							
							items.add(item);
							cursor.moveToNext();
						}
						success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					items = new ArrayList<ItemInfo>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public ItemInfo findItemInfoByKey(String key)
	{
		// key is not unique in this table, so when several rows share it, the first row the query
		// yields is returned. Returns null when nothing matches or reading fails.
		synchronized (_LOCK) 
		{
			ItemInfo item = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"id", "key", "name" ,"cnt", "store_time", "send_status"
				};
				
				String selection = "key = ?";

				String[] selectionArgs = { key };
				
				cursor = dbRead.query(_ITEM_INFO, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 item = new ItemInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
								 cursor.getInt(3), cursor.getString(4), cursor.getString(5));
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					item = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return item;
		}
	}
	
	//--------------------------------------------- ItemCategory DB --------------------------------------
	public void createItemCategory(ItemCategory category)
	{
		// Stores the category under its id. categoryKey goes into key, the same column
		// createItemPurchase fills from purchase.categoryKey, and that shared value is what ties
		// purchases to this category.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", category.id);
				queryValue.put("key", category.categoryKey);
				queryValue.put("name", category.categoryName);
				queryValue.put("cnt", category.currentCount);
				queryValue.put("store_time", category.storeTime);
				
				dbWrite.insert(_ITEM_CATEGORY, null, queryValue);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}
	}

	public void storeItemCategory(ItemCategory category)
	{
		// Overwrites the row matching category.id; if no such row exists, nothing changes.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", category.id);
				queryValue.put("key", category.categoryKey);
				queryValue.put("name", category.categoryName);
				queryValue.put("cnt", category.currentCount);
				queryValue.put("store_time", category.storeTime);
				
				dbWrite.update(_ITEM_CATEGORY, queryValue, "id = ?", new String[] { String.valueOf(category.id)});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeItemCategories()
	{
		// Deletes every category but leaves their purchases; removeItemPurchases clears those
		// separately.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_ITEM_CATEGORY, null, null);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public ItemCategory findItemCategoryByKey(String key)
	{
		// Returns the first category with this key, or null when none matches or reading fails.
		synchronized (_LOCK) 
		{	
			ItemCategory category = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"id", "key", "name", "cnt", "store_time"
				};
				
				String selection = "key = ?";
				String[] selectionArgs = 
				{ 
					key
				};
				
				cursor = dbRead.query(_ITEM_CATEGORY, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 // The purchase list starts empty; the purchases for this category come
						 // from findItemPurchaseByKey with the same key.
						 category = new ItemCategory(cursor.getString(0), cursor.getString(1), cursor.getString(2),
								 new ArrayList<ItemPurchase>(), cursor.getInt(3), cursor.getString(4));
						 
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					category = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return category;
		}
	}
	
	//--------------------------------------------- ItemPurchase DB --------------------------------------
	public void createItemPurchase(ItemPurchase purchase)
	{
		// Inserts the purchase under its id with all nine fields. A duplicate id makes insert
		// return -1, and the stored row is kept.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", purchase.id);
				queryValue.put("key", purchase.categoryKey);
				queryValue.put("product_id", purchase.productId);
				queryValue.put("product_type", purchase.productType);
				queryValue.put("cnt", purchase.itemCount);
				queryValue.put("name", purchase.itemName);
				queryValue.put("price", purchase.price);
				queryValue.put("real_price", purchase.realPrice);
				queryValue.put("currency_code", purchase.currency);
				
				dbWrite.insert(_ITEM_PURCHASE, null, queryValue);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}
	}
	
	public void storeItemPurchase(ItemPurchase purchase)
	{
		// Rewrites all nine columns of the row matching purchase.id; if no such row exists,
		// nothing changes.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				ContentValues queryValue = new ContentValues();
				queryValue.put("id", purchase.id);
				queryValue.put("key", purchase.categoryKey);
				queryValue.put("product_id", purchase.productId);
				queryValue.put("product_type", purchase.productType);
				queryValue.put("cnt", purchase.itemCount);
				queryValue.put("name", purchase.itemName);
				queryValue.put("price", purchase.price);
				queryValue.put("real_price", purchase.realPrice);
				queryValue.put("currency_code", purchase.currency);
				
				dbWrite.update(_ITEM_PURCHASE, queryValue, "id = ?", new String[] { String.valueOf(purchase.id)});
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public void removeItemPurchases()
	{
		// Deletes the purchases of every category at once.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				dbWrite.delete(_ITEM_PURCHASE, null, null);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public ArrayList<ItemPurchase> findItemPurchaseAll()
	{
		// Maps each purchase by projection position into the nine-argument constructor, where cnt
		// is the only column read as an int. An empty table or any failure yields an empty list.
		synchronized (_LOCK) 
		{
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code"
				};
				
				cursor = dbRead.query(_ITEM_PURCHASE, projection, null, null, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0; i<cnt; ++i)
						 {
							 ItemPurchase item = new ItemPurchase(cursor.getString(0), cursor.getString(1),
									 cursor.getString(2), cursor.getString(3), cursor.getInt(4),
									 cursor.getString(5), cursor.getString(6), cursor.getString(7),
									 cursor.getString(8));
							 
							 items.add(item);
							 cursor.moveToNext();
						 }
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					items = new ArrayList<ItemPurchase>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public ArrayList<ItemPurchase> findItemPurchaseByKey(String key)
	{
		// Returns every purchase whose key equals the category key, in query order; this is the
		// list findItemCategoryByKey leaves empty.
		synchronized (_LOCK) 
		{
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code"
				};
				
				String selection = "key = ?";
				String[] selectionArgs = 
				{ 
					key
				};
				
				cursor = dbRead.query(_ITEM_PURCHASE, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0; i<cnt; ++i)
						 {
							 ItemPurchase item = new ItemPurchase(cursor.getString(0), cursor.getString(1),
									 cursor.getString(2), cursor.getString(3), cursor.getInt(4),
									 cursor.getString(5), cursor.getString(6), cursor.getString(7),
									 cursor.getString(8));
							 
							 items.add(item);
							 cursor.moveToNext();
						 }
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					items = new ArrayList<ItemPurchase>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return items;
		}
	}
	
	public ItemPurchase findItemPurchaseByProductId(String productId)
	{
		// product_id has no unique constraint, so when rows share it, only the first comes back.
		// Returns null on no match or failure.
		synchronized (_LOCK) 
		{
			ItemPurchase item = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code"
				};
				
				String selection = "product_id = ?";
				String[] selectionArgs = 
				{ 
					productId
				};
				
				cursor = dbRead.query(_ITEM_PURCHASE, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						item = new ItemPurchase(cursor.getString(0), cursor.getString(1),
								cursor.getString(2), cursor.getString(3), cursor.getInt(4),
								cursor.getString(5), cursor.getString(6), cursor.getString(7),
								cursor.getString(8));
						
						success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					item = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return item;
		}
	}
	
	public ItemPurchase loadItemPurchase(String id)
	{
		// Fetches one purchase by its primary key id; null when it is absent or cannot be read.
		synchronized (_LOCK)
		{
			ItemPurchase item = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;

			try
			{
				String[] projection =
						{
								"id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code"
						};

				String selection = "id = ?";
				String[] selectionArgs =
						{
								id
						};

				cursor = dbRead.query(_ITEM_PURCHASE, projection, selection, selectionArgs, null, null, null);

				try
				{
					if (cursor.moveToFirst())
					{
						item = new ItemPurchase(cursor.getString(0), cursor.getString(1),
								cursor.getString(2), cursor.getString(3), cursor.getInt(4),
								cursor.getString(5), cursor.getString(6), cursor.getString(7),
								cursor.getString(8));

						success = true;
					}
				}
				catch (Exception ex)
				{
					success = false;
				}
			}
			catch (Exception ex)
			{
				success = false;
			}
			finally
			{
				if (success == false)
				{
					item = null;
				}

				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception ex)
					{
					}
				}

				if (dbRead != null)
				{
					try
					{
						dbRead.close();
					}
					catch (Exception ex)
					{
					}
				}
			}

			return item;
		}
	}
	
	//--------------------------------------------- ActiveItem DB --------------------------------------
	public void createActiveItem(ItemActive active)
	{
		// Adds one key/item_id pair and lets SQLite assign the id. Nothing else is unique, so
		// calling this twice with the same pair stores two rows.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				ContentValues queryValue = new ContentValues();
				queryValue.put("key", active.key);
				queryValue.put("item_id", active.itemId);
				
				dbWrite.insert(_ACTIVE_ITEM, null, queryValue);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public ItemActive findActiveItemsByKey_Id(String key, String itemId)
	{
		// Returns the pair when a row with both this key and this item_id exists, and null
		// otherwise, so a non-null result means the pair is stored.
		synchronized (_LOCK) 
		{	
			ItemActive active = null;
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"key", "item_id"
				};
				
				// Both conditions must hold; the trailing space in the clause has no effect on the
				// match.
				String selection = "key = ? AND item_id = ? ";
				
				String[] selectionArgs = 
				{ 
					key, itemId
				};
				
				cursor = dbRead.query(_ACTIVE_ITEM, projection, selection, selectionArgs, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						active = new ItemActive(cursor.getString(0), cursor.getString(1));
						
						success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					active = null;
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return active;
		}
	}
	
	public void removeActiveItems()
	{
		// Deletes every pair. AUTOINCREMENT keeps its counter, so ids assigned after the delete
		// continue past the old ones.
		synchronized (_LOCK) 
		{	
			SQLiteDatabase dbWrite = getWritableDatabase();
			
			try 
			{
				dbWrite.beginTransaction();
				
				dbWrite.delete(_ACTIVE_ITEM, null, null);
				dbWrite.setTransactionSuccessful();
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				if(dbWrite != null)
				{
					try 
					{
						dbWrite.endTransaction();
						dbWrite.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				else
				{
					return;
				}
			}
		}		
	}
	
	public ArrayList<ItemActive> findActiveItemsAll()
	{
		// Lists every stored pair in query order, duplicates included; an empty table or a failure
		// yields an empty list.
		synchronized (_LOCK) 
		{
			ArrayList<ItemActive> actives = new ArrayList<ItemActive>();
			SQLiteDatabase dbRead = getReadableDatabase();
			Cursor cursor = null;
			boolean success = false;
			
			try 
			{
				String[] projection = 
				{ 
					"key", "item_id"
				};
				
				cursor = dbRead.query(_ACTIVE_ITEM, projection, null, null, null, null, null);
				
				try 
				{ 
					if (cursor.moveToFirst()) 
					{
						 int cnt = cursor.getCount();
						 for(int i=0;i<cnt;++i)
						 {
							 ItemActive active = new ItemActive(cursor.getString(0), cursor.getString(1));
							 
							 actives.add(active);
							 cursor.moveToNext();
						 }
						 
						 success = true;
					}
				}
				catch (Exception ex) 
				{
					success = false;
				}
			}
			catch (Exception ex) 
			{
				success = false;
			}
			finally
			{
				if(success == false)
				{
					actives = new ArrayList<ItemActive>();
				}
				
				if(cursor != null)
				{
					try 
					{
						cursor.close();
					} 
					catch (Exception ex) 
					{
					}
				}
				
				if(dbRead != null)
				{
					try 
					{
						dbRead.close();
					} 
					catch (Exception ex) 
					{
					}
				}
			}
			
			return actives;
		}
	}
}
