// Stand-in for the Dropbox Sync/Datastore SDK: one record of a datastore table.
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DbxRecord {
	final DbxTable mTable;
	final String mId;
	/**
	 * Values here are only strings, longs and booleans, whereas the SDK's records also hold
	 * doubles, byte arrays and lists.
	 */
	Map<String, Object> mFields = new HashMap<String, Object>();
	/** Fields set here since the last sync. */
	final Set<String> mChanged = new HashSet<String>();
	/** False until the record has been to the stored copy (a new insert). */
	boolean mStored;

	DbxRecord(DbxTable table, String id) {
		mTable = table;
		mId = id;
	}

	private DbxRecord put(String name, Object value) {
		synchronized (mTable.mDatastore) {
			mFields.put(name, value);
			mChanged.add(name);
		}
		return this;
	}

	public DbxRecord set(String name, String value) {
		return put(name, value);
	}

	public DbxRecord set(String name, long value) {
		return put(name, value);
	}

	public DbxRecord set(String name, boolean value) {
		return put(name, value);
	}

	public String getString(String name) {
		return (String)get(name);
	}

	public long getLong(String name) {
		return (Long)get(name);
	}

	public boolean getBoolean(String name) {
		return (Boolean)get(name);
	}

	private Object get(String name) {
		synchronized (mTable.mDatastore) {
			if (!mFields.containsKey(name)) {
				throw new IllegalArgumentException("no field " + name);
			}
			return mFields.get(name);
		}
	}

	public void deleteRecord() {
		mTable.delete(this);
	}
}
