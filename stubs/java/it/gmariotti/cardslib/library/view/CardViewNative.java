/*
 * Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib): an androidx CardView that shows
 * a Card, its header above its content.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends CardView {
	private Card card;

	public CardViewNative(Context context) {
		super(context);
	}

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		if (card.getCardHeader() != null) {
			column.addView(card.getCardHeader().createView(column));
		}
		View content = card.createContentView(column);
		if (content != null) {
			column.addView(content);
		}
		addView(column);
	}

	/**
	 * Shows another card in place of the current one.
	 */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
