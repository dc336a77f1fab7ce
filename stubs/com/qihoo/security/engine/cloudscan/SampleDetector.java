// Stand-in for the 360 antivirus SDK's database loader: unpacks the virus-database zip
// (files/avedb.zip written by UpdateCommand) into the directory DeepScanService reads.
package com.qihoo.security.engine.cloudscan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SampleDetector {
	/** Returns the number of files unpacked, -1 on error. The tag names the database vendor. */
	public static long OpenDatabase(String zipPath, String dbDir, String tag) {
		long count = 0;
		byte[] buf = new byte[8192];
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				FileOutputStream out = new FileOutputStream(new File(dbDir, new File(entry.getName()).getName()));
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				out.close();
				count++;
			}
			in.close();
		} catch (IOException e) {
			return -1;
		}
		return count;
	}
}
