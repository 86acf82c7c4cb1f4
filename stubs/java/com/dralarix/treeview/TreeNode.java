/*
 * A small replacement for the tree-view library the app was built with, which no package registry
 * serves. It holds only the members the app calls (LocalDirTree, NetDirTree, IconTreeItemHolder)
 * and was written from those callers alone.
 */
package com.dralarix.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of the tree: a value, an ordered list of children and an expanded flag. Once an
 * AndroidTreeView has drawn the node it also holds the node's view holder and views, so children
 * added or deleted afterwards show up or vanish at once.
 */
public class TreeNode {

	/** Called when a node's row is clicked, before the node is expanded or collapsed. */
	public interface TreeNodeClickListener {
		void onClick(TreeNode node, Object value);
	}

	/** Called when a node's row is long-clicked; returns true when the click was consumed. */
	public interface TreeNodeLongClickListener {
		boolean onLongClick(TreeNode node, Object value);
	}

	/**
	 * Builds the row shown for one node. Subclasses need a public (Context) constructor, since the
	 * tree view creates them by reflection.
	 */
	public abstract static class BaseNodeViewHolder<E> {
		protected final Context context;
		private View view;

		public BaseNodeViewHolder(Context context) {
			this.context = context;
		}

		/** Creates the row for this node. */
		public abstract View createNodeView(TreeNode node, E value);

		/** The row made by createNodeView, or null before it was made. */
		public View getView() {
			return view;
		}

		/** Told when the node is expanded (true) or collapsed (false). Does nothing here. */
		public void toggle(boolean active) {
		}

		@SuppressWarnings("unchecked")
		View build(TreeNode node) {
			view = createNodeView(node, (E) node.getValue());
			return view;
		}
	}

	private final Object value;
	private final List<TreeNode> children = new ArrayList<>();
	private TreeNode parent;
	private boolean expanded;
	private boolean toggleEnabled = true;

	// Drawing state, set by AndroidTreeView while the node is on screen.
	AndroidTreeView owner;
	BaseNodeViewHolder<?> holder;
	/** The node's row followed by its child box. */
	LinearLayout wrapper;
	/** Holds the children's views; null until the children have been drawn. */
	LinearLayout box;

	public TreeNode(Object value) {
		this.value = value;
	}

	/** A new invisible top node, with a null value. Its children are drawn at level 1. */
	public static TreeNode root() {
		return new TreeNode(null);
	}

	public Object getValue() {
		return value;
	}

	/** The live list of children, read only. Use addChild and deleteChild to change it. */
	public List<TreeNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public TreeNode getParent() {
		return parent;
	}

	/** Number of ancestors: 0 for the root (or any detached node), 1 for its children, ... */
	public int getLevel() {
		int level = 0;
		for (TreeNode n = parent; n != null; n = n.parent) level++;
		return level;
	}

	/** Appends a child. It is drawn at once when this node's children are already on screen. */
	public TreeNode addChild(TreeNode child) {
		if (child.parent != null) child.parent.deleteChild(child);
		child.parent = this;
		children.add(child);
		if (owner != null && box != null) owner.childAdded(this, child);
		return this;
	}

	/** Removes a child and its view. Does nothing when it is not a child of this node. */
	public void deleteChild(TreeNode child) {
		if (!children.remove(child)) return;
		child.parent = null;
		if (child.wrapper != null && child.wrapper.getParent() instanceof ViewGroup) {
			((ViewGroup) child.wrapper.getParent()).removeView(child.wrapper);
		}
		child.forgetViews();
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Sets the flag only; AndroidTreeView.expandNode/collapseNode also update the views. */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** When false, a click on the node no longer expands or collapses it. */
	public void setToggleEnabled(boolean enabled) {
		toggleEnabled = enabled;
	}

	boolean isToggleEnabled() {
		return toggleEnabled;
	}

	/** The node's view holder, or null until the node has been drawn. */
	public BaseNodeViewHolder<?> getViewHolder() {
		return holder;
	}

	/** Drops the drawing state of this node and all below it. */
	void forgetViews() {
		owner = null;
		holder = null;
		wrapper = null;
		box = null;
		for (TreeNode c : children) c.forgetViews();
	}
}
