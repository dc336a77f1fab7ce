// Stand-in for the 360 SDK's native library loader. The stand-in engine is plain Java and ships no
// native library, so loading one that is absent just returns false.
package com.qihoo360.common.utils;

import android.content.Context;

public class NativeLoader {
	public static boolean load(Context context, String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
