import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the title movie: numbered frame images and a step list. Each step shows one frame for a
 * number of painted ticks at an offset from the centre. paint advances the playback, since the
 * title screen only paints it; after the last step the last frame stays.
 */
public class MoviePlayer {
	private Image[] frames;
	/** Steps from movie.dat: {frame, ticks, dx, dy}. */
	private short[][] steps;
	private int step;
	private int tick;

	public void loadFrames(String prefix, int count) {
		frames = new Image[count];
		for (int i = 0; i < count; i++) {
			try {
				frames[i] = Image.createImage(prefix + i + ".png");
			} catch (IOException e) {
				System.out.println("movie frame " + i + " " + e);
			}
		}
	}

	/**
	 * movie.dat: a 16-bit little-endian step count, then per step a frame byte, a ticks byte and
	 * 16-bit little-endian dx and dy.
	 */
	public void loadData(String path) throws IOException {
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream(path));
		int n = readShort(data);
		steps = new short[n][];
		for (int i = 0; i < n; i++) {
			steps[i] = new short[] { (short) data.readUnsignedByte(), (short) data.readUnsignedByte(), readShort(data), readShort(data) };
		}
		data.close();
	}

	private static short readShort(DataInputStream data) throws IOException {
		int lo = data.readUnsignedByte();
		return (short) (data.readUnsignedByte() << 8 | lo);
	}

	public void start() {
		step = 0;
		tick = 0;
	}

	public void paint(Graphics g, int cx, int cy) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		if (steps == null || steps.length == 0 || frames == null) {
			return;
		}
		short[] s = steps[step];
		if (s[0] < frames.length && frames[s[0]] != null) {
			g.drawImage(frames[s[0]], cx + s[2], cy + s[3], Graphics.VCENTER | Graphics.HCENTER);
		}
		if (++tick >= s[1] && step < steps.length - 1) {
			step++;
			tick = 0;
		}
	}

	public boolean isFinished() {
		return steps == null || steps.length == 0 || (step == steps.length - 1 && tick >= steps[step][1]);
	}

	public void release() {
		frames = null;
		steps = null;
	}
}
