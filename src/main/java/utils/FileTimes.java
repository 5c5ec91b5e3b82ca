package utils;

import java.io.File;

/**
 * Modification times of document folders, which the inbox sorts by and shows.
 */
public class FileTimes {

	/**
	 * Milliseconds since the epoch; 0 for a file that does not exist.
	 */
	public static long lastModified(File f) {
		return f.lastModified();
	}
}
