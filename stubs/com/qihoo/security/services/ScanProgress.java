// Stand-in for the 360 antivirus SDK's scan progress bean.
package com.qihoo.security.services;

public class ScanProgress {
	/** 0..100 */
	public int percent;
	/** Result of the file just scanned. */
	public ScanResult result;
}
