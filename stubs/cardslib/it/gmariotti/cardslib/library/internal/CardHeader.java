/*
 * Stand-in for the cardslib library, which no registry serves: a card's header, drawn from its
 * inner layout. Only the members this app calls, under the names it calls them.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    /** The title. */
    protected String A;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    /** Sets the title. */
    public void a(String title) {
        A = title;
    }

    /** Sets up the views of the inflated inner layout. */
    public void a(View view) {}

    public View draw(ViewGroup cardView) {
        View view = LayoutInflater.from(cardView.getContext()).inflate(innerLayout, cardView, false);
        a(view);
        return view;
    }
}
