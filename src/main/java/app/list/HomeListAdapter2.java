/*
 * Shows HomeFragment items in a RecyclerView as two view types. Header rows use a fixed layout and
 * bind no data; item cards show a title, a badge carrying the subtitle, and a Fresco thumbnail.
 * onCreateViewHolder applies styling that depends on theme and settings once per holder, while
 * onBindViewHolder sets each row's text, colour and image on every bind. The items list is shared
 * with the caller and changed in place by removeItem and replaceItems, which notify the adapter so
 * RecyclerView can animate the change.
 */
package app.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import badge.BadgeView;
import badge.BadgeViewBuilder;
import util.ErrorLogger;
import app.controller.DraweeControllerProvider;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.drawee.generic.RoundingParams;
import util.DensityUtils;
import app.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the views of one item card. The badge is built once here and bound to the thumbnail
     * wrapper, so binding only sets its text or hides it.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public BadgeView badgeView;
        public MaterialCardView card;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_view);
            this.titleView = itemView.findViewById(R.id.home_item_title);
            this.subtitleView = itemView.findViewById(R.id.home_item_subtitle);
            this.thumbView = itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);
            this.badgeView = new BadgeViewBuilder(itemView.getContext())
                    .setAnimated(false)
                    .setGravityOffset(0, 0, true).bindTarget(thumbWrap);
        }
    }

    /**
     * Header rows keep no view references; their layout is chosen in onCreateViewHolder.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public List<HomeItem> items;
    public ApplicationContext context;
    /**
     * Title size in dip: 13 on phones, and (int)(13 * 1.2f) = 15 when the is_tablet resource is
     * true.
     */
    public int titleTextSize;

    public int itemLayoutId;
    /**
     * Decode size for every thumbnail, a 144 dp square converted to pixels once per adapter.
     */
    public ResizeOptions thumbSize;
    public boolean hasTabBar;

    public HomeListAdapter2(ApplicationContext context, List<HomeItem> items, int itemLayoutId, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.hasTabBar = hasTabBar;

        int thumbSizePx = DensityUtils.dpToPx(context, 144);
        this.thumbSize = new ResizeOptions(thumbSizePx, thumbSizePx);
        this.titleTextSize = 13;

        var isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            this.titleTextSize = (int) (this.titleTextSize * 1.2f);
        }
    }

    /**
     * Finds the item by equality through indexOf. A null list, a null item or an item that is not
     * found leaves everything unchanged.
     */
    public void removeItem(HomeItem removeItem) {
        if (items == null || removeItem == null) {
            return;
        }

        var removeItemIdx = items.indexOf(removeItem);
        if (removeItemIdx < 0) {
            return;
        }

        this.items.remove(removeItemIdx);
        notifyItemRemoved(removeItemIdx);
        // Every row after the removed one moves up by one, so those rows are rebound too. For
        // example, with 5 items and index 1 removed, 4 remain and rows 1 to 3 are refreshed.
        notifyItemRangeChanged(removeItemIdx, items.size() - removeItemIdx);
    }

    /**
     * HomeItemDiffCallback compares newItems against the current list, and the resulting changes
     * are sent to this adapter. The same list object is then refilled rather than replaced, so
     * callers holding it see the new contents.
     */
    public void replaceItems(List<HomeItem> newItems) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // A null id in the first position marks the header and in the last position the footer,
        // which get the fixed ids -1 and -2. Every other position returns its own id.
        if (position == 0 && items.get(position).id == null) {
            // header
            return -1;
        }

        if (position == items.size() - 1 && items.get(position).id == null) {
            // footer
            return -2;
        }

        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and 1 is an item card; onCreateViewHolder relies on the same two
        // numbers.
        if (items.get(position).header) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        var item = items.get(position);
        if (item.header) {
            // Headers have no data to bind.
            return;
        }

        var itemHolder = (ItemViewHolder)holder;
        itemHolder.titleView.setText(item.title);

        // Colour, size and weight are set on every bind, so a recycled card takes on the current
        // theme.
        if (this.context.themeManager.isDarkTheme())
        {
            itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
        }
        else
        {
            itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
        }

        itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.titleTextSize);
        var isTablet = this.context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            itemHolder.titleView.setTypeface(null, Typeface.BOLD);
        }

        // With no subtitle the badge is hidden without animation; otherwise the subtitle becomes
        // its text.
        if (item.subtitle == null) {
            itemHolder.badgeView.hide(false);
        }
        else {
            itemHolder.badgeView.setBadgeText(item.subtitle);
        }

        var localRequests = new ArrayList<ImageRequest>();
        var requests = new ArrayList<ImageRequest>();
        // Each image URL becomes one request sized to thumbSize. A URL that fails to parse or
        // build is logged and skipped, so the remaining URLs can still load.
        if (!item.header && item.imageUrls != null && item.imageUrls.size() > 0) {
            for (var imgUrl : item.imageUrls) {
                try {
                    var uri = Uri.parse(imgUrl);
                    var request = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setLocalThumbnailPreviewsEnabled(false)
                            .setResizeOptions(this.thumbSize)
                            .build();

                    requests.add(request);
                    if (FileUtils.isCached(uri)) {
                        localRequests.add(request);
                    }
                }
                catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        var requestArray = requests.toArray(new ImageRequest[requests.size()]);
        // Fresco shows the first request in array order that loads, and the holder's old
        // controller is passed in so it can be reused. An item with no usable URL hides the
        // thumbnail instead.
        if (requestArray.length > 0) {
            var controller = DraweeControllerProvider.newControllerBuilder()
                    .setFirstAvailableImageRequests(requestArray, false)
                    .setTapToRetryEnabled(false)
                    .setOldController(itemHolder.thumbView.getController())
                    .build();

            itemHolder.thumbView.setController(controller);
            itemHolder.thumbView.setVisibility(View.VISIBLE);
        } else {
            itemHolder.thumbView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates a header, choosing the layout variant by whether a tab bar is present.
        if (viewType == 0) {
            if (this.hasTabBar) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
                return new HeaderViewHolder(v);
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer_notabbar, parent, false);
            return new HeaderViewHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutId, parent, false);
        var itemHolder = new ItemViewHolder(view);

        // Theme colours and rounding are set once, when the holder is created, and are not touched
        // on bind.
        itemHolder.badgeView.setBorderColor(this.context.themeManager.getBorderColor());
        itemHolder.badgeView.setBadgeBackgroundColor(this.context.themeManager.getBadgeColor());

        var radii = RoundingParams.fromCornersRadius(0);
        int thumbShape = this.context.settings.getThumbShape();
        // A thumb shape setting of 1 makes the thumbnail a circle; any other value gives it 10 dp
        // rounded corners.
        if (thumbShape == 1) {
            radii.setRoundAsCircle(true);
        } else {
            radii.setCornersRadius(DensityUtils.dpToPx(context, 10));
        }

        // An overlay colour makes Fresco paint the rounded-off corners in that colour instead of
        // clipping them, so it is matched to the background for the current theme.
        if (this.context.themeManager.isDarkTheme()) {
            radii.setOverlayColor(this.context.getResources().getColor(R.color.main_background_dark));
        } else {
            radii.setOverlayColor(this.context.getResources().getColor(R.color.card_background_light));
        }
        itemHolder.thumbView.getHierarchy().setRoundingParams(radii);

        return itemHolder;
    }

    /**
     * No bounds check is made; an out-of-range position throws from the list.
     */
    public HomeItem getItem(int position) {
        return items.get(position);
    }

}
