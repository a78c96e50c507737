/*
 * Displays media store entries in a RecyclerView as header rows and item rows, choosing between
 * them by each entry's itemType. Item rows show a name, a count and a rounded image. The image
 * comes from the first available of up to three sources: the entry's local file, its thumbnail
 * URL, and a media URL built from its title. After an image load, a listener calls
 * FileUtils.download for the local file URI whenever FileUtils.isCached reports that URI as
 * missing.
 */
package app.list;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.facebook.drawee.interfaces.DraweeController;
import app.controller.DraweeControllerProvider;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.generic.RoundingParams;
import tiphu.com.monngon.R;
import util.DensityUtils;
import app.util.FileUtils;

public class MediaStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutId;
    public final Size imageSize;
    public final ResizeOptions resizeOptions;

    public MediaStoreAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        // A single 200dp bound, in pixels, sets both resizeOptions and imageSize as a square.
        int maxSize = DensityUtils.dpToPx(context, 200.0F);
        resizeOptions = new ResizeOptions(maxSize, maxSize);
        imageSize = new Size(maxSize, maxSize);
    }

    /**
     * Returns null when there is no list; an out-of-range index still throws from List.get.
     */
    public MediaStoreItem getItem(int index) {
        if (items == null) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // itemType 0 is bound as a header; any other value is bound as an item row, matching
        // onCreateViewHolder.
        if (getItemViewType(position) == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.titleView.setText(items.get(position).title);

        } else {
            // Populate data to view
            MediaStoreItem item = items.get(position);

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // A null entry hides the name and count so that a recycled row does not show stale
            // text.
            if (item != null) {
                itemHolder.nameView.setText(item.title);
                itemHolder.nameView.setVisibility(View.VISIBLE);
                itemHolder.countView.setText(String.valueOf(item.count));
                itemHolder.countView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.nameView.setVisibility(View.GONE);
                itemHolder.countView.setVisibility(View.GONE);
            }

            if (itemHolder.nameView != null) {
                if (context.themeManager.isDarkTheme()) {
                    itemHolder.nameView
                            .setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.countView
                            .setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.nameView
                            .setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.countView
                            .setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Requests are added in the order they will be tried: the entry's file path without
            // resizing, then the thumbnail URL when it is non-empty, then the URL that
            // context.getMediaUrl builds from the title. The array therefore holds two or three
            // requests.
            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            imageRequests.add(request);

            // Request thumbnail
            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(resizeOptions).build();
                imageRequests.add(request);
            }

            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getMediaUrl(item.title)))
                    .setResizeOptions(resizeOptions)
                    .build();
            imageRequests.add(request);

            // Build ImageRequest array
            ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

            DraweeController controller = DraweeControllerProvider.newControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        // Runs after each load regardless of the success flag. It checks the cache
                        // for the local file URI, not for whichever source actually loaded.
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!FileUtils.isCached(uri)) {
                                FileUtils.download(FileUtils.getCacheFile(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();

            itemHolder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);

            HeaderViewHolder viewHolder = new HeaderViewHolder(view);

            // The header bar tag gets the primary colour once, when the header is created.
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());

            return viewHolder;
        } else {
            // Inflate view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutId, parent, false);

            ItemViewHolder itemViewHolder = new ItemViewHolder(view);

            // Corners are rounded to 10dp. The overlay colour is the page or card background for
            // the current theme, so the cut-off corner areas are painted in that colour.
            RoundingParams rp = RoundingParams.fromCornersRadius(0f);
            rp.setCornersRadius(DensityUtils.dpToPx(context, 10f));
            int backgroundColor;
            if (context.themeManager.isDarkTheme()) {
                backgroundColor = context.getResources().getColor(R.color.main_background_dark);
                rp.setOverlayColor(backgroundColor);
            } else {
                backgroundColor = context.getResources().getColor(R.color.card_background_light);
                rp.setOverlayColor(backgroundColor);
            }
            itemViewHolder.imageView.getHierarchy().setRoundingParams(rp);
            return itemViewHolder;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // itemType is used directly as the view type, so only entries with value 0 get the header
        // layout.
        return items.get(position).itemType;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.group_ba_title);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView countView;
        public SimpleDraweeView imageView;

        public ItemViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.media_file_name);
            countView = (TextView) view.findViewById(R.id.media_folder_count);
            imageView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);
        }

    }
}
