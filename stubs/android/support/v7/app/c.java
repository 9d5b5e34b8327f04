// Stand-in: an obfuscated support-library name that the screens call. c.a hands every call on to
// the real android.support.v7.app.AlertDialog.Builder; c itself is only the holder of c.a.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {

        private final AlertDialog.Builder builder;
        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message (the permission rationale). */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button (which = -1). */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button (which = -2). */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Only the track-info dialog calls it; the setting it stood for is not known, so it sets nothing. */
        public a a() {
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
