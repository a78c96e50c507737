/*
 * Shows File objects as rows with their name, modification time, human-readable size and an icon
 * picked from the MIME type, decoding images and videos into a thumbnail. Each bind connects the
 * row's context view to the item click listener and passes along the position the row was bound
 * at. removeFile edits the shared list and notifies the RecyclerView so that rows after the
 * removed one rebind.
 */
package app.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import app.util.DurationFormatter;
import util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.drawee.backends.pipeline.Fresco;
import tiphu.com.monngon.R;
import util.MimeTypeUtils;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<File> files;
    public int layoutId;
    public OnItemClickListener itemClickListener;
    /**
     * Decode size for thumbnails, a 150dp square converted to pixels once in the constructor.
     */
    public com.facebook.imagepipeline.common.ResizeOptions thumbSize;

	public FileListAdapter(ApplicationContext context, List<File> files, int layoutId) {
        this.context = context;
		this.files = files;
		this.layoutId = layoutId;

		int size = util.DensityUtils.dpToPx(context, 150.0F);
		thumbSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
	}

	/**
	 * Returns null when no list is set; otherwise List.get throws for an out-of-range position.
	 */
	public File getItem(int position) {
		if (files != null) {
			return files.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Removes the first entry equal to file. The range-changed notification rebinds the rows from
	 * index onward, which refreshes the positions captured by their click listeners; without it, a
	 * tap below the removed row would report its old index.
	 */
	public void removeFile(File file) {
        if (this.files == null || file == null) {
            return;
        }

        int index = this.files.indexOf(file);
        if (index >= 0) {
            this.files.remove(index);
            this.notifyItemRemoved(index);
            this.notifyItemRangeChanged(index, this.files.size());
        }
    }

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		if (files != null) {
			return files.size();
		} else {
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		FileViewHolder holder = (FileViewHolder) viewHolder;
		try {

			// The listener is read at click time through getItemClickListener, so one set after
			// binding still receives taps; if none is set, the tap is ignored. position is fixed
			// at this bind.
			holder.contextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getItemClickListener(FileListAdapter.this) != null) {
						getItemClickListener(FileListAdapter.this).onItemClick(position, v);
					}
				}
			});

			final File file = getItem(position);

			if (this.context.themeManager.isDarkTheme()) {
				holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
			}

			String title = "";

			if (file != null) {
				title = file.getName();
			}

			holder.titleView.setText(title);

			String modified = DurationFormatter.format(this.context, new Date(file.lastModified()), null);

			holder.modifiedView.setText(modified);

			// Format size
			String sizeFormat = "";
			DecimalFormat decimalFormat = new DecimalFormat("#.#");
			// Thresholds are strict, use 1024-byte units and show at most one decimal: 1572864
			// bytes gives 1.5 with the megabyte label, 2048 gives 2 with the kilobyte label, and
			// exactly 1024 stays as 1024 with the bytes label.
			if (file.length() > 1024 * 1024) {
				sizeFormat = decimalFormat.format((double) file.length() / (1024.0 * 1024.0)) + " " + this.context.getResources().getString(R.string.megabyte_short);
			} else if (file.length() > 1024) {
				sizeFormat = decimalFormat.format((double) file.length() / 1024.0) + " " + this.context.getResources().getString(R.string.kilobyte_short);
			} else {
				sizeFormat = decimalFormat.format(file.length()) + " " + this.context.getResources().getString(R.string.bytes);
			}

			holder.sizeView.setText(sizeFormat);

			String mime = MimeTypeUtils.getMimeType(file.getPath());

			// With no MIME type, the generic file icon is shown with a tint of alpha 200.
			if (mime == null) {
				holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
				holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			} else {
				// Substring checks on the MIME type; audio is tested first, then image or video
				// get a decoded thumbnail from the file itself. A recycled row's tint is cleared
				// first.
				holder.iconView.clearColorFilter();
				if (mime.contains("audio")) {
					holder.iconView.setImageResource(R.drawable.ic_audio);
				} else if (mime.contains("image") || mime.contains("video")) {
					// The file itself is decoded for the icon, with progressive rendering and
					// local thumbnail previews turned off; passing the old controller lets Fresco
					// reuse it for the recycled row.
					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file)).setProgressiveRenderingEnabled(false).setLocalThumbnailPreviewsEnabled(false).build();
					PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
					builder.setOldController(holder.iconView.getController());
					builder.setImageRequest(request);
					builder.setAutoPlayAnimations(false);
					builder.setControllerListener(new BaseControllerListener<ImageInfo>() {

						@Override
						public void onFailure(String id, Throwable throwable) {
						}

						@Override
						public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
							super.onFinalImageSet(id, imageInfo, animatable);
						}

						@Override
						public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
						}
					});
					holder.iconView.setController(builder.build());
				} else {
					// Types that are not audio, image or video get the same tinted generic icon as
					// an unknown type.
					holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
					holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
				}
			}
		} catch (Exception e) {
			// Any exception during binding is logged and the remaining steps are skipped, so the
			// row keeps whatever had been set up to that point.
			ErrorLogger.log(e);
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Every row uses the single layoutId, since getItemViewType is not overridden.
		View itemView = LayoutInflater
				.from(viewGroup.getContext())
				.inflate(layoutId, viewGroup, false);
		FileViewHolder vh = new FileViewHolder(itemView);
		return vh;
	}

	public static class FileViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView modifiedView;
		public TextView sizeView;
		public SimpleDraweeView iconView;
		public ImageView contextView;

		public FileViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(com.just.agentweb.R.id.title);
			modifiedView = (TextView) itemView.findViewById(R.id.modified);
			sizeView = (TextView) itemView.findViewById(R.id.size);
			iconView = (SimpleDraweeView) itemView.findViewById(com.just.agentweb.R.id.icon);
			contextView = (ImageView) itemView.findViewById(R.id.context);
		}
	}

	/**
	 * Static accessor the click handler uses to read the listener current at the time of the tap.
	 */
	public static OnItemClickListener getItemClickListener(FileListAdapter adapter) {
		return adapter.itemClickListener;
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Called when a row's context view is tapped, with the position captured when the row was
	 * bound.
	 */
	public static interface OnItemClickListener {
		void onItemClick(int position, View v);
	}
}
