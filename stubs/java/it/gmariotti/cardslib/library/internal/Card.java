/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib), which no registry serves for androidx: the
 * model of one card, an optional header above its content. CardViewNative draws it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
	protected final Context mContext;
	protected CardHeader mCardHeader;

	public Card(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}

	public void addCardHeader(CardHeader header) {
		mCardHeader = header;
	}

	/**
	 * Builds the content shown below the header, or null when the card has none.
	 */
	public View createContentView(ViewGroup parent) {
		return null;
	}
}
