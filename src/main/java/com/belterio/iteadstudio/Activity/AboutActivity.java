/*
 * Shows the about layout full-window without a title bar, with the window surface set to 32-bit
 * RGBA.
 */
package com.belterio.iteadstudio.Activity;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.belterio.iteadstudio.R;

/**
 * Opened by the about icon of MyMainActivity; shows the about layout.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature has to run before setContentView, which would otherwise make it
		// throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
	}
}
