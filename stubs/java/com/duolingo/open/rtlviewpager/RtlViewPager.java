/*
 * Stand-in for Duolingo's RtlViewPager (com.duolingo.open:rtl-viewpager), which no registry serves:
 * an androidx ViewPager that shows its pages in mirrored order when the layout is right-to-left.
 * Callers see logical positions (0 is the first page of the adapter) in both directions.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's pager, which keeps its layout direction in its saved instance state, this
 * stub overrides no state saving and learns the direction only in onRtlPropertiesChanged.
 */
public class RtlViewPager extends ViewPager {
	private PagerAdapter logicalAdapter;
	// The direction the pages are shown in; it follows the resolved layout direction.
	private boolean shownRtl;
	private final Map<OnPageChangeListener, OnPageChangeListener> pageListeners = new HashMap<>();
	private final Map<OnAdapterChangeListener, OnAdapterChangeListener> adapterListeners = new HashMap<>();

	public RtlViewPager(Context context) {
		super(context);
	}

	public RtlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Turns a logical position into a shown one and back (the mapping is its own inverse). */
	private int mirror(int position) {
		if (!shownRtl || logicalAdapter == null) {
			return position;
		}
		return logicalAdapter.getCount() - 1 - position;
	}

	@Override
	public void setAdapter(@Nullable PagerAdapter adapter) {
		logicalAdapter = adapter;
		super.setAdapter(adapter == null ? null : new MirroredAdapter(adapter));
		if (adapter != null && shownRtl) {
			super.setCurrentItem(mirror(0), false);
		}
	}

	@Nullable
	@Override
	public PagerAdapter getAdapter() {
		return logicalAdapter;
	}

	@Override
	public int getCurrentItem() {
		return mirror(super.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(mirror(item));
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(mirror(item), smoothScroll);
	}

	@Override
	public void onRtlPropertiesChanged(int layoutDirection) {
		super.onRtlPropertiesChanged(layoutDirection);
		boolean rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
		if (rtl != shownRtl) {
			// The order of the pages flips: rebuild them and keep the same logical page in view.
			int current = getCurrentItem();
			shownRtl = rtl;
			if (logicalAdapter != null) {
				super.setAdapter(new MirroredAdapter(logicalAdapter));
				super.setCurrentItem(mirror(current), false);
			}
		}
	}

	@Override
	public void addOnPageChangeListener(@NonNull final OnPageChangeListener listener) {
		OnPageChangeListener mirrored = new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (shownRtl && logicalAdapter != null) {
					// Between shown pages p and p+1 lie logical pages mirror(p) and mirror(p)-1.
					int logical = mirror(position);
					if (offset > 0) {
						listener.onPageScrolled(logical - 1, 1 - offset, getWidth() - offsetPixels);
					} else {
						listener.onPageScrolled(logical, 0, 0);
					}
				} else {
					listener.onPageScrolled(position, offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				listener.onPageSelected(mirror(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				listener.onPageScrollStateChanged(state);
			}
		};
		pageListeners.put(listener, mirrored);
		super.addOnPageChangeListener(mirrored);
	}

	@Override
	public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
		OnPageChangeListener mirrored = pageListeners.remove(listener);
		super.removeOnPageChangeListener(mirrored != null ? mirrored : listener);
	}

	@Override
	public void addOnAdapterChangeListener(@NonNull final OnAdapterChangeListener listener) {
		OnAdapterChangeListener logical = new OnAdapterChangeListener() {
			@Override
			public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
					@Nullable PagerAdapter newAdapter) {
				listener.onAdapterChanged(viewPager, unwrap(oldAdapter), unwrap(newAdapter));
			}
		};
		adapterListeners.put(listener, logical);
		super.addOnAdapterChangeListener(logical);
	}

	@Override
	public void removeOnAdapterChangeListener(@NonNull OnAdapterChangeListener listener) {
		OnAdapterChangeListener logical = adapterListeners.remove(listener);
		super.removeOnAdapterChangeListener(logical != null ? logical : listener);
	}

	private static PagerAdapter unwrap(PagerAdapter adapter) {
		return adapter instanceof MirroredAdapter ? ((MirroredAdapter) adapter).logical : adapter;
	}

	/**
	 * Hands the pager the logical adapter's pages in mirrored order when right-to-left, and passes
	 * the logical adapter's change notices on to the pager.
	 */
	private class MirroredAdapter extends PagerAdapter {
		final PagerAdapter logical;

		MirroredAdapter(PagerAdapter logical) {
			this.logical = logical;
			logical.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					MirroredAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return logical.getCount();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return logical.isViewFromObject(view, object);
		}

		@Override
		public void startUpdate(@NonNull ViewGroup container) {
			logical.startUpdate(container);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			return logical.instantiateItem(container, mirror(position));
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			logical.destroyItem(container, mirror(position), object);
		}

		@Override
		public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			logical.setPrimaryItem(container, mirror(position), object);
		}

		@Override
		public void finishUpdate(@NonNull ViewGroup container) {
			logical.finishUpdate(container);
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			int position = logical.getItemPosition(object);
			return position < 0 ? position : mirror(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return logical.getPageTitle(mirror(position));
		}

		@Override
		public float getPageWidth(int position) {
			return logical.getPageWidth(mirror(position));
		}

		@Override
		public Parcelable saveState() {
			return logical.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			logical.restoreState(state, loader);
		}
	}
}
