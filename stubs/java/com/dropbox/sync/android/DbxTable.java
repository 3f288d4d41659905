// Stand-in for the Dropbox Sync/Datastore SDK: a table of records; changes are seen at once by
// this datastore and reach the stored copy on DbxDatastore.sync().
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DbxTable {
	/** A snapshot of the matching records: they may be changed or deleted while iterating. */
	public static class QueryResult implements Iterable<DbxRecord> {
		private final List<DbxRecord> mRecords;

		QueryResult(List<DbxRecord> records) {
			mRecords = records;
		}

		public boolean hasResults() {
			return !mRecords.isEmpty();
		}

		public int count() {
			return mRecords.size();
		}

		@Override
		public Iterator<DbxRecord> iterator() {
			return mRecords.iterator();
		}
	}

	final DbxDatastore mDatastore;
	final String mName;
	final Map<String, DbxRecord> mRecords = new LinkedHashMap<String, DbxRecord>();

	DbxTable(DbxDatastore datastore, String name) {
		mDatastore = datastore;
		mName = name;
	}

	public DbxRecord insert() {
		synchronized (mDatastore) {
			DbxRecord record = new DbxRecord(this, UUID.randomUUID().toString());
			mRecords.put(record.mId, record);
			return record;
		}
	}

	public QueryResult query() throws DbxException {
		return query(new DbxFields());
	}

	public QueryResult query(DbxFields filter) throws DbxException {
		synchronized (mDatastore) {
			List<DbxRecord> result = new ArrayList<DbxRecord>();
			for (DbxRecord record : mRecords.values()) {
				if (filter.matches(record.mFields)) {
					result.add(record);
				}
			}
			return new QueryResult(result);
		}
	}

	void delete(DbxRecord record) {
		synchronized (mDatastore) {
			if (mRecords.remove(record.mId) != null && record.mStored) {
				mDatastore.mDeleted.add(record);
			}
		}
	}
}
