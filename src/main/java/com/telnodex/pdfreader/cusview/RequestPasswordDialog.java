/*
 * Asks for a document password in a dialog that cannot be cancelled and checks the entry against
 * the MuPDFCore set on the fragment. When the core accepts it, the keyboard is hidden, the dialog
 * closes and the reader activity starts for the fragment's file, using a file URI built from the
 * folder and name plus the file object as the "file_reading" extra. A wrong password empties the
 * field and keeps the dialog open. setMuPDFCore and setFile must both be called before OK is
 * pressed, since the OK handler reads both fields.
 */
package com.telnodex.pdfreader.cusview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.activity.AIReaderNewActivity;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;

public class RequestPasswordDialog extends DialogFragment {
    /**
     * Its authenticatePassword result alone decides whether the typed password is accepted; it
     * must be set before the user presses OK.
     */
    private MuPDFCore muPDFCore;
    private PdfFileObject file;

    public MuPDFCore getMuPDFCore() {
        return muPDFCore;
    }

    public void setMuPDFCore(MuPDFCore muPDFCore) {
        this.muPDFCore = muPDFCore;
    }

    public PdfFileObject getFile() {
        return file;
    }

    public void setFile(PdfFileObject file) {
        this.file = file;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.request_password_dialog_layout, null);
        builder.setView(layout);
        // Not cancelable, so the user must pick OK or Cancel; back and outside touches do nothing.
        // The fragment sets its own flag on the dialog, so it is cleared too.
        builder.setCancelable(false);
        setCancelable(false);

        CheckBox cbSavePass = layout.findViewById(R.id.cb_save_password);
        cbSavePass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i("TAG", "onCheckedChanged: save password");
                } else {
                    Log.i("TAG", "onCheckedChanged: don't save password");
                }
            }
        });
        final TextInputEditText editPassword = layout.findViewById(R.id.input_password);
        // Kept in a variable so the show listener below can call the same handler from the
        // replaced button click.
        final DialogInterface.OnClickListener onOkay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String pass = editPassword.getText().toString();

                if (muPDFCore.authenticatePassword(pass)) {
                    hideSoftKeyboard(editPassword);
                    dialog.dismiss();
                    android.net.Uri uri = android.net.Uri.fromFile(new File(file.getFolder() + "/" + file.getName()));
                    Intent intent = new Intent(getContext(), AIReaderNewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.putExtra("file_reading", file);
                    getContext().startActivity(intent);
                } else {
                    // A wrong password clears the field rather than keeping the typed
                    // text, and the dialog stays open for another try.
                    editPassword.setText("");
                }
            }
        };
        builder.setMessage(R.string.enter_password)
                .setPositiveButton(R.string.okay, onOkay)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        hideSoftKeyboard(editPassword);
                        dialog.dismiss();
                    }
                });
        // Focus is requested here and the window asks for a visible keyboard below, so the user
        // can type at once when the dialog appears.
        editPassword.requestFocus();
        final AlertDialog alert = builder.create();
        // getWindow is available once create has run, so the soft input mode is set before the
        // dialog is shown.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // OK's own click closes the dialog after the handler; this one leaves that to onOkay.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's buttons exist only after it is shown, so the OK listener has to be
                // swapped here and not right after create.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOkay.onClick(alert, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return alert;
    }

    /**
     * Uses the view's window token, so the view must still be attached to a window for the
     * keyboard to close.
     */
    public void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may choose
     * not to show the keyboard.
     */
    public void showSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
