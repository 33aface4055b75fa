package update.download.settings;

/** Where downloads go: a folder of this name in the app's external storage. */
public class DownloadSettings {
	/**
	 * Passed to getExternalFilesDir; null there means the external files root itself.
	 */
	public static String downloadDir;
}
