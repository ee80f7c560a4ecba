// Stand-in for the obfuscated alert-dialog builder of the app's support library build
// (android.support.v7.app.c.a_2): each call hands on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        // the title
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        // the content view
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        // the message
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        // the positive (OK) button
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        // the negative (Cancel) button
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        // creates the dialog
        public Dialog c() {
            return builder.create();
        }
    }
}
