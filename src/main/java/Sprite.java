/*
 * Decodes one packed sprite blob into palettes, run-length modules, frames built from placed
 * modules, and animations, and draws them. Module images are made lazily per palette and module by
 * getImage() and cached in images, whose extra last row holds palette 0 turned all black for text
 * shadows. draw() places a frame's pieces around an anchor, and the text methods map characters to
 * font modules and lay out lines. paletteIndex and style are shared settings that the caller sets
 * before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites: palettes, run-encoded modules, frames made of modules, animations, and the bitmap font.
 * Modules are turned into images per palette the first time they are cached or drawn; once the
 * caller drops rawData, offsets and palettes, only the cached images can still be drawn.
 */
public class Sprite
{
	public static byte[] paletteData;
	public static int[] status = new int[4];
	/**
	 * Written by measureText() and read afterwards by its caller.
	 */
	public static int textHeight;
	/** The palettes, ARGB4444 colours. */
	public short[][] palettes;
	public int paletteCount;
	/** Pixel data of all modules; offsets[i] is where module i starts, offsets[count] the end. */
	public byte[] rawData;
	public int[] offsets;
	/**
	 * Palette row used by draw(), drawCell() and the text methods; reset() puts it back to 0.
	 */
	public int paletteIndex;
	/** Per animation its steps as bytes: frame, ticks, frame, ticks, ... */
	public byte[][] anims;
	private int[] moduleWidths;
	private int[] moduleHeights;
	/** Per frame its pieces as groups of four: module, dx, dy, flags. */
	private short[][] pieces;
	/** Per palette and module the built image; the last row is the dark text shadow. */
	private Image[][] images;
	private int style;

	/**
	 * Layout, little-endian: palette count and size, the colours, u16 module count, per module
	 * width, height and u16 byte length, the pixel bytes, u16 frame count, per frame a piece count
	 * and 6 byte pieces, u16 animation count, per animation a step count and its byte pairs.
	 */
	public void load(byte[] data, int offset)
	{
		int pos = offset;
		int count = data[pos++] & 0xff;
		int colours = data[pos++] & 0xff;
		palettes = new short[count][];
		paletteCount = count;
		for(int p = 0; p < count; p++)
		{
			palettes[p] = new short[colours];
			for(int i = 0; i < colours; i++)
			{
				palettes[p][i] = (short) readShort(data, pos);
				pos += 2;
			}
		}
		int modules = readShort(data, pos) & 0xffff;
		pos += 2;
		moduleWidths = new int[modules];
		moduleHeights = new int[modules];
		offsets = new int[modules + 1];
		for(int m = 0; m < modules; m++)
		{
			moduleWidths[m] = data[pos] & 0xff;
			moduleHeights[m] = data[pos + 1] & 0xff;
			// Offsets accumulate lengths: modules of 10 and 4 bytes give 0, 10, 14.
			offsets[m + 1] = offsets[m] + (readShort(data, pos + 2) & 0xffff);
			pos += 4;
		}
		rawData = new byte[offsets[modules]];
		System.arraycopy(data, pos, rawData, 0, rawData.length);
		pos += rawData.length;
		int frameCount = readShort(data, pos) & 0xffff;
		pos += 2;
		pieces = new short[frameCount][];
		for(int f = 0; f < frameCount; f++)
		{
			int n = data[pos++] & 0xff;
			short[] list = pieces[f] = new short[n * 4];
			for(int i = 0; i < n * 4; i += 4)
			{
				list[i] = (short) (data[pos] & 0xff);
				list[i + 1] = (short) readShort(data, pos + 1);
				list[i + 2] = (short) readShort(data, pos + 3);
				list[i + 3] = (short) (data[pos + 5] & 0xff);
				pos += 6;
			}
		}
		int animCount = readShort(data, pos) & 0xffff;
		pos += 2;
		anims = new byte[animCount][];
		for(int a = 0; a < animCount; a++)
		{
			int n = data[pos++] & 0xff;
			anims[a] = new byte[n * 2];
			System.arraycopy(data, pos, anims[a], 0, n * 2);
			pos += n * 2;
		}
		images = new Image[count + 1][];
		reset();
	}

	private static int readShort(byte[] data, int pos)
	{
		// Bytes 0x34, 0x12 give 0x1234; the high byte is signed, so 0x00, 0xff gives -256, hence
		// the & 0xffff on counts while piece offsets stay signed.
		return data[pos] & 0xff | data[pos + 1] << 8;
	}

	public void reset()
	{
		style = 0;
		paletteIndex = 0;
	}

	/**
	 * 1 draws text with a one-pixel dark shadow below and to the right, 0 plain.
	 */
	public void setStyle(int style)
	{
		this.style = style;
	}

	/**
	 * A copy of the palette with each colour's red, green and blue scaled by shade / 8; alpha is
	 * kept.
	 */
	public static short[] makePalette(int shade, short[] source)
	{
		short[] result = new short[source.length];
		for(int i = 0; i < source.length; i++)
		{
			int c = source[i];
			// Each 4 bit channel is scaled and capped at 15: 0xF8A4 with shade 4 becomes 0xF452,
			// and shade 0 gives black with the alpha kept.
			int r = ((c >> 8 & 0xf) * shade) >> 3;
			int g = ((c >> 4 & 0xf) * shade) >> 3;
			int b = ((c & 0xf) * shade) >> 3;
			if(r > 15)
				r = 15;
			if(g > 15)
				g = 15;
			if(b > 15)
				b = 15;
			result[i] = (short) (c & 0xf000 | r << 8 | g << 4 | b);
		}
		return result;
	}

	/**
	 * Builds the images of modules first..last (last -1 = all) in the given palette.
	 */
	public void cacheFrames(int palette, int first, int last, int unused)
	{
		// A last of -1 or past the end means the final module.
		if(last < 0 || last >= moduleWidths.length)
			last = moduleWidths.length - 1;
		for(int m = first; m <= last; m++)
			getImage(palette, m);
	}

	/**
	 * Palette index + 1 takes the colours in data (LE ARGB4444 each; null keeps the palette), and
	 * all modules are cached in it.
	 */
	public void setFramePalette(int index, byte[] data)
	{
		int palette = index + 1;
		if(data != null && palettes != null && palette < palettes.length)
		{
			short[] colours = new short[data.length / 2];
			for(int i = 0; i < colours.length; i++)
				colours[i] = (short) readShort(data, 2 * i);
			palettes[palette] = colours;
			// Dropping the row's images makes them rebuild in the new colours.
			images[palette] = null;
		}
		cacheFrames(palette, 0, -1, 0);
	}

	/**
	 * The cached image of a module in a palette, built now if it is missing and the pixel data and
	 * colours are still there. Null if it cannot be drawn.
	 */
	private Image getImage(int palette, int module)
	{
		if(palette < 0 || palette >= images.length || module < 0 || module >= moduleWidths.length)
			return null;
		Image[] row = images[palette];
		if(row == null)
			row = images[palette] = new Image[moduleWidths.length];
		// Only possible while rawData, offsets and palettes are kept; once they are dropped,
		// missing images stay null.
		if(row[module] == null && rawData != null && offsets != null && palettes != null && palettes.length > 0)
		{
			short[] colours;
			// The row past the palettes gets palette 0 with every colour black: the text shadow.
			if(palette < palettes.length)
				colours = palettes[palette];
			else
				colours = makePalette(0, palettes[0]);
			if(colours != null)
				row[module] = buildImage(module, colours);
		}
		return row[module];
	}

	private Image buildImage(int module, short[] colours)
	{
		int w = moduleWidths[module];
		int h = moduleHeights[module];
		if(w == 0 || h == 0)
			return null;
		int total = w * h;
		int[] argb = new int[total];
		int src = offsets[module];
		int end = offsets[module + 1];
		int n = 0;
		// Run-length code: a byte up to 127 is one pixel of that colour index; a byte over 127
		// repeats the next byte's colour value - 128 times, so 0x85 0x02 gives five pixels of
		// colour 2.
		while(n < total && src < end)
		{
			int value = rawData[src++] & 0xff;
			int count = 1;
			if(value > 127)
			{
				count = value - 128;
				if(src >= end)
					break;
				value = rawData[src++] & 0xff;
			}
			int colour = 0;
			// Indices beyond the palette, and pixels the data never reaches, stay 0, fully
			// transparent.
			if(value < colours.length)
			{
				int c = colours[value];
				// Each 4 bit channel times 17 spreads to 8 bits: 0xF becomes 255, 0x8 becomes 136.
				colour = (c >> 12 & 0xf) * 17 << 24 | (c >> 8 & 0xf) * 17 << 16 | (c >> 4 & 0xf) * 17 << 8 | (c & 0xf) * 17;
			}
			while(count-- > 0 && n < total)
				argb[n++] = colour;
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	private void drawModule(Graphics g, int palette, int module, int x, int y, int mirror)
	{
		Image image = getImage(palette, module);
		if(image == null)
			return;
		// Transform 2 mirrors horizontally and anchor 20 is TOP | LEFT.
		if((mirror & 1) != 0)
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 20);
		else
			g.drawImage(image, x, y, 20);
	}

	/**
	 * Draws a frame with its anchor at x, y. Flags bit 0 mirrors the whole frame about x.
	 */
	public void draw(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2)
	{
		if(frame < 0 || frame >= pieces.length)
			return;
		short[] list = pieces[frame];
		for(int i = 0; i < list.length; i += 4)
		{
			int module = list[i];
			if(module >= moduleWidths.length)
				continue;
			int px;
			// Mirroring reflects each piece about x: offset 3, width 10 at x 50 covers 53 to 62
			// plain and 37 to 46 mirrored; piece flags are XORed, so a mirrored piece flips back.
			if((flags & 1) != 0)
				px = x - list[i + 1] - moduleWidths[module];
			else
				px = x + list[i + 1];
			drawModule(g, paletteIndex, module, px, y + list[i + 2], list[i + 3] ^ flags);
		}
	}

	/**
	 * Draws one module with its top-left at x, y. Flags bit 0 mirrors it.
	 */
	public void drawCell(Graphics g, int module, int x, int y, int flags)
	{
		drawModule(g, paletteIndex, module, x, y, flags);
	}

	/**
	 * The font's module for a character: 32..126 and the copyright sign, anything else a space.
	 */
	private int glyph(char c)
	{
		int module = 0;
		if(c >= 32 && c <= 126)
			module = c - 32;
		else if(c == 0xa9)
			module = 95;
		if(module >= moduleWidths.length)
			module = 0;
		return module;
	}

	private int lineWidth(String s, int start, int end)
	{
		int width = 0;
		// Each glyph plus a 1 pixel gap, minus the trailing gap: two 5 pixel glyphs measure 11.
		for(int i = start; i < end; i++)
			width += moduleWidths[glyph(s.charAt(i))] + 1;
		if(width > 0)
			width--;
		return width;
	}

	private int lineHeight()
	{
		// Module 0, the space, sets the glyph height; 3 pixels separate lines.
		return moduleHeights[0] + 3;
	}

	private void drawGlyphs(Graphics g, String s, int start, int end, int x, int y, int palette)
	{
		for(int i = start; i < end; i++)
		{
			int module = glyph(s.charAt(i));
			drawModule(g, palette, module, x, y, 0);
			x += moduleWidths[module] + 1;
		}
	}

	/**
	 * One line of text at top y, placed horizontally by the anchor's HCENTER or RIGHT bit.
	 */
	private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor)
	{
		int width = lineWidth(s, start, end);
		if((anchor & Graphics.HCENTER) != 0)
			x -= width / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= width;
		// The shadow goes first, one pixel down and right in the last image row, so the text
		// covers it.
		if(style == 1)
			drawGlyphs(g, s, start, end, x + 1, y + 1, images.length - 1);
		drawGlyphs(g, s, start, end, x, y, paletteIndex);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if(s == null || moduleWidths.length == 0)
			return;
		// One line only: a '\n' here is drawn as the space glyph.
		int height = moduleHeights[0];
		if((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		drawLine(g, s, 0, s.length(), x, y, anchor);
	}

	/**
	 * Several lines split at '\n', each aligned horizontally by the anchor; the whole block is
	 * placed vertically by the anchor (TOP or none, VCENTER, BOTTOM).
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		if(s == null || moduleWidths.length == 0)
			return;
		int lines = 1;
		for(int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			lines++;
		// The last line's gap is left out: three lines of an 8 pixel font are 3 * 11 - 3 = 30
		// tall.
		int height = lines * lineHeight() - 3;
		if((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		int start = 0;
		while(true)
		{
			int end = s.indexOf('\n', start);
			if(end < 0)
				end = s.length();
			drawLine(g, s, start, end, x, y, anchor);
			if(end >= s.length())
				break;
			start = end + 1;
			y += lineHeight();
		}
	}

	/**
	 * Sets textHeight to the number of lines times the line height and returns the widest line.
	 */
	public int measureText(String s)
	{
		textHeight = 0;
		if(s == null || moduleWidths.length == 0)
			return 0;
		int widest = 0;
		int lines = 0;
		int start = 0;
		while(true)
		{
			int end = s.indexOf('\n', start);
			if(end < 0)
				end = s.length();
			widest = Math.max(widest, lineWidth(s, start, end));
			lines++;
			if(end >= s.length())
				break;
			start = end + 1;
		}
		// Unlike drawText(), this keeps the last gap: the same three lines give 33.
		textHeight = lines * lineHeight();
		return widest;
	}
}
