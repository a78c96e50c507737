/*
 * Compares an old and a new list of home items for DiffUtil. Two entries count as the same item
 * when both are null, when they are the same object, or when both have a non-null type and equal
 * non-null keys. Every matched pair is treated as having unchanged contents.
 */
package app.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment2.HomeItem;

import java.util.List;

public class DiffCallback extends DiffUtil.Callback {

    public List<HomeItem> oldItems;
    public List<HomeItem> newItems;

    /**
     * Takes the new list first and the old list second, the reverse of the field order.
     */
    public DiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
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
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return true;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        HomeItem oldItem = oldItems.get(oldItemPosition);
        HomeItem newItem = newItems.get(newItemPosition);

        if (oldItem == null && newItem == null) {
            return true;
        }

        // Reached only when at most one entry is null, so one null against a non-null entry is a
        // mismatch.
        if (oldItems.get(oldItemPosition) == null || newItems.get(newItemPosition) == null) {
            return false;
        }

        if (oldItem == newItem) {
            return true;
        }

        if (oldItem.type == null || newItem.type == null) {
            return false;
        }

        if (oldItem.key != null && newItem.key != null && oldItem.key.equals(newItem.key)) {
            return true;
        }
        return false;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
