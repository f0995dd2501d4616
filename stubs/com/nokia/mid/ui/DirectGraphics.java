// Stand-in for the Nokia UI API type of this name, which no package registry serves. Only what
// this game calls: drawPixels for ARGB 4444 pixels, which become ARGB 8888 and are drawn with alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	private Graphics graphics;

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Ignores manipulation, so no flip or rotation as in Nokia's class, and throws for formats
	 * other than 4444 ARGB.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		if(format != TYPE_USHORT_4444_ARGB)
			throw new IllegalArgumentException();
		int[] argb = new int[width * height];
		for(int row = 0; row < height; row++)
		{
			for(int column = 0; column < width; column++)
			{
				int pixel = pixels[offset + row * scanlength + column];
				int color = 0;
				// each 4 bit channel n becomes the 8 bit channel n * 17, e.g. 0xf becomes 0xff
				for(int shift = 0; shift < 16; shift += 4)
					color |= (pixel >> shift & 0xf) * 17 << shift * 2;
				if(!transparency)
					color |= 0xff000000;
				argb[row * width + column] = color;
			}
		}
		graphics.drawRGB(argb, 0, width, x, y, width, height, true);
	}
}
