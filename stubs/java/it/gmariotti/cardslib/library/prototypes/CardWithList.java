/*
 * Stand-in for cardslib's CardWithList (it.gmariotti.cardslib): a card with a header and a list of
 * rows. Subclasses give the header, the rows, the row layout and bind each row; a tap on a row
 * goes to that row's OnItemClickListener.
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
	protected List<ListObject> mChildren = new ArrayList<>();

	public CardWithList(Context context) {
		super(context);
	}

	/**
	 * Builds the card: its header, its own setup and its rows.
	 */
	public void init() {
		CardHeader header = initCardHeader();
		if (header != null) {
			addCardHeader(header);
		}
		initCard();
		List<ListObject> children = initChildren();
		mChildren = children != null ? children : new ArrayList<ListObject>();
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

	public abstract int getChildLayoutId();

	@Override
	public View createContentView(ViewGroup parent) {
		final LinearListView list = new LinearListView(parent.getContext());
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		for (int i = 0; i < mChildren.size(); i++) {
			final int position = i;
			final ListObject object = mChildren.get(i);
			View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (object.getOnItemClickListener() != null) {
						object.getOnItemClickListener().onItemClick(list, view, position, object);
					}
				}
			});
			list.addView(row);
		}
		return list;
	}

	/** One row of the list. */
	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	/** A row that belongs to a card and may have a click listener. */
	public class DefaultListObject implements ListObject {
		protected final Card mParentCard;
		protected OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}
}
