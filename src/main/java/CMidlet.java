import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	/**
	 * The canvas is built during MIDlet construction, so it exists before startApp first puts it
	 * on the display.
	 */
	public Display canvas = new Display(this);
	private boolean started;

	protected void destroyApp(boolean unconditional) {
		Display.release();
		notifyDestroyed();
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void startApp() {
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
		// The canvas is reset on the first startApp only, so resuming after pauseApp keeps the
		// game.
		if (!started) {
			started = true;
			canvas.reset();
		}
		canvas.showNotify();
	}

	public void exit() {
		this.destroyApp(true);
	}

	public void openUrl(String url) {
		try {
			this.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

}
