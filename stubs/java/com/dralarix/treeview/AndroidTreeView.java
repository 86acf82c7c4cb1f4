/*
 * A small replacement for the tree-view library the app was built with, which no package registry
 * serves. It holds only the members the app calls (LocalDirTree, NetDirTree) and was written from
 * those callers alone.
 */
package com.dralarix.treeview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Draws a TreeNode tree in a ScrollView. The invisible root's children are stacked in a vertical
 * LinearLayout; each node is a vertical LinearLayout holding its row (made by the view holder) and,
 * once first expanded, an indented box with its children, shown only while the node is expanded.
 */
public class AndroidTreeView {
	private static final String PATH_SEPARATOR = ";";
	private static final String INDEX_SEPARATOR = ":";
	private static final int DEFAULT_INDENT_DP = 20;

	private final Context context;
	private final TreeNode root;
	private Class<? extends TreeNode.BaseNodeViewHolder<?>> holderClass;
	private boolean animate;
	private int containerStyle;
	private TreeNode.TreeNodeClickListener clickListener;
	private TreeNode.TreeNodeLongClickListener longClickListener;

	public AndroidTreeView(Context context, TreeNode root) {
		this.context = context;
		this.root = root;
	}

	/** The holder class used for every node; it needs a public (Context) constructor. */
	public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder<?>> holderClass) {
		this.holderClass = holderClass;
	}

	/** Kept for the callers; changes are always shown at once, without animation. */
	public void setDefaultAnimation(boolean animate) {
		// The flag is stored, but nothing reads it, unlike the library, where it turns on animated
		// expanding and collapsing.
		this.animate = animate;
	}

	/** Style applied to each child box (padding, background). Used by views drawn afterwards. */
	public void setDefaultContainerStyle(int styleRes) {
		containerStyle = styleRes;
	}

	public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
		clickListener = listener;
	}

	public void setDefaultNodeLongClickListener(TreeNode.TreeNodeLongClickListener listener) {
		longClickListener = listener;
	}

	/**
	 * Builds a new ScrollView showing the tree as it is now. Views from an earlier call are no
	 * longer kept in step with the tree.
	 */
	public ScrollView getView() {
		root.forgetViews();
		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout top = new LinearLayout(context);
		top.setOrientation(LinearLayout.VERTICAL);
		top.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scroll.addView(top);
		root.owner = this;
		root.box = top;
		for (TreeNode child : root.getChildren()) top.addView(buildNode(child));
		return scroll;
	}

	/** Expands one node (not its ancestors) and shows its children if it is on screen. */
	public void expandNode(TreeNode node) {
		node.setExpanded(true);
		if (node.owner != this || node.wrapper == null) return;
		showChildren(node);
		if (node.holder != null) node.holder.toggle(true);
	}

	/** Collapses one node, hiding its children if it is on screen. */
	public void collapseNode(TreeNode node) {
		node.setExpanded(false);
		if (node.owner != this) return;
		if (node.box != null && node.wrapper != null) node.box.setVisibility(View.GONE);
		if (node.holder != null) node.holder.toggle(false);
	}

	/** Takes the node and its subtree out of the tree and off the screen. */
	public void removeNode(TreeNode node) {
		if (node.getParent() != null) node.getParent().deleteChild(node);
	}

	/**
	 * Lists the expanded nodes (root excluded) as paths of child indexes from the root, e.g.
	 * "0;0:1;0:1:3". Empty when none is expanded.
	 */
	public String getSaveState() {
		StringBuilder sb = new StringBuilder();
		collectExpanded(root, "", sb);
		return sb.toString();
	}

	/** Expands the nodes listed by getSaveState. Null, empty or stale paths are ignored. */
	public void restoreState(String state) {
		if (TextUtils.isEmpty(state)) return;
		for (String path : state.split(PATH_SEPARATOR)) {
			TreeNode node = root;
			try {
				for (String index : path.split(INDEX_SEPARATOR)) {
					node = node.getChildren().get(Integer.parseInt(index));
				}
			} catch (RuntimeException e) {
				continue; // the tree no longer has this node
			}
			if (node != root) expandNode(node);
		}
	}

	private void collectExpanded(TreeNode node, String prefix, StringBuilder sb) {
		List<TreeNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			TreeNode child = children.get(i);
			String path = prefix + i;
			if (child.isExpanded()) {
				if (sb.length() > 0) sb.append(PATH_SEPARATOR);
				sb.append(path);
			}
			collectExpanded(child, path + INDEX_SEPARATOR, sb);
		}
	}

	/** Called by TreeNode.addChild when the parent's children are on screen. */
	void childAdded(TreeNode parent, TreeNode child) {
		child.forgetViews();
		parent.box.addView(buildNode(child), parent.getChildren().indexOf(child));
	}

	private View buildNode(final TreeNode node) {
		TreeNode.BaseNodeViewHolder<?> holder = newHolder();
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		node.owner = this;
		node.holder = holder;
		node.wrapper = wrapper;
		node.box = null;
		View row = holder.build(node);
		row.setOnClickListener(v -> onNodeClick(node));
		row.setOnLongClickListener(v -> longClickListener != null
				&& longClickListener.onLongClick(node, node.getValue()));
		wrapper.addView(row);
		if (node.isExpanded()) showChildren(node);
		holder.toggle(node.isExpanded());
		return wrapper;
	}

	/** The listener runs first, so it sees the state before the toggle. */
	private void onNodeClick(TreeNode node) {
		if (clickListener != null) clickListener.onClick(node, node.getValue());
		if (!node.isToggleEnabled()) return;
		if (node.isExpanded()) collapseNode(node);
		else expandNode(node);
	}

	/** Draws the node's children on first use, then makes their box visible. */
	private void showChildren(TreeNode node) {
		if (node.box == null) {
			LinearLayout box = containerStyle != 0
					? new LinearLayout(context, null, 0, containerStyle) : new LinearLayout(context);
			box.setOrientation(LinearLayout.VERTICAL);
			box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (box.getPaddingLeft() == 0) {
				int indent = Math.round(DEFAULT_INDENT_DP * context.getResources().getDisplayMetrics().density);
				box.setPadding(indent, box.getPaddingTop(), box.getPaddingRight(), box.getPaddingBottom());
			}
			node.box = box;
			for (TreeNode child : node.getChildren()) box.addView(buildNode(child));
			node.wrapper.addView(box);
		}
		node.box.setVisibility(View.VISIBLE);
	}

	private TreeNode.BaseNodeViewHolder<?> newHolder() {
		if (holderClass == null) return new PlainHolder(context);
		try {
			return holderClass.getConstructor(Context.class).newInstance(context);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create view holder " + holderClass.getName(), e);
		}
	}

	/** Used when no holder class was set: the value's text in a TextView. */
	private static class PlainHolder extends TreeNode.BaseNodeViewHolder<Object> {
		PlainHolder(Context context) {
			super(context);
		}

		@Override
		public View createNodeView(TreeNode node, Object value) {
			TextView tv = new TextView(context);
			tv.setText(String.valueOf(value));
			return tv;
		}
	}
}
