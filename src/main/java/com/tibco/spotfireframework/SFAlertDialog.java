package com.tibco.spotfireframework;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Two-button dialog that only its buttons or close() can dismiss.
 */
public class SFAlertDialog {

    // region - Member variables

    private static final String TAG = SFAlertDialog.class.getName();
    private AlertDialog dialog = null;

    // endregion

    // region - Constructor

    /**
     * Constructor
     *
     * @param context         Context
     * @param title           The dialog title string
     * @param info            The dialog information string
     * @param acceptString    The accept string
     * @param cancelString    The cancel string
     * @param dialogInterface Callback interface
     */
    public SFAlertDialog(Context context, String title, String info, String acceptString, String cancelString, final SFAlertDialogInterface dialogInterface) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Back key and outside taps do not dismiss the dialog, so the user must press one of the
        // two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(info);
        alertDialogBuilder.setPositiveButton(acceptString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before notifying; with a null interface a press only closes the
                // dialog.
                close();
                if (dialogInterface != null) {
                    dialogInterface.onAccept();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
                if (dialogInterface != null) {
                    dialogInterface.onCancel();
                }
            }
        });

        dialog = alertDialogBuilder.create();
    }

    // endregion

    // region - Public methods

    /**
     * Show the dialog
     */
    public void show() {
        // Repeated show() calls while visible do nothing; close() likewise ignores a dialog that
        // is already hidden.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Close/dismiss the dialog
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // endregion
}
