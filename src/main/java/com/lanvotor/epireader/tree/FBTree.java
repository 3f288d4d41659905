/*
 * Base tree node for the reader's browsable lists. Each node has a display name and an id among
 * its siblings. A node's Key chains those ids from the root, so a node can be passed around and
 * found again. The opening status and waitForOpening let a node build its children before it is
 * shown.
 */
package com.lanvotor.epireader.tree;

import com.lanvotor.epilibrary.core.tree.ZLTree;

import java.io.Serializable;

public abstract class FBTree extends ZLTree<FBTree> {
	/**
	 * A tree's path of string ids from the root, as intents and fragment arguments carry it.
	 */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Key Parent;
		public final String Id;

		private Key(Key parent, String id) {
			Parent = parent;
			Id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key)) {
				return false;
			}
			final Key key = (Key)o;
			// Two keys are equal only when their ids match at every level up to the root.
			return Id.equals(key.Id) && (Parent == null ? key.Parent == null : Parent.equals(key.Parent));
		}

		@Override
		public int hashCode() {
			// Hashes only the last id; keys that are equal always share it, so this agrees with
			// equals.
			return Id.hashCode();
		}

		@Override
		public String toString() {
			// Joins the ids from the root down, for example "root :: byTitle".
			return Parent == null ? Id : Parent.toString() + " :: " + Id;
		}
	}

	public static enum Status {
		READY_TO_OPEN,
		WAIT_FOR_OPEN,
		ALWAYS_RELOAD_BEFORE_OPENING,
		CANNOT_OPEN
	}

	/**
	 * Cached by getUniqueKey on first call.
	 */
	private Key myKey;

	protected FBTree() {
		super();
	}

	protected FBTree(FBTree parent) {
		super(parent);
	}

	protected FBTree(FBTree parent, int position) {
		super(parent, position);
	}

	public abstract String getName();

	public String getTreeTitle() {
		return getName();
	}

	public String getSummary() {
		return "";
	}

	/**
	 * The id of this tree among its parent's children.
	 */
	protected abstract String getStringId();

	public Key getUniqueKey() {
		if (myKey == null) {
			// Built once, recursively from the parent's key. A later change to this node's id or
			// its ancestors' ids is not reflected.
			myKey = new Key(Parent != null ? Parent.getUniqueKey() : null, getStringId());
		}
		return myKey;
	}

	public FBTree getSubTree(String id) {
		for (FBTree tree : subTrees()) {
			// Returns the first child with a matching id; a null id throws here.
			if (id.equals(tree.getStringId())) {
				return tree;
			}
		}
		return null;
	}

	/**
	 * Default: open at once. Lists that need a fresh load override this with
	 * ALWAYS_RELOAD_BEFORE_OPENING.
	 */
	public Status getOpeningStatus() {
		return Status.READY_TO_OPEN;
	}

	/**
	 * The resource key of the message shown while the tree opens or why it cannot; null for none.
	 */
	public String getOpeningStatusMessage() {
		return null;
	}

	/**
	 * Does nothing by default. Overrides fill the children and may block, hence the name.
	 */
	public void waitForOpening() {
	}
}
