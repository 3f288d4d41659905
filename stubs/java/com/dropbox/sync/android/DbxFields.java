// Stand-in for the Dropbox Sync/Datastore SDK: field values to match in a table query.
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.Map;

public class DbxFields {
	final Map<String, Object> mValues = new HashMap<String, Object>();

	public DbxFields() {
	}

	public DbxFields set(String name, String value) {
		mValues.put(name, value);
		return this;
	}

	public DbxFields set(String name, long value) {
		mValues.put(name, value);
		return this;
	}

	public DbxFields set(String name, boolean value) {
		mValues.put(name, value);
		return this;
	}

	/** True when the record holds every value given here (an absent field counts as null). */
	boolean matches(Map<String, Object> record) {
		for (Map.Entry<String, Object> e : mValues.entrySet()) {
			Object v = record.get(e.getKey());
			if (v == null ? e.getValue() != null : !v.equals(e.getValue())) {
				return false;
			}
		}
		return true;
	}
}
