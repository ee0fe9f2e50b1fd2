/*
 * Builds and shows a one-button alert titled with the activity's title.
 */
package hu.lanroro.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogHelper {

    /** Shows a non-cancelable alert whose OK button calls the listener. */
    public static void show(Activity activity, int messageId, DialogInterface.OnClickListener okListener) {
        // A null listener still shows OK, which then only dismisses the dialog; being not
        // cancelable, the back key or an outside tap does not close it.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getTitle())
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, okListener)
                .create()
                .show();
    }
}
