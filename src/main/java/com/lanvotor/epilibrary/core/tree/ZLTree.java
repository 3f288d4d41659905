/*
 * Keeps an ordered tree whose nodes link into their parent when constructed and carry a cached
 * count of their subtree. Adding, removing and clearing update that count on every ancestor, so
 * getSize() is a field read. subTrees() and iteration work on copies, taken under the lock of the
 * child list.
 */
package com.lanvotor.epilibrary.core.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A node of an ordered tree. A node is added to its parent by its constructor; getSize() counts
 * the node and all its descendants, and iterating visits them in pre-order.
 */
public abstract class ZLTree<T extends ZLTree<T>> implements Iterable<T> {
	public final T Parent;
	public final int Level;
	/**
	 * Counts this node plus all its descendants; starts at 1 for the node alone.
	 */
	private int mySize = 1;
	private ArrayList<T> mySubTrees;

	protected ZLTree() {
		this(null);
	}

	protected ZLTree(T parent) {
		this(parent, -1);
	}

	/**
	 * position -1 appends the node to the parent's subtrees.
	 */
	@SuppressWarnings("unchecked")
	protected ZLTree(T parent, int position) {
		Parent = parent;
		// A node joins its parent while its own size is still 1; children added to it later raise
		// the counts of all its ancestors as well. Level is the depth from the root, which is 0.
		if (parent != null) {
			Level = parent.Level + 1;
			((ZLTree<T>)parent).addSubTree((T)this, position < 0 ? parent.subTrees().size() : position);
		} else {
			Level = 0;
		}
	}

	public final int getSize() {
		return mySize;
	}

	public final boolean hasChildren() {
		return mySubTrees != null && !mySubTrees.isEmpty();
	}

	public List<T> subTrees() {
		if (mySubTrees == null) {
			return Collections.emptyList();
		}
		synchronized (mySubTrees) {
			return new ArrayList<T>(mySubTrees);
		}
	}

	private void addSubTree(T subTree, int position) {
		if (mySubTrees == null) {
			mySubTrees = new ArrayList<T>();
		}
		synchronized (mySubTrees) {
			mySubTrees.add(position, subTree);
		}
		// Example: adding a leaf under a child of the root raises both the child and the root by
		// 1; attaching a subtree of size 3 raises each by 3.
		changeSize(subTree.getSize());
	}

	private void changeSize(int delta) {
		for (ZLTree<?> t = this; t != null; t = t.Parent) {
			t.mySize += delta;
		}
	}

	public void removeSelf() {
		if (Parent != null) {
			final ZLTree<T> parent = Parent;
			synchronized (parent.mySubTrees) {
				parent.mySubTrees.remove(this);
			}
			// Subtracts the whole subtree's count from every ancestor; the node keeps its Parent
			// field and its own children.
			parent.changeSize(-mySize);
		}
	}

	public void clear() {
		if (mySubTrees != null) {
			synchronized (mySubTrees) {
				mySubTrees.clear();
			}
			// Brings this node back to 1 and lowers every ancestor by the same amount: a size of 7
			// gives a change of -6.
			changeSize(1 - mySize);
		}
	}

	/**
	 * This node and its descendants down to maxLevel, in pre-order.
	 */
	public final List<T> allSubTrees(int maxLevel) {
		final ArrayList<T> nodes = new ArrayList<T>();
		for (T node : this) {
			// Level is the absolute depth, not the depth below this node: on a node at level 2,
			// maxLevel 2 keeps only the node itself. The whole subtree is still walked.
			if (node.Level <= maxLevel) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	public final Iterator<T> iterator() {
		// Collects a pre-order snapshot first, so the returned iterator is unaffected by later
		// changes to the tree.
		final ArrayList<T> nodes = new ArrayList<T>();
		collect(nodes);
		return nodes.iterator();
	}

	@SuppressWarnings("unchecked")
	private void collect(List<T> nodes) {
		nodes.add((T)this);
		for (T subTree : subTrees()) {
			((ZLTree<T>)subTree).collect(nodes);
		}
	}
}
