package com.welvobex.secmobi.activity;

import android.app.Activity;

/**
 * Base of the entrance screen. A plain framework Activity: the entrance uses request codes wider
 * than 16 bits (137567, 337788), which only the framework Activity accepts.
 */
public class BaseActivity extends Activity {
}
