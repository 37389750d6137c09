/*
 * Streams the source into one archive entry whose name drops the source's folders. An existing
 * dest is truncated, both streams close on any exit, and I/O errors propagate to the caller.
 */
package com.pelrimex.travellogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs one file into a zip archive, as GenerateKML needs to turn its KML into a KMZ.
 */
public class ZipUtils {

	/**
	 * Writes dest as a zip archive holding the file src under its own name.
	 */
	public static void zip(String src, String dest) throws Exception {
		File file = new File(src);
		try (FileInputStream in = new FileInputStream(file);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
			out.putNextEntry(new ZipEntry(file.getName()));
			byte[] buffer = new byte[4096];
			int length;
			// Copies 4096 bytes at a time, so a 10,000-byte file takes writes of 4096, 4096 and
			// 1808.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.closeEntry();
		}
	}
}
