/*
 * A dialog fragment that asks for a new name for a DirParcel entry and passes the answer to the
 * host activity, which must implement YesNoListener. The parcel and the title resource travel in
 * the arguments bundle and in saved state, and onCreateDialog builds the dialog from them. OK and
 * Enter call onRenameYes with a non-empty name, while Cancel and Back call onRenameNo with the
 * original parcel. Each of these also toggles the soft keyboard, and none of them dismisses the
 * dialog here, since the listener receives the fragment to do that.
 */
package com.dralarix.urlreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class RenameDialog extends AppCompatDialogFragment {

    /**
     * Null until the arguments or saved state supply it; if it is still null, onCreateDialog
     * dismisses the fragment.
     */
    DirParcel mDirParcel = null;
    /**
     * String resource id passed to setTitle.
     */
    int mTitle;

    public static RenameDialog newInstance(DirParcel dirParcel, int title) {
        RenameDialog frag = new RenameDialog();
        Bundle args = new Bundle();
        args.putParcelable("dirParcel", dirParcel);
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Copying into the fields here sets them as soon as newInstance attaches the bundle,
        // before the fragment is created.
        mDirParcel = args.getParcelable("dirParcel");
        mTitle = args.getInt("title");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the arguments, so onCreateDialog reads a saved bundle the same
        // way.
        outState.putParcelable("dirParcel", mDirParcel);
        outState.putInt("title", mTitle);
    }

    public interface YesNoListener {
        void onRenameYes(AppCompatDialogFragment dialog, String name);

        void onRenameNo(AppCompatDialogFragment dialog, DirParcel dirParcel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After recreation, saved state takes priority over the field values.
        if (savedInstanceState != null) {
            mDirParcel = savedInstanceState.getParcelable("dirParcel");
            mTitle = savedInstanceState.getInt("title");
        } else {
            if (mDirParcel == null) {
                // With no entry to rename, the fragment removes itself and returns no dialog.
                dismissAllowingStateLoss();
                return null;
            }
        }

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.DialogTheme);
        dialog.setContentView(R.layout.rename_dialog);
        dialog.setTitle(mTitle);
        dialog.setCancelable(true);

        TextView textView = dialog.findViewById(R.id.textView);
        textView.setText(mDirParcel.getName());
        textView.setTag(mDirParcel);

        EditText editText = dialog.findViewById(R.id.editText);
        editText.setText(mDirParcel.getName());

        // Places the cursor after the current name, so typing appends to it.
        editText.setSelection(editText.getText().length());

        Button buttonOK = dialog.findViewById(R.id.buttonOK);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);

        buttonCancel.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggling flips the keyboard back after the forced show at the end of onCreateDialog.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            ((YesNoListener) getActivity()).onRenameNo(RenameDialog.this, mDirParcel);
        });

        buttonOK.setOnClickListener(v -> {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // An empty name is ignored, which leaves the dialog open.
            String newName = ((EditText) getDialog().findViewById(R.id.editText)).getText().toString();
            if (TextUtils.isEmpty(newName)) {
                return;
            }

            ((YesNoListener) getActivity()).onRenameYes(RenameDialog.this, newName);
        });

        // Every key is consumed, so Back only calls onRenameNo and Enter submits exactly like the
        // OK button. Each acts once, when the key is released.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                ((YesNoListener) getActivity()).onRenameNo(RenameDialog.this, mDirParcel);
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Enter reads the field from the dialog given to the listener, and an empty name
                // is ignored here too.
                String newName = ((EditText) ((Dialog) d).findViewById(R.id.editText)).getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    return true;
                }
                ((YesNoListener) getActivity()).onRenameYes(RenameDialog.this, newName);
            }

            return true;
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open as the dialog appears; every exit path toggles it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        dialog.show();
        // With outside touches ignored, the dialog closes only through its buttons or keys.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
