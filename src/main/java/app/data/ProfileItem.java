package app.data;

/**
 * One label/value row of a profile or of the statistics.
 */
public class ProfileItem {
	public String label;
	public String value;
}
