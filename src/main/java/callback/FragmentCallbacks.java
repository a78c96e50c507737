package callback;

/**
 * A screen that handles the Back key itself; MainActivity asks it first.
 */
public interface FragmentCallbacks {
	/** True when the screen used the key (e.g. went back in its own history). */
	boolean onBackPressed();
}
