/*
 * Builds the view for one TreeNode from its IconTreeItem and keeps references to the arrow and the
 * item. The tree can then flip the arrow with toggle and hide it with showArrow without rebuilding
 * the row. Calls made before createNodeView change no view; they skip the missing arrow.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralarix.treeview.TreeNode;

/**
 * Row of one folder in the drawer trees: an arrow, the icon label and the folder name, built in
 * code. The arrow points down while the node is expanded and is hidden when the folder has no
 * subfolders.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
	private static final String ARROW_COLLAPSED = "\u25B8";
	private static final String ARROW_EXPANDED = "\u25BE";

	private TextView arrowView;
	/**
	 * Kept so showArrow can write back to the node's value.
	 */
	private IconTreeItem item;

	public IconTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItem value) {
		item = value;
		// 4 dp converted to pixels: a density of 2.0 gives 8 and 1.5 gives 6.
		int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(pad, pad, pad, pad);

		arrowView = new TextView(context);
		arrowView.setPadding(0, 0, pad, 0);
		row.addView(arrowView);

		// The icon is a string resource (an icon-font glyph); it is shown as text when it resolves.
		String label = iconLabel(value.icon);
		if (label != null) {
			TextView iconView = new TextView(context);
			iconView.setText(label);
			iconView.setPadding(0, 0, pad, 0);
			row.addView(iconView);
		}

		TextView textView = new TextView(context);
		textView.setText(value.text);
		row.addView(textView);

		// Runs after arrowView exists, so the first state drawn matches the node.
		toggle(node.isExpanded());
		showArrow(value.bShowArrow);
		return row;
	}

	private String iconLabel(int resId) {
		// 0 means no icon, so the row has only the arrow and the name.
		if (resId == 0) return null;
		try {
			return context.getString(resId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	@Override
	public void toggle(boolean active) {
		// A call before createNodeView finds no view and does nothing.
		if (arrowView != null) arrowView.setText(active ? ARROW_EXPANDED : ARROW_COLLAPSED);
	}

	/** Shows or hides the arrow; the item's bShowArrow follows. */
	public void showArrow(boolean show) {
		if (item != null) item.bShowArrow = show;
		// Hidden arrows keep their space so the names stay lined up.
		if (arrowView != null) arrowView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/** Value of one tree node. */
	public static class IconTreeItem {
		public int icon;
		public String text;
		public boolean bShowArrow;
		/** Set once the node's children have been filled in. */
		public boolean bPopulated;

		public IconTreeItem(int icon, String text) {
			// Without the flag, the arrow starts hidden.
			this(icon, text, false);
		}

		public IconTreeItem(int icon, String text, boolean bShowArrow) {
			this.icon = icon;
			this.text = text;
			this.bShowArrow = bShowArrow;
		}
	}
}
