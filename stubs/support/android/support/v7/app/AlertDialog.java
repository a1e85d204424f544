// Stand-in for the support library's AlertDialog and its Builder: the framework's AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public AlertDialog create() {
            // Every call returns one shared dialog; the support library builds a new one each
            // time.
            return dialog;
        }
    }
}
