/*
 * Stand-in for cardslib's CardHeader (it.gmariotti.cardslib): the header of a card, inflated from
 * its layout and filled in by setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
	protected final Context mContext;
	protected final int mInnerLayout;
	protected String mTitle;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public Context getContext() {
		return mContext;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Fills in the inflated header layout. Subclasses bind their own views.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}

	/**
	 * Inflates the header layout into parent's context and binds it.
	 */
	public View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, parent, false);
		setupInnerViewElements(parent, view);
		return view;
	}
}
