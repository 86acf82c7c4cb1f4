/*
 * Asks whether to replace, rename or cancel for a file whose name already exists under a target
 * path, showing the target name, source path, size and type. The FileInfo and target path travel
 * in the arguments bundle and are kept in the saved state. The hosting activity must implement
 * YesNoNeutralListener, checked on attach, and each button passes the user's choice and this
 * dialog to it.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

////////////////////////////////////////////////////////////////////////////////
//////////////////////////////FileExistsDialog
public class FileExistsDialog extends AppCompatDialogFragment {

	FileInfo mFileInfo=null;
	String mPath="";

	public FileExistsDialog() {
		super();
	}
	/**
	 * Builds the dialog with its file and target path stored as arguments.
	 */
	public static FileExistsDialog newInstance(FileInfo fi, String path) {
		FileExistsDialog f = new FileExistsDialog();

        // Supply the file info and target path as arguments.
		Bundle args = new Bundle();
		args.putParcelable("fileInfo", fi);
        args.putString("path", path);
		f.setArguments(args);

		return f;
	}

	/**
	 * Overridden so the fields are filled whenever arguments are set, not only in onCreate.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		mFileInfo = bundle.getParcelable("fileInfo");
		mPath = bundle.getString("path");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Fails at attach time instead of at the first button press when the host cannot take the
        // answer.
        if (!(activity instanceof YesNoNeutralListener))
            throw new ClassCastException(activity.toString()
                    + " must implement YesNoNeutralListener");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Values saved before recreation take the place of those from the arguments.
		if (savedInstanceState != null) {
			mFileInfo = savedInstanceState.getParcelable("fileInfo");
			mPath = savedInstanceState.getString("path");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("fileInfo", mFileInfo);
		savedInstanceState.putString("path", mPath);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		if (savedInstanceState != null) {
			mFileInfo = savedInstanceState.getParcelable("fileInfo");
			mPath = savedInstanceState.getString("path");
		}

		// Without file info there is nothing to show, so no dialog is built.
		if (mFileInfo==null)
			return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    //Inflate the view
        View theView = getActivity().getLayoutInflater().inflate(R.layout.fileexists_dialog, null);
        builder.setView(theView);

        builder.setTitle(R.string.file_exists_dialog_title);

	    //Set the name, path
        TextView tvName = theView.findViewById(R.id.text_view_name);
        // The name is shown as it would be in the target, e.g. path "/docs" and name "a.txt" give
        // "/docs/a.txt".
        tvName.setText(getString(R.string.file_exists_dialog_name, mPath + "/" + mFileInfo.name));
        TextView tvWith = theView.findViewById(R.id.text_view_path);
        tvWith.setText(getString(R.string.dialog_with, mFileInfo.path));
        TextView tvSize = theView.findViewById(R.id.text_view_size);
        // The size is formatted with SI units by GlobalApp.
        tvSize.setText(getString(R.string.dialog_size, GlobalApp.humanReadableByteCountSI(mFileInfo.size)));

        //Calculate the file type
	    int lastDotPos = mFileInfo.name.lastIndexOf('.');
	    String extension = "Unknown";
	    if(lastDotPos != -1) {
		    extension = mFileInfo.name.substring(lastDotPos + 1).toLowerCase(Locale.getDefault());
		    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		    if(mime == null) {
			    extension = extension.length() < 5 ? extension : "Unknown";
		    } else
			    extension = mime;
	    }

	    TextView tvType = theView.findViewById(R.id.text_view_type);
        tvType.setText("Type: " + extension);

        // Each button hands this dialog to the host so it can tell which file the answer is for.
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
			YesNoNeutralListener act = (YesNoNeutralListener) getActivity();
			act.onExistsNo(FileExistsDialog.this);
		});

        builder.setPositiveButton("replace", (dialogInterface, i) -> {
			YesNoNeutralListener act = (YesNoNeutralListener) getActivity();
			act.onExistsYes(FileExistsDialog.this);
		});

        builder.setNeutralButton("rename", (dialogInterface, i) -> {
			YesNoNeutralListener act = (YesNoNeutralListener) getActivity();
			// Rename also passes the string resource id for the rename prompt.
			act.onExistsNeutral(FileExistsDialog.this, R.string.rename_file);
		});

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // show() displays the dialog at once and returns it.
        AlertDialog d = builder.show();
        // A tap outside does not close it, so the user has to choose a button.
        d.setCanceledOnTouchOutside(false);
        return d;
	}

	public interface YesNoNeutralListener {
		void onExistsYes(AppCompatDialogFragment dialog);
		void onExistsNeutral(AppCompatDialogFragment dialog, int resId);
		void onExistsNo(AppCompatDialogFragment dialog);
	}
}
