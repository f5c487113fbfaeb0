package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the cards library's card, under the names the app's code calls (see README). A card
 * fills the view that shows it; this plain one has nothing to show.
 */
public class b_2 {
    protected Context v;

    public b_2(Context context) {
        v = context;
    }

    public void render(ViewGroup cardView) {
    }
}
