package com.dralarix.urlreader;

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

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralarix.treeview.AndroidTreeView;
import com.dralarix.treeview.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocalDirTree extends Fragment {
	private static final String TAG = "LocDirTree";
	private final TreeNode root = TreeNode.root();
	/**
	 * The "Local" node under the invisible root. It is null until initializeTree builds the tree
	 * or it is restored from saved state.
	 */
	private TreeNode parent = null;
	private String m_savedState = null;
	private AndroidTreeView tView;
	private String mTitle = "";
	private RelativeLayout viewContainer;
	private View mScrollView;
	private ProgressBar mProgressBar;
	
	/**
	 * An already expanded node is skipped so its children are not listed again. doExpanding fills
	 * in the node's subfolders from disk.
	 */
	private TreeNode.TreeNodeClickListener nodeClickListener = ((node, value) -> {
		if (node.isExpanded()) return;
	    doExpanding(node, value);
	});
	
	private final TreeNode.TreeNodeLongClickListener nodeLongClickListener = ((node, value) -> {
		String path = buildPath(node);
		// A node that maps to no path, such as "Local", returns false and sends nothing.
		if (TextUtils.isEmpty(path)) return false;
		Intent i = new Intent();
		i.setAction("com.dralarix.urlreader.OPENDIRTREE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("path", path);
		LocalBroadcastManager.getInstance(GlobalApp.getAppContext()).sendBroadcast(i);
		// Close drawer
		DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
		View drawerView = getActivity().findViewById(R.id.left_drawer);
		mDrawerLayout.closeDrawer(drawerView);
		return true;
	});

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		viewContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_dirtree,
				container, false);
		mProgressBar = viewContainer.findViewById(R.id.progressBar);
		tView = new AndroidTreeView(getActivity(), root);
		tView.setDefaultViewHolder(IconTreeItemHolder.class);
		
		if (savedInstanceState != null) {
			String state = savedInstanceState.getString("tState");
			if( !TextUtils.isEmpty(state)) {
			    m_savedState = state;
			}
			String title = savedInstanceState.getString("rootTitle");
			if (!TextUtils.isEmpty(title)) mTitle = title;
			// The tree is rebuilt only when a structure was saved. Otherwise it stays empty until
			// initializeTree runs.
			TreeDirParcel treeDirParcel = savedInstanceState.getParcelable("netDirectory");
			if (treeDirParcel != null) {
				parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
				        treeDirParcel.getName()));
				restoreNode(parent, treeDirParcel);
				finalizeListData();
			}
		} else {
			// Only a fresh start clears the SD card list. After recreation the existing entries
			// are kept, so restored SD card nodes still resolve to their mount paths.
			m_savedState = null;
			GlobalApp.sdcards = new ArrayList<>();
		}
		return viewContainer;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Expansion state and tree structure are saved separately. finalizeListData reapplies the
		// expansion string once the restored nodes exist.
		outState.putString("tState", tView.getSaveState());
		outState.putString("rootTitle", mTitle);
		if (parent ==  null) return;
		TreeDirParcel tdp = new TreeDirParcel(((IconTreeItemHolder.IconTreeItem)parent.getValue()).text);
		saveNode(parent, tdp);
		outState.putParcelable("netDirectory", tdp);
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	}
	
	/** Save a node so that it is restorable from the saveInstance parcelable.
     *
     * @param node TreeNode to save
     * @param dir TreeDirParcel
     */
	public void saveNode(TreeNode node, TreeDirParcel dir) {
		// Only names and arrow flags are stored, depth first, so restoreNode can rebuild the same
		// shape.
		for (TreeNode n : node.getChildren()) {
            TreeDirParcel child = new TreeDirParcel(((IconTreeItemHolder.IconTreeItem) n.getValue()).text);
            child.isArrowVisible(((IconTreeItemHolder.IconTreeItem) n.getValue()).bShowArrow);
			dir.getDirs().add(child);
			saveNode(n, child);
		}
	}

    /** Restore a saved node from the saveInstance parcelable.
     * This is how the directory tree is restored on invalidated fragment.
     *
     * @param rootnode TreeNode Node tree is rebuilt into
     * @param dir Directory parcelable to restore tree from
     */
	public void restoreNode(TreeNode rootnode, TreeDirParcel dir) {
		for (TreeDirParcel d : dir.getDirs()) {
			TreeNode n = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, d
					.getName(), d.isArrowVisible()));
			rootnode.addChild(n);
			restoreNode(n, d);
		}
	}

	
	/** Build the tree from the storage volumes */
	public void initializeTree() {
		// Drop the previous "Local" node so that rebuilding does not leave two copies under the
		// root.
		if (parent != null) {
			tView.removeNode(parent);
		}
		parent = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "Local", true));
		// The cards are listed afresh, so labels of removed cards don't linger.
		GlobalApp.sdcards = new ArrayList<>();
		TreeNode iStorage, sdCard;
		int sdCardCtr = 1;
		File[] fileList = null;
        File file = new File("/storage");
        fileList = file.listFiles();
        if (fileList != null) {
        	for (File f : fileList) {
        		// Only entries whose name starts with a hex digit, as a card's volume id such as
        		// "AB12-CD34" does, count as SD cards. They are numbered
        		// from 1 in listing order, and the same label goes into GlobalApp.sdcards so
        		// buildPath and openDir can map between label and mount path.
        		if (!f.getName().equals("emulated") && !f.getName().equals("self") && Character.digit(f.getName().charAt(0), 16) >= 0) {
        			sdCard = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "SD Card" + sdCardCtr));
        			// Remember the mount path of each SD card
        			GlobalApp.sdcards.add(new KeyValueParcel("SD Card" + sdCardCtr, f.getPath()));
        			sdCardCtr++;
        			// A card whose contents cannot be listed is recorded but not shown.
        			File[] files = f.listFiles(); 
        			if (files != null) {
        				for (File child : files) {
        					if (child.isDirectory()) {
        						((IconTreeItemHolder.IconTreeItem)sdCard.getValue()).bShowArrow = true;
        						break;
        					}
        				}
        				parent.addChild(sdCard);
        			}
				}
        	}
        }
		
		// Internal storage is always added last, with its arrow on.
		iStorage = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, 
				"Internal Storage", true));
        parent.addChild(iStorage);
		finalizeListData();
	}
	
	private TreeNode addChildIfNotExists(TreeNode parent, String name) {
		TreeNode n = childExists(parent.getChildren(), name);
		if (n == null) {
			n = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, name));
			parent.addChild(n);
		}
		// The parent's arrow is shown even when the child already existed.
		IconTreeItemHolder vh = (IconTreeItemHolder)parent.getViewHolder();
		if (vh != null) {
			vh.showArrow(true);
		}
		return n;
	}
	
	private TreeNode childExists(List<TreeNode> node, String name) {
		if (node == null) return null;
		for (TreeNode n : node) {
			// Matches on display text, so the first child with that name is returned.
			if (((IconTreeItemHolder.IconTreeItem)n.getValue()).text.equals(name))
				return n;
		}
		return null;
	}
	
	/** Finish up the tree view */
	private void finalizeListData() {
		root.addChild(parent);
		parent.setExpanded(true);
		tView.setDefaultAnimation(false);
		tView.setDefaultNodeClickListener(nodeClickListener);
		tView.setDefaultNodeLongClickListener(nodeLongClickListener);
		tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		// A rebuilt tree replaces the view of the one before.
		viewContainer.removeView(mScrollView);
		mScrollView = tView.getView();
		viewContainer.addView(mScrollView);
		// Keeps "Local" permanently expanded.
		parent.setToggleEnabled(false);
		tView.restoreState(m_savedState);
        mProgressBar.setVisibility(View.GONE);
	}

	/** Utility for building back a path from the collapsed TreeNode
	 *  intended for the click listener
	 *
	 * @param node Actually is the returned TreeNode from a click event
	 * @return String Full path represented by the node item
	 */
	private String buildPath(TreeNode node) {
		IconTreeItemHolder.IconTreeItem it;
		it = (IconTreeItemHolder.IconTreeItem) node.getValue();
		StringBuilder path = new StringBuilder();
		TreeNode n = node;
		// Nodes deeper than level 2 contribute their names. The walk stops at the level-2 storage
		// node, whose label picks the mount prefix. A "Music" folder under "Internal Storage"
		// gives "/storage/emulated/0/Music", and the storage node alone gives
		// "/storage/emulated/0". An unmatched label leaves the path relative or empty.
		if (node.getLevel() > 2) {
			path.append(it.text);
			boolean cont = true;
			while (cont) {
				n = n.getParent();							
				if (n == root) break;
				it = (IconTreeItemHolder.IconTreeItem) n.getValue();
				if (n.getLevel() > 2) {
					path.insert(0, it.text + "/");
				} else {
					cont = false;
				}
			}
		}
		if (it.text.equals("Internal Storage")) {
			path.insert(0, "/storage/emulated/0/");
		} else if (GlobalApp.sdcards != null) {
			for (KeyValueParcel keyValuePair : GlobalApp.sdcards) {
				// Find the path value of the sdcard name
				if (it.text.equals(keyValuePair.getName())) {
					path.insert(0, keyValuePair.getValue() + "/");
					break;
				}
			}
		}
		// Remove trailing slash
		if (path.toString().endsWith("/")) path.deleteCharAt(path.length() - 1);
		return path.toString();
	}
	
	private void doExpanding(TreeNode node, Object value) {
		final String path = buildPath(node);
		File dir = new File(path);
	    File[] listOfFolders = dir.listFiles();
	    if (listOfFolders != null && listOfFolders.length != 0){
	    	ArrayList<File> listOfFiles = new ArrayList<File>(Arrays.asList(listOfFolders));
	    	class IgnoreCaseStringComparator implements Comparator<File> {
	    		 public int compare(File s1, File s2) {
	    			 try {
	    				 return s1.getName().compareToIgnoreCase(s2.getName());
	    			 } catch (Exception e) {
	    				 // A failed comparison is logged and treated as equal.
	    				 GlobalApp.log(TAG, 1, e.getMessage());
	    			 }
		          return 0;	
	    		 }	    		
	    	 }
	    	 Collections.sort(listOfFiles, new IgnoreCaseStringComparator());
	    	// The sizes match, so the sorted list is copied back into the same array.
	    	listOfFiles.toArray(listOfFolders);
	    	for(File f: listOfFolders){
	    		if(f.isDirectory()){
	    			// Only directories become nodes. Reusing existing children lets openDir expand
	    			// a node more than once without duplicates.
	    			TreeNode n = addChildIfNotExists(node, f.getName());
	    			File[] children = f.listFiles();
	    			if (children != null) {
	    				for (File child : children) {
	    					if (child.isDirectory()) {
	    						((IconTreeItemHolder.IconTreeItem)n.getValue()).bShowArrow = true;
	    						break;
	    					}
	    				}
	    			}
	    		}
	    	}
	    } 
	}
	
	void openDir(String path) {
		openDir(path, false);
	}
	
	/** Use for external controller to navigate the TreeView in dir tree
	  * @param path String containing absolute path 
	  * @param autoClose boolean Auto close the node after the navigation operation 
	 */
	void openDir ( String path, boolean autoClose ) {
		if (TextUtils.isEmpty(path)) return;
		// Expects an absolute path under /storage. For "/storage/emulated/0/Music" the segments
		// map to "Local", "Internal Storage", a skipped user id, then "Music". For an SD card the
		// second segment is matched by comparing "/storage/<name>" with the recorded mount path.
		String[] dirParts = path.substring(1).split("/");
		int cnt = 0;
		boolean cont = false;
		ArrayList<TreeNode> nodeList = new ArrayList<TreeNode>();
		boolean bSdCard = false;
		String name;
		TreeNode lastNode = null;
		nodeList.add(parent);
		for (String s : dirParts) {
			cnt++; name = s;
			if (cnt == 1) {
				// first segment is the storage root
				name = "Local";
			} else  if (cnt == 2) {
				if (name.equals("emulated")) name = "Internal Storage";
				else if (GlobalApp.sdcards != null) {
					for (KeyValueParcel keyValuePair : GlobalApp.sdcards) {
						// Find the path value of the sdcard name
						if (keyValuePair.getValue().equals("/" + dirParts[0] + "/" + dirParts[1])) {
							name = keyValuePair.getName();
							bSdCard = true;
							break;
						}
					}
				}
			} else if (cnt < 4 && !bSdCard) {
				// skip the user id segment of emulated storage
				continue;
			}
			cont = false;
			// Each matched node is loaded, expanded and scrolled into view, and the search moves
			// to its children. The walk stops at the first segment with no matching node.
			for(TreeNode n : nodeList){
				if(((IconTreeItemHolder.IconTreeItem)n.getValue()).text.equals(name)) {
				    doExpanding(n, n.getValue());
                    tView.expandNode(n);
                    IconTreeItemHolder vh = (IconTreeItemHolder)n.getViewHolder();
                    if (vh != null)
                    { ((ScrollView) mScrollView).requestChildFocus(vh.getView(), vh.getView()); }
				    nodeList = new ArrayList<TreeNode>(n.getChildren());
				    cont = true;
				    lastNode = n;
				    break;
				}	
			}
			if (!cont) break;
		}
		// Collapses only when every segment was matched.
		if (autoClose && cont && lastNode != null) tView.collapseNode(lastNode);
	}
	
	void scrollToTop( ) {
		// The view holder is null until the node has been rendered.
		IconTreeItemHolder vh = (IconTreeItemHolder)parent.getViewHolder();
        if (vh != null)
        { ((ScrollView) mScrollView).requestChildFocus(vh.getView(), vh.getView()); }
	}
}
