package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the cards library's card header (see README): inflates its layout and lets the
 * subclass bind it in a(View). A is the title.
 */
public class i {
    public String A;
    private final Context headerContext;
    private final int layoutId;

    public i(Context context, int layout) {
        headerContext = context;
        layoutId = layout;
    }

    public void a(View view) {
    }

    public View render(ViewGroup parent) {
        View view = LayoutInflater.from(headerContext).inflate(layoutId, parent, false);
        a(view);
        return view;
    }
}
