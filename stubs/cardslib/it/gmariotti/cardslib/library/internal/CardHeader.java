/*
 * Stand-in for the cardslib library, which no registry serves: a card's header, drawn from its
 * inner layout. Only the members this app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    /** The title. */
    protected String mTitle;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Sets up the views of the inflated inner layout. */
    public void setupInnerViewElements(View view) {}

    public View draw(ViewGroup cardView) {
        View view = LayoutInflater.from(cardView.getContext()).inflate(innerLayout, cardView, false);
        setupInnerViewElements(view);
        return view;
    }
}
