/*
 * Shows the details of the first FileInfo in a list as an alert dialog and reports OK or Cancel to
 * the hosting activity through YesNoListener. The list comes in through the arguments bundle that
 * newInstance builds, and the overridden setArguments also copies it into mFileInfos. It is kept
 * across recreation by onSaveInstanceState and read back at the top of onCreateDialog. onAttach
 * rejects any host that lacks the listener, so the button lambdas can cast getActivity() without a
 * check.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the first of a list of FileInfos. The name view is tagged with it, so the host's
 * onInfoYes can drop it from mFileInfos and open the dialog again for the rest.
 */
public class InfoDialog extends AppCompatDialogFragment {

    ArrayList<FileInfo> mFileInfos = null;

    static public InfoDialog newInstance(ArrayList<FileInfo> fileInfos) {
        InfoDialog frag = new InfoDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("fileInfos", fileInfos);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Copying the list here fills mFileInfos as soon as newInstance runs, before the fragment
        // is attached or its dialog is built.
        mFileInfos = args.getParcelableArrayList("fileInfos");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("fileInfos", mFileInfos);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the saved copy replaces whatever setArguments put in mFileInfos.
            mFileInfos = savedInstanceState.getParcelableArrayList("fileInfos");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.info_dialog, null);
        builder.setView(v);
        builder.setTitle("File Info");
        // With a null or empty list the dialog is still shown, with the layout's default texts and
        // both buttons.
        if (mFileInfos != null && !mFileInfos.isEmpty()) {
            // Only the first entry is shown. An empty or missing type reads "File", the size goes
            // through GlobalApp.humanReadableByteCountSI, and Date reads lastModified as
            // milliseconds since the epoch.
            FileInfo fileInfo = mFileInfos.get(0);
            TextView name = v.findViewById(R.id.text_view_name);
            name.setText(getString(R.string.dialog_name, fileInfo.name));
            name.setTag(fileInfo);
            ((TextView) v.findViewById(R.id.text_view_path)).setText(fileInfo.path);
            ((TextView) v.findViewById(R.id.text_view_type)).setText(getString(R.string.dialog_type,
                    fileInfo.type == null || fileInfo.type.isEmpty() ? "File" : fileInfo.type));
            ((TextView) v.findViewById(R.id.text_view_size)).setText(
                    getString(R.string.dialog_size, GlobalApp.humanReadableByteCountSI(fileInfo.size)));
            ((TextView) v.findViewById(R.id.text_view_modified)).setText(new Date(fileInfo.lastModified).toString());
        }
        // Both buttons pass this fragment, not the dialog, so the host can reach the tagged name
        // view and the list.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> ((YesNoListener) getActivity()).onInfoYes(InfoDialog.this));
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> ((YesNoListener) getActivity()).onInfoNo(InfoDialog.this));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        return builder.create();
    }

    public interface YesNoListener {
        void onInfoYes(AppCompatDialogFragment dialog);

        void onInfoNo(AppCompatDialogFragment dialog);
    }
}
