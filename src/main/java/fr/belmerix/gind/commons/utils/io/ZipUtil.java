/*
 * Unpacks a ZipFile onto disk, copying each entry's stream to the same relative path under the
 * output folder, and always closes the zip afterwards.
 */
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	// Writes every entry of the zip under outputDir, closes the zip and returns outputDir
	public static File unZip(ZipFile zip, File outputDir) throws Exception {
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(outputDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A zip need not list folder entries before its files, so the parent path is made
				// for every file.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			// The zip is closed even when a copy fails, so callers must not use it after this
			// call.
			zip.close();
		}
		return outputDir;
	}
}
