/*
 * Main screen of the app: it lists stored devices from DeviceDao, links to one Bluetooth peer
 * through BluetoothChatService, and sends and resends byte commands that switch a device or pair a
 * new one. A list tap builds a command into TimelyMessage and starts newTimer, which writes it
 * from a timer thread. The service's messages come back through mHandler on the UI thread, where a
 * reply's device key updates getcount (the keys shown as on) and redraws the list. Pairing starts
 * in onNewIntent, is retried by runnable, and a matching reply inserts the device. The timer tasks
 * and the handler share the static flags, counters and maps below.
 */
package com.belterio.iteadstudio.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belterio.iteadstudio.R;
import com.belterio.iteadstudio.Data.Device;
import com.belterio.iteadstudio.Data.DeviceDao;
import com.belterio.iteadstudio.Data.DeviceDaoImpl;
import com.belterio.iteadstudio.Service.BluetoothChatService;
import com.belterio.iteadstudio.util.Help;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MyMainActivity extends Activity {
	private ImageView iv_more;
	private ProgressBar connProgressBar;
	private ListView lv_linkman = null;
	NotificationManager manager = null;
	/**
	 * updateEditText is the rename field of the context-menu dialog; testEditText is a hidden log
	 * that the handler fills with the hex of sent and received frames.
	 */
	private EditText updateEditText, testEditText;
	private Button hiddenButton;

	// 初始化
	private static int count = 0, sum = 0, selectsum = 0;
	/**
	 * pairaffirm stays true while a pairing reply is awaited and Kindaffirm while a switch reply
	 * is awaited; Sendaffirm false blocks new list taps; Selectaffirm turns true on connect and
	 * false once selectMap is empty.
	 */
	private static boolean pairaffirm = false, Kindaffirm = false,
			Selectaffirm = false, Sendaffirm = true;
	/**
	 * selectCount is the number of positions filled in selectMap, selectCount2 counts positions
	 * still left, and selectcx is the 1-based position being polled.
	 */
	public static int selectCount = 0, selectCount2 = 0, selectcx = 1;

	private ImageView addDeviceView;
	private ImageView abuotImageView;
	private ImageView SearchImageView;
	private ImageView partitionOne, partitionTwo;
	private ImageView bluetoonpilotlamp;
	private Timer peiduiTimer, chongfaTimer, SelectTimer;
	/**
	 * Played when a reply changes the on or off state of a key that is present in selectEx.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Created lazily by showData or showLamp; onCreate's showData(-1) creates it before any other
	 * use.
	 */
	private DeviceDao dao = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	public BluetoothChatService mChatService = null;

	SoundPool soundPool;

	/**
	 * Maps the sound numbers 1 and 2 that playSound accepts to the ids SoundPool returned from
	 * load.
	 */
	HashMap<Integer, Integer> soundPoolMap;

	/**
	 * getcount holds the keys currently on (value always 1); selectMap holds position to key for
	 * keys still to be polled; selectEx holds position to key for all known devices, plus key to
	 * key entries for devices paired in this run.
	 */
	public static Map<Integer, Integer> getcount, selectMap, selectEx;
	/**
	 * Context-menu item ids, matched in onContextItemSelected.
	 */
	private static final int ITEM_MODIFY = Menu.FIRST;
	private static final int ITEM_DELETE = Menu.FIRST + 1;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_FEEDBACK = 6;
	public static final int MESSAGE_SELECT = 7;
	public static final int MESSAGE_CHONGFA = 8;
	public static final int MESSAGE_PEIDUI = 9;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	// Name of the connected device
	static String mConnectedDeviceName = null;
	/**
	 * Becomes the name of the device that a successful pairing reply inserts.
	 */
	public static String deviceName = "";
	/**
	 * The last command written; newTimer writes this same array again on each resend.
	 */
	private static byte[] TimelyMessage = new byte[7];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		// Window features must be requested before setContentView, so this order is required; the
		// custom title layout is installed right after.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mymain);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		// 强制隐藏键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 加载音効
		initSounds();
		lv_linkman = (ListView) findViewById(R.id.devicelistView);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		bluetoonpilotlamp = (ImageView) findViewById(R.id.bluetoonpilotlamp);
		testEditText = (EditText) findViewById(R.id.TesteditTest);
		testEditText.setVisibility(View.GONE);
		hiddenButton = (Button) findViewById(R.id.GoneButton);
		hiddenButton.setVisibility(View.GONE);
		addDeviceView = (ImageView) findViewById(R.id.AddDeviceIamgeview);
		abuotImageView = (ImageView) findViewById(R.id.AboutImageview);
		SearchImageView = (ImageView) findViewById(R.id.SearchImageview);
		connProgressBar = (ProgressBar) findViewById(R.id.connProgressBar);
		partitionOne = (ImageView) findViewById(R.id.PartitionOne);
		partitionTwo = (ImageView) findViewById(R.id.PartitionTwo);
		ImageViewListener iListener = new ImageViewListener();
		addDeviceView.setOnTouchListener(iListener);
		addDeviceView.setOnClickListener(iListener);
		abuotImageView.setOnTouchListener(iListener);
		abuotImageView.setOnClickListener(iListener);
		SearchImageView.setOnTouchListener(iListener);
		SearchImageView.setOnClickListener(iListener);
		testEditText.clearFocus();

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without an adapter the activity finishes before the maps below are created, so none
			// of the Bluetooth paths ever run.
			Toast.makeText(this, R.string.No_connection_to_the_equipment,Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			registerBoradcastReceiver();
			// 配置listview
			lv_linkman.setDivider(null);
			lv_linkman.setOnItemClickListener(itemListener);
			this.registerForContextMenu(lv_linkman);
			showData(-1);
			// The maps are created here, after the list is first shown; the handler, timer tasks
			// and getView all assume they exist. selectMap and selectEx are concurrent because
			// newSelect writes them on a timer thread while the UI thread iterates them.
			getcount = new HashMap<Integer, Integer>();
			selectEx = new ConcurrentHashMap<Integer, Integer>();
			selectMap = new ConcurrentHashMap<Integer, Integer>();
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public void initSounds() {

		// Sound 1 is the effect resource and sound 2 the bird resource; SoundPool loads
		// asynchronously, so a sound played before loading has finished may stay silent.
		mMediaPlayer = MediaPlayer.create(this, R.raw.no);
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100); // MAX__SOUND_STREAMS,第一个参数：同时播放数量,第二个参数：播放流的类型，第三个参数:播放音频质量
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(this, R.raw.effect, 1)); // 第一个参数：Context,第二个参数:资源Id,第三个参数：优先级
		soundPoolMap.put(2, soundPool.load(this, R.raw.bird, 1)); // 第一个参数：Context,第二个参数:资源Id,第三个参数：优先级
	}

	// 退出二次确认
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (return true) and replaced by a dialog: the positive button finishes
		// and restarts the package, and the negative button keeps the app running behind an
		// ongoing notification.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Are_you_sure); // "你确定要离开我们的软件了？"
			builder.setIcon(R.drawable.remind);
			builder.setPositiveButton(R.string.OK,// "确定"
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// finish runs first, then the package restart is requested through
							// ActivityManager.
							finish();
							ActivityManager manager = (ActivityManager) MyMainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
							manager.restartPackage(MyMainActivity.this.getPackageName());
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.Backstage,
					new DialogInterface.OnClickListener() { // "挂在后台"
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									int icon = R.drawable.icon;
									CharSequence tickerText = MyMainActivity.this
											.getResources()
											.getString(
													R.string.ITEAD_Inteliigent_Switch_Control_Center);
									long when = System.currentTimeMillis();
									Notification notification = new Notification(
											icon, tickerText, when);
									Context context = MyMainActivity.this;
									CharSequence contentTitle = MyMainActivity.this
											.getResources()
											.getString(
													R.string.ITEAD_Inteliigent_Switch_Control_Center);
									CharSequence contentText = MyMainActivity.this
											.getResources().getString(
													R.string.Running);
									Intent notificationIntent = new Intent(
											MyMainActivity.this,
											MyMainActivity.class);
									PendingIntent contentIntent = PendingIntent
											.getActivity(MyMainActivity.this,
													0, notificationIntent, 0);
									notification.flags |= Notification.FLAG_AUTO_CANCEL;
									notification.flags |= Notification.FLAG_ONGOING_EVENT;
									// 按后不会消失
									notification.flags |= Notification.FLAG_NO_CLEAR;
									notification.setLatestEventInfo(context,
											contentTitle, contentText,
											contentIntent);
									// Id 1 is fixed, so hiding the app again replaces the same
									// notification rather than adding a second one; its
									// PendingIntent reopens this activity.
									manager.notify(1, notification);
									moveTaskToBack(true);
								}
							});
			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The two items added here are handled by onContextItemSelected.
		menu.setHeaderTitle(R.string.Please_select_the_operating);
		menu.add(0, ITEM_MODIFY, 0, R.string.Edit);
		menu.add(0, ITEM_DELETE, 1, R.string.Delete);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ExplainActivity.validate marks a pending pairing request; it is cleared at the end so a
		// later intent does not start pairing again.
		if (ExplainActivity.validate == true) {
			// The first pairing frame is written here and runnable writes the second; resetting
			// count after StartTime still comes first, because the task's first tick is 600 ms
			// away.
			sendMessage(Help.ParisendMessage());
			pairaffirm = true;
			StartTime(peiduiTimer, runnable);
			count = 0;
			ExplainActivity.validate = false;
		}
	}

	// Button点击监听
	public void MyOnClick(View view) {
		// Clears the hidden log field that the handler appends frames to.
		if (view.getId() == R.id.GoneButton) {
			testEditText.setText("");
		}
	}

	// 通用方法，播放指定id的声音
	public void playSound(int sound, int loop) {
		AudioManager mgr = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume follows the music stream level, for example 5 of 15 gives 0.33 on both channels;
		// any sound number other than 1 or 2 makes the map lookup return null, and unboxing it
		// throws.
		float volume = streamVolumeCurrent / streamVolumeMax;
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1.0f); // 第一个参数:HashMap,第二个参数:左声道音量,第三个参数:右声道,第四个参数:优先级：整型 第五个参数:循环播放次数，0为不循环,
	}

	// 更新ImageView
	private void showLamp(int num) {
		// Rebuilds the list with a fresh adapter so every row's icon is read again from getcount;
		// callers pass -1 so all devices are loaded.
		dao = (dao == null ? new DeviceDaoImpl(this) : dao);
		List<Map<String, String>> data = null;
		if (num <= 0) {
			data = dao.queryAllDevice();
		}
		MyAdapter adapter = new MyAdapter(this, data);
		adapter.notifyDataSetChanged();
		lv_linkman.setAdapter(adapter);
	}

	/**
	 * 数据的初始化显示
	 * 
	 * @param num
	 *            显示的数据条数，如果大于0则显示数量为num,否则显示全部记录
	 */
	private void showData(int num) {
		// A num above 0 limits the list to queryTopN(num); onCreate and every refresh pass -1.
		dao = (dao == null ? new DeviceDaoImpl(this) : dao);
		List<Map<String, String>> data;
		if (num <= 0) {
			data = dao.queryAllDevice();
		} else {
			data = dao.queryTopN(num);
		}
		MyAdapter adapter = new MyAdapter(this, data);
		lv_linkman.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		@SuppressWarnings("deprecation")
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// The buttons are padded from two thirds of the screen width, for example 1080 px gives
		// 720, then (720/3 - 40)/2 - 30 = 70 px.
		int newwidth = (width * 2) / 3;
		SearchImageView.setPadding((newwidth / 3 - 40) / 2 - 30, 0, 0, 0);
		abuotImageView.setPadding(0, 0, (newwidth / 3 - 40) / 2 - 30, 0);
		partitionOne.setPadding((newwidth / 3 - 40) / 2 - 30, 0, 0, 0);
		partitionTwo.setPadding((newwidth / 3 - 40) / 2 - 30, 0, 0, 0);
		// When Bluetooth is off it is switched on directly and setupChat waits for a later onStart
		// that finds it enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		} else {
			if (mChatService == null)
				setupChat();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// mChatService stays null until setupChat has run.
		if (mChatService != null) {
			// The service is restarted only while it reports STATE_NONE.
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				mChatService.start();
			}
		}
	}

	public void toastShow(String text) {
		Toast toast = Toast.makeText(this, text, 1000);
		toast.show();
	}

	private void setupChat() {
		// Initialize the BluetoothChatService to perform bluetoothconnections
		mChatService = new BluetoothChatService(this, mHandler);
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	public void update() {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service is stopped before System.exit ends the process, which also resets every
		// static field for the next launch.
		if (mChatService != null) {
			mChatService.stop();
		}
		System.exit(0);
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only link-loss broadcasts are received; this is registered in onCreate only when an
		// adapter exists.
		myIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	// 广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any dropped ACL link resets the lamp to idle and hides the progress bar, whatever
			// device dropped.
			bluetoonpilotlamp.setImageResource(R.drawable.lanya);
			connProgressBar.setVisibility(View.GONE);
		}
	};

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler is created with the activity on the UI thread, so the timer tasks post
			// MESSAGE_CHONGFA and MESSAGE_PEIDUI here to show their dialogs from that thread.
			switch (msg.what) {
			// 灯泡的变化
			case MESSAGE_STATE_CHANGE:
				// STATE_NONE and STATE_LISTEN show the idle lamp, STATE_CONNECTING shows the
				// progress bar and STATE_CONNECTED shows the connected lamp. Any other value
				// changes nothing.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_NONE:
				case BluetoothChatService.STATE_LISTEN:
					bluetoonpilotlamp.setImageResource(R.drawable.lanya);
					connProgressBar.setVisibility(View.GONE);
					break;
				case BluetoothChatService.STATE_CONNECTING:
					connProgressBar.setVisibility(View.VISIBLE);
					break;
				case BluetoothChatService.STATE_CONNECTED:
					bluetoonpilotlamp.setImageResource(R.drawable.lanyaa);
					connProgressBar.setVisibility(View.GONE);
					break;
				}
				break;
			// 写数据message
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				Calendar calendar = Calendar.getInstance();
				// Calendar.HOUR is the 12-hour field and nothing is zero-padded, so 3:05:09 pm and
				// 42 ms logs as 3:5:9:42: before the hex of the first 7 bytes in red.
				int hh = calendar.get(Calendar.HOUR);
				int nn = calendar.get(Calendar.MINUTE);
				int ss = calendar.get(Calendar.SECOND);
				int mi = calendar.get(Calendar.MILLISECOND);
				testEditText.append("\n");
				testEditText.append(Html.fromHtml(hh + ":" + nn + ":" + ss + ":"
						+ mi + ":" + "     " + "<font color=\"#FF0033\">"
						+ Help.byteToHex(writeBuf, 7) + "</font>"));
				break;
			// 读取设备返回数据message
			case MESSAGE_FEEDBACK:
				// Any reply re-enables list taps; bytes 2 to 4 form the device key, and the frame
				// must hold at least 6 bytes because byte 5 is read below.
				Sendaffirm = true;
				byte[] readBuf = (byte[]) msg.obj;
				Calendar calendar1 = Calendar.getInstance();
				int hh1 = calendar1.get(Calendar.HOUR);
				int nn1 = calendar1.get(Calendar.MINUTE);
				int ss1 = calendar1.get(Calendar.SECOND);
				int mi1 = calendar1.get(Calendar.MILLISECOND);
				testEditText.append("\n");
				testEditText.append(Html.fromHtml(hh1 + ":" + nn1 + ":" + ss1
						+ ":" + mi1 + ":" + "    " + "<font color=\"#00FF33\">"
						+ Help.byteToHex(readBuf, 7) + "</font>"));
				int idkey = Help.IdkeyMemory(readBuf[2], readBuf[3], readBuf[4]);
				Set<?> set = selectEx.entrySet();
				Iterator<?> it = set.iterator();
				int i = 0;
				// Finds the poll position whose key matches the reply; the last match wins,
				// selectsum = 1 restarts the tick count, and selectcx moves past it only while it
				// is below selectCount. With no match i stays 0, and since positions start at 1
				// the removal below takes nothing.
				while (it.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) it
							.next();
					if (entry.getValue() == idkey) {
						if (selectcx < selectCount)
							selectcx = entry.getKey() + 1;
						i = entry.getKey();
						selectsum = 1;
					}
				}
				selectMap.remove(i);
				// Byte 1 selects the reply kind, and Help.checkIdkey checks it together with the
				// key and byte 5 before anything changes.
				if (readBuf[1] == (byte) 0x49) {// pair返回指令若返回值为pair则表示配对成功
					if (Help.checkIdkey(readBuf[1], idkey, readBuf[5]) == true) {
						mHandler.removeCallbacks(runnable);
						// Only a reply that arrives during a pairing adds a device; clearing
						// pairaffirm first stops runnable's resend and keeps MESSAGE_PEIDUI from
						// showing the timeout dialog.
						if (pairaffirm == true) {
							pairaffirm = false;
							// 该idkey已存在时只提示错误，不再添加
							boolean exists = false;
							// Every stored key value is parsed as an int; a key that is already
							// stored shows the failure dialog, whose Retry button reopens
							// AddDeviceActivity.
							List<Map<String, String>> keys = dao.queryAllIdkey();
							outer: for (Map<String, String> map : keys) {
								Set<Map.Entry<String, String>> setmap = map
										.entrySet();
								Iterator<Map.Entry<String, String>> itss = setmap
										.iterator();
								while (itss.hasNext()) {
									Map.Entry<String, String> entry = itss.next();
									if (Integer.parseInt(entry.getValue()) == idkey) {
										AlertDialog dialog = new AlertDialog.Builder(
												MyMainActivity.this)
												.setTitle(R.string.Error_message)
												// 错误提示
												.setMessage(R.string.PairingFailure)
												.setIcon(R.drawable.remind)
												.setPositiveButton(
														R.string.Retry,// 重试
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Intent intent = new Intent(
																		MyMainActivity.this,
																		AddDeviceActivity.class);
																startActivity(intent);
															}
														})
												.setNegativeButton(
														R.string.Cancel,// 取消
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
															}
														}).create();
										dialog.show();
										mHandler.removeCallbacks(runnable);
										exists = true;
										break outer;
									}
								}
							}
							if (!exists) {
								Device device = new Device();
								device.setIdKey(String.valueOf(idkey));
								device.setName(deviceName);
								// Adding key to key in selectEx makes later replies from this
								// device play the state-change sound.
								selectEx.put(idkey, idkey);
								dao.insert(device);
								// When AddDeviceActivity.typedistinguish is set, the key is saved
								// under its own name in the setting preferences, which makes
								// getView draw it as a socket; the flag is then cleared so the
								// next pairing defaults to a switch.
								if (AddDeviceActivity.typedistinguish != false) {
									saveSetting(idkey + "", idkey);
									AddDeviceActivity.typedistinguish = false;
								}
								showData(-1);
								AlertDialog dialog = new AlertDialog.Builder(
										MyMainActivity.this)
										.setTitle(R.string.Reminder)
										// 提醒
										.setMessage(R.string.add_successfully)
										// "添加成功"
										.setIcon(R.drawable.remind)
										.setPositiveButton(R.string.OK,// "确定"
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												}).create();
								dialog.show();
								mHandler.removeCallbacks(runnable);
							}
						}
					}
				} else if (readBuf[1] == (byte) 0x4B) {// K返回打开操作
						// An accepted on reply clears Kindaffirm, which stops newTimer's resends
						// and suppresses the failure dialog. For example, key 1234 that is not yet
						// in getcount plays the sound for each selectEx entry holding 1234, is put
						// in getcount, and its row redraws with the on icon.
						mHandler.removeCallbacks(newTimer);
						if (Help.checkIdkey(readBuf[1], idkey, readBuf[5]) == true) {
							Kindaffirm = false;
							if (!getcount.containsKey(idkey)) {
								Iterator<?> iter = selectEx.entrySet()
										.iterator();
								while (iter.hasNext()) {
									@SuppressWarnings("unchecked")
									Map.Entry<Integer, Integer> entry = (java.util.Map.Entry<Integer, Integer>) iter
											.next();
									int val = entry.getValue();
									if (val == idkey) {
										mMediaPlayer.start();
									}
								}
								getcount.put(idkey, 1);
							}
							showLamp(-1);
						}
					
				} else if (readBuf[1] == (byte) 0x47) {// G返回操作
						// An accepted off reply clears Kindaffirm the same way; the sound plays
						// and the key leaves getcount only if the key was on.
						mHandler.removeCallbacks(newTimer);
						if (Help.checkIdkey(readBuf[1], idkey, readBuf[5]) == true) {
							Kindaffirm = false;
							if (getcount.containsKey(idkey)) {
								getcount.remove(idkey);
								Iterator<?> iter = selectEx.entrySet()
										.iterator();
								while (iter.hasNext()) {
									@SuppressWarnings("unchecked")
									Map.Entry<Integer, Integer> entry = (java.util.Map.Entry<Integer, Integer>) iter
											.next();
									int val = entry.getValue();
									if (val == idkey) {
										mMediaPlayer.start();

									}
								}
							}
							showLamp(-1);
						}
				}
				break;
			// 设备名称
			case MESSAGE_DEVICE_NAME:
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);// 获取连接到的设备名字
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.Connected),// 显示已连接
						Toast.LENGTH_SHORT).show();
				// A new connection starts polling: selectsum = 0 makes newSelect's first tick
				// rebuild selectMap and selectEx from the database, and selectcx goes back to
				// position 1 before that first tick 600 ms later.
				selectsum = 0;
				Selectaffirm = true;
				StartTime(SelectTimer, newSelect);
				selectcx = 1;
				break;
			// Toast提示信息
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			// 控制指令重发失败的提示信息
			case MESSAGE_CHONGFA:
				// The resend-failure dialog appears only while a reply is still awaited, and not
				// on an activity that is finishing, where showing a window can throw.
				if (Kindaffirm == true) {
					if (!MyMainActivity.this.isFinishing()) {
						AlertDialog dialog = new AlertDialog.Builder(
								MyMainActivity.this)
								.setTitle(
										MyMainActivity.this.getResources()
												.getString(
														R.string.Error_message))
								.setMessage(
										MyMainActivity.this.getResources()
												.getString(
														R.string.Send_failed))
								.setIcon(R.drawable.remind)
								.setPositiveButton(
										MyMainActivity.this.getResources()
												.getString(R.string.Cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
												mHandler.removeCallbacks(newTimer);
											}
										}).create();
						dialog.show();
					}
				}
				break;
			// 发送配对指令配对超时的提示
			case MESSAGE_PEIDUI:
				// The timeout dialog appears only if no accepted pairing reply has cleared
				// pairaffirm.
				if (pairaffirm == true) {
					AlertDialog dialog = new AlertDialog.Builder(
							MyMainActivity.this)
							.setTitle(R.string.Error_message)// "错误提示"
							.setMessage(R.string.Pairing_failed)// "配对超时.请检查"
							.setIcon(R.drawable.remind)
							.setPositiveButton(R.string.Cancel,
							// 取消指令
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											mHandler.removeCallbacks(newTimer);
										}
									}).create();
					dialog.show();
				}
				break;

			}

		}

	};

	// 轮询已保存设备的选择器
	final TimerTask newSelect = new TimerTask() {
		public void run() {
			if (selectsum == 0) {
				selectCount2 = 0;
				selectCount = 0;
				List<Map<String, String>> key = dao.queryAllIdkey();
				for (Map<String, String> m : key) {
					Set<Map.Entry<String, String>> setm = m.entrySet();
					Iterator<Map.Entry<String, String>> itt = setm.iterator();
					while (itt.hasNext()) {
						Map.Entry<String, String> entry = itt.next();
						selectCount++;
						selectCount2++;
						selectMap.put(selectCount,
								Integer.parseInt(entry.getValue()));
						selectEx.put(selectCount,
								Integer.parseInt(entry.getValue()));
					}
				}
			}
			// selectsum counts ticks on position selectcx: it goes 1, 2, 3, and on the tick that
			// finds 3 the position is removed, selectcx advances (never past selectCount) and the
			// count restarts at 1. A rebuild happens only when selectsum is 0 at the start of a
			// tick.
			if (selectMap.size() != 0) {
				if (selectsum > 0 && selectsum <= 3) {
					if (selectCount >= selectcx) {
						try {
							// A position already removed, for example by a matching reply, makes
							// get return null and unboxing throw; the catch only logs it.
							int idkey = selectMap.get(selectcx);
						} catch (Exception e) {
							Log.i("selectcx", selectcx + "这是一个失败的案例！");
						}
					}
				}
				if (selectsum == 3) {
					selectsum = 0;
					selectCount2--;
					selectMap.remove(selectcx);
					if (selectcx < selectCount)
						selectcx++;
					if (selectMap.size() > 0) {
						if (mConnectedDeviceName != null) {
							// When one position is left and a peer is connected, MESSAGE_SELECT is
							// posted to the handler.
							if (selectCount2 == 1) {
								Message message = new Message();
								message.what = MESSAGE_SELECT;
								mHandler.sendMessage(message);
								mHandler.removeCallbacks(newSelect);
							}
						}
					}

				}
				// With selectMap empty this whole block is skipped, so selectsum stops changing
				// and later ticks do nothing unless something sets it back to 0.
				if (selectMap.size() == 0) {
					Selectaffirm = false;
				}
				selectsum++;
				mHandler.removeCallbacks(newSelect);
			}
		}

	};
	// 重发控制指令
	final TimerTask newTimer = new TimerTask() {
		// The tap writes nothing itself; while Kindaffirm stays true, ticks 1 to 4 (about 0.6 to
		// 2.4 s) write TimelyMessage, and tick 5 re-enables taps and posts MESSAGE_CHONGFA. Ticks
		// after 5 send nothing.
		public void run() {
			sum++;
			if (Kindaffirm == true) {
				if (sum < 5)
					sendMessage(TimelyMessage);
				if (sum == 5)
					Sendaffirm = true;
			} else {
				Kindaffirm = false;
				mHandler.removeCallbacks(newTimer);
			}
			if (sum == 5) {
				if (Kindaffirm == true) {
					Message message = new Message();
					message.what = MESSAGE_CHONGFA;
					mHandler.sendMessage(message);
					mHandler.removeCallbacks(newTimer);
				}
			}
			mHandler.removeCallbacks(newTimer);
		}
	};

	final TimerTask runnable = new TimerTask() {
		public void run() {
			// Tick 1 does nothing, tick 2 writes the pairing frame a second time if still pairing,
			// and tick 5 (about 3 s after onNewIntent) posts the timeout message; later ticks only
			// increase count.
			count++;
			if (count != 1) {
				if (pairaffirm == true) {
					if (count <= 2) {
						sendMessage(Help.ParisendMessage());
					}
				} else {
					pairaffirm = false;
					mHandler.removeCallbacks(runnable);
				}
				if (count == 5) {
					Message message = new Message();
					message.what = MESSAGE_PEIDUI;
					mHandler.sendMessage(message);
					mHandler.removeCallbacks(runnable);
				}
				mHandler.removeCallbacks(runnable);
			}
		}
	};

	public void sendMessage(byte[] message) {
		// An empty array is ignored; each write also becomes TimelyMessage, pairing frames
		// included, and this runs on both the UI thread and the timer threads.
		if (message.length > 0) {
			TimelyMessage = message;
			mChatService.write(message);
		}

	}

	public void saveSetting(String name, int Idkey) {
		// Name and value are both the key, so getView's check that the stored value equals the key
		// holds only for entries written here; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, Idkey + "");
		editor.commit();
	}

	// listitem点击监听器
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The key is read back from the row's tv_number text, so that text must parse as an
			// int.
			TextView idkeyView = ((TextView) view
					.findViewById(R.id.tv_number));
			int Idkey = Integer.parseInt(idkeyView.getText().toString());
			// While Sendaffirm is false, because a command is pending, taps are ignored. A key in
			// getcount (on) gets command byte 0x43 and any other key gets 0x4f.
			if (Sendaffirm == true) {
				if (mChatService != null) {
					if (getcount.containsKey(Idkey)) {
						TimelyMessage = Help.IdkeysendMessage(
								(byte) 0x43,
								Idkey);
						// If newTimer is already scheduled, StartTime keeps its first Timer, so
						// setting sum to 0 here is what restarts the resend count on a later tap.
						StartTime(chongfaTimer, newTimer);//重发启动计时器
						Sendaffirm = false;
						Kindaffirm = true;
						Help.TipHelper.Vibrate(MyMainActivity.this, 50);
						sum = 0;
					} else {
						TimelyMessage = Help.IdkeysendMessage(
								(byte) 0x4f, Idkey);
						StartTime(chongfaTimer, newTimer);
						Kindaffirm = true;
						Sendaffirm = false;
						Help.TipHelper.Vibrate(MyMainActivity.this, 50);
						sum = 0;
					}
				} else {
					toastShow(getResources().getString(
							R.string.Please_select_the_connected_device));
				}
			}
		}
	};

	// 顶部图标的触摸监听器
	class ImageViewListener implements android.view.View.OnTouchListener,
			android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.AddDeviceIamgeview:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addDeviceView.setImageResource(R.drawable.adda);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					addDeviceView.setImageResource(R.drawable.add);
					// Adding a device requires a connected peer, because the pairing frame travels
					// over that link.
					if (mConnectedDeviceName == null) {
						Toast.makeText(MyMainActivity.this,
								getResources().getString(R.string.not_Value),
								Toast.LENGTH_SHORT).show();
					} else {
						Help.TipHelper.Vibrate(MyMainActivity.this, 50);
						Intent intent = new Intent();
						intent.setClass(MyMainActivity.this,
								AddDeviceActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.AboutImageview:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					abuotImageView.setImageResource(R.drawable.abouta);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					abuotImageView.setImageResource(R.drawable.about);
					Intent serverIntent = new Intent(MyMainActivity.this,
							AboutActivity.class);
					startActivity(serverIntent);
				}
				break;
			case R.id.SearchImageview:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					SearchImageView.setImageResource(R.drawable.sa);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					SearchImageView.setImageResource(R.drawable.s);
					Intent serverIntent = new Intent(MyMainActivity.this,
							DeviceListActivity.class);
					// The chosen device address returns through onActivityResult with
					// REQUEST_CONNECT_DEVICE.
					startActivityForResult(serverIntent,
							REQUEST_CONNECT_DEVICE);
				}
				break;
			}

			return false;
		}

	}

	// 长按ListItem监听器
	public boolean onContextItemSelected(MenuItem item) {
		// The row's hidden tv_id, tv_name and tv_number texts supply the database id, name and
		// key; a row with an empty id skips both actions and only refreshes the list.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();// 获取该项的菜单内容
		TextView tv = (TextView) menuInfo.targetView.findViewById(R.id.tv_id);
		String stuId = tv.getText().toString();
		TextView itemname = (TextView) menuInfo.targetView.findViewById(R.id.tv_name);
		String stuName = itemname.getText().toString();
		tv = (TextView) menuInfo.targetView.findViewById(R.id.tv_number);
		String stuIdkey = tv.getText().toString();
		if (!TextUtils.isEmpty(stuId)) {
			int id = Integer.parseInt(stuId);
			switch (item.getItemId()) {
			case ITEM_MODIFY: {// 修改
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				final View updateView = layoutInflater.inflate(R.layout.update,
						null);
				updateEditText = (EditText) updateView
						.findViewById(R.id.deviceupdate);
				final Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.Update_the_device_name)
						.setIcon(R.drawable.remind).setView(updateView)
						.setPositiveButton(R.string.OK,// 确定
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// One fixed name shows the hidden log field and clear
										// button, and its upper-case form hides them again;
										// neither renames the device. Any other non-empty text
										// renames row id in the database.
										if (updateEditText.getText().toString()
												.equals("8i8t8e")) {
											testEditText.setHeight(122);
											hiddenButton.setHeight(20);
											testEditText
													.setVisibility(View.VISIBLE);
											hiddenButton
													.setVisibility(View.VISIBLE);
										} else if (updateEditText.getText()
												.toString().equals("8I8T8E")) {
											hiddenButton.setHeight(0);
											testEditText
													.setVisibility(View.GONE);
											hiddenButton
													.setVisibility(View.GONE);
										} else if (updateEditText.getText()
												.length() != 0) {
											Device device = dao.get(id);
											device.setName(updateEditText
													.getText().toString());
											dao.update(device);
											showData(-1);
										} else {
											Toast.makeText(
													MyMainActivity.this,
													R.string.not_Value, 1000)
													.show();
										}
									}
								})
						.setNegativeButton(R.string.Cancel,// 取消
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create();
				dialog.show();
				break;
			}
			case ITEM_DELETE:// 删除
				Log.i("stuIdkey",stuIdkey);
				// Breaking right after the removal removes only the first entry that holds this
				// idkey.
				for (Object oKey : selectEx.keySet()) {
					if (selectEx.get(oKey) == Integer.parseInt(stuIdkey)) {
						selectEx.remove(oKey);
						break;
					}
				}
				// After the first matching selectEx entry is removed, polling is reset and
				// selectMap is renumbered from 1 over the keys left in the database; selectEx
				// itself is not rebuilt.
				Selectaffirm = false;
				selectCount = 0;
				selectMap.clear();
				toastShow(getResources().getString(R.string.Delete) + stuName);
				dao.delete(id);
				List<Map<String, String>> key = dao.queryAllIdkey();
				for (Map<String, String> map : key) {
					Set<Map.Entry<String, String>> setmap = map.entrySet();
					Iterator<Map.Entry<String, String>> itss = setmap.iterator();
					while (itss.hasNext()) {
						Map.Entry<String, String> entry = itss.next();
						selectCount++;
						selectMap.put(selectCount,
								Integer.parseInt(entry.getValue()));
					}
				}
				break;
			default:
				break;
			}
		}
		// Every path ends with a full list refresh, including an empty id or an unknown item.
		showData(-1);
		return false;
	}

	/**
	 * Each row map must hold name, idkey and _id entries; getItemId returns the position, and the
	 * iv, tv and other fields only keep the views of the row drawn last.
	 */
	public class MyAdapter extends BaseAdapter {

		Context context;
		List<Map<String, String>> myData;
		ImageView iv;
		TextView tv, idView, codeView, explantTextView;

		public MyAdapter(Context context, List<Map<String, String>> myData) {
			super();
			this.myData = myData;
			this.context = context;
		}

		@Override
		public int getCount() {
			return myData.size();
		}

		@Override
		public Object getItem(int item) {
			return myData.get(item);
		}

		@Override
		public long getItemId(int ItemId) {
			return ItemId;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their previous icon until one of the branches below sets it
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.linkman_item, null);
			}
			iv = (ImageView) convertView.findViewById(R.id.iv_more);
			tv = (TextView) convertView.findViewById(R.id.tv_name);
			idView = (TextView) convertView.findViewById(R.id.tv_id);
			codeView = (TextView) convertView.findViewById(R.id.tv_number);
			explantTextView = (TextView) convertView
					.findViewById(R.id.textExplain);
			String name = myData.get(position).get("name").toString();
			String idkey = myData.get(position).get("idkey").toString();
			String tv_id = myData.get(position).get("_id").toString();
			tv.setText(name); // 显示设备的名字
			codeView.setText(idkey); // 显示设备的IDkey
			idView.setText(tv_id);
			SharedPreferences sharedPreferences;
			try {
				sharedPreferences = MyMainActivity.this.getSharedPreferences(
						"setting", Context.MODE_PRIVATE);
				// For a device with no entry in "setting", getString returns null, equals throws,
				// and the catch shows the plain off icon. Only devices stored through
				// saveSetting get the socket icons.
				if ((sharedPreferences.getString(idkey, null).equals(idkey))) {
					iv.setImageResource(R.drawable.socketcolse);
					explantTextView.setText("ITEAD Intelligent Socket");// 设备类型为智能插座
				}
			} catch (Exception e) {
				iv.setImageResource(R.drawable.off);
				explantTextView.setText(R.string.Intelligent_switch);
			}
			// A key in getcount is drawn as on: socketopen for saved sockets, otherwise on; the
			// preferences check uses the same null-throws fallback as above. For example, key 1234
			// saved as a socket and present in getcount shows socketopen.
			Collection<Integer> c = getcount.keySet();
			Iterator<Integer> it = c.iterator();
			while (it.hasNext()) {
				Integer is = it.next();
				if (is.equals(Integer.parseInt(idkey)) == true) {
					try {
						sharedPreferences = MyMainActivity.this
								.getSharedPreferences("setting",
										Context.MODE_PRIVATE);
						if ((sharedPreferences.getString(idkey, null)
								.equals(idkey)))
							iv.setImageResource(R.drawable.socketopen);
					} catch (Exception e) {
						iv.setImageResource(R.drawable.on);
					}
				}

			}
			// Returning false leaves the icon's touches to the row, so tapping the icon still
			// selects the item.
			iv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			return convertView;
		}

	}

	/**
	 * Each call creates a new daemon Timer, so it never keeps the process alive; the task first
	 * runs 600 ms after the call and then every 600 ms. A task that is already scheduled keeps
	 * its first Timer, and the new one is cancelled.
	 */
	public static void StartTime(Timer timer, TimerTask timerTask) {
		try {
			timer = new Timer(true);
			timer.schedule(timerTask, 600, 600);
		} catch (Exception e) {
			timer.cancel();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The MAC address from DeviceListActivity is resolved to a device and connected; any
		// exception from connect is dropped, and progress shows only through the handler's state
		// messages.
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// 获取MAC地址
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// 获得蓝牙设备对象
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				try {
					mChatService.connect(device);// 蓝牙连接
				} catch (Exception e) {
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// 蓝牙开启
			if (resultCode == Activity.RESULT_OK) {
				setupChat();
			} else {// 蓝牙没开启，打印错误提示信息，并退出
				Toast.makeText(this, MyMainActivity.this
						.getResources().getString(
								R.string.bt_not_enabled_leaving),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			break;
		}
	}

}
