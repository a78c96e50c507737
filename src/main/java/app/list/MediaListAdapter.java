/*
 * Lists MediaStoreItem entries in rows with two view types read from each item's itemType: 0 is a
 * group header showing the title, and any other value is a media row with title, duration and
 * thumbnail. The thumbnail comes from Fresco, which tries the file at the item's path, then an
 * optional thumbnail URL, then the URL getMediaUrl returns for the title, and shows the first that
 * loads. Unlike the grid adapter, every media row shows its title and duration.
 */
package app.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerTitle;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.group_ba_title);
        }
    }

    /**
     * Row views: file name, thumbnail and duration text.
     */
    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName;
        public SimpleDraweeView thumbView;
        public TextView durationView;

        public MediaItemViewHolder(View view) {
            super(view);
            fileName = view.findViewById(R.id.media_file_name);
            thumbView = view.findViewById(R.id.media_file_image);
            durationView = view.findViewById(R.id.media_folder_duration);
        }
    }

    public List<MediaStoreItem> items;

    public final int itemLayoutId;
    public final ApplicationContext context;
    /**
     * A 200 by 200 pixel decode size shared by all thumbnail requests.
     */
    public final ResizeOptions thumbSize;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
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
        // The type comes from the item's itemType, matching the holder onCreateViewHolder built,
        // so the casts below hold.
        var itemType = getItemViewType(position);
        if (itemType == 0) {
            var headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerTitle.setText(items.get(position).title);
        }
        else {
            var itemHolder = (MediaItemViewHolder) holder;
            var mediaItem = items.get(position);
            // Every non-null item shows its title and formatted duration whatever its bucket; a
            // null item hides both.
            if (mediaItem != null) {
                itemHolder.fileName.setText(mediaItem.title);
                itemHolder.fileName.setVisibility(View.VISIBLE);
                itemHolder.durationView.setText(DurationFormatter.format(mediaItem.duration));
                itemHolder.durationView.setVisibility(View.VISIBLE);
            }
            else {
                itemHolder.fileName.setVisibility(View.GONE);
                itemHolder.durationView.setVisibility(View.GONE);
            }

            if (itemHolder.fileName != null)
            {
                // Both texts take the theme's title colour on each bind.
                if (context.themeManager.isDarkTheme())
                {
                    itemHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                }
                else
                {
                    itemHolder.fileName.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            final var imageRequests = new ArrayList<ImageRequest>();
            // Requests are added in priority order: the local file first, then the optional
            // thumbnail URL, then the URL built from the title.
            final var uri = Uri.fromFile(new File(items.get(position).path));
            imageRequests.add(ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(thumbSize)
                    .build());

            // Skipped when thumbnailUrl is null or empty, which leaves two requests instead of
            // three.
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
            // Fresco loads the first request available in that order, and passing the old
            // controller lets the view reuse it.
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
        // Type 0 gets the header layout, and its group bar is tinted once at creation.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            var headerHolder = new HeaderViewHolder(view);
            var groupBar = view.findViewById(R.id.group_bar_tag);
            groupBar.setBackgroundColor(this.context.themeManager.getGroupBarColor());
            return headerHolder;
        }

        // Every other type inflates the row layout given to the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        var holder = new MediaItemViewHolder(v);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }
}
