/*
 * Static file helpers: writing a string as UTF-8, deleting a folder tree, and taking a name's
 * extension.
 */
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	public static void setContents(File file, String contents) throws Exception {
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

	public static void deleteDirectory(File dir) throws Exception {
		// listFiles gives null for a plain file, which ends the recursion. Children go first
		// because a non-empty folder cannot be deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		Files.deleteIfExists(dir.toPath());
	}

	// Part of the file name after its last dot, "" when it has none
	public static String getExtension(String fileName) {
		// getName drops the path first, so "a.v2/readme" gives "" and "x.tar.gz" gives "gz".
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
