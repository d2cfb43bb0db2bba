/*
 * Builds, configures and shows a progress dialog in one call. The private constructor leaves show
 * as the only way to get one.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog shown for long operations.
 */
public class ProcessDialog extends ProgressDialog {

    private ProcessDialog(Context context) {
        super(context);
    }

    public static ProcessDialog show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener, boolean cancelOnTouchOutside) {
        ProcessDialog dialog = new ProcessDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // The listener runs only when the dialog is cancelled, e.g. by back or by an outside touch
        // that the flags allow.
        dialog.setOnCancelListener(cancelListener);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Already showing when returned, so the caller only has to dismiss it.
        dialog.show();
        return dialog;
    }
}
