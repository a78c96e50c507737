package dialogs;

/**
 * The look of a {@link CustomDialog}.
 */
public enum DialogTheme {
	LIGHT,
	DARK
}
