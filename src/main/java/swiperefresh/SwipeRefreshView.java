package swiperefresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh listener type that the forum lists implement; it is SwipeRefreshLayout's
 * own listener, so MultiSwipeRefreshLayout calls onRefresh() when the user pulls.
 */
public interface SwipeRefreshView {
	interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
	}
}
