/*
 * Diffs HomeFragment rows for HomeListAdapter2.replaceItems. Identity goes by the header flag and
 * the id. Contents go by expanded state, header flag, id, subtitle, title and image URLs, so a
 * change in any of these rebinds the row.
 */
package app.list;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment.HomeItem;

import java.util.List;
import java.util.Objects;

public class HomeItemDiffCallback extends DiffUtil.Callback {
    public List<HomeItem> newList;
    public List<HomeItem> oldList;

    public HomeItemDiffCallback(List<HomeItem> newList, List<HomeItem> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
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

        // Any two headers match whatever their ids, so a header row stays in place; a header never
        // matches a non-header.
        if (oldItem.header && newItem.header) {
            return true;
        }

        if (oldItem.header || newItem.header) {
            return false;
        }

        // Only reached for two non-header items. The ids are compared with equals, that is by
        // value and not by reference.
        return (oldItem.id.equals(newItem.id));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        var oldItem  = oldList.get(oldItemPosition);
        var newItem  = newList.get(newItemPosition);
        // A change in expanded state alone is enough to rebind a row.
        if (oldItem.expanded != newItem.expanded || oldItem.header != newItem.header) {
            return false;
        }

        if (!oldItem.header && !newItem.header && !oldItem.id.equals(newItem.id)) {
            return false;
        }

        // Together, the three subtitle checks require both subtitles to be null or both to be
        // equal, the same as Objects.equals. For example, "3" against null counts as a change.
        if (oldItem.subtitle != null && newItem.subtitle != null && !oldItem.subtitle.equals(newItem.subtitle)) {
            return false;
        }

        if (oldItem.subtitle == null && newItem.subtitle != null) {
            return false;
        }

        if (oldItem.subtitle != null && newItem.subtitle == null) {
            return false;
        }

        // Titles and images count too.
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
