package b.b.k;

import android.widget.Toast;

import unnamed.crack;

/**
 * Shows short messages.
 */
public class k {
    public static final k i = new k();

    /** Shows the text as a Toast. */
    public void b(Object text) {
        Toast.makeText(crack.TMDIYPContext, String.valueOf(text), Toast.LENGTH_SHORT).show();
    }
}
