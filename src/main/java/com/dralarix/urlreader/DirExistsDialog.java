/*
 * Warns that an entry with the given FileInfo's name already exists under a target path. It shows
 * that combined name, the source path and the size, and offers replace, rename and cancel. The
 * FileInfo and the target path travel in the arguments bundle and are read back from saved state
 * on recreation, just as in the copy dialog. The host activity must implement
 * YesNoNeutralListener. Each button reports to it with this fragment, and rename also passes a
 * string resource id.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DirExistsDialog extends AppCompatDialogFragment {

    FileInfo mFileInfo = null;
    /**
     * Target directory, joined with the info's name for display.
     */
    String mPath = "";

    static public DirExistsDialog newInstance(FileInfo info, String path) {
        DirExistsDialog frag = new DirExistsDialog();
        Bundle args = new Bundle();
        args.putParcelable("fileInfo", info);
        args.putString("path", path);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
            mPath = savedInstanceState.getString("path");
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mFileInfo = args.getParcelable("fileInfo");
        // Reads both keys written by newInstance; if the path key is missing, mPath becomes null.
        mPath = args.getString("path");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach so that a host lacking the three callbacks fails early.
        if (!(activity instanceof YesNoNeutralListener)) {
            throw new ClassCastException(activity.toString() + " must implement YesNoNeutralListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("fileInfo", mFileInfo);
        outState.putString("path", mPath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
            mPath = savedInstanceState.getString("path");
        }
        // Without an info there is nothing to show, so no dialog is built.
        if (mFileInfo == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v;
        v = inflater.inflate(R.layout.direxists_dialog, null);
        // Inflate the layout for the dialog
        builder.setView(v);
        builder.setTitle(R.string.dir_exists_dialog_title);

        ((TextView) v.findViewById(R.id.text_view_name)).setText(
                getString(R.string.dir_exists_dialog_name, mPath + "/" + mFileInfo.name));

        ((TextView) v.findViewById(R.id.text_view_path)).setText(getString(R.string.dialog_with, mFileInfo.path));
        ((TextView) v.findViewById(R.id.text_view_size)).setText(
                getString(R.string.dialog_size, GlobalApp.humanReadableByteCountSI(mFileInfo.size)));

        builder.setNegativeButton(R.string.button_cancel, (dialog, whichButton) -> ((YesNoNeutralListener) getActivity()).onExistsNo(DirExistsDialog.this));

        // The replace and rename labels are literal text, unlike cancel, which uses a string
        // resource.
        builder.setPositiveButton("replace", (dialog, whichButton) -> ((YesNoNeutralListener) getActivity()).onExistsYes(DirExistsDialog.this));

        // Sends the resource id of the rename message along with the fragment, so the listener
        // receives which message to use.
        builder.setNeutralButton("rename", (dialog, whichButton) -> ((YesNoNeutralListener) getActivity()).onExistsNeutral(DirExistsDialog.this, R.string.rename_directory));

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dlg = builder.show();
        // Taps outside do not dismiss it, which leaves the choice to the three buttons.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    /**
     * Host callbacks; the neutral one also takes a string resource id.
     */
    public interface YesNoNeutralListener {
        void onExistsYes(AppCompatDialogFragment dialog);

        void onExistsNo(AppCompatDialogFragment dialog);

        void onExistsNeutral(AppCompatDialogFragment dialog, int message);
    }
}
