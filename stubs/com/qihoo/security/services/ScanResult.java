// Stand-in for the 360 antivirus SDK's scan result bean: only the fields the app reads.
package com.qihoo.security.services;

public class ScanResult {
	/** 0 = clean; other values as listed in VirusInfo.getRiskClassText (800 = trojan). */
	public int riskClass;
	/** DeepScanService.STATE_DONE (127) once the file has its verdict. */
	public int state;
	public FileInfo fileInfo = new FileInfo();

	public static class FileInfo {
		public String filePath;
		public String trojanName = "";
		public ApkInfo apkInfo;
	}

	public static class ApkInfo {
		public boolean isInstalled;
		public String packageName;
	}
}
