/*
 * Records itself in instance when constructed and builds the one GameCanvas on the first startApp.
 * destroyApp releases that canvas's display and then exits.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The game itself lives in GameCanvas, which finds this MIDlet through
 * instance.
 */
public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;
	public static GameCanvas canvas;

	public cMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if(canvas == null)
			canvas = new GameCanvas();
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.releaseDisplay();
		notifyDestroyed();
	}
}
