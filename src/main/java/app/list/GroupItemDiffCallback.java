/*
 * Lets DiffUtil match ExploreFragment group rows by groupId while treating every matched pair as
 * unchanged. A diff therefore produces only inserts, removes and moves, never rebinds of rows that
 * stayed.
 */
package app.list;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.ExploreFragment.GroupItem;

import java.util.List;

public class GroupItemDiffCallback extends DiffUtil.Callback {
    public List<GroupItem> newList;
    public List<GroupItem> oldList;

    public GroupItemDiffCallback(List<GroupItem> newList, List<GroupItem> oldList) {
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

        // A group missing its sources or its groupId never matches anything, even an entry with
        // the same groupId, so it is removed and reinserted.
        if (oldItem.sources == null || newItem.sources == null || oldItem.groupId == null || newItem.groupId == null) {
            return false;
        }

        return oldItem.groupId.equals(newItem.groupId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Returning true for every pair means edits inside a group whose groupId stays the same
        // are not redrawn by this diff.
        return true;
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
