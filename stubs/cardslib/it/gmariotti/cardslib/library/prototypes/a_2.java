package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * Stand-in for the cards library's card with a list (see README). w() builds the header from a(),
 * runs b() and takes the rows from c(); the card view then shows the header and one row view per
 * item, inflated from d() and bound by a(c_2, View), and a tap on a row goes to its listener.
 */
public abstract class a_2 extends b_2 {

    /** One row of the list. */
    public interface c_2 {
    }

    /** Called with the row that was tapped. */
    public interface d_2 {
        void a(c_2 row);
    }

    /** A row that belongs to its card and may have a tap listener. */
    public static class a_3 implements c_2 {
        protected final b_2 parentCard;
        private d_2 rowListener;

        public a_3(b_2 parentCard) {
            this.parentCard = parentCard;
        }

        public void a(d_2 listener) {
            rowListener = listener;
        }
    }

    private i cardHeader;
    private List<c_2> rows;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c_2> c();

    public abstract int d();

    public abstract View a(c_2 row, View convertView);

    /** Swipe to dismiss: these cards are never swiped, so nothing is kept. */
    public void a(boolean swipeable) {
    }

    public void w() {
        cardHeader = a();
        b();
        rows = c();
    }

    @Override
    public void render(ViewGroup cardView) {
        cardView.addView(cardHeader.render(cardView));
        for (final c_2 row : rows) {
            View rowView = a(row, LayoutInflater.from(v).inflate(d(), cardView, false));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d_2 listener = row instanceof a_3 ? ((a_3) row).rowListener : null;
                    if (listener != null) {
                        listener.a(row);
                    }
                }
            });
            cardView.addView(rowView);
        }
    }
}
