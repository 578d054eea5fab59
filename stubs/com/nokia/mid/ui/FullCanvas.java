// Stand-in for the phone's own com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry
// serves: a Canvas in full-screen mode with the two soft key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
