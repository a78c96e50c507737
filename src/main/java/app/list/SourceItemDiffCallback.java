/*
 * Diffs HomeFragment source rows by position for DiffUtil. Rows match by sourceId and count as
 * unchanged while their title and sortOrder are equal.
 */
package app.list;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment.SourceItem;

import java.util.List;
import java.util.Objects;

public class SourceItemDiffCallback extends DiffUtil.Callback {
    public List<SourceItem> newList;
    public List<SourceItem> oldList;

    public SourceItemDiffCallback(List<SourceItem> newList, List<SourceItem> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        // A null new list counts as size 0, so DiffUtil reports every old row as removed and never
        // indexes into newList.
        if (newList == null) return 0;
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        var oldItem = oldList.get(oldItemPosition);
        var newItem = newList.get(newItemPosition);
        if (oldItem == null && newItem == null) {
            return true;
        }

        if (oldList.get(oldItemPosition) == null || newList.get(newItemPosition) == null) {
            return false;
        }

        if (oldItem == newItem) {
            return true;
        }

        // A source missing its iconUrl or its sourceId never matches another source, even one with
        // the same sourceId.
        if (oldItem.iconUrl == null || newItem.iconUrl == null || oldItem.sourceId == null || newItem.sourceId == null) {
            return false;
        }

        return oldItem.sourceId.equals(newItem.sourceId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        var oldItem = oldList.get(oldItemPosition);
        var newItem = newList.get(newItemPosition);
        // A null item reports unchanged, so that row is never rebound. A title that is null on one
        // side only is a change.
        if (oldItem == null || newItem == null) {
            return true;
        }

        // Only title and sortOrder decide a rebind. For example, a changed iconUrl with the same
        // sourceId, title and sortOrder leaves the row as it was.
        return Objects.equals(oldItem.title, newItem.title) && oldItem.sortOrder == newItem.sortOrder;
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The default null payload means a changed row is rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
