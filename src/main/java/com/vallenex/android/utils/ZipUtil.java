package com.vallenex.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** MD5 of a file, and unzipping into a folder. */
public class ZipUtil {

	/**
	 * Returns 32 lowercase hex digits. An empty file gives the MD5 of no bytes.
	 */
	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				md.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			// %02x pads each byte to two digits, e.g. 10 becomes "0a", so the result always has 32
			// characters.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static void unzip(File zipFile, File targetDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
				File target = new File(targetDir, entry.getName());
				// Rejects entries whose names climb out of targetDir, such as "../x". The added
				// separator stops a sibling folder like "target2" from passing as a prefix of
				// "target".
				if (!target.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A zip need not list a file's folders before the file, so they are made here.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					// zin.read stops at the end of the current entry.
					for (int n; (n = zin.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
