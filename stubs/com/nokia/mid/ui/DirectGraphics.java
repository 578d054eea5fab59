// Stand-in for the phone's own com.nokia.mid.ui.DirectGraphics (Nokia UI API), which no registry
// serves: ARGB colour and mirrored images on top of the emulator's MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * The alpha byte is kept where the emulator draws through java.awt; elsewhere only the RGB
	 * part is set. The java.awt graphics is reached through the object's own class, as the MIDlet
	 * class loader holds a second copy of the emulator's graphics class.
	 */
	public void setARGBColor(int argb)
	{
		g.setColor(argb & 0xffffff);

		try
		{
			Object awt = g.getClass().getMethod("getGraphics").invoke(g);
			((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
		}
		catch (Exception e)
		{
			// no java.awt graphics behind g
		}
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
