// Stand-in for the vendor SDK's native library LibSecurePortal: appends log lines to the core log
// file vpncore.log in the app's log folder (GlobalApp.log_path), kept to 1 MiB with one backup vpncore.log.1 (as SPLogUtil keeps it).
package com.secure.sportal.jni;

import com.freerdp.freerdpcore.application.GlobalApp;

import java.io.File;
import java.io.FileOutputStream;

public class LibSecurePortal {
	private static final long MAX_SIZE = 1024 * 1024;

	public static synchronized void nativeLogWrite(byte[] buf, int len) {
		String dir = GlobalApp.log_path;
		if (dir == null || dir.length() == 0)
			return;
		try {
			File log = new File(dir, "vpncore.log");
			log.getParentFile().mkdirs();
			if (log.length() > MAX_SIZE) {
				File backup = new File(dir, "vpncore.log.1");
				backup.delete();
				log.renameTo(backup);
			}
			FileOutputStream out = new FileOutputStream(log, true);
			out.write(buf, 0, len);
			out.write('\n');
			out.close();
		} catch (Exception e) {
		}
	}
}
