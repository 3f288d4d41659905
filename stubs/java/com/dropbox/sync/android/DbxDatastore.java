// Stand-in for the Dropbox Sync/Datastore SDK: the account's datastore. The stored ("cloud") copy is
// a JSON file under the app's files dir, shared by every DbxDatastore opened for the account; sync()
// writes this datastore's changes into it and reads back what others wrote.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DbxDatastore {
	private static final Object sFileLock = new Object();

	private final File mFile;
	private final Map<String, DbxTable> mTables = new HashMap<String, DbxTable>();
	final List<DbxRecord> mDeleted = new ArrayList<DbxRecord>();

	private DbxDatastore(File file) {
		mFile = file;
	}

	/** Opens the datastore of a linked account with what was last synced. */
	public static DbxDatastore openDefault(DbxAccount account) throws DbxException {
		if (!account.isLinked()) {
			throw new DbxException.Unauthorized("account not linked");
		}
		DbxDatastore datastore = new DbxDatastore(new File(account.getDir(), "datastore.json"));
		datastore.sync();
		return datastore;
	}

	public synchronized DbxTable getTable(String name) {
		DbxTable table = mTables.get(name);
		if (table == null) {
			table = new DbxTable(this, name);
			mTables.put(name, table);
		}
		return table;
	}

	public void sync() throws DbxException {
		synchronized (sFileLock) {
			synchronized (this) {
				try {
					JSONObject stored = read();
					push(stored);
					write(stored);
					pull(stored);
				} catch (IOException e) {
					throw new DbxException("sync failed", e);
				} catch (JSONException e) {
					throw new DbxException("sync failed", e);
				}
			}
		}
	}

	private JSONObject read() throws IOException, JSONException {
		if (!mFile.exists()) {
			return new JSONObject();
		}
		byte[] data = new byte[(int)mFile.length()];
		FileInputStream in = new FileInputStream(mFile);
		try {
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
		} finally {
			in.close();
		}
		return new JSONObject(new String(data, "UTF-8"));
	}

	private void write(JSONObject stored) throws IOException {
		mFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(mFile);
		try {
			out.write(stored.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static JSONObject child(JSONObject parent, String name) throws JSONException {
		JSONObject child = parent.optJSONObject(name);
		if (child == null) {
			child = new JSONObject();
			parent.put(name, child);
		}
		return child;
	}

	/** Writes the fields set here since the last sync, new records and deletions into the stored copy. */
	private void push(JSONObject stored) throws JSONException {
		for (DbxTable table : mTables.values()) {
			JSONObject records = child(stored, table.mName);
			for (DbxRecord record : table.mRecords.values()) {
				JSONObject fields = records.optJSONObject(record.mId);
				if (fields == null) {
					if (record.mStored) {
						continue; // deleted by another datastore
					}
					fields = new JSONObject();
					records.put(record.mId, fields);
				}
				for (String name : record.mChanged) {
					Object value = record.mFields.get(name);
					fields.put(name, value == null ? JSONObject.NULL : value);
				}
				record.mChanged.clear();
			}
		}
		for (DbxRecord record : mDeleted) {
			JSONObject records = stored.optJSONObject(record.mTable.mName);
			if (records != null) {
				records.remove(record.mId);
			}
		}
		mDeleted.clear();
	}

	/** Makes every table hold exactly the stored records, keeping the record objects callers hold. */
	private void pull(JSONObject stored) throws JSONException {
		Iterator<String> names = stored.keys();
		while (names.hasNext()) {
			getTable(names.next());
		}
		for (DbxTable table : mTables.values()) {
			JSONObject records = child(stored, table.mName);
			Map<String, DbxRecord> old = new HashMap<String, DbxRecord>(table.mRecords);
			table.mRecords.clear();
			Iterator<String> ids = records.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				DbxRecord record = old.get(id);
				if (record == null) {
					record = new DbxRecord(table, id);
				}
				JSONObject fields = records.getJSONObject(id);
				Map<String, Object> values = new HashMap<String, Object>();
				Iterator<String> keys = fields.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = fields.get(key);
					if (value == JSONObject.NULL) {
						value = null;
					} else if (value instanceof Number) {
						value = ((Number)value).longValue();
					}
					values.put(key, value);
				}
				record.mFields = values;
				record.mStored = true;
				table.mRecords.put(id, record);
			}
		}
	}
}
