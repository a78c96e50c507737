/*
 * Shows MediaStoreItem entries in a grid with two view types taken from each item's itemType: 0 is
 * a group header showing the title, and any other value is a media cell. Each cell loads its
 * thumbnail through Fresco from up to three sources in order: the file at the item's path, an
 * optional thumbnail URL, then the URL getMediaUrl builds from the title. The first source that
 * loads is shown. Only items from the Local.Video bucket also show a formatted duration.
 */
package app.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DurationFormatter;
import app.controller.DraweeControllerProvider;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import app.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerTitle;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * infoText and infoWrap show a video's duration and are hidden for any other item.
     */
    public static class MediaGridViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public SimpleDraweeView thumbView;
        public TextView infoText;
        public LinearLayout infoWrap;

        public MediaGridViewHolder(View view) {
            super(view);
            fileName = view.findViewById(R.id.media_file_name);
            thumbView = view.findViewById(R.id.media_file_image);
            infoText = view.findViewById(R.id.media_info_text);
            infoWrap = view.findViewById(R.id.media_info);
        }
    }

    public List<MediaStoreItem> items;

    public final int itemLayoutId;
    public final ApplicationContext context;
    /**
     * A fixed 200 by 200 pixel decode size used for every thumbnail request.
     */
    public final ResizeOptions thumbSize;

    public MediaGridAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.thumbSize = new ResizeOptions(200, 200);
    }

    /**
     * Returns null while no list is set; otherwise an out-of-range position throws from the list.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is read from the item's itemType, the same value onCreateViewHolder used, so
        // the holder casts below match.
        var itemType = getItemViewType(position);
        if (itemType == 0) {
            var headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerTitle.setText(items.get(position).title);
        }
        else {
            var itemHolder = (MediaGridViewHolder) holder;
            var mediaItem = items.get(position);
            if (mediaItem != null) {
                itemHolder.fileName.setText(mediaItem.title);
                // In grid cells the title is set but kept hidden.
                itemHolder.fileName.setVisibility(View.GONE);
                // Only an item whose bucketName equals "Local.Video" shows a duration. All other
                // cells hide the duration views, so a recycled cell does not keep an old duration.
                if (mediaItem.bucketName.equals("Local.Video")) {
                    itemHolder.infoText.setText(DurationFormatter.format(mediaItem.duration));
                    itemHolder.infoText.setVisibility(View.VISIBLE);
                    itemHolder.infoWrap.setVisibility(View.VISIBLE);
                }
                else {
                    itemHolder.infoText.setVisibility(View.GONE);
                    itemHolder.infoWrap.setVisibility(View.GONE);
                }
            }
            else {
                itemHolder.fileName.setVisibility(View.GONE);
                itemHolder.infoText.setVisibility(View.GONE);
                itemHolder.infoWrap.setVisibility(View.GONE);
            }

            // The title colour follows the current theme on every bind.
            if (itemHolder.fileName != null)
            {
                if (context.themeManager.isDarkTheme())
                {
                    itemHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                }
                else
                {
                    itemHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            final var imageRequests = new ArrayList<ImageRequest>();
            // The local file is the first request, so it is tried before any remote source.
            final var uri = Uri.fromFile(new File(items.get(position).path));
            imageRequests.add(ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(thumbSize)
                    .build());

            // A null or empty thumbnailUrl adds no request, leaving two requests instead of three.
            if (!TextUtils.isEmpty(mediaItem.thumbnailUrl)) {
                var thumbnailUri = Uri.parse(mediaItem.thumbnailUrl);
                imageRequests.add(ImageRequestBuilder.newBuilderWithSource(thumbnailUri)
                        .setResizeOptions(thumbSize)
                        .build());
            }

            var mediaUri = Uri.parse(context.getMediaUrl(mediaItem.title));
            imageRequests.add(ImageRequestBuilder.newBuilderWithSource(mediaUri)
                    .setResizeOptions(thumbSize)
                    .build());

            final var requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            // Fresco tries the array in order and displays the first request that loads; the old
            // controller is passed in for reuse.
            var controller = DraweeControllerProvider.newControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setTapToRetryEnabled(false)
                    .setOldController(itemHolder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!FileUtils.isCached(uri)) {
                                FileUtils.download(FileUtils.getCacheFile(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();

            itemHolder.thumbView.setController(controller);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header holders use media_local_header, and their group bar is tinted once here with the
        // theme's group bar colour.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            var headerHolder = new HeaderViewHolder(view);
            var groupBar = view.findViewById(R.id.group_bar_tag);
            groupBar.setBackgroundColor(this.context.themeManager.getGroupBarColor());
            return headerHolder;
        }

        // Any non-zero view type inflates the cell layout given to the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        var holder = new MediaGridViewHolder(v);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }
}
