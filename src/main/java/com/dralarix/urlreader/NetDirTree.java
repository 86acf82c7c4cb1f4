/*
 * Shows a folder tree of a remote directory hierarchy and keeps it in step with
 * GlobalApp.mDirParcelTree, a DirParcel tree filled by background directory tasks. Each step
 * starts one task through UEThreadManager, tagged with mId, and returns. populateShares,
 * populateAcrossLevels, populateChild and validateNode(String) carry the work on when handed a
 * result, so the fields below hold the progress of whichever sequence is running. Nodes are
 * matched to DirParcels by path strings such as "//top/a/b", built from node names up to the
 * hidden root. The tree shape and two once-only flags survive recreation through a static
 * TreeDirParcel plus the saved Bundle.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralarix.treeview.AndroidTreeView;
import com.dralarix.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetDirTree extends Fragment
{
	final static String TAG = "NetDirTree";

	/**
	 * Hidden root of the tree view; the single visible top node, parent, is attached to it once by
	 * finalizeListData.
	 */
	private final TreeNode root = TreeNode.root();
	private RelativeLayout viewContainer;
	private AndroidTreeView tView;
	private 	String			mId;
	private 	View			mScrollView;
	/**
	 * Top visible node, named after the listed DirParcel; null until prepareListData or a restore
	 * creates it, and most methods below assume it is set.
	 */
	private TreeNode    parent = null;
	private String m_savedState = null;
	private String mTitle = "";
	/**
	 * Queue of nodes awaiting ACTION_VALIDATE_TREE; the head is the node whose task is in flight,
	 * and the field becomes null once the last one is handled.
	 */
	private ArrayList<TreeNode>	mTreeNodesValidate;
	/**
	 * Cursor into mChildList for the child-by-child ACTION_POP_CHILD sequence that doExpanding
	 * starts.
	 */
	private int					mChildIndex;
	private List<TreeNode>		mChildList = null;
	/**
	 * mIndex counts the levels of mPath already fetched, and mLevel is its depth, e.g. 3 for
	 * "//srv/share/dir".
	 */
	private int					mIndex;
	private int					mLevel;
	private String				mPath;
	/**
	 * Consecutive ACTION_POP_CHILD failures; doExpanding resets it and populateChild stops
	 * retrying once it passes 10.
	 */
	private int					mErrorCount;
	private TreeNode			mExpandingNode;
	/**
	 * Guard so that finalizeListData attaches parent and builds the view only once.
	 */
	private boolean				mFinalized = false;
	/**
	 * Guard so that populateShares acts on only the first share result.
	 */
	private boolean				mSharePopd = false;

	ProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		viewContainer = (RelativeLayout)inflater.inflate(R.layout.fragment_dirtree, container, false);

		mProgressBar = viewContainer.findViewById(R.id.progressBar);

		tView = new AndroidTreeView(getActivity(), root);
		tView.setDefaultViewHolder(IconTreeItemHolder.class);

		if(savedInstanceState == null) {
			m_savedState = null;
		} else {
			String tmp = savedInstanceState.getString("tState");
			if (!TextUtils.isEmpty(tmp)) {
				m_savedState = tmp;
			}
			tmp = savedInstanceState.getString("rootTitle");
			if(!TextUtils.isEmpty(tmp)) {
				mTitle = tmp;
			}
			if(GlobalApp.mTreeDirParcel != null) {
				parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, GlobalApp.mTreeDirParcel.getName()));
				restoreNode(parent, GlobalApp.mTreeDirParcel);
				GlobalApp.mTreeDirParcel = null;
				// This runs before the saved flags are read back: with mFinalized still false it
				// attaches the rebuilt parent, whereas a saved true read first would make it
				// return early and leave the tree unshown.
				finalizeListData();
				// The flags belong to the tree just rebuilt; without it both stay false.
				mFinalized = savedInstanceState.getBoolean("finalized");
				mSharePopd = savedInstanceState.getBoolean("sharePopd");
			}
		}

		return viewContainer;
	}

	/**
	 * Only the expand state and title go into the Bundle; the node hierarchy goes into the static
	 * GlobalApp.mTreeDirParcel, which onCreateView consumes and clears, and the flags are saved
	 * only when such a tree exists.
	 */
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Save Tree State
		savedState.putString("tState", tView.getSaveState());
		savedState.putString("rootTitle", mTitle);

		if(parent==null){
			return;
		}

		GlobalApp.mTreeDirParcel = new TreeDirParcel(((IconTreeItemHolder.IconTreeItem) parent.getValue()).text);

		saveNode(parent, GlobalApp.mTreeDirParcel);
		savedState.putBoolean("finalized", mFinalized);
		savedState.putBoolean("sharePopd", mSharePopd);
	}

	/**
	 * Depth-first copy of TNSrc's children, with their arrow and populated flags, into TDParcel;
	 * TNSrc itself is not copied, so the caller creates the parcel for it first.
	 */
	public void saveNode(TreeNode TNSrc, TreeDirParcel TDParcel) {
		TreeNode TNTmp;
		TreeDirParcel TDParcelTmp;

		List<TreeNode> CNList = TNSrc.getChildren();
		Iterator<TreeNode> iterator = CNList.iterator();
		while(iterator.hasNext()) {
			TNTmp = iterator.next();
			TDParcelTmp = new TreeDirParcel(((IconTreeItemHolder.IconTreeItem)TNTmp.getValue()).text);
			TDParcelTmp.isArrowVisible(((IconTreeItemHolder.IconTreeItem)TNTmp.getValue()).bShowArrow);
			TDParcelTmp.isPopulated(((IconTreeItemHolder.IconTreeItem)TNTmp.getValue()).bPopulated);
			TDParcel.getDirs().add(TDParcelTmp);

			saveNode(TNTmp, TDParcelTmp);
		}
	}

	/**
	 * Inverse of saveNode: appends a folder node under TNDest for each parcel child, in order,
	 * recursing so the whole subtree is rebuilt.
	 */
	public void restoreNode(TreeNode TNDest, TreeDirParcel TDParcel) {
		TreeNode TNTmp;
		TreeDirParcel TDParcelTmp;

		List<TreeDirParcel> TDParcelList = TDParcel.getDirs();
		Iterator<TreeDirParcel> iterator = TDParcelList.iterator();
		while(iterator.hasNext()) {
			TDParcelTmp = iterator.next();
			IconTreeItemHolder.IconTreeItem treeItem = new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, TDParcelTmp.getName());
			treeItem.bPopulated = TDParcelTmp.isPopulated();
			treeItem.bShowArrow = TDParcelTmp.isArrowVisible();
			TNTmp = new TreeNode(treeItem);
			TNDest.addChild(TNTmp);
			restoreNode(TNTmp, TDParcelTmp);
		}
	}

	void setId(String id) {
		mId = id;
	}

	/**
	 * Replaces any existing top node with a fresh one named after dp. When the global tree already
	 * holds a populated first child, the shares are laid out at once; ACTION_POP_SHARE is started
	 * either way, and populateShares then ignores its result because mSharePopd is already set.
	 */
	public void prepareListData(final DirParcel dp) {
		if(dp == null) {
			return;
		}

		if(parent != null) {
			tView.removeNode(parent);
		}

		mProgressBar.setVisibility(View.VISIBLE);

		parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, dp.getName()));

		if(GlobalApp.mDirParcelTree != null && GlobalApp.mDirParcelTree.getChildLength() > 0 && GlobalApp.mDirParcelTree.getChild(0).isPopulated()) {
			populateShares(SMB_RESULT.SUCCESS_POP_SHARE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		UEThreadManager.startDirTask("", DirTask.ACTION.ACTION_POP_SHARE, null, mId);
	}

	/**
	 * Attaches parent under root, wires the listeners, adds the tree's view to the layout, stops
	 * the top node from toggling and reapplies the saved expand state; parent must be set first.
	 */
	void finalizeListData() {
		if(root == null || mFinalized) {
			return;
		}

		mFinalized = true;

		root.addChild(parent);

		parent.setExpanded(true);
		tView.setDefaultAnimation(false);
		tView.setDefaultNodeClickListener(nodeClickListener);
		tView.setDefaultNodeLongClickListener(nodeLongClickListener);
		tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);

		mScrollView = tView.getView();
		viewContainer.addView(mScrollView);

		parent.setToggleEnabled(false);

		tView.restoreState(m_savedState);

		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Starts fetching each level of dp's path, one task at a time, from the global tree;
	 * populateAcrossLevels receives every result.
	 */
	void setListData(final DirParcel dp) {
		if(!dp.isDirectory()) {
			return;
		}

		mIndex = 0;
		mLevel = getPathLevel(dp.getPath());
		mPath = dp.getPath();

		mProgressBar.setVisibility(View.VISIBLE);

		UEThreadManager.startDirTask(null, DirTask.ACTION.ACTION_POP_LEVELS, GlobalApp.mDirParcelTree, mId);
	}

	/**
	 * Walks down Path from parent one level per step, adding subfolder nodes from the matching
	 * DirParcel to any node not yet marked populated, and stops quietly when a node or DirParcel
	 * along the way can't be found. For "//srv/share/dir" it takes three steps; at step 0 from a
	 * populated parent "//srv" it moves to the child whose path is "//srv/share".
	 */
	void populateTree(String Path) {
		DirParcel RootDirParcel = GlobalApp.mDirParcelTree;
		TreeNode TNParent = parent;
		for(int i = 0; i < getPathLevel(Path); i++) {
			if(TNParent == null) {
				return;
			}
			// A populated node already has its children, so the walk only descends.
			if(((IconTreeItemHolder.IconTreeItem) TNParent.getValue()).bPopulated) {
				TNParent = childExists(TNParent, buildPath(Path, i + 2));
				if(TNParent == null) {
					return;
				}
				try {
					RootDirParcel = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(TNParent));
				} catch(Exception e) {
					break;
				}
			} else {
				for(int n = 0; n < RootDirParcel.getChildLength(); n++) {
					if(RootDirParcel.getChild(n).isDirectory()) {
						addChildIfNotExists(TNParent, RootDirParcel.getChild(n));
					}
				}
				// Marked populated only when its DirParcel's listing is complete, so later walks
				// refill it otherwise.
				if(RootDirParcel.isPopulated()) {
					((IconTreeItemHolder.IconTreeItem)TNParent.getValue()).bPopulated = true;
				}
				TNParent = childExists(TNParent, buildPath(Path, i + 1));
				if(TNParent == null) {
					return;
				}
				try {
					RootDirParcel = RootDirParcel.getDirByPath(buildPath(Path, i + 1));
				} catch(Exception e) {
					break;
				}
			}
		}
	}

	/**
	 * Keeps the first levels segments after the leading "//" under the same prefix:
	 * "//srv/share/dir" with levels 2 gives "//srv/share", with 5 the whole path, with 0 just "/".
	 */
	String buildPath(String path, int levels) {
		String[] dirs = path.substring(2).split("/");
		String s = "/";

		for(int i=0;i<levels;i++) {
			if(i < dirs.length) {
				s = s + "/" + dirs[i];
			}
		}
		return s;
	}

	/**
	 * Counts the segments after the leading "//": "//srv/share/dir" gives 3, and an empty or null
	 * path gives 0.
	 */
	private int getPathLevel(String path) {
		if(TextUtils.isEmpty(path)) {
			return 0;
		}
		String[] dirs = path.substring(2).split("/");
		return dirs.length;
	}

	/**
	 * Returns the child of parent whose path equals dp's, creating a folder node if none exists;
	 * either way parent is flagged to show an expand arrow, and its row is updated if already
	 * bound to a view.
	 */
	private TreeNode addChildIfNotExists(TreeNode parent, DirParcel dp) {
		TreeNode TNChild = childExists(parent.getChildren(), dp);
		if(TNChild == null) {
			TNChild = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, dp.getName()));
			parent.addChild(TNChild);
		}

		((IconTreeItemHolder.IconTreeItem)parent.getValue()).bShowArrow = true;
		IconTreeItemHolder ith = (IconTreeItemHolder)parent.getViewHolder();
		if(ith != null) {
			ith.showArrow(true);
		}

		return TNChild;
	}

	/**
	 * Matches direct children by full path; a failing path build shows a toast and returns null,
	 * the same as not found.
	 */
	private TreeNode childExists(TreeNode parent, String path) {
		List<TreeNode> TNChildren = parent.getChildren();
		Iterator<TreeNode> iterator = TNChildren.iterator();
		while(iterator.hasNext()) {
			TreeNode t = iterator.next();
			try {
				String tmp = buildPath(t);
				if(tmp.equals(path)) {
					return t;
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error building path.", Toast.LENGTH_LONG).show();
				return null;
			}
		}
		return null;
	}

	private TreeNode childExists(List<TreeNode> TNChildList, DirParcel dp) {
		if(TNChildList == null) {
			return null;
		}

		Iterator<TreeNode> iterator = TNChildList.iterator();
		while(iterator.hasNext()) {
			TreeNode t = iterator.next();
			try {
				String tmp = buildPath(t);
				if(tmp.equals(dp.getPath())) {
					return t;
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error building path.", Toast.LENGTH_LONG).show();
				return null;
			}
		}
		return null;
	}

	/**
	 * Prepends each ancestor's name up to, not including, root, then adds "//": a node "dir" under
	 * "share" under top node "srv" yields "//srv/share/dir". Throws when an ancestor has no value.
	 */
	String buildPath(TreeNode TNChild) throws Exception {
		IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) TNChild.getValue();
		StringBuilder sb = new StringBuilder(item.text);

		TNChild = TNChild.getParent();
		while(true) {
			if(TNChild == null || TNChild == root) {
				break;
			}

			IconTreeItemHolder.IconTreeItem tmp = (IconTreeItemHolder.IconTreeItem)TNChild.getValue();

			if(tmp == null) {
				throw new Exception("Error getting directory");
			}

			sb.insert(0, tmp.text + "/");

			TNChild = TNChild.getParent();
		}

		sb.insert(0, "//");

		return sb.toString();
	}

	private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener()
	{
		@Override
		public void onClick(final TreeNode node, Object value)
		{
			// Nodes that are already open are not fetched again.
			if(node.isExpanded()) {
				return;
			}

			doExpanding(node, value);
		}
	};

	/**
	 * Records parent and its children as the current expansion, then starts ACTION_POP_CHILD for
	 * the first child that resolves in the global tree; populateChild continues with the rest. If
	 * no child resolves, no task starts.
	 */
	private void doExpanding(TreeNode parent, Object value) {
		mChildList = parent.getChildren();
		mChildIndex = 0;
		mExpandingNode = parent;

		boolean bPopulated = false;
		// A failure here leaves bPopulated false, which only keeps the progress bar hidden.
		try {
			DirParcel dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(parent));
			bPopulated = dp.isPopulated();
		} catch (Exception e) {

		}

		while(mChildList.size() > mChildIndex) {
			TreeNode TNChild = mChildList.get(mChildIndex++);
			DirParcel dp;
			try {
				dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(TNChild));
			} catch (Exception e) {
				continue;
			}

			// Show progress bar
			if(bPopulated) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			mErrorCount = 0;
			UEThreadManager.startDirTask(null, DirTask.ACTION.ACTION_POP_CHILD, dp, mId);
			break;
		}
	}

	/**
	 * On success it fills the tree for the root path and for each directory directly under it,
	 * then attaches the tree. In every case it hides progress and starts validating parent's
	 * children one task at a time, so parent must be set.
	 */
	void populateShares(SMB_RESULT result) {
		if(mSharePopd) {
			return;
		}

		mSharePopd = true;

		if(result == SMB_RESULT.SUCCESS_POP_SHARE) {
			populateTree(GlobalApp.mDirParcelTree.getPath());
			for(int i=0;i<GlobalApp.mDirParcelTree.getChildLength();i++) {
				if(GlobalApp.mDirParcelTree.getChild(i).isDirectory()) {
					populateTree(GlobalApp.mDirParcelTree.getChild(i).getPath());
				}
			}
			finalizeListData();
		}
		mProgressBar.setVisibility(View.GONE);

		mTreeNodesValidate = new ArrayList<TreeNode>(parent.getChildren());
		if(mTreeNodesValidate.size() > 0) {
			validateNode(mTreeNodesValidate.get(0));
		}
	}

	/**
	 * Starts validation of one queued node; nodes that no longer resolve in the global tree are
	 * dropped and the next is tried, recursing until a task starts or the queue empties.
	 */
	void validateNode(TreeNode TNValidate) {
		DirParcel dp;
		try {
			dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(TNValidate));
		} catch (Exception e) { // Node does not exist in directory structure
			mTreeNodesValidate.remove(TNValidate);
			if(mTreeNodesValidate.size() > 0) {
				validateNode(mTreeNodesValidate.get(0));
			}
			return;
		}
		UEThreadManager.startDirTask(dp.getPath(), DirTask.ACTION.ACTION_VALIDATE_TREE, null, mId);
	}

	/**
	 * Handles the result for the queue head: adds subfolders listed in the DirParcel at path,
	 * deletes child nodes that no longer resolve, then pops the head and starts the next, so nodes
	 * are validated strictly in order.
	 */
	void validateNode(String path) {
		if(mTreeNodesValidate == null || mTreeNodesValidate.size() == 0) {
			return;
		}

		TreeNode TNValidate = mTreeNodesValidate.get(0);

		DirParcel dp;
		try {
			dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, path);
		} catch (Exception e) {
			GlobalApp.log(TAG, 1, e.getMessage());
			return;
		}

		for(int i=0;i<dp.getChildLength();i++) {
			if(!dp.getChild(i).isDirectory()) {
				continue;
			}
			addChildIfNotExists(TNValidate, dp.getChild(i));
		}

		List<TreeNode> TNChildList = TNValidate.getChildren();
		// Deletions are collected first so the child list is not changed while it is being
		// iterated.
		ArrayList<TreeNode> toDelete = new ArrayList<TreeNode>();

		Iterator<TreeNode> iterator = TNChildList.iterator();
		while(iterator.hasNext()) {
			TreeNode t = iterator.next();
			try {
				dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(t));
			} catch (Exception e) {
				toDelete.add(t);
			}
		}

		iterator = toDelete.iterator();
		while(iterator.hasNext()) {
			TreeNode t = iterator.next();
			TNValidate.deleteChild(t);
		}

		// A size of one means the head just handled was the last node.
		if(mTreeNodesValidate.size() <= 1) {
			mTreeNodesValidate = null;
		} else {
			mTreeNodesValidate.remove(TNValidate);
			validateNode(mTreeNodesValidate.get(0));
		}
	}

	/**
	 * Follows path's names from parent downward, starting a child fetch, expanding and scrolling
	 * to each match; the first name must equal parent's, and the walk stops at the first name with
	 * no match.
	 */
	void expandNodes(String path) {
		if(TextUtils.isEmpty(path)) { // Root
			return;
		}

		boolean found = false;
		String[] dirs = path.substring(2).split("/");

		List<TreeNode> tn = new ArrayList<TreeNode>();
		tn.add(parent);

		for(String dir : dirs) {
			found = false;

			Iterator<TreeNode> iterator = tn.iterator();
			while(iterator.hasNext()) {
				TreeNode t = iterator.next();
				if(!((IconTreeItemHolder.IconTreeItem)t.getValue()).text.equals(dir)) {
					continue;
				}
				found = true;
				doExpanding(t, t.getValue());
				tView.expandNode(t);
				IconTreeItemHolder ith = (IconTreeItemHolder)t.getViewHolder();
				if(ith != null && mScrollView != null) {
					((ScrollView) mScrollView).requestChildFocus(ith.getView(),ith.getView());
				}
				tn = new ArrayList<TreeNode>(t.getChildren());
				break;
			}
			if(!found) {
				break;
			}
		}
	}

	/**
	 * SUCCESS_LEVEL_POPULATED moves dp one level deeper, SUCCESS_POP_LEVELS uses it as given, and
	 * any other result ends the sequence. For "//srv/share/dir" with mLevel 3, results move dp to
	 * "//srv/share", then "//srv/share/dir", then the same path clipped at its end, after which
	 * the tree is filled and expanded.
	 */
	void populateAcrossLevels(DirParcel dp, SMB_RESULT result) {
		switch(result) {
			case SUCCESS_LEVEL_POPULATED:
				try {
					dp = dp.getDirByPath(buildPath(mPath, mIndex + 2));
				} catch (Exception e) {
					mProgressBar.setVisibility(View.GONE);
					return;
				}
			// The case above falls through to here on purpose to share the level check.
			case SUCCESS_POP_LEVELS:
				break;
			default:
				mProgressBar.setVisibility(View.GONE);
				return;
		}

		if(dp != null && ++mIndex < mLevel) {
			UEThreadManager.startDirTask(null, DirTask.ACTION.ACTION_POP_LEVELS, dp, mId);
			return;
		}

		if(dp.isDirectory()) {
			populateTree(mPath);
		}
		expandNodes(mPath);

		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * A failure sleeps 100 ms, steps the cursor back and restarts the same child; success moves to
	 * the next resolvable child. Once none remain, every child's subfolders are added, the
	 * children are queued for validation, a node left with no children loses its arrow, and the
	 * expansion state is cleared.
	 */
	void populateChild(SMB_RESULT result) {
		if(mChildList == null || result == SMB_RESULT.ERROR_POP_CHILD) {
			// Errors 0 through 10 retry, so the twelfth consecutive failure ends the sequence and
			// leaves the expansion state set.
			if(mErrorCount++ > 10) {  // Bail
				return;
			}
			try
			{
				Thread.sleep(100);
			} catch(Exception e) {

			}
			if(mChildIndex > 0) {
				mChildIndex--;
			}
			if(mChildList == null) {
				return;
			}
		} else {
			mErrorCount = 0;
		}

		while(mChildList.size() > mChildIndex) {
			TreeNode TNChild = mChildList.get(mChildIndex++);
			DirParcel dp;
			try {
				dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(TNChild));
			} catch (Exception e) {
				continue;
			}

			mProgressBar.setVisibility(View.VISIBLE);
			UEThreadManager.startDirTask(null, DirTask.ACTION.ACTION_POP_CHILD, dp, mId);
			return;
		}
		// The first child that no longer resolves shows a toast and ends this pass.
		Iterator<TreeNode> iterator = mChildList.iterator();
		DirParcel dp;
		while(iterator.hasNext()) {
			TreeNode TCNext = iterator.next();
			try {
				dp = DirParcel.getDirFromRoot(GlobalApp.mDirParcelTree, buildPath(TCNext));
			} catch (Exception e) {
				Activity activity = getActivity();
				if(activity != null) {
					Toast.makeText(activity, "Error recursing directory", Toast.LENGTH_LONG).show();
				}
				break;
			}
			for(int i=0;i<dp.getChildLength();i++) {
				if(dp.getChild(i).isDirectory()) {
					populateTree(dp.getChild(i).getPath());
				}
			}
		}

		mProgressBar.setVisibility(View.GONE);

		mTreeNodesValidate = new ArrayList<TreeNode>(mExpandingNode.getChildren());
		if(mTreeNodesValidate.size() > 0) {
			validateNode(mTreeNodesValidate.get(0));
		} else {
			((IconTreeItemHolder.IconTreeItem) mExpandingNode.getValue()).bShowArrow = false;
			IconTreeItemHolder ith = (IconTreeItemHolder) mExpandingNode.getViewHolder();
			if(ith != null) {
				ith.showArrow(false);
			}
		}

		mExpandingNode = null;
		mChildList = null;
	}

	/**
	 * Walks path like expandNodes, expanding each match without fetching, then collapses the node
	 * matched last. An unmatched name keeps searching the same list, and nothing collapses unless
	 * the final name matched.
	 */
	void back(String path) {
		if(TextUtils.isEmpty(path)) { // Root
			return;
		}

		boolean found = false;
		String[] dirs = path.substring(2).split("/");
		TreeNode TCollapse = null;

		List<TreeNode> tn = new ArrayList<TreeNode>();
		tn.add(parent);

		for(String dir : dirs) {
			found = false;

			Iterator<TreeNode> iterator = tn.iterator();
			while(iterator.hasNext()) {
				TreeNode t = iterator.next();
				if(t == null || !((IconTreeItemHolder.IconTreeItem)t.getValue()).text.equals(dir)) {
					continue;
				}
				found = true;
				tView.expandNode(t);
				IconTreeItemHolder ith = (IconTreeItemHolder)t.getViewHolder();
				if(ith != null) {
					((ScrollView) mScrollView).requestChildFocus(ith.getView(), ith.getView());
				}
				tn = new ArrayList<TreeNode>(t.getChildren());
				TCollapse = t;
				break;
			}
		}
		if(found && TCollapse != null) {
			tView.collapseNode(TCollapse);
		}
	}

	/**
	 * Broadcasts the node's path within the app and closes the left drawer; returning true
	 * consumes the press even when the path can't be built.
	 */
	private final TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener()
	{
		@Override
		public boolean onLongClick(final TreeNode node, Object value)
		{
			String path;
			try {
				path = buildPath(node);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error building path.", Toast.LENGTH_LONG).show();
				return true;
			}
			Intent intent = new Intent();
			intent.setAction("com.dralarix.urlreader.OPENDIRTREE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("path", path);
			LocalBroadcastManager.getInstance(GlobalApp.getAppContext()).sendBroadcast(intent);
			DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
			drawer.closeDrawer(getActivity().findViewById(R.id.left_drawer));
			return true;
		}
	};
}
