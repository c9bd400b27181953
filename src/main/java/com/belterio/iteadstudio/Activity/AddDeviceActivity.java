/*
 * Lets the user name a new device and choose its type in a dialog-sized window, then moves on to
 * ExplainActivity. The spinner listener records the type in the static typedistinguish flag. The
 * button listener acts on the touch-down event, not on click. If the name is not empty it stores
 * it in MyMainActivity.deviceName, vibrates, opens ExplainActivity and closes this screen;
 * otherwise it shows a toast. The window is shrunk to about five sixths of the screen width and
 * two thirds of its height.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.belterio.iteadstudio.util.Help;

public class AddDeviceActivity extends Activity{

	private Spinner selectSpinner;
	/**
	 * Static so the choice outlives this activity; it is true only while the second spinner entry
	 * is selected.
	 */
	public static boolean typedistinguish=false;
	private ArrayAdapter<String> adapterType;
	private ImageView nextImageView;
	private static EditText Device_editText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         getWindow().setFormat(PixelFormat.RGBA_8888);  
	        // Android requires window features to be requested before setContentView, so this call
	        // must stay above it.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);  
	     
	   
		
		
		setContentView(R.layout.adddevice_name);
		Device_editText=(EditText)findViewById(R.id.Device_editText);
		selectSpinner=(Spinner)findViewById(R.id.SelectSpinner);
		// The order of this array fixes the spinner positions: 0 is the switch and 1 is the
		// socket, which is what the position check in SpinnerSelectedListener relies on.
		String[] type=new String[]{getResources().getString(R.string.Intelligent_switch),getResources().getString(R.string.Intelligent_socket)};
		adapterType=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, type);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectSpinner.setAdapter(adapterType);
		selectSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		nextImageView=(ImageView)findViewById(R.id.AddButton);
		ImageClassListener imageViewListener=new ImageClassListener();
		nextImageView.setOnClickListener(imageViewListener);
		nextImageView.setOnTouchListener(imageViewListener);
		  WindowManager.LayoutParams params = getWindow().getAttributes();  
		  
	        //获取屏幕分辨率  
	        DisplayMetrics metric = new DisplayMetrics();  
	        getWindowManager().getDefaultDisplay().getMetrics(metric);  
	        int width = metric.widthPixels;  
	        int height = metric.heightPixels;   
	   
	  
	        Log.i("打印分辨率", "width"+width+"height"+height);  

	        // Integer division happens before the multiply. For example, a 1080x1920 screen gives
	        // width 180*5=900 and height 640*2=1280, and a width of 1085 still gives 900.
	        params.height=(height/3)*2;  
	        params.width=(width/6)*5;  
	     
	        getWindow().setAttributes(params); 
	}
	
	class SpinnerSelectedListener implements OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
	     if(position==1)
	         typedistinguish=true;
	     else
	    	 typedistinguish=false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	class ImageClassListener implements OnTouchListener,OnClickListener{

		@Override
		public void onClick(View v) {
	
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.AddButton) {

				// Navigation happens on touch-down, so a press that is dragged off the button
				// still counts.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {	
					nextImageView.setImageResource(R.drawable.nexta);	
					String device_name=Device_editText.getText().toString();
					// Only an empty string is rejected; a name of spaces passes.
					if(device_name.length()>0)
					{
					Intent it=new Intent(AddDeviceActivity.this,ExplainActivity.class);
					Help.TipHelper.Vibrate(AddDeviceActivity.this, 50);
					MyMainActivity.deviceName=device_name;
					startActivity(it);
					// Finishing removes this screen from the back stack, so Back from the next
					// screen does not return here.
					finish();
					}
					else
					{
						Toast.makeText(AddDeviceActivity.this,R.string.Cannot_Null, Toast.LENGTH_SHORT).show();
					}
				} 
				if (event.getAction() == MotionEvent.ACTION_UP) {
					

					nextImageView.setImageResource(R.drawable.next);
				}
			}
			
			// Returning false leaves the event to the view's normal handling, so onClick still
			// runs, though it does nothing.
			return false;
		}
		
	}
}
