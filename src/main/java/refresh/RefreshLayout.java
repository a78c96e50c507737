package refresh;

/**
 * The pull-to-refresh listener type that the web page implements; MultiSwipeRefreshLayout calls
 * onRefreshRequested() when the user pulls.
 */
public interface RefreshLayout {
	interface RefreshListener {
		void onRefreshRequested();
	}
}
