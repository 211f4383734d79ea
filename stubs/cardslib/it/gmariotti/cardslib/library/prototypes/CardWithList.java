/*
 * Stand-in for the card library's list card (see Card): init() builds the header, the card and the
 * children; each child gets a row from getChildLayoutId(), bound by setupChildView(ListObject, View),
 * and a tap on a row calls that row's OnItemClickListener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** Binds a child's row view. */
    public abstract View setupChildView(ListObject object, View view);

    public abstract int getChildLayoutId();

    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    /** Whether an empty list shows an empty view; the screens turn it off and the stand-in shows none. */
    public void setUseEmptyView(boolean useEmptyView) {
    }

    @Override
    public void addViews(ViewGroup parent) {
        super.addViews(parent);
        for (final ListObject child : children) {
            View row = setupChildView(child, LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().onItemClick(child);
                    }
                }
            });
            parent.addView(row);
        }
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parent) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
