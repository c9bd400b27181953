/*
 * Runs the module link on three threads that share this object's lock. AcceptThread waits for an
 * incoming connection, ConnectThread dials out, and ConnectedThread reads frames and writes
 * commands. start, connect and connected each cancel the threads the new state replaces before
 * launching another, so at most one of each is current. A thread that ends checks under the lock
 * that it is still the current one before it changes anything. The handler receives every state
 * change, the peer's name, each frame, each echoed write and each failure toast.
 */
package com.belterio.iteadstudio.Service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belterio.iteadstudio.R;
import com.belterio.iteadstudio.Activity.MyMainActivity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the serial-port (SPP) link with a switch or socket module. It listens for an incoming
 * connection, connects to a chosen device, hands every 7-byte frame the module sends to the
 * handler as MESSAGE_FEEDBACK and writes the commands. Each change of state goes to the handler as
 * MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BluetoothChat";
	// The serial port profile, which the modules speak.
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Context mContext;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only under the lock; holds one of the four STATE_ constants.
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
		mHandler = handler;
		mState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused; the handler gets it on its own looper,
		// whichever thread sets the state.
		mHandler.obtainMessage(MyMainActivity.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection and listens for an incoming one. */
	public synchronized void start() {
		cancelConnectThreads();
		// An AcceptThread that is still running is reused, so calling start again does not open a
		// second server socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelConnectThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// The ConnectThread must take this lock before calling connected, so its STATE_CONNECTED
		// can only follow this STATE_CONNECTING.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		// The listener is closed too: while connected, only one link is kept. When AcceptThread
		// itself calls this, its accept has already returned, so closing its server socket only
		// ends its loop.
		cancelAllThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The peer's name reaches the handler before the CONNECTED state does.
		sendText(MyMainActivity.MESSAGE_DEVICE_NAME, MyMainActivity.DEVICE_NAME,
				device.getName());
		setState(STATE_CONNECTED);
	}

	/** Ends the connection and the listening. */
	public synchronized void stop() {
		cancelAllThreads();
		setState(STATE_NONE);
	}

	/** Writes to the module; nothing is written while no module is connected. */
	public void write(byte[] out) {
		ConnectedThread connection;
		// The lock only guards the choice of thread; the write runs outside it, so a slow write
		// does not hold up state changes. A socket closed in between makes the write throw, and
		// ConnectedThread.write only logs that.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			connection = mConnectedThread;
		}
		connection.write(out);
	}

	/**
	 * Called only from synchronized methods, so the thread fields change under the lock.
	 */
	private void cancelAllThreads() {
		cancelConnectThreads();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	/** Sends the handler a message of the given kind that carries one text under the key. */
	private void sendText(int what, String key, String text) {
		// obtainMessage targets mHandler, and the text rides in the message's data bundle under
		// the given key.
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void cancelConnectThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// A failed or lost connection is toasted and the service listens again.
	private void toastAndListen() {
		sendText(MyMainActivity.MESSAGE_TOAST, MyMainActivity.TOAST,
				mContext.getString(R.string.not_connected));
		// Runs outside the lock; start takes it itself.
		start();
	}

	/**
	 * Accepts null: the server socket is null when listen failed, and mSocket is null when the
	 * socket could not be created.
	 */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread() {
			BluetoothServerSocket serverSocket = null;
			try {
				serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME,
						SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
			// Null when listening failed; run's loop then never runs.
			mServerSocket = serverSocket;
		}

		public void run() {
			while (mServerSocket != null) {
				BluetoothSocket socket;
				try {
					// Blocks until a peer connects or cancel closes the server socket; the
					// resulting IOException ends the thread.
					socket = mServerSocket.accept();
				} catch (IOException e) {
					return;
				}
				synchronized (BluetoothChatService.this) {
					// A socket is taken only while the service is waiting or dialing out;
					// otherwise it is closed and accepting goes on.
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
						// connected has closed this thread's server socket, so the loop cannot
						// continue.
						return;
					}
					close(socket);
				}
			}
		}

		void cancel() {
			close(mServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			// A running discovery slows the connect down, as in DeviceListActivity.
			mAdapter.cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// connect blocks until the link is up or fails; a cancel from another thread
				// closes the socket and makes it throw.
				mSocket.connect();
			} catch (IOException e) {
				close(mSocket);
				synchronized (BluetoothChatService.this) {
					// A thread that connect or stop already replaced failed on purpose, so it
					// reports nothing.
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
				}
				toastAndListen();
				return;
			}
			synchronized (BluetoothChatService.this) {
				// Replaced after the connect succeeded: the fresh socket is closed rather than
				// used.
				if (mConnectThread != this) {
					close(mSocket);
					return;
				}
				// Cleared before connected, so connected's cancelConnectThreads does not close the
				// socket it is about to use.
				mConnectThread = null;
				connected(mSocket, mDevice);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "no streams", e);
			}
		}

		private int readByte() throws IOException {
			// read returns -1 at end of stream; turning that into an IOException sends a closed
			// link and a read error down the same lost-connection path.
			int b = mInStream.read();
			if (b < 0) {
				throw new IOException("connection closed");
			}
			return b;
		}

		public void run() {
			try {
				while (true) {
					// A frame starts with 0x55; anything before it is skipped.
					byte[] frame = new byte[7];
					// Bytes are dropped until a 0x55 arrives: 0x12 0x55 0x01 … skips 0x12. The
					// next six bytes are then taken unchecked. A new array per frame is needed
					// because the message hands this array to the handler thread.
					while ((frame[0] = (byte) readByte()) != (byte) 0x55) {
					}
					for (int i = 1; i < frame.length; i++) {
						frame[i] = (byte) readByte();
					}
					// arg1 is the frame length, 7, and obj is the frame itself.
					mHandler.obtainMessage(MyMainActivity.MESSAGE_FEEDBACK,
							frame.length, -1, frame).sendToTarget();
				}
			} catch (IOException e) {
				synchronized (BluetoothChatService.this) {
					// A connection that stop or a new connect ended is not lost.
					if (mConnectedThread != this) {
						return;
					}
					// Cleared before toastAndListen, so the start it calls has no connected thread
					// left to cancel.
					mConnectedThread = null;
				}
				// Reports the loss and listens again, which sets STATE_LISTEN.
				toastAndListen();
			}
		}

		void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				mOutStream.flush();
				// The buffer is echoed as MESSAGE_WRITE only after a successful flush; a failed
				// write is only logged.
				mHandler.obtainMessage(MyMainActivity.MESSAGE_WRITE, -1, -1,
						buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			// Closing the socket makes the blocked read throw; the field is already replaced by
			// then, so run returns without a toast.
			close(mSocket);
		}
	}
}
