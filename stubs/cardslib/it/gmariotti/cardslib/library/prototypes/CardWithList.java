/*
 * Stand-in for the cardslib library, which no registry serves: a card with a header and one
 * clickable row per list object. Only the members this app calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> objects = new ArrayList<ListObject>();

    public CardWithList(Context context) {
        super(context);
    }

    /** Makes the header. */
    protected abstract CardHeader initCardHeader();

    /** Sets the card up. */
    protected abstract void initCard();

    /** Makes the list objects, one per row. */
    protected abstract List<ListObject> initChildren();

    /** Binds a list object to its inflated row. */
    public abstract View setupChildView(ListObject object, View view);

    /** The row layout. */
    public abstract int getChildLayoutId();

    /** Builds the card: header, setup, then rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        objects = initChildren();
    }

    @Override
    public void draw(ViewGroup cardView) {
        super.draw(cardView);
        if (header != null) {
            cardView.addView(header.draw(cardView));
        }
        LayoutInflater inflater = LayoutInflater.from(cardView.getContext());
        for (final ListObject object : objects) {
            View row = setupChildView(object, inflater.inflate(getChildLayoutId(), cardView, false));
            final OnItemClickListener listener = object instanceof DefaultListObject ? ((DefaultListObject) object).listener : null;
            if (listener != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(object);
                    }
                });
            }
            cardView.addView(row);
        }
    }

    public interface ListObject {}

    /** Called when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {}

        /** Sets the tap listener. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
