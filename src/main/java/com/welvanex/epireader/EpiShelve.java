/*
 * Value holder for a shelve's id and name, plus the id string the library tree uses for it.
 */
package com.welvanex.epireader;

/**
 * A shelve of the library (a row of epiReader.db's SHELVES). Its tree id is "<id>@shelve",
 * which is also its string form.
 */
public class EpiShelve {
	private final long myId;
	private final String myName;

	public EpiShelve(long id, String name) {
		myId = id;
		myName = name;
	}

	public long getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getShelveTreeId() {
		// For example, id 5 gives "5@shelve".
		return myId + "@shelve";
	}

	@Override
	public String toString() {
		return getShelveTreeId();
	}
}
