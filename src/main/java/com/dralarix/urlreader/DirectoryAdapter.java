/*
 * Feeds a grid from a DirParcel node. Subclasses supply the node, the unfiltered listing and the
 * activity; this class maps positions to children, builds the search listing and draws each item.
 * Selection state lives on the children themselves, so checking a box updates the DirParcel.
 * Because the search listing shares its children with the full one, a selection made while
 * searching also shows in the full listing.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Grid adapter for a directory listing. The listing comes from getDir(), which is the filtered
 * listing while a search is active; getUnfilteredDir() is the full one.
 */
abstract class DirectoryAdapter extends BaseAdapter {
    private final String mTag;
    private final int mLayoutId;
    /**
     * Decoded on first use and kept for the adapter's life, so every folder and every plain file
     * shares one bitmap.
     */
    private Bitmap mFolderBitmap;
    private Bitmap mFileBitmap;
    /**
     * True while the grid is in selection mode: each item then shows its checkbox.
     */
    boolean mSelections = false;

    DirectoryAdapter(String tag, int layoutId) {
        mTag = tag;
        mLayoutId = layoutId;
    }

    abstract DirParcel getDir();

    abstract DirParcel getUnfilteredDir();

    abstract AppCompatActivity getActivity();

    @Override
    public int getCount() {
        DirParcel dir = getDir();
        // A null listing shows as an empty grid.
        return dir == null ? 0 : dir.getChildLength();
    }

    @Override
    public Object getItem(int position) {
        DirParcel dir = getDir();
        return dir == null ? null : dir.getChild(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the listing is sorted or filtered.
        return position;
    }

    /**
     * Sorts the full listing, and the filtered one when a search is active, by the saved order.
     */
    void sort() {
        DirParcel unfiltered = getUnfilteredDir();
        if (unfiltered != null) unfiltered.sort();
        DirParcel dir = getDir();
        // Without a search, getDir returns the full listing itself, and the identity check keeps
        // it from being sorted twice.
        if (dir != null && dir != unfiltered) dir.sort();
    }

    /**
     * A listing of the same path holding the children of the full listing whose names contain text,
     * ignoring case. The children are shared, not copied.
     */
    DirParcel createFilteredList(String text) {
        DirParcel unfiltered = getUnfilteredDir();
        if (unfiltered == null) return null;
        DirParcel filtered = new DirParcel(unfiltered.getPath());
        filtered.isDirectory(unfiltered.isDirectory());
        // An empty text matches every child, since contains("") is true. Example: "DOC" lowers to
        // "doc" and matches "My Docs.url".
        String lower = text.toLowerCase(Locale.getDefault());
        for (int i = 0; i < unfiltered.getChildLength(); i++) {
            DirParcel child = unfiltered.getChild(i);
            if (child.getName().toLowerCase(Locale.getDefault()).contains(lower)) {
                // The same child object goes into both listings, so a change to its selection
                // reaches the full listing.
                filtered.add(child);
            }
        }
        filtered.sort();
        return filtered;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getActivity();
        if (convertView == null) {
            // Inflated with attachToRoot false, because the grid attaches the returned view
            // itself.
            convertView = LayoutInflater.from(context).inflate(mLayoutId, parent, false);
            CheckBox cb = convertView.findViewById(R.id.check_box);
            // The position is read from the tag when the box changes, because views are recycled.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Integer n = (Integer) buttonView.getTag();
                DirParcel dir = getDir();
                // The bounds check guards against a stale tag after the listing shrinks.
                if (n != null && dir != null && n < dir.getChildLength()) {
                    dir.getChild(n).isSelected(isChecked);
                }
            });
        }
        DirParcel child = getDir() == null ? null : getDir().getChild(position);
        if (child == null) {
            // A position past the listing gets the view back unchanged, still showing whatever it
            // showed before.
            return convertView;
        }
        TextView tv = convertView.findViewById(R.id.text_view);
        tv.setText(child.getName());

        ImageView iv = convertView.findViewById(R.id.image_view);
        iv.setImageBitmap(getIcon(child));

        CheckBox cb = convertView.findViewById(R.id.check_box);
        // The tag is set before setChecked, which fires the listener.
        cb.setTag(position);
        // Out of selection mode the box is hidden and its checked state is left as it was.
        if (mSelections) {
            cb.setChecked(child.isSelected());
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * A folder gets the folder icon. A file whose icon URL (a .url's site icon, or an image's own
     * path for its thumbnail) has a bitmap in the icon database gets that bitmap, else the file icon.
     */
    private Bitmap getIcon(DirParcel child) {
        if (child.isDirectory()) {
            if (mFolderBitmap == null) {
                mFolderBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.cabinet);
            }
            return mFolderBitmap;
        }
        // Without the icon database or an icon URL, a file falls back to the file icon.
        if (!TextUtils.isEmpty(child.getIconUrl()) && GlobalApp.mIconDbase != null) {
            try {
                // getIcon returns a holder whose bitmap is null when nothing is stored or the
                // bytes don't decode, which also falls back.
                Bitmap icon = GlobalApp.mIconDbase.getIcon(child.getIconUrl()).bitmap;
                if (icon != null) return icon;
            } catch (Exception e) {
                GlobalApp.log(mTag, 1, e.getMessage(), false);
            }
        }
        if (mFileBitmap == null) {
            mFileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_file2);
        }
        return mFileBitmap;
    }
}
