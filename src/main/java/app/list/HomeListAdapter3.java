/*
 * Shows home items in a RecyclerView as three row kinds: headers, group titles, and selectable
 * items with a title, a check badge and a thumbnail. Each item's type string picks the view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the item at
 * that position. updateItems diffs a new list against the current one with DiffCallback and
 * dispatches the changes. It then copies the new entries into the existing list, so the list given
 * to the constructor is mutated in place and shared with its owner.
 */
package app.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment2.HomeItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import badge.BadgeView;
import badge.BadgeViewBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import app.controller.DraweeControllerProvider;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.ErrorLogger;
import tiphu.com.monngon.R;
import util.DensityUtils;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeItem> items;
    /**
     * Layout inflated for ordinary item rows; header and group rows use fixed layouts.
     */
    public int itemLayoutId;
    /**
     * Square bound of 150dp, converted to pixels, applied to every thumbnail request so that
     * images are decoded downscaled.
     */
    public ResizeOptions resizeOptions;

    /**
     * Title size in dip. It is 13 on phones; on tablets 13 × 1.2 = 15.6, which the int cast
     * truncates to 15.
     */
    public int titleTextSize;

    public HomeListAdapter3(ApplicationContext context, List<HomeItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        // Init resize options
        int maxSize = DensityUtils.dpToPx(context, 150.0F);
        resizeOptions = new ResizeOptions(maxSize, maxSize);
        this.titleTextSize = 13;
        if(context.getResources().getBoolean(R.bool.is_tablet)) {
            this.titleTextSize = (int) (this.titleTextSize * 1.2F);
        }
    }

    /**
     * Finds the row by equals and ignores unknown or null items. The item is sent as a payload,
     * but only the two-argument onBindViewHolder is overridden, so RecyclerView falls back to a
     * full rebind of the row.
     */
    public void refreshItem(HomeItem item) {
        if (items == null || item == null) return;
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index, item);
        }
    }


    /**
     * Requires items to be non-null. The diff is computed and dispatched while items still holds
     * the old entries, then the contents are swapped so later binds read the new list.
     */
    public void updateItems(List<HomeItem> itemList) {
        final DiffUtil.DiffResult diffResult = DiffUtil
                .calculateDiff(new DiffCallback(itemList, this.items));
        diffResult.dispatchUpdatesTo(this);

        items.clear();
        items.addAll(itemList);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Maps type "_HEADER" to 0 and "_GROUP" to 2; anything else, including a null type, is an
        // ordinary item (1). These numbers must match the checks in onCreateViewHolder.
        HomeItem item = items.get(position);

        // Header
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        // Home Item
        return 1;
    }

    /**
     * Branches on the same type strings as getItemViewType, so each cast gets the holder class
     * created for that view type. Header rows carry no data and are left as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeItem item = items.get(position);

        // Header
        if (item.type != null && item.type.equals("_HEADER")) {
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

            // Text
            groupViewHolder.titleView.setText(item.title);

        } else {

            // Populate data to view
            HomeItemViewHolder itemHolder = (HomeItemViewHolder) holder;

            // Text
            itemHolder.titleView.setText(item.title);
            // Colour and size are applied on every bind rather than at creation, so they follow
            // the theme current at bind time.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView
                        .setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView
                        .setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);

            if(context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Both branches set the badge and the background, so a recycled row never keeps the
            // selection state of its previous item.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.rootView.setBackgroundColor(context.getResources()
                        .getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.badge.hide(false);
                itemHolder.rootView.setBackgroundColor(context.getResources()
                        .getColor(R.color.home_item_background));
            }

            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            // Request thumbnail
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                // Each URL becomes its own resized request. A URL that fails to build is logged
                // and skipped, so the array may be shorter than imageUrls.
                for (String imageUrl : item.imageUrls) {
                    try {
                        ImageRequest request;
                        request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(imageUrl))
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build();

                        imageRequests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            // Build ImageRequest array
            ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            // With no usable URL the recycled thumbnail is cleared.
            if (requests.length > 0) {
                // The controller shows the first request whose image is available, trying them in
                // array order. Passing the old controller lets Fresco reuse it for the recycled
                // view.
                DraweeController controller = DraweeControllerProvider
                        .newControllerBuilder().setFirstAvailableImageRequests(requests, false).setAutoPlayAnimations(false)
                        .setOldController(itemHolder.thumbView.getController())
                        .build();
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);

            // View holder
            HeaderFooterViewHolder viewHolder = new HeaderFooterViewHolder(view);
            return viewHolder;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            // The group tag gets the theme's primary colour once, when the row is created, and is
            // not recoloured on rebind.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());

            // View holder
            GroupViewHolder viewHolder = new GroupViewHolder(view);

            return viewHolder;
        } else {
            // Inflate view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            // View holder
            HomeItemViewHolder itemViewHolder = new HomeItemViewHolder(view);

            // These theme colours replace the resource colours set by the holder constructor,
            // because the constructor runs first.
            itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return itemViewHolder;
        }
    }

    public HomeItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the live list, not a copy; changing it bypasses the adapter's change notifications.
     */
    public List<HomeItem> getItems() {
        return items;
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

        public HeaderFooterViewHolder(View v) {
            super(v);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.group_title);
        }
    }

    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView titleView;
        public BadgeView badge;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;

        public HomeItemViewHolder(View view) {
            super(view);
            rootView = (RelativeLayout) view.findViewById(R.id.home_item_root);
            titleView = (TextView) view.findViewById(R.id.home_item_title);

            thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);

            // Attaches the badge to the thumbnail wrapper, preset to the check mark with the
            // explore badge colours; binding then only shows or hides it.
            BadgeViewBuilder builder = new BadgeViewBuilder(view.getContext());
            badge = builder
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(view.getContext().getResources()
                            .getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources()
                            .getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeText("√");
            badge.setBadgeTextColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_bg_color));
        }
    }
}
