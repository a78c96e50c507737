/*
 * Compares an old and a new FeedItem list by position for DiffUtil. DiffUtil reads both sizes,
 * matches rows by feed item id in areItemsTheSame, and calls areContentsTheSame only for matched
 * pairs to decide whether a row must be rebound.
 */
package app.list;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

public class FeedItemDiffCallback extends DiffUtil.Callback {
    public List<FeedItem> newItems;
    public List<FeedItem> oldItems;
    public ApplicationContext appContext;
    /**
     * Passed through to FeedItem.compare. It starts false, and because it is public it can be set
     * before the diff runs.
     */
    public boolean compareFlag;

    public FeedItemDiffCallback(ApplicationContext applicationContext, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
        compareFlag = false;
        appContext = applicationContext;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Two null entries count as the same row, so null placeholders at both positions stay in
        // place instead of being removed and reinserted.
        if (oldItems.get(oldItemPosition) == null && newItems.get(newItemPosition) == null) {
            return true;
        }

        if (oldItems.get(oldItemPosition) == null || newItems.get(newItemPosition) == null) {
            return false;
        }

        return (oldItems.get(oldItemPosition).getFeedItemId().equals(newItems.get(newItemPosition).getFeedItemId()));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // A null on either side reports the row as unchanged, so FeedItem.compare is only called
        // with two non-null items.
        if (oldItems.get(oldItemPosition) == null || newItems.get(newItemPosition) == null) {
            return true;
        }

        return oldItems.get(oldItemPosition).compare(newItems.get(newItemPosition), compareFlag, appContext);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
