/*
 * Adapts a list of GroupItem entries into four kinds of RecyclerView rows: a header with no bound
 * data, a group title, a search box, and a card with title, optional badge, selection highlight
 * and thumbnail. getItemViewType turns each item's type string into a view type number,
 * onCreateViewHolder inflates the layout and holder for that number, and onBindViewHolder picks
 * the same branch again from the type string, so the three must stay in agreement. The item list
 * is shared mutable state: updateItems rewrites it in place after dispatching a diff, and getItems
 * hands out that same object.
 */
package app.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.ExploreFragment.GroupItem;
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

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<GroupItem> items;
    public int layoutId;
    public ExploreFragment fragment;
    /**
     * Title size in sp, applied to card titles on every bind.
     */
    public int titleTextSize;
    /**
     * Decode size for every thumbnail request: a 150dp square converted to pixels once in the
     * constructor and shared by all rows.
     */
    public com.facebook.imagepipeline.common.ResizeOptions thumbSize;

    public ExploreListAdapter(ApplicationContext context, ExploreFragment fragment, List<GroupItem> items, int layoutId) {
        this.context = context;
        // The list is kept by reference, so updateItems later changes the caller's list as well.
        this.items = items;
        this.layoutId = layoutId;
        this.fragment = fragment;
        int size = util.DensityUtils.dpToPx(context, 150.0F);
        this.thumbSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
        this.titleTextSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // The cast truncates: 13 * 1.2F is 15.6, so tablets get 15sp.
            this.titleTextSize = (int) (titleTextSize * 1.2F);
        }
    }

    /**
     * Rebinds a single row. indexOf matches by equals, so an item not in the list, a null item or
     * a null list is ignored. The payload still ends in the plain two-argument onBindViewHolder,
     * because the payload-aware overload is not overridden.
     */
    public void refreshItem(GroupItem item) {
        if (this.items == null || item == null) {
            return;
        }

        int index = this.items.indexOf(item);
        if (index >= 0) {
            this.notifyItemChanged(index, item);
        }
    }

    /**
     * Diffs the new contents against the current list with GroupItemDiffCallback and sends the
     * resulting notifications to this adapter, then refills the existing list object rather than
     * replacing the reference. this.items must be non-null here, unlike in getItemCount, and the
     * argument must be a different list object, since clear() would otherwise empty it before
     * addAll reads it.
     */
    public void updateItems(List<GroupItem> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new GroupItemDiffCallback(items, this.items));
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
     * Maps type strings to view types: "_HEADER" to 0, "_GROUP" to 2, "_SEARCH" to 3, and anything
     * else, including a null type, to 1 for a card. Matching is exact and case-sensitive.
     */
    @Override
    public int getItemViewType(int position) {
        GroupItem item = this.items.get(position);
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

        GroupItem item = this.items.get(position);
        // Header rows carry no data, so nothing is bound.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holder = (GroupViewHolder) viewHolder;
            holder.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) viewHolder;
            // Puts the clear icon where the text ends: on the left for right-to-left layouts, on
            // the right otherwise.
            if (this.context.isRtl()) {
                holder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Both listeners are set again on every bind, replacing any left on a recycled holder.
            holder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // The search key only closes the soft keyboard here; returning true consumes
                    // it, while any other action returns false and keeps the editor's default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }});

            holder.searchEdit.setListener(new ClearableEditText.Listener() {

                @Override
                public void didClearText() {

                }
            });
        } else {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.titleView.setText(item.title);
            // The theme is read from themeManager on each bind, so recycled holders pick up the
            // current colors.
            if (this.context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // A null badge hides the badge view; any other string, even an empty one, is handed to
            // setBadgeText.
            if (item.badge == null) {
                holder.badgeView.hide(false);
            } else {
                holder.badgeView.setBadgeText(item.badge);
            }

            // Selection replaces any badge with a check mark; unselected rows keep item.badge.
            if (item.selected) {
                holder.badgeView.setBadgeText("√");
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // One request is built per URL, each decoded toward thumbSize. A URL whose request
            // fails to build is logged and skipped without dropping the others: three URLs with
            // one failing give two requests.
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();

            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for(String imageUrl : item.imageUrls) {
                    try {
                        requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(thumbSize).build());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // Without any request the recycled thumbnail is cleared.
            if (requests.length > 0) {
                // Fresco tries the requests in array order and shows the first one that loads;
                // false means it does not probe the caches for all of them first. Passing the
                // holder's old controller lets Fresco reuse it for the recycled view, and
                // animations stay paused.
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

        // These numbers must match getItemViewType: 0 header, 2 group, 3 search, and anything else
        // a card inflated from layoutId.
        if (viewType == 0) {
            View itemView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.home_list_header_footer, viewGroup, false);
            HeaderViewHolder vh = new HeaderViewHolder(itemView);
            return vh;
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
            // The group tag is tinted with the theme's primary color once per created holder, not
            // on each bind.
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
            // These theme colors are applied after the holder constructor, so they override the
            // resource colors it set.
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

    /**
     * Card views looked up in the layoutId layout; each cast requires the found view to be of the
     * listed class.
     */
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

            this.cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            this.rootLayout = (RelativeLayout)itemView.findViewById(R.id.home_item_root);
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
            // Colors are set again on the built badge view; onCreateViewHolder then replaces them
            // with theme colors.
            this.badgeView.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            this.badgeView.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Throws for a position outside the list.
     */
    public GroupItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the adapter's own list rather than a copy, so direct changes to it send no
     * RecyclerView notifications.
     */
    public List<GroupItem> getItems() {
        return this.items;
    }

}
