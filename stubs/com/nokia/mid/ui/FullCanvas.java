// Stand-in for the Nokia UI API class of this name, which no package registry serves: a Canvas that
// covers the whole screen. Only what this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/**
	 * addCommand and setCommandListener work here; Nokia's FullCanvas always throws
	 * IllegalStateException from them.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
