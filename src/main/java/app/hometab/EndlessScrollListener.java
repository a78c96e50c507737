package app.hometab;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore with the next page once the last visible item is within visibleThreshold of the
 * end. Only one load is pending at a time.
 */
abstract public class EndlessScrollListener extends RecyclerView.OnScrollListener {
   
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public int visibleThreshold = 5;
    
    // The current page index, passed to onLoadMore
    public int currentPage = 1;
    
    // The total number of items in the dataset after the last load
    public int previousTotal = 0;
    
    // True if we are still waiting for the last set of data to load.
    public boolean loading = true;
    
    public int visibleItemCount;
	public int totalItemCount;
	public int firstVisiblePosition;

  	public LinearLayoutManager layoutManager;
	
    public EndlessScrollListener(LinearLayoutManager layoutManager) {
    	this.layoutManager = layoutManager;
    }

    /**
     * currentPage is not reset. loading becomes false, so the next scroll near the end loads at
     * once.
     */
    public void reset() {
		this.previousTotal = 0;
		this.loading = false;
    }
    
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
		super.onScrolled(view, dx, dy);
	
        if (layoutManager == null) {
        	return;
        }
        
        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

		// loading stays true until the item count grows past previousTotal. A load that adds
		// nothing blocks further loads until reset.
		if (loading) {
			if (totalItemCount > previousTotal) {
		        loading = false;
		        previousTotal = totalItemCount;
	        }
        }
		// Example: with 40 items, 10 visible and the first at 26, 30 <= 31, so the next page is
		// requested.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisiblePosition + visibleThreshold)) {
        	// End has been reached
            currentPage++;
            
            onLoadMore(currentPage);
            
            loading = true;
        }
		
    } 

  	public abstract void onLoadMore(int page);
}
