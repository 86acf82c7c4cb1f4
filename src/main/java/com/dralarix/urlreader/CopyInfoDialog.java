/*
 * Shows a modal dialog about one file copy and reports the user's answer to the hosting activity.
 * It lists the name, source and target paths, the size, a copied count that starts at 0, and a
 * type. The FileInfo arrives in the arguments bundle through newInstance and setArguments, is
 * cached in mFileInfo, and is read back from the saved-state bundle when the fragment is recreated
 * so the dialog can be rebuilt. The host activity must implement YesNoListener, which is checked
 * on attach; OK and Cancel call its onYes or onNo with this fragment.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class CopyInfoDialog extends AppCompatDialogFragment {

    /**
     * Filled from the arguments or the saved state; while it is null, onCreateDialog builds no
     * dialog.
     */
    FileInfo mFileInfo = null;

    /**
     * Stores the info under the fileInfo key, the same key that setArguments and both saved-state
     * restores read.
     */
    static public CopyInfoDialog newInstance(FileInfo info) {
        CopyInfoDialog frag = new CopyInfoDialog();
        Bundle args = new Bundle();
        args.putParcelable("fileInfo", info);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Caches the info as soon as the arguments are set, so args must not be null here.
        mFileInfo = args.getParcelable("fileInfo");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, rather than later when a button is pressed, if the host cannot
        // receive the button callbacks.
        if (!(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("fileInfo", mFileInfo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
        }
        if (mFileInfo == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v;
        // Inflate the layout for the dialog
        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            v = inflater.inflate(R.layout.copying_dialog_horz, null);
        } else {
            v = inflater.inflate(R.layout.copying_dialog, null);
        }
        builder.setView(v);
        builder.setTitle(R.string.copy_dialog_title);

        ((TextView) v.findViewById(R.id.text_view_name)).setText(
                getString(R.string.dialog_name, mFileInfo.name));

        ((TextView) v.findViewById(R.id.text_view_from)).setText(getString(R.string.copy_dialog_from, mFileInfo.path));
        ((TextView) v.findViewById(R.id.text_view_to)).setText(getString(R.string.copy_dialog_to, mFileInfo.newPath));

        ((TextView) v.findViewById(R.id.text_view_size)).setText(
                getString(R.string.dialog_size, GlobalApp.humanReadableByteCountSI(mFileInfo.size)));

        ((TextView) v.findViewById(R.id.text_view_copied)).setText(
                getString(R.string.dialog_copied, "0"));

        // When no type is set, one is derived from the lowercased text after the last dot in the
        // name. If MimeTypeMap knows the extension, 'photo.JPG' becomes 'image/jpeg'. An unmapped
        // extension shorter than five characters, such as a made-up 'abc', is shown as it is. A
        // longer unmapped extension, or a name with no dot, gives 'Unknown'. The result is written
        // back into mFileInfo, so it is kept in the saved state.
        if (TextUtils.isEmpty(mFileInfo.type)) {
            int i = mFileInfo.name.lastIndexOf('.');
            if (i == -1) {
                mFileInfo.type = "Unknown";
            } else {
                String extension = mFileInfo.name.substring(i + 1).toLowerCase(Locale.getDefault());
                String mimeType =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    if (extension.length() < 5) {
                        mFileInfo.type = extension;
                    } else {
                        mFileInfo.type = "Unknown";
                    }
                } else {
                    mFileInfo.type = mimeType;
                }
            }
        }
        ((TextView) v.findViewById(R.id.text_view_type)).setText(
                getString(R.string.dialog_type, mFileInfo.type));

        // Both buttons pass the fragment itself, so one listener can tell which dialog answered.
        builder.setNegativeButton(R.string.button_cancel, (dialog, whichButton) -> ((YesNoListener) getActivity()).onNo(CopyInfoDialog.this));

        builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> ((YesNoListener) getActivity()).onYes(CopyInfoDialog.this));
        builder.setIcon(android.R.drawable.ic_dialog_info);

        AlertDialog dlg = builder.show();
        // Taps outside the dialog do not dismiss it, so the user has to answer with a button.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    /**
     * Callbacks the host activity must provide; onAttach enforces this.
     */
    public interface YesNoListener {
        void onYes(AppCompatDialogFragment dialog);

        void onNo(AppCompatDialogFragment dialog);
    }
}
