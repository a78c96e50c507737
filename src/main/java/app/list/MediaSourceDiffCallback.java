/*
 * DiffUtil item callback for MediaSourceFragment sources. Identity is the id plus the order, and
 * contents are the name, enabled flag, type and order.
 */
package app.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.MediaSourceFragment.MediaSource;

import java.util.Objects;

public class MediaSourceDiffCallback extends DiffUtil.ItemCallback<MediaSource> {
    @Override
    public boolean areItemsTheSame(@NonNull MediaSource oldItem, @NonNull MediaSource newItem) {
        if (oldItem == null && newItem == null) {
            return true;
        }

        if (oldItem == null || newItem == null) {
            return false;
        }

        if (oldItem == newItem) {
            return true;
        }

        // A source without a thumbnail or an id never matches another source, so it is removed and
        // reinserted.
        if (oldItem.thumbnail == null || newItem.thumbnail == null || oldItem.id == null || newItem.id == null) {
            return false;
        }

        // Order is part of identity, so giving a source a new order shows up as a removal and an
        // insertion rather than a move.
        return oldItem.id.equals(newItem.id) && newItem.order == oldItem.order;
    }

    @Override
    public boolean areContentsTheSame(@NonNull MediaSource oldItem, @NonNull MediaSource newItem) {
        // Null items report unchanged and are never rebound. A name that is null on one side only
        // is a change.
        if (oldItem == null || newItem == null) {
            return true;
        }

        return Objects.equals(oldItem.name, newItem.name) && oldItem.enabled == newItem.enabled && oldItem.type == newItem.type && oldItem.order == newItem.order;
    }
}
