/*
 * Binds a list of feed items to a RecyclerView, where a null entry at position 0 becomes a header
 * row and any other null entry becomes an ad slot. Every non-null item becomes a feed row, drawn
 * with the card layout when a card layout id is given and the item has all three thumbnails, and
 * with the list layout otherwise. getItemViewType turns the entry, its thumbnails, the display
 * mode string and the screen orientation into a numeric view type; onCreateViewHolder inflates the
 * layout for that type, and onBindViewHolder fills it using the feed and module tables passed to
 * the constructor. Image decode sizes are worked out once in the constructor from the display
 * metrics and reused for every image request. Binding also reads and writes playback and download
 * state that is kept on each FeedItem object.
 */
package app.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.appyet.context.AppSettings;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.helper.AdHelper;
import tiphu.com.monngon.R;
import util.DensityUtils;
import app.util.DurationFormatter;
import util.ErrorLogger;

public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Application-wide object that binding reads settings, theme colours, ad loaders, playback
     * state, orientation and feed image URLs from.
     */
    public ApplicationContext context;
    /**
     * Read only in the constructor, where a CARD_MAGAZINE layout makes large images square to the
     * screen's shorter side.
     */
    public com.appyet.data.Module module;
    /**
     * The adapter's own list, separate from the caller's; null entries mark the header at position
     * 0 and ad slots elsewhere.
     */
    public List<FeedItem> items;
    /**
     * Pixels added to the header row's height on top of the action bar and status bar allowance.
     */
    public int topInset;
    /**
     * When true, a feed row shows only its title, coloured by read state, and its thumbnail is
     * never hidden for lack of an image.
     */
    public boolean compact;
    /**
     * Layout inflated for view types 1, 17 to 28 and 31, the rows that do not qualify for the card
     * layout.
     */
    public final int listLayoutId;
    /**
     * A value of -1 turns off every card view type; otherwise this layout is inflated for types 2,
     * 5 to 16 and 30.
     */
    public final int cardLayoutId;
    public boolean showMetadata;
    /**
     * Compared with equals in getItemViewType, so it must not be null whenever the list holds a
     * non-null item.
     */
    public String displayMode;
    /**
     * When true, 46 dp are added to the header height before it is converted to pixels.
     */
    public final boolean withStatusBar;
    /**
     * The ad slot at this adapter position is filled by the first-ad loaders, and every other slot
     * by the general ones.
     */
    public final int bannerPosition;
    public boolean selectMode;

    /**
     * Image set on a thumbnail view when building its image request throws, so no picture from a
     * recycled row stays on screen.
     */
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * 140 dp on tablets and 130 dp otherwise, converted to pixels; at a density of 2.0 a phone
     * gets 260 px.
     */
    public final int thumbnailWidth;
    public final int spacing;
    /**
     * Decode size for the item thumbnail, the two extra thumbnails and the feed images loaded into
     * the main thumbnail view.
     */
    public ResizeOptions largeImageSize;
    /**
     * Square decode size of 24 dp for the small feed icon beside the subtitle.
     */
    public ResizeOptions smallImageSize;
    public int oneDp;

    /**
     * Both tables are stored as passed, not copied, so entries the caller adds later are seen on
     * the next bind.
     */
    public final Hashtable<Long, Feed> feedsById;
    public final Hashtable<Long, com.appyet.data.Module> modulesById;

    /**
     * Copies the item list and converts every dp size the rows need into pixels for this device,
     * before any binding happens.
     */
    public FeedItemAdapter(ApplicationContext context,
                           List<FeedItem> items,
                           com.appyet.data.Module module,
                           Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, com.appyet.data.Module> modulesById,
                           int listLayoutId,
                           int cardLayoutId,
                           int topInset,
                           boolean compact,
                           boolean showMetadata,
                           String displayMode,
                           boolean withStatusBar, int bannerPosition) {

        this.topInset = topInset;
        this.withStatusBar = withStatusBar;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;

        // Copying into a new ArrayList means later adds or removes on the caller's list do not
        // shift the adapter's positions behind its back.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.listLayoutId = listLayoutId;
        this.cardLayoutId = cardLayoutId;
        this.compact = compact;
        this.showMetadata = showMetadata;
        this.context = context;
        this.displayMode = displayMode;
        this.bannerPosition = bannerPosition;
        oneDp = DensityUtils.dpToPx(context, 1);
        // Settings are reloaded here, before any bind reads them, such as the classic style that
        // onBindViewHolder checks for snippets.
        this.context.settings.reload();
        thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getBoolean(R.bool.is_tablet) ? 140 : 130, context.getResources().getDisplayMetrics());
        spacing = DensityUtils.dpToPx(context, 12);

        // The default display's metrics give the full screen size in pixels, which the magazine
        // layout uses to size its large images.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // For a CARD_MAGAZINE module the large image is a square of the shorter screen side, so a
        // 1080 x 2340 screen gives 1080 x 1080 in either orientation.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            if (height < width) {
                largeImageSize = new ResizeOptions(height, height);
            } else {
                largeImageSize = new ResizeOptions(width, width);
            }
        } else {
            // Any other layout, including a null module, decodes large images at 140 dp square; at
            // a density of 3.0 that is 420 x 420 px.
            int thumbWidth = DensityUtils.dpToPx(context, 140);
            largeImageSize = new ResizeOptions(thumbWidth, thumbWidth);
        }
        int smallSize = DensityUtils.dpToPx(context, 24);
        smallImageSize = new ResizeOptions(smallSize, smallSize);
    }

    /**
     * Adds items to the end of the held list and reports only the inserted range, so rows already
     * on screen are not rebound; a null or empty argument does nothing.
     */
    public void appendItems(List<FeedItem> items) {
        if (this.items == null) {
            return;
        }

        if (items == null) {
            return;
        }

        if (items.size() <= 0) {
            return;
        }

        // The insert is reported starting at the old size: with 10 items held and 5 appended, rows
        // 10 to 14 are new.
        int positionStart = this.items.size();
        this.items.addAll(items);
        this.notifyItemRangeInserted(positionStart, items.size());
    }

    /**
     * Returns null both for an out-of-range position and for a null entry, and getItemViewType
     * treats either one as a header or ad slot.
     */
    public FeedItem getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * indexOf matches by equals and only the first match is removed; every row after it is then
     * reported as changed, so each one rebinds at its new position, e.g. removing index 3 of 10
     * reports rows 3 to 8.
     */
    public void removeItem(FeedItem feedItem) {
        if (items == null || feedItem == null) {
            return;
        }

        int index = items.indexOf(feedItem);
        if (index >= 0) {
            items.remove(index);
            this.notifyItemRemoved(index);
            this.notifyItemRangeChanged(index, items.size() - index);
        }
    }

    /**
     * The count includes the null header and ad entries, because each of them takes a row too.
     */
    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    /**
     * A non-null item picks its type from the display mode: card types when a card layout exists
     * and the item has all three thumbnails, list types otherwise. For example, an item with three
     * thumbnails in GRID mode gets 15, but 27 if cardLayoutId is -1. An unknown mode falls back to
     * 2 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem feedItem = getItem(position);
        if (feedItem != null) {
            if (cardLayoutId != -1 && feedItem.getThumbnail() != null && feedItem.getThumbnail1() != null && feedItem.getThumbnail2() != null) {
                if (displayMode.equals("LIST")) {
                    return 5;
                } else if (displayMode.equals("LIST_RICH")) {
                    return 30;
                } else if (displayMode.equals("CARD_LIST")) {
                    return 6;
                } else if (displayMode.equals("CARD_FLAT")) {
                    return 7;
                } else if (displayMode.equals("CARD_MAGAZINE")) {
                    return 8;
                } else if (displayMode.equals("CARD_MAGAZINE_FLAT")) {
                    return 9;
                } else if (displayMode.equals("CARD_MAGAZINE_X2")) {
                    return 10;
                } else if (displayMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 11;
                } else if (displayMode.equals("CARD_MAGAZINE_X3")) {
                    return 12;
                } else if (displayMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 13;
                } else if (displayMode.equals("TILE")) {
                    return 14;
                } else if (displayMode.equals("GRID")) {
                    return 15;
                } else if (displayMode.equals("GRID_COMPACT")) {
                    return 16;
                } else {
                    return 2;
                }
            }

            if (displayMode.equals("LIST")) {
                return 17;
            } else if (displayMode.equals("LIST_RICH")) {
                return 31;
            } else if (displayMode.equals("CARD_LIST")) {
                return 18;
            } else if (displayMode.equals("CARD_FLAT")) {
                return 19;
            } else if (displayMode.equals("CARD_MAGAZINE")) {
                return 20;
            } else if (displayMode.equals("CARD_MAGAZINE_FLAT")) {
                return 21;
            } else if (displayMode.equals("CARD_MAGAZINE_X2")) {
                return 22;
            } else if (displayMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                return 23;
            } else if (displayMode.equals("CARD_MAGAZINE_X3")) {
                return 24;
            } else if (displayMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                return 25;
            } else if (displayMode.equals("TILE")) {
                return 26;
            } else if (displayMode.equals("GRID")) {
                return 27;
            } else if (displayMode.equals("GRID_COMPACT")) {
                return 28;
            } else {
                return 1;
            }
        } else {
            // A null entry at position 0 is the header, typed by orientation so landscape and
            // portrait rows are inflated with different heights.
            if (position == 0) {
                // header
                if (context.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return -2;
                } else {
                    return -1;
                }
            }

            // ad slot
            return 0;

        }
    }

    /**
     * Sends the item as a change payload at its current index; because only the two-argument
     * onBindViewHolder is overridden, the whole row is rebound from the object already stored
     * there, and the list entry itself is not replaced.
     */
    public void updateItem(FeedItem feedItem) {
        if (items == null || feedItem == null) {
            return;
        }

        int index = items.indexOf(feedItem);
        if (index >= 0) {
            this.notifyItemChanged(index, feedItem);
        }
    }

    /**
     * The diff between the incoming list and the held one is dispatched first; then the held
     * list's contents are replaced in place, so the same list object that getItems hands out is
     * kept.
     */
    public void setItems(List<FeedItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FeedItemDiffCallback(context, items, this.items));
        diffResult.dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding, because their height was set when they were created.
        switch (holder.getItemViewType()) {
            case -2:
            case -1:
                break;
            case 0:
                FeedItemAdapter.AdViewHolder adHolder = (FeedItemAdapter.AdViewHolder) holder;
                // Magazine modes are those whose name starts with CARD_MAGAZINE, so the FLAT, X2
                // and X3 variants also get rectangle-sized ads instead of large banners.
                AdHelper.AdSize adSize = AdHelper.AdSize.LARGE_BANNER;
                if (displayMode != null && displayMode.startsWith("CARD_MAGAZINE")) {
                    adSize = AdHelper.AdSize.RECTANGLE;
                }
                // Four loaders are used: the position equal to bannerPosition gets a first-ad
                // loader, other slots get a general one, and each choice is split between magazine
                // and list modes.
                if (position == bannerPosition) {
                    if (displayMode != null && displayMode.startsWith("CARD_MAGAZINE")) {
                        context.firstMagazineAdLoader.show(adHolder.adViewLayout, adSize);
                    } else {
                        context.firstListAdLoader.show(adHolder.adViewLayout, adSize);
                    }
                } else {
                    if (displayMode != null && displayMode.startsWith("CARD_MAGAZINE")) {
                        context.magazineAdLoader.show(adHolder.adViewLayout, adSize);
                    } else {
                        context.listAdLoader.show(adHolder.adViewLayout, adSize);
                    }
                }
                break;
            case 30:
            case 31:
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 2:
                // The whole feed-row bind runs inside one try, so an exception is logged and
                // leaves the row partly bound instead of failing the list.
                try {
                    FeedItemViewHolder feedItemHolder = (FeedItemViewHolder) holder;

                    final FeedItem feedItem = items.get(position);
                    // The feed is looked up from the shared table and may be null.
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());

                    try {
                        // The playing flags are written onto the FeedItem itself, so state left
                        // over from an earlier bind is overwritten each time the row is bound.
                        if (feedItemHolder.playingIcon != null) {
                            if (feedItem.getFeedItemId() != null && feedItem.getFeedItemId().equals(context.playingFeedItemId)) {
                                feedItem.isPlaying = true;
                                feedItem.playState = context.playState;
                            } else {
                                feedItem.isPlaying = false;
                            }

                            if (feedItem.isPlaying) {
                                // Play state 1 runs the tinted animated playing icon; any other
                                // state for the playing item shows the static pause icon instead.
                                if (context.playState == 1) {
                                    if (!feedItemHolder.playingAnimation.isRunning()) {
                                        feedItemHolder.playingAnimation.start();
                                    }
                                    feedItemHolder.playingIcon.setVisibility(View.VISIBLE);
                                    feedItemHolder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
                                    feedItemHolder.pauseIcon.setVisibility(View.GONE);
                                } else {
                                    feedItemHolder.playingIcon.setVisibility(View.GONE);
                                    feedItemHolder.pauseIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The animation is stopped when the row no longer shows the
                                // playing item, so a recycled view does not keep animating for
                                // another item.
                                if (feedItemHolder.playingAnimation.isRunning()) {
                                    feedItemHolder.playingAnimation.stop();
                                }
                                feedItemHolder.playingIcon.setVisibility(View.GONE);
                                feedItemHolder.pauseIcon.setVisibility(View.GONE);
                            }
                        }

                        // With the third condition also requiring an enclosure link, the flag is
                        // set exactly when the item has an enclosure link or a thumbnail MD5.
                        boolean hasPossibleImage = false;
                        if (feed != null) {
                            if (feedItem.getEnclosureLink() != null) {
                                hasPossibleImage = true;
                            } else if (feedItem.getThumbnailMD5() != null) {
                                hasPossibleImage = true;
                            } else if (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http") && feedItem.getEnclosureLink() != null) {
                                hasPossibleImage = true;
                            }
                        }

                        // The thumbnail is hidden only when the feed is known, no image is
                        // possible, the row is not compact and the feed does not use the module's
                        // default image; an unknown feed keeps it visible.
                        if (feed != null && !hasPossibleImage && !compact && !feed.getIsModuleImageDefault()) {
                            feedItemHolder.thumbView.setVisibility(View.GONE);
                        } else {
                            feedItemHolder.thumbView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        feedItemHolder.thumbView.setVisibility(View.GONE);
                        ErrorLogger.log(ex);
                    }

                    // Kept outside the try so the subtitle icon further down can reuse this lookup
                    // instead of asking the context a second time.
                    List<String> thumbnailUrls = null;
                    try {
                        if (feedItemHolder.thumbView != null && feedItemHolder.thumbView.getVisibility() == View.VISIBLE) {
                            // Requests are ordered with the item's own http thumbnail first and
                            // the feed's images after it, and the controller shows the first of
                            // them that can be loaded.
                            List<ImageRequest> requests = new ArrayList<>();

                            if (feedItem.getThumbnail() != null && feedItem.getThumbnail().startsWith("http")) {
                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(feedItem.getThumbnail())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeImageSize).build());
                            }

                            if (feed != null && feedItemHolder.thumbView != null && feedItemHolder.thumbView.getVisibility() == View.VISIBLE) {
                                thumbnailUrls = context.getFeedImageUrls(modulesById.get(feed.getModuleId()), feed, AppSettings.IconSize.Small);
                                if (thumbnailUrls != null) {
                                    for (String url : thumbnailUrls) {
                                        try {
                                            // A feed image URL that fails to build is logged and
                                            // skipped, so the remaining URLs can still be tried.
                                            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(largeImageSize).build());
                                        } catch (Exception ex) {
                                            ErrorLogger.log(ex);
                                        }
                                    }
                                }
                            }

                            if (feedItemHolder.thumbView != null && requests.size() > 0) {
                                // Passing the old controller lets the image library reuse it when
                                // a recycled view is bound to a new item.
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(feedItemHolder.thumbView.getController())
                                        .build();
                                feedItemHolder.thumbView.setController(controller);
                            } else if (feedItemHolder.thumbView != null) {
                                // With no usable request the controller is cleared, so the view
                                // does not keep the image of the row it showed before.
                                feedItemHolder.thumbView.setController(null);
                            }
                        }
                    } catch (Exception ex) {
                        feedItemHolder.thumbView.setImageURI(PIXEL_URI);
                        ErrorLogger.log(ex);
                    }

                    // The two extra thumbnails are shown only when both are http URLs; either one
                    // missing hides both views, provided both views exist.
                    if (feedItem.getThumbnail1() != null && feedItem.getThumbnail1().startsWith("http") && feedItem.getThumbnail2() != null && feedItem.getThumbnail2().startsWith("http")) {
                        if (feedItemHolder.thumb1View != null) {
                            try {
                                feedItemHolder.thumb1View.setVisibility(View.VISIBLE);

                                List<ImageRequest> requests = new ArrayList<>();
                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(feedItem.getThumbnail1())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeImageSize).build());
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]))
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(feedItemHolder.thumb1View.getController())
                                        .build();
                                feedItemHolder.thumb1View.setController(controller);
                            } catch (Exception ex) {
                                feedItemHolder.thumb1View.setImageURI(PIXEL_URI);
                                ErrorLogger.log(ex);
                            }
                        }

                        if (feedItemHolder.thumb2View != null) {
                            try {
                                feedItemHolder.thumb2View.setVisibility(View.VISIBLE);

                                List<ImageRequest> requests = new ArrayList<>();
                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(feedItem.getThumbnail2())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeImageSize).build());
                                final DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]))
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(feedItemHolder.thumb2View.getController())
                                        .build();
                                feedItemHolder.thumb2View.setController(controller);
                            } catch (Exception ex) {
                                feedItemHolder.thumb2View.setImageURI(PIXEL_URI);
                                ErrorLogger.log(ex);
                            }
                        }
                    } else {
                        if (feedItemHolder.thumb1View != null && feedItemHolder.thumb2View != null) {
                            feedItemHolder.thumb1View.setVisibility(View.GONE);
                            feedItemHolder.thumb2View.setVisibility(View.GONE);
                        }
                    }
                    // The full row is bound only when not compact; a compact row gets only its
                    // title, in the else branch.
                    if (!compact) {
                        if (feedItemHolder.titleView != null) {
                            feedItemHolder.titleView.setText(feedItem.getTitle());
                        }
                        if (feedItemHolder.subtitleView != null) {
                            // The publisher line is hidden for an unknown feed, a blank feed title
                            // or a feed with publisher display turned off; its layout is hidden
                            // when present, and otherwise only the text view.
                            if (feed == null || feed.getTitle() == null || feed.getTitle().trim().length() == 0 || !feed.getIsShowPublisher()) {
                                if (feedItemHolder.subtitleLayout != null) {
                                    feedItemHolder.subtitleLayout.setVisibility(View.GONE);
                                } else {
                                    feedItemHolder.subtitleView.setVisibility(View.GONE);
                                }
                            } else {
                                if (feedItemHolder.subtitleLayout != null) {
                                    feedItemHolder.subtitleLayout.setVisibility(View.VISIBLE);
                                }

                                feedItemHolder.subtitleView.setText(feed.getTitle());
                                if (feedItemHolder.subtitleIcon != null) {
                                    // Reuses the URL list from the thumbnail step, and looks it up
                                    // only when that step did not run or found nothing.
                                    if (thumbnailUrls == null) {
                                        thumbnailUrls = context.getFeedImageUrls(modulesById.get(feed.getModuleId()), feed, AppSettings.IconSize.Small);
                                    }

                                    // A null list hides the icon; a list whose URLs all fail to
                                    // build gives no requests and leaves the icon INVISIBLE, so
                                    // its space stays reserved.
                                    if (thumbnailUrls == null) {
                                        feedItemHolder.subtitleIcon.setVisibility(View.GONE);
                                    } else {
                                        List<ImageRequest> requests = new ArrayList<>();
                                        for (String thumbnailUrl : thumbnailUrls) {
                                            try {
                                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbnailUrl)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(smallImageSize).build());
                                            } catch (Exception ex) {
                                                ErrorLogger.log(ex);
                                            }
                                        }

                                        if (requests.size() > 0) {
                                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[requests.size()]), false)
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(feedItemHolder.subtitleIcon.getController())
                                                    .build();
                                            feedItemHolder.subtitleIcon.setController(controller);
                                            feedItemHolder.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            feedItemHolder.subtitleIcon.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                        } else if (feedItemHolder.subtitleLayout != null) {
                            // A layout with a subtitle container but no subtitle text view hides
                            // the container.
                            feedItemHolder.subtitleLayout.setVisibility(View.GONE);
                        }

                        if (feedItemHolder.snippetView != null) {
                            feedItemHolder.snippetView.setText(feedItem.getSnippet());
                        }

                        if (feedItemHolder.starIcon != null) {
                            if (feedItem.getIsStar()) {
                                feedItemHolder.starIcon.setVisibility(View.VISIBLE);
                                feedItemHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else {
                                feedItemHolder.starIcon.setVisibility(View.GONE);
                            }
                        }

                        if (feedItemHolder.podcastIcon != null) {
                            // An enclosure type containing video in any letter case, such as
                            // video/mp4, gets the movie icon, and anything else, such as
                            // audio/mpeg, the audio icon. The type must be non-null whenever a
                            // link is present.
                            if (feedItem.getEnclosureLink() != null) {
                                feedItemHolder.podcastIcon.setVisibility(View.VISIBLE);
                                if (feedItem.getEnclosureType().toLowerCase().contains("video")) {
                                    feedItemHolder.podcastIcon.setImageResource(R.drawable.status_movie);
                                } else {
                                    feedItemHolder.podcastIcon.setImageResource(R.drawable.status_audio);
                                }
                            } else {
                                feedItemHolder.podcastIcon.setVisibility(View.GONE);
                            }
                        }

                        if (feedItemHolder.progressBar != null) {
                            if (feedItem.getEnclosureLink() == null) {
                                feedItemHolder.progressBar.setVisibility(View.GONE);
                            } else {
                                // The maximum is the duration when it is positive, and 1
                                // otherwise, so a duration of 1800 with position 900 fills half
                                // the bar.
                                if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration().intValue() > 0) {
                                    feedItemHolder.progressBar.setMax(feedItem.getEnclosureDuration());
                                } else {
                                    feedItemHolder.progressBar.setMax(1);
                                }

                                // The bar appears only once a playback position has been stored
                                // for the item.
                                if (feedItem.getEnclosureCurrentPosition() != null) {
                                    feedItemHolder.progressBar.setProgress(feedItem.getEnclosureCurrentPosition().intValue());
                                    feedItemHolder.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    feedItemHolder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (feedItem.getPubDate() == null) {
                            if (feedItemHolder.pubDateView != null) {
                                feedItemHolder.pubDateView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // The date is shown relative to now with one-minute resolution and
                            // abbreviated month names.
                            CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(feedItem.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH);
                            if (feedItemHolder.pubDateView != null) {
                                feedItemHolder.pubDateView.setText(timeSpan);
                                // An item whose feed is not known shows its date, as a feed does
                                // by default.
                                if (feed == null || feed.getIsShowPubDate()) {
                                    feedItemHolder.pubDateView.setVisibility(View.VISIBLE);
                                } else {
                                    feedItemHolder.pubDateView.setVisibility(View.GONE);
                                }
                            }
                        }

                        // The comment count and its icon are hidden whenever both views exist in
                        // the layout.
                        if (feedItemHolder.commentsView != null && feedItemHolder.commentsIcon != null) {
                            feedItemHolder.commentsView.setVisibility(View.GONE);
                            feedItemHolder.commentsIcon.setVisibility(View.GONE);
                        }

                        if (feedItemHolder.downloadWrap != null) {
                            // DownloadState on the item caches the lookup, so the download tracker
                            // is asked at most once until the state is set back to -2.
                            Download download = null;
                            // -2: download state not looked up yet
                            if (feedItem.DownloadState == -2) {
                                DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                if (feedItem.getMediaUrl() != null && tracker != null) {
                                    download = tracker.getDownload(feedItem.getMediaUrl());
                                }
                                if (download != null) {
                                    feedItem.DownloadState = download.state;
                                    feedItem.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    // No download record, or no media URL, stores -1, which makes
                                    // later binds hide the download controls without asking the
                                    // tracker again.
                                    feedItem.DownloadState = -1;
                                }
                            }

                            // Any state of 0 or more shows the download icon, picked by state:
                            // completed, downloading, queued or any other state.
                            if (feedItem.DownloadState >= 0) {
                                if (feedItem.DownloadState == Download.STATE_COMPLETED) {
                                    feedItemHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                    feedItemHolder.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
                                    feedItemHolder.downloadProgress.setVisibility(View.GONE);
                                } else if (feedItem.DownloadState == Download.STATE_DOWNLOADING) {
                                    // The percentage is truncated, so 42.7 shows as 42. A drop is
                                    // set without animation, so a recycled view holding another
                                    // row's higher value jumps back, and only rises are animated.
                                    int progress = (int) feedItem.PercentDownloaded;
                                    if (feedItemHolder.downloadProgress.getProgress() > progress) {
                                        feedItemHolder.downloadProgress.setAnimationEnabled(false);
                                        feedItemHolder.downloadProgress.setCurrentProgress(progress);
                                    } else if (feedItemHolder.downloadProgress.getProgress() < progress) {
                                        feedItemHolder.downloadProgress.setAnimationEnabled(true);
                                        feedItemHolder.downloadProgress.setCurrentProgress(progress);
                                    }

                                    // Zero progress hides the ring and shows the plain icon in the
                                    // accent colour; any positive progress shows the ring and the
                                    // down-arrow variant of the icon.
                                    if (progress <= 0) {
                                        if (feedItemHolder.downloadProgress.getVisibility() != View.GONE) {
                                            feedItemHolder.downloadProgress.setVisibility(View.GONE);
                                        }
                                        feedItemHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                        feedItemHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    } else {
                                        // The ring colour is set only when the ring goes from
                                        // hidden to visible, and it stays set across later binds
                                        // of the same view.
                                        if (feedItemHolder.downloadProgress.getVisibility() != View.VISIBLE) {
                                            feedItemHolder.downloadProgress.setVisibility(View.VISIBLE);
                                            feedItemHolder.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                        }
                                        feedItemHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        feedItemHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    }
                                } else if (feedItem.DownloadState == Download.STATE_QUEUED) {
                                    feedItemHolder.downloadIcon.setImageResource(R.drawable.clock_check_outline);
                                    feedItemHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    feedItemHolder.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    feedItemHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                    feedItemHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    feedItemHolder.downloadProgress.setVisibility(View.GONE);
                                }
                                feedItemHolder.downloadIcon.setVisibility(View.VISIBLE);
                                feedItemHolder.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                feedItemHolder.downloadWrap.setVisibility(View.GONE);
                                feedItemHolder.downloadIcon.setVisibility(View.GONE);
                                feedItemHolder.downloadProgress.setVisibility(View.GONE);
                            }
                        }

                        if (feedItemHolder.podcastLayout != null && feedItemHolder.podcastTextView != null) {
                            if (feedItem.getEnclosureLink() != null) {
                                // An enclosure with no duration leaves the text empty, and
                                // DurationFormatter gets the duration in the same units that are
                                // stored on the item.
                                feedItemHolder.podcastLayout.setVisibility(View.VISIBLE);
                                // An enclosure without a duration shows no time.
                                feedItemHolder.podcastTextView.setText(feedItem.getEnclosureDuration() == null ? "" : DurationFormatter.format(feedItem.getEnclosureDuration().intValue()));
                            } else {
                                feedItemHolder.podcastLayout.setVisibility(View.GONE);
                            }
                        }

                        // Tablets scale every text size by 1.2, so the title goes from 17 to 20.4
                        // dip; because the sizes are given in dip, the system font-size setting
                        // does not change them.
                        float fontScale = 1f;
                        if (context.getResources().getBoolean(R.bool.is_tablet)) {
                            fontScale = 1.2f;
                        }

                        if (feedItemHolder.snippetView != null) {
                            // ClassicSimple hides the snippet, ClassicRich shows it, and any other
                            // style hides it as well.
                            if (context.settings.getClassicStyle() == AppSettings.ClassicStyle.ClassicSimple) {
                                feedItemHolder.snippetView.setVisibility(View.GONE);
                            } else if (context.settings.getClassicStyle() == AppSettings.ClassicStyle.ClassicRich) {
                                feedItemHolder.snippetView.setVisibility(View.VISIBLE);
                            } else {
                                if (listLayoutId == R.layout.feeditem_list_item_classic_mg_card_light
                                        && (feedItem.getThumbnailMD5() != null || feedItemHolder.thumbView.getVisibility() == View.VISIBLE)) {
                                    feedItemHolder.snippetView.setVisibility(View.GONE);
                                } else {
                                    feedItemHolder.snippetView.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (feedItemHolder.articleIcon != null) {
                            // The article icon is shown, in its red variant, only while the
                            // article download is pending; completed and every other status hide
                            // it.
                            if (feedItem.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
                                feedItemHolder.articleIcon.setVisibility(View.GONE);
                            } else if (feedItem.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                feedItemHolder.articleIcon.setImageResource(R.drawable.article_red);
                                feedItemHolder.articleIcon.setVisibility(View.VISIBLE);
                            } else {
                                feedItemHolder.articleIcon.setVisibility(View.GONE);
                            }
                        }

                        if (feedItemHolder.titleView != null) {
                            feedItemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * fontScale);

                            if (feedItemHolder.subtitleView != null) {
                                feedItemHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * fontScale);
                            }
                            if (feedItemHolder.snippetView != null) {
                                feedItemHolder.snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * fontScale);
                            }
                            if (feedItemHolder.pubDateView != null) {
                                feedItemHolder.pubDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * fontScale);
                            }
                            if (feedItemHolder.podcastTextView != null) {
                                feedItemHolder.podcastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * fontScale);
                            }
                        }

                        // Read state and the row's views go to the theme manager, which styles
                        // them for the display mode; the three slots this row does not fill are
                        // passed as null.
                        context.themeManager.applyItemStyle(feedItem.getIsRead(),
                                feedItemHolder.titleView, feedItemHolder.pubDateView, feedItemHolder.snippetView,
                                feedItemHolder.podcastTextView, feedItemHolder.subtitleView,
                                null, null, null,
                                feedItemHolder.cardView, feedItemHolder.frameLayout, displayMode);
                    } else {
                        // Compact rows colour the title with the dark theme's title colour when
                        // unread and its footer colour when read.
                        if (feedItemHolder.titleView != null) {
                            feedItemHolder.titleView.setText(feedItem.getTitle());
                            feedItemHolder.titleView.setVisibility(View.VISIBLE);

                            if (!feedItem.getIsRead()) {
                                feedItemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                            } else {
                                feedItemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                            }
                        }
                    }

                    // The star is applied again after both branches, so compact rows, which skip
                    // the first pass, get it too.
                    if (feedItemHolder.starIcon != null) {
                        if (feedItem.getIsStar()) {
                            feedItemHolder.starIcon.setVisibility(View.VISIBLE);
                            feedItemHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                        } else {
                            feedItemHolder.starIcon.setVisibility(View.GONE);
                        }
                    }

                    if (feedItemHolder.mediaInfoLayout != null) {
                        // Media info appears only for items with an enclosure whose thumbnail is
                        // visible, since it sits over the thumbnail; the duration text is hidden
                        // unless the duration is positive.
                        if (feedItem.getEnclosureLink() == null || feedItemHolder.thumbView.getVisibility() != View.VISIBLE) {
                            feedItemHolder.mediaInfoLayout.setVisibility(View.GONE);
                        } else {
                            feedItemHolder.mediaInfoLayout.setVisibility(View.VISIBLE);

                            if (feedItem.getEnclosureDuration() == null || feedItem.getEnclosureDuration().intValue() <= 0) {
                                feedItemHolder.mediaInfoText.setVisibility(View.GONE);
                            } else {
                                feedItemHolder.mediaInfoText.setVisibility(View.VISIBLE);
                                feedItemHolder.mediaInfoText.setText(DurationFormatter.format(feedItem.getEnclosureDuration().intValue()));
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Counts dp rather than pixels, and is converted together with the action bar height
        // below.
        int statusBarHeight = 0;
        if (withStatusBar) {
            statusBarHeight += 46;
        }
        View view;
        switch (viewType) {
            case -2:
                // Landscape headers are 48 dp plus the status bar allowance; e.g. at density 2.0
                // with a status bar, (48 + 46) x 2 = 188 px, and topInset is then added to the row
                // height but not to its minimum height.
                int actionbarHeight = DensityUtils.dpToPx(context, (48 + statusBarHeight));
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.actionbar_adapter_item, parent, false);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actionbarHeight + topInset));
                view.setMinimumHeight(actionbarHeight);
                return new ActionBarViewHolder(view);
            case -1:
                // Portrait headers use 56 dp instead, so at density 2.0 with a status bar the
                // height is (56 + 46) x 2 = 204 px plus topInset.
                int portraitActionbarHeight = DensityUtils.dpToPx(context, (56 + statusBarHeight));
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.actionbar_adapter_item, parent, false);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, portraitActionbarHeight + topInset));
                view.setMinimumHeight(portraitActionbarHeight);
                return new ActionBarViewHolder(view);
            case 0:
                // The ad view comes from AdHelper and is filled with an ad later, by a loader in
                // onBindViewHolder.
                View adView = AdHelper.createAdView(context);
                return new FeedItemAdapter.AdViewHolder(adView);
            case 31:
            case 1:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                // All list-layout types share one layout; the progress bar, when the layout has
                // one, is tinted once here with SRC_IN rather than on every bind.
                view = LayoutInflater.from(parent.getContext())
                        .inflate(listLayoutId, parent, false);

                FeedItemViewHolder holder = new FeedItemViewHolder(view);
                if (holder.progressBar != null) {
                    holder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                }
                return holder;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30:
                // All card types share the card layout, which needs a cardLayoutId other than -1;
                // getItemViewType only produces these types in that case.
                View cardView = LayoutInflater.from(parent.getContext())
                        .inflate(cardLayoutId, parent, false);

                FeedItemViewHolder cardHolder = new FeedItemViewHolder(cardView);
                if (cardHolder.progressBar != null) {
                    cardHolder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                }
                return cardHolder;

        }
        return null;
    }

    /**
     * Returns the held list itself rather than a copy, so changes made through it send no
     * notifications to the RecyclerView.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Each view is looked up by id, and one that the inflated layout does not contain stays null,
     * which is why every bind step checks its view for null first.
     */
    public static class FeedItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout subtitleLayout;
        public LinearLayout mediaInfoLayout;
        public TextView mediaInfoText;
        public ImageView downloadIcon;
        public RelativeLayout downloadWrap;
        public TextView commentsView;
        public ImageView commentsIcon;
        public FrameLayout selectableFrame;
        public SimpleDraweeView subtitleIcon;
        public TextView podcastTextView;
        public TextView snippetView;
        public SimpleDraweeView thumbView;
        public SimpleDraweeView thumb1View;
        public SimpleDraweeView thumb2View;
        public ImageView starIcon;
        public ImageView podcastIcon;
        public ImageView articleIcon;
        public TextView pubDateView;
        public ProgressBar progressBar;
        public LinearLayout podcastLayout;
        public LinearLayout contentLayout;
        public MaterialCardView cardView;
        public RelativeLayout frameLayout;
        public ImageView playingIcon;
        public AnimationDrawable playingAnimation;
        public ImageView pauseIcon;
        public CircularProgressIndicator downloadProgress;

        public FeedItemViewHolder(View view) {
            super(view);

            downloadWrap = (RelativeLayout) view.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = (CircularProgressIndicator) view.findViewById(R.id.exo_media_player_download_progress);
            downloadIcon = (ImageView) view.findViewById(R.id.exo_media_player_download);
            mediaInfoLayout = (LinearLayout) view.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = (TextView) view.findViewById(R.id.feeditem_item_media_info_text);
            snippetView = (TextView) view.findViewById(R.id.feeditem_item_snippet);
            this.titleView = (TextView) view.findViewById(R.id.feeditem_item_title);
            this.subtitleView = (TextView) view.findViewById(R.id.feeditem_item_subtitle);
            this.pubDateView = (TextView) view.findViewById(R.id.feeditem_item_pubdate);
            this.podcastTextView = (TextView) view.findViewById(R.id.feeditem_item_podcasttxt);
            this.selectableFrame = (FrameLayout) view.findViewById(R.id.selectableItem);
            starIcon = (ImageView) view.findViewById(R.id.feeditem_item_star);
            podcastIcon = (ImageView) view.findViewById(R.id.feeditem_item_podcast);
            articleIcon = (ImageView) view.findViewById(R.id.feeditem_item_article);
            progressBar = (ProgressBar) view.findViewById(R.id.feeditem_item_progressbar);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.feeditem_item_thumb);
            thumb1View = (SimpleDraweeView) view.findViewById(R.id.feeditem_item_thumb1);
            thumb2View = (SimpleDraweeView) view.findViewById(R.id.feeditem_item_thumb2);
            this.contentLayout = (LinearLayout) view.findViewById(R.id.feeditem_item_content);
            this.podcastLayout = (LinearLayout) view.findViewById(R.id.feeditem_item_podcast_layout);
            commentsView = (TextView) view.findViewById(R.id.feeditem_item_comments);
            commentsIcon = (ImageView) view.findViewById(R.id.feeditem_item_comments_icon);
            subtitleIcon = (SimpleDraweeView) view.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = (LinearLayout) view.findViewById(R.id.feeditem_item_subtitle_layout);
            cardView = (MaterialCardView) view.findViewById(R.id.feeditem_item_cardview);
            this.frameLayout = (RelativeLayout) view.findViewById(R.id.feeditem_item_frame);


            // The playing icon's background must be an AnimationDrawable; without the icon the
            // animation field stays null, and binding touches it only when the icon exists.
            playingIcon = (ImageView) view.findViewById(R.id.exo_media_player_playing);
            if (playingIcon != null) {
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            }
            pauseIcon = (ImageView) view.findViewById(R.id.exo_media_player_pause);

        }
    }

    /**
     * adViewLayout is the container that the ad loaders fill in onBindViewHolder.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout adRoot;
        public RelativeLayout adViewLayout;

        public AdViewHolder(View view) {
            super(view);
            adViewLayout = (RelativeLayout) view.findViewById(R.id.ad_view_layout);
            adRoot = (LinearLayout) view.findViewById(R.id.ad_root);
        }
    }

    /**
     * Holds no views, because the header row only occupies the height set in onCreateViewHolder
     * and is never bound.
     */
    public static class ActionBarViewHolder extends RecyclerView.ViewHolder {
        public ActionBarViewHolder(View view) {
            super(view);
        }
    }
}
