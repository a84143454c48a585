/*
 * Stand-in for the cardslib library, which no registry serves: a card that draws itself into a
 * CardViewNative. Only the members this app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
    private final Context context;
    private boolean shadow = true;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Shows or hides the card's shadow. */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    /** Adds this card's views to the view that shows it. */
    public void draw(ViewGroup cardView) {
        cardView.setElevation(shadow ? 8 : 0);
    }
}
