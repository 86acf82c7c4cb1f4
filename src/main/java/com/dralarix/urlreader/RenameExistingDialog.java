/*
 * A dialog fragment that lets the user give a FileInfo entry a new name or cancel, and passes the
 * choice directly to GlobalApp.mSmbFileTask. The FileInfo, title resource and edited name are kept
 * in the arguments and in saved state, and a text watcher keeps mName current, so typed text
 * survives recreation. OK or Enter with a non-empty name dismiss the dialog, call setName and then
 * set EXISTS.RENAME; Cancel or Back dismiss it and set EXISTS.CANCEL. When there is no current
 * task, OK and Enter do nothing and leave the dialog open, while Cancel and Back still dismiss it.
 */
package com.dralarix.urlreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class RenameExistingDialog extends AppCompatDialogFragment {

    FileInfo mFileInfo = null;
    /**
     * The name being edited; it starts as fileInfo.name and follows every edit.
     */
    String mName = null;
    int mTitle;

    public static RenameExistingDialog newInstance(FileInfo fileInfo, int title) {
        RenameExistingDialog frag = new RenameExistingDialog();
        Bundle args = new Bundle();
        args.putParcelable("fileInfo", fileInfo);
        args.putInt("title", title);
        // Seeds the edit field with the current name.
        args.putString("name", fileInfo.name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same keys as onCreateDialog, so both restore identical values.
        if(savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
            mTitle = savedInstanceState.getInt("title");
            mName = savedInstanceState.getString("name");
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mFileInfo = args.getParcelable("fileInfo");
        mTitle = args.getInt("title");
        mName = args.getString("name");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("fileInfo", mFileInfo);
        outState.putInt("title", mTitle);
        // Saving mName lets text typed before recreation reappear in the field.
        outState.putString("name", mName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            mFileInfo = savedInstanceState.getParcelable("fileInfo");
            mTitle = savedInstanceState.getInt("title");
            mName = savedInstanceState.getString("name");
        }
        // Without a FileInfo, no dialog is built.
        if(mFileInfo == null) {
            return null;
        }

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.DialogTheme);
        dialog.setContentView(R.layout.rename_dialog);
        dialog.setTitle(mTitle);
        dialog.setCancelable(true);

        TextView textView = dialog.findViewById(R.id.textView);
        // The label keeps the original name while the field shows the edited one.
        textView.setText(mFileInfo.name);

        EditText editText = dialog.findViewById(R.id.editText);
        editText.setText(mName);
        editText.setSelection(editText.getText().length());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Copying each change lets onSaveInstanceState store the latest text.
                mName = charSequence.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        Button buttonOK = dialog.findViewById(R.id.buttonOK);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        buttonOK.setTag(dialog);

        buttonCancel.setOnClickListener(view -> {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // The dialog closes even when no task exists; CANCEL is sent only when one does.
            dismissAllowingStateLoss();
            if(GlobalApp.mSmbFileTask != null) {
                GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.CANCEL);
            }
        });

        buttonOK.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            String newName = ((EditText) getDialog().findViewById(R.id.editText)).getText().toString();

            // An empty name is ignored and the dialog stays open.
            if (TextUtils.isEmpty(newName)) {
                return;
            }

            // With no current task, OK neither dismisses the dialog nor records anything.
            if(GlobalApp.mSmbFileTask != null) {
                dismissAllowingStateLoss();
                // The name is stored before the RENAME state is set, so anything reacting to that
                // state can read it.
                GlobalApp.mSmbFileTask.setName(newName);
                GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.RENAME);
            }
        });

        // Every key is consumed; Back acts like Cancel and Enter like OK.
        dialog.setOnKeyListener((d, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dismissAllowingStateLoss();
                if(GlobalApp.mSmbFileTask != null) {
                    GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.CANCEL);
                }
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                String newName = ((EditText) ((Dialog) d).findViewById(R.id.editText)).getText().toString();

                if (TextUtils.isEmpty(newName)) {
                    return true;
                }

                if(GlobalApp.mSmbFileTask != null) {
                    dismissAllowingStateLoss();
                    GlobalApp.mSmbFileTask.setName(newName);
                    GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.RENAME);
                }
            }

            return true;
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open as the dialog appears; each button and key path toggles it
        // again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        dialog.show();
        // Outside touches are ignored, so only the buttons or keys close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
