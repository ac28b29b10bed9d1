/*
 * Shows the String.valueOf text of any object as a short Toast on the context in
 * crack.TMDIYPContext.
 */
package b.b.k;

import android.widget.Toast;

import unnamed.crack;

/**
 * Shows short messages.
 */
public class Toasts {
    public static final Toasts INSTANCE = new Toasts();

    /** Shows the text as a Toast. */
    public void show(Object text) {
        Toast.makeText(crack.TMDIYPContext, String.valueOf(text), Toast.LENGTH_SHORT).show();
    }
}
