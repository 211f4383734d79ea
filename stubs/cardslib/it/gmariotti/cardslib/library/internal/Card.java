/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry serves: only the members
 * the app's screens call, written from those calls. A card is a header and what the card adds below it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
    private final Context context;
    protected CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Adds the card's views to the given view: the header's, bound by the header. */
    public void addViews(ViewGroup parent) {
        if (header != null) {
            parent.addView(header.createView(parent));
        }
    }
}
