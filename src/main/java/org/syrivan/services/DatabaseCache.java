/*
 * Keeps serialized Java objects in a SQLite table named cache, where each row holds a key, a type
 * string, a millisecond timestamp and the object bytes. Each DatabaseCache instance is bound to
 * one type, so several caches can share the table without their keys colliding. save always
 * inserts a new row and never replaces old ones. get reads back only the newest row for that key
 * and type, and CacheEntry turns the row into a typed value and an age. createTable must have run
 * on the database before save or get is used.
 */
package org.syrivan.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DatabaseCache<T>
{
	/**
	 * Built only from a cursor row. If the blob is null or fails to deserialize, value stays null
	 * but the entry still carries its id, key and date.
	 */
	public class CacheEntry
	{
		private long id;
		private String key;
		private T value;
		private long date;

		private CacheEntry(Cursor cursor)
		{
			setId(cursor.getLong(cursor.getColumnIndex("id")));
			setKey(cursor.getString(cursor.getColumnIndex("key")));
			setDate(cursor.getLong(cursor.getColumnIndex("date")));
			// Read object
			byte[] blob = cursor.getBlob(cursor.getColumnIndex("value"));
			if (blob != null)
			{
				T o = null;
				ByteArrayInputStream bis = null;
				ObjectInputStream ois = null;
				try
				{
					bis = new ByteArrayInputStream(blob);
					ois = new ObjectInputStream(bis);
					// The cast to T is unchecked, so a blob holding another class under the same
					// type does not fail here; it fails later, where the value is used as T.
					o = (T) ois.readObject();
				}
				catch (Exception e)
				{
					Crashlytics.logException(e);
					Log.e("CacheLoader<T>", "CacheObject() / readObject", e);
				}
				finally
				{
					try
					{
						if (ois != null)
						{
							ois.close();
						}
						if (bis != null)
						{
							bis.close();
						}
					}
					catch (Exception ex2)
					{
						Crashlytics.logException(ex2);
						Log.e("CacheLoader<T>", "CacheObject() / close", ex2);
					}
				}
				if (o != null)
					value = o;
			}
		}

		public void setId(long id)
		{
			this.id = id;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public void setDate(long date)
		{
			this.date = date;
		}

		public long getDate()
		{
			return date;
		}

		public T getValue()
		{
			return value;
		}

		/**
		 * Age in milliseconds, because save stores System.currentTimeMillis() in date. For
		 * example, a row saved at 1,000,000 and read at 1,700,000 has an age of 700,000.
		 */
		public long getAge()
		{
			return System.currentTimeMillis() - date;
		}

		/**
		 * The comparison is strict. With maxTime 600,000, an entry aged exactly 600,000 ms is not
		 * expired, while one aged 700,000 is.
		 */
		public boolean isExpired(long maxTime)
		{
			return getAge() > maxTime;
		}
	}

	private SQLiteDatabase database;
	private String type;

	public DatabaseCache(SQLiteDatabase db, String type)
	{
		this.database = db;
		this.type = type;
	}

	public static void createTable(SQLiteDatabase db)
	{
		// The CURRENT_TIMESTAMP default applies only to rows inserted without a date. save always
		// supplies a millisecond number, which is what getAge subtracts from the current time.
		db.execSQL("CREATE TABLE IF NOT EXISTS [cache] ([id]    INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,[key]   TEXT     NOT NULL,[type]  TEXT     NOT NULL,[date]  DATETIME NOT NULL DEFAULT ( CURRENT_TIMESTAMP ),[value] BLOB);");
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert. Serialization errors, such as
	 * a value that is not Serializable, surface as IOException before any row is written.
	 */
	public long save(T value, String key) throws IOException
	{
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("type", type);
		cv.put("date", System.currentTimeMillis());
		cv.put("value", serialize(value));
		return database.insert("cache", null, cv);
	}

	public DatabaseCache<T>.CacheEntry get(String key)
	{
		return findEntry(key);
	}

	protected DatabaseCache<T>.CacheEntry findEntry(String key)
	{
		DatabaseCache<T>.CacheEntry entry = null;
		Cursor cur = query(key, true);
		if (cur != null)
		{
			if (cur.moveToFirst())
				entry = new CacheEntry(cur);
			if (!cur.isClosed())
				cur.close();
		}
		return entry;
	}

	protected Cursor query(String key, boolean limitOne)
	{
		// The limit is appended to the order-by text, so the generated query ends in ORDER BY
		// [date] DESC LIMIT 1 and returns only the newest row.
		String sql = "[date] DESC";
		if (limitOne)
			sql += " LIMIT 1";
		return database.query("cache", new String[]
		{ "id", "key", "type", "date", "value" }, "[key] = ? AND [type] = ?", new String[]
		{ key, type }, null, null, sql);
	}

	private byte[] serialize(T object) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = null;
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(object);
		// The object stream is flushed before the bytes are copied, so data still buffered in it
		// reaches the byte array.
		out.flush();
		buffer = bos.toByteArray();
		out.close();
		bos.close();
		return buffer;
	}
}
