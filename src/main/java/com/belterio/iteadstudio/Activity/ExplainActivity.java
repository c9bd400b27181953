/*
 * Shows an instruction screen in a dialog-sized window, with a next button that opens
 * MyMainActivity. On touch-down the button swaps to its pressed image, vibrates, sets the static
 * validate flag and starts MyMainActivity. On touch-up it restores the normal image. The window is
 * sized the same way as in AddDeviceActivity: five sixths of the width and two thirds of the
 * height.
 */
package com.belterio.iteadstudio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterio.iteadstudio.util.Help;

public class ExplainActivity extends Activity {
	//获取填写连接 下一步按钮
	private ImageView ExplainView;
	private TextView title_paired_devices;
	/**
	 * Static and set to true just before MyMainActivity is started, so it stays true for the rest
	 * of the process.
	 */
	public static boolean validate = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.explain);
		title_paired_devices = (TextView) findViewById(R.id.title_paired_devices);
		// Adds four trailing spaces to whatever title text the layout already holds.
		title_paired_devices.append("    ");
		// 获取连接 下一步按钮的id
		ExplainView = (ImageView) findViewById(R.id.button_next);
		imageClassListener imageclasslistener = new imageClassListener();
		// 点击事件设置
		ExplainView.setOnClickListener(imageclasslistener);
		// 按键按下的时间设置
		ExplainView.setOnTouchListener(imageclasslistener);

		WindowManager.LayoutParams params = getWindow().getAttributes();

		// 获取屏幕分辨率
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;

		Log.i("打印分辨率", "width" + width + "height" + height);

		// On a 1080x1920 screen this gives a 900x1280 window; each dimension is divided first, so
		// the remainder is dropped.
		params.height = (height / 3) * 2;
		params.width = (width / 6) * 5;

		getWindow().setAttributes(params);
	}

	// 无论点击事件还是按下事件监听器
	class imageClassListener implements OnTouchListener, OnClickListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.button_next) {

				// The activity is not finished here, so it stays on the back stack, and each
				// touch-down starts another MyMainActivity.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ExplainView.setImageResource(R.drawable.nexta);
					Help.TipHelper.Vibrate(ExplainActivity.this, 50);
					validate = true;
					Intent intent = new Intent();
					intent.setClass(ExplainActivity.this,
							MyMainActivity.class);
					startActivity(intent);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

					ExplainView.setImageResource(R.drawable.next);
				}
			}
			// Returning false lets the view's default handling and the empty onClick still run.
			return false;
		}

		@Override
		public void onClick(View v) {

		}

	}

}
