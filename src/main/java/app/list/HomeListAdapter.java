/*
 * Adapts SourceItem entries into header, group title, search box and card rows. getItemViewType
 * picks the row kind from each item's type string, onCreateViewHolder inflates by that number, and
 * onBindViewHolder binds by the same string. Dark or light colors come from a flag fixed at
 * construction, and a second flag chooses between two header layouts. The search row drives the
 * owning HomeFragment: the keyboard's search action runs a search with the trimmed text, and
 * clearing the field runs it with null. updateItems rewrites the shared list in place after
 * dispatching a diff.
 */
package app.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment.SourceItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import badge.BadgeView;
import badge.BadgeViewBuilder;
import util.ErrorLogger;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.backends.pipeline.Fresco;
import tiphu.com.monngon.R;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<SourceItem> items;
    public int layoutId;
    public HomeFragment fragment;
    /**
     * Chooses which of two header layouts is inflated; it is read only when a header holder is
     * created.
     */
    public boolean tabBarVisible;
    /**
     * Fixed at construction and used for every text color here, instead of reading the theme
     * manager at bind time.
     */
    public boolean darkTheme;
    public int titleTextSize;
    /**
     * Decode size for thumbnail requests, a 150dp square converted to pixels once in the
     * constructor.
     */
    public com.facebook.imagepipeline.common.ResizeOptions thumbSize;

    public HomeListAdapter(ApplicationContext context, HomeFragment fragment, List<SourceItem> items, int layoutId, boolean tabBarVisible, boolean darkTheme) {
        this.context = context;
        // The list is kept by reference, so updateItems also changes the caller's list.
        this.items = items;
        this.layoutId = layoutId;
        this.darkTheme = darkTheme;
        this.fragment = fragment;
        this.tabBarVisible = tabBarVisible;
        int size = util.DensityUtils.dpToPx(context, 150.0F);
        this.thumbSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
        this.titleTextSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // The cast truncates: 13 * 1.2F is 15.6, so tablets get 15sp titles.
            this.titleTextSize = (int) (titleTextSize * 1.2F);
        }
    }

    /**
     * Rebinds one row when it is found with equals; a null item, a null list or an absent item is
     * ignored. The payload still leads to the plain two-argument bind, because the payload
     * overload is not overridden.
     */
    public void refreshItem(SourceItem item) {
        if (this.items == null || item == null) {
            return;
        }

        int index = this.items.indexOf(item);
        if (index >= 0) {
            this.notifyItemChanged(index, item);
        }
    }

    /**
     * Diffs the new contents against the current list with SourceItemDiffCallback and dispatches
     * the notifications, then refills the same list object. this.items must be non-null, and the
     * argument must not be that same list, since clear() would empty it before addAll.
     */
    public void updateItems(List<SourceItem> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new SourceItemDiffCallback(items, this.items));
        result.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    /**
     * "_HEADER" maps to 0, "_GROUP" to 2, "_SEARCH" to 3, and anything else, including a null
     * type, to 1 for a card; matching is exact and case-sensitive.
     */
    @Override
    public int getItemViewType(int position) {
        SourceItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }

        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }

        if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        SourceItem item = this.items.get(position);
        // Header rows carry no data, so nothing is bound.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holder = (GroupViewHolder) viewHolder;
            holder.titleView.setText(item.title);

            if (this.darkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) viewHolder;

            // The clear icon goes on the left for right-to-left layouts and on the right
            // otherwise.
            if (this.context.isRtl()) {
                holder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            holder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // On the search key, the trimmed text goes to the fragment's search, so "
                    // soup " becomes "soup"; the keyboard then closes and true consumes the
                    // action. Any other action returns false.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        HomeListAdapter.getFragment(HomeListAdapter.this).search(textView.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }});

            holder.searchEdit.setListener(new ClearableEditText.Listener() {

                @Override
                public void didClearText() {
                    // Clearing the field calls search with null, not with an empty string.
                    HomeListAdapter.getFragment(HomeListAdapter.this).search(null);
                }
            });

            if (this.darkTheme) {
                holder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.titleView.setText(item.title);

            if (darkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            }
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                holder.subtitleView.setText(item.subtitle);
            }

            // A null badge hides the badge view; any other string, including an empty one, is
            // passed to setBadgeText.
            if (item.badge == null) {
                holder.badgeView.hide(false);
            } else {
                holder.badgeView.setBadgeText(item.badge);
            }

            // Selection overrides any badge set just above with a check mark; unselected rows keep
            // item.badge.
            if (item.selected) {
                holder.badgeView.setBadgeText("√");
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();

            // One request is built per URL, decoded toward thumbSize; a URL that fails to build is
            // logged and skipped while the rest are kept.
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for(String imageUrl : item.imageUrls) {
                    try {
                        requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(this.thumbSize).build());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // With no usable URL the recycled thumbnail is cleared.
            if (requests.length > 0) {
                // Fresco shows the first request in array order that loads, without first probing
                // the caches for all of them; the old controller is passed so Fresco can reuse it
                // for the recycled view.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests, false).setAutoPlayAnimations(false).setOldController(holder.thumbView.getController()).build();
                holder.thumbView.setController(controller);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The numbers here must match getItemViewType; anything other than 0, 2 or 3 is inflated
        // from layoutId as a card.
        if (viewType == 0) {
            View itemView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate((this.tabBarVisible ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar), viewGroup, false);
            HeaderViewHolder vh = new HeaderViewHolder(itemView);
            return vh;
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
            // The group tag takes the theme's primary color once per created holder.
            itemView.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());
            GroupViewHolder vh = new GroupViewHolder(itemView);
            return vh;
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_search, viewGroup, false);
            SearchViewHolder vh = new SearchViewHolder(itemView);
            return vh;
        } else {
            View itemView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(layoutId, viewGroup, false);
            ItemViewHolder vh = new ItemViewHolder(itemView);
            // Theme badge colors are set after the constructor, so they replace the resource
            // colors it used.
            vh.badgeView.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            vh.badgeView.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
            return vh;
        }

    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEdit = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public BadgeView badgeView;
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.rootLayout = (RelativeLayout)itemView.findViewById(R.id.home_item_root);
            this.cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            this.titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // The badge is attached to the thumbnail wrapper with zero padding, text size 17, no
            // shadow and zero gravity offset.
            this.badgeView = new BadgeViewBuilder(itemView.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(this.thumbWrap);
        }
    }

    /**
     * Throws for a position outside the list.
     */
    public SourceItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Static accessor the search listeners use to reach the owning fragment when an event fires.
     */
    public static HomeFragment getFragment(HomeListAdapter adapter) {
        return adapter.fragment;
    }
}
