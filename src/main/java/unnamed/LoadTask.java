package unnamed;

/**
 * Opens a resource and shows it in a text viewer; run in its own thread.
 */
final class LoadTask implements Runnable {
	private TextViewer viewer;
	/**
	 * A name without a leading '/' is looked up relative to this class's package.
	 */
	private String name;

	/**
	 * @param viewer viewer to show the text in
	 * @param name resource path
	 */
	LoadTask(TextViewer viewer, String name) {
		this.viewer = viewer;
		this.name = name;
	}

	public void run() {
		// A missing resource gives a null stream, which the viewer opens as an empty text.
		TextViewer.openFromStream(viewer, getClass().getResourceAsStream(name), null, false);
	}
}
