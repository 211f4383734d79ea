/*
 * Stand-in for the card library's header (see Card): its layout, bound by
 * setupInnerViewElements(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected String mTitle;
    private final int layoutId;

    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the header's view; subclasses fill it. */
    public void setupInnerViewElements(View view) {
    }

    View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        setupInnerViewElements(view);
        return view;
    }
}
