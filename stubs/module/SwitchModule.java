/*
 * Stand-in for a switch or socket module (a device), which the host cannot provide. It holds its
 * 24-bit key and whether it is on, reads 7-byte frames (55 cmd k1 k2 k3 xor AA) on its own thread
 * and answers them: P (pair) gets I with its key, O with its key gets K and turns it on, C with its
 * key gets G and turns it off; a frame for another key gets no answer. Tests attach it to the
 * streams of Robolectric's shared Bluetooth socket.
 */
package module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SwitchModule extends Thread {
	private final int key;
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean on;

	/** in carries what the app writes, out what the app reads. */
	public SwitchModule(int key, InputStream in, OutputStream out) {
		this.key = key;
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	public boolean isOn() {
		return on;
	}

	@Override
	public void run() {
		byte[] frame = new byte[7];
		try {
			while (true) {
				int b;
				while ((b = in.read()) != 0x55) {
					if (b < 0) {
						return;
					}
				}
				for (int i = 1; i < frame.length; i++) {
					if ((b = in.read()) < 0) {
						return;
					}
					frame[i] = (byte) b;
				}
				int frameKey = (frame[2] & 0xff) | (frame[3] & 0xff) << 8 | (frame[4] & 0xff) << 16;
				if (frame[1] == 'P') {
					reply('I');
				} else if (frame[1] == 'O' && frameKey == key) {
					on = true;
					reply('K');
				} else if (frame[1] == 'C' && frameKey == key) {
					on = false;
					reply('G');
				}
			}
		} catch (IOException e) {
			// The link is gone; the module falls silent.
		}
	}

	private void reply(char command) throws IOException {
		byte k1 = (byte) key, k2 = (byte) (key >> 8), k3 = (byte) (key >> 16);
		out.write(new byte[] { 0x55, (byte) command, k1, k2, k3,
				(byte) (command ^ k1 ^ k2 ^ k3), (byte) 0xAA });
		out.flush();
	}
}
