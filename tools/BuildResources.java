/*
 * BuildResources: writes every chunk file GameCanvas opens (/d1 /d2 /s0 /s2 /s1sk /s1bk /s1lm /l0a /l0b)
 * from the plain-text sources in the data folder. All art is generated here as placeholders (plain filled
 * shapes); texts, maps, actor lists, scene scripts, music and the font come from text files.
 *
 *   java tools/BuildResources.java <data folder> <output folder>
 *
 * Chunk file: u16 count (= chunks + 1), count x u32 offsets, data; all little-endian. Sprite chunks hold
 * what Sprite.load reads (palettes, run-encoded modules, frames of pieces, animations).
 *
 * DATA FILES (text; UTF-8 or ISO-8859-1; every text ends up ISO-8859-1)
 *
 * text0.txt, text1.txt -- text banks 0 and 1. Line N (0-based) is entry N; an empty line is an empty entry.
 *   Escapes: \n newline, \\ backslash, \u00a9 any character up to U+00FF (the copyright sign may also be
 *   typed directly). The final newline of the file does not start another entry.
 *
 * level<N>.txt, N = 0..11 (a missing file gives a small default level: a 19x21 room, the player only).
 *   Sections start with a line [map], [actors], [texts] or [scenes]; lines before the first are ignored.
 *   In [actors] and [scenes] "//" starts a comment and blank lines are skipped.
 *   [map]     One line per tile row, one character per cell, at least 19 wide and 21 tall (at most 255).
 *             Short lines are padded with ' '. Trailing empty lines are dropped.
 *               #  solid stone (drawn with a lit top edge when the cell above is open)
 *               %  solid rock          =  solid planks (a platform; the whole cell is solid)
 *               .  open: brick wall    |  open: pillar       +  open: window (softly lit)
 *               x  open: cracked wall  *  open: brick wall with a torch (lights the 5x5 cells around it
 *                  and adds a torch decoration, spawn command 5, at that cell)
 *               ' ' open: dark void    !  open: dark with a hanging chain     :  open: night sky
 *   [actors]  <command> <col> <row> <params...>   one spawn entry per line (at most 14 params).
 *             command: a number or player 0, enemy 1, hint 4, torch 5, door 6, banner 7, pickup 9,
 *             checkpoint 10, event 11, exit 15, section 17.  col/row: the cell the actor stands in;
 *             written as feet pixels x = col*20+10, y = row*20+20 ("px:N" gives a raw pixel value).
 *             Params are s16 numbers: decimal, 0x hex, or "<n>t" = n tiles in map units (n*16).
 *             e.g.  enemy 20 18 1 30   |  hint 6 19 0 4t 3t   |  event 44 19 401 0 1t 3t
 *   [texts]   Bank 3 of the level: line i = entry i (escapes as in text0.txt). Trailing empty lines drop.
 *   [scenes]  The scene script. Each scene starts with a line "scene" (optionally "scene <n>", n checked),
 *             then one op per line. Coordinates: x/y = a cell's feet point (col*20+10, row*20+20);
 *             pan takes the cell at the view's top-left corner (col*20, row*20); "px:N" = raw pixels.
 *             Bytes accept -1 for 255. Masks accept numbers and names joined by '|':
 *             left 1, loop 0x8000000, hidden 0x20000000.
 *               pan <col> <row> <frames>            11    puppet <slot> <kind> <sprite> <col> <row> <anim> 21
 *               remove <slot>                       22    flags <slot> <mask>                          23
 *               unflags <slot> <mask>               24    sprite <slot> <frame> <alt>  (255/-1 = none) 25
 *               anim <slot> <a>                     26    animvar <slot> <a> <var>                     27
 *               restart <slot>                      29    move <slot> <col> <row>                      30
 *               variant <slot> <v>                  33    waitanim <slot>                              41
 *               wait <frames>                       42    event <e> <value>                            43
 *               var <v> <value>                     46    raw <byte> <byte> ...   (bytes as written)
 *             The puppet kind is one byte in the script: a larger number keeps its low byte (262145 -> 1).
 *             No scenes: the script is the single byte 0.
 *   Written as /l0a chunks N (tile table), 12+N (tile frame map), 24+N/36+N (back layer table/map),
 *   48+N/60+N (light table/map); /l0b chunks N (actors), 12+N (scenes), 24+N/36+N (bank 3 index/data).
 *   Tables hold every module of their sprite (back table: -1 first), so map bytes index them directly.
 *   Level 10 without a file gets 15 survival sections, each with the player.
 *
 * music.txt -- the 15 MIDI players (/d2 chunks 6-20), one piece per line; a line starting with
 *   whitespace continues the previous piece; "//" starts a comment.
 *     <index> <tempo bpm> <program 0-127 | drums> <tokens...>
 *   Tokens: notes C4/4 (C4 = middle C = 60; # or b after the letter), chords C4+E4+G4/2, rests r/8;
 *   "/n" is the note value (1 whole, 2, 4, 8, 16, 32; default 4), a trailing '.' dots it; v<n> sets the
 *   velocity (default 100). drums plays on MIDI channel 10. Output: format 0, one track, 96 ticks a quarter.
 *
 * font.txt -- the font sheet (its own header explains it): 96 glyphs, 6x9 cells of '.' and '#'.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildResources
{
	/**
	 * Set once by main before any builder runs: readLines, bankFile, music and readLevel resolve
	 * data file names against src, and writeFile resolves output names against out.
	 */
	static Path src;
	static Path out;
	/**
	 * Flag bit above a piece's module byte: Art.bytes writes the low 8 bits as the module and bit
	 * 8 as a flip byte, so 3 | MIRROR (0x103) becomes module 3 with flip 1. Frames use it to draw
	 * a module and its mirror side by side, making symmetric art from one half.
	 */
	static final int MIRROR = 0x100;

	public static void main(String[] args) throws IOException
	{
		// Exit code 2 marks a usage error; a DataError later exits with 1.
		if(args.length != 2)
		{
			System.err.println("usage: java tools/BuildResources.java <data folder> <output folder>");
			System.exit(2);
		}
		src = Paths.get(args[0]);
		out = Paths.get(args[1]);
		Files.createDirectories(out);
		// Files are built and written one after another, so a DataError in a later step leaves the
		// earlier files on disk; only exit code 1 reports the failed build.
		try
		{
			writeFile("d1", d1());
			writeFile("d2", d2());
			writeFile("s0", s0());
			writeFile("s2", s2());
			// Each of the three tile sprites is a file holding a single chunk.
			writeFile("s1sk", List.of(skinSprite().bytes()));
			writeFile("s1bk", List.of(backSprite().bytes()));
			writeFile("s1lm", List.of(lightSprite().bytes()));
			levels();
		}
		catch(DataError e)
		{
			System.err.println("BuildResources: " + e.getMessage());
			System.exit(1);
		}
	}

	// ---------------------------------------------------------------- output

	static final class DataError extends RuntimeException
	{
		/**
		 * Unchecked, so builders deep in the call chain can throw it without declaring it; main
		 * turns it into a message and exit code 1.
		 */
		DataError(String message)
		{
			super(message);
		}
	}

	static DataError error(String where, String message)
	{
		// Callers throw the result, so messages read as location, colon, text, e.g.
		// "level3.txt:12: unknown scene op fade".
		return new DataError(where + ": " + message);
	}

	/** Little-endian byte writer. */
	static final class Buf extends ByteArrayOutputStream
	{
		/**
		 * Every value goes out low byte first; write(int) of ByteArrayOutputStream keeps only the
		 * low 8 bits, so u8(300) writes 44 and u16(0x1234) writes 34 12.
		 */
		Buf u8(int v)
		{
			write(v);
			return this;
		}

		Buf u16(int v)
		{
			write(v);
			write(v >> 8);
			return this;
		}

		Buf u32(int v)
		{
			// Two u16 halves, low half first: 0x12345678 becomes 78 56 34 12, and -1 becomes ff ff
			// ff ff.
			u16(v);
			return u16(v >> 16);
		}

		Buf add(byte[] data)
		{
			write(data, 0, data.length);
			return this;
		}
	}

	static void writeFile(String name, List<byte[]> chunks) throws IOException
	{
		// The count is one more than the chunks because there is a start offset per chunk plus a
		// closing end offset, so chunk i spans offsets i to i + 1 of the data that follows; chunks
		// of 3 and 5 bytes give count 3, offsets 0, 3, 8, then the 8 data bytes.
		Buf b = new Buf().u16(chunks.size() + 1);
		int offset = 0;
		for(byte[] chunk : chunks)
		{
			b.u32(offset);
			// A null chunk adds no bytes, so its start equals the next chunk's start and it reads
			// as empty.
			offset += chunk == null ? 0 : chunk.length;
		}
		b.u32(offset);
		for(byte[] chunk : chunks)
			if(chunk != null)
				b.add(chunk);
		Files.write(out.resolve(name), b.toByteArray());
		System.out.println("BuildResources: /" + name + " " + chunks.size() + " chunks, " + b.size() + " bytes");
	}

	/**
	 * Shared zero-length chunk for slots that must exist but hold nothing.
	 */
	static final byte[] EMPTY = new byte[0];

	// ---------------------------------------------------------------- art

	/** ARGB4444 from 0xRRGGBB, opaque. */
	static short c(int rgb)
	{
		// Keeps the high 4 bits of each 8-bit channel and sets alpha to f: 0xcc9933 gives 0xfc93.
		return (short) (0xf000 | (rgb >> 12 & 0xf00) | (rgb >> 8 & 0xf0) | (rgb >> 4 & 0xf));
	}

	static short[] pal(int... rgb)
	{
		// Index 0 stays 0, an ARGB4444 colour with alpha 0, so palette index 0 is see-through and
		// a fresh Canvas, all zeros, paints nothing; the given colours take indices 1 and up.
		short[] p = new short[rgb.length + 1];
		for(int i = 0; i < rgb.length; i++)
			p[i + 1] = c(rgb[i]);
		return p;
	}

	/** A module being painted: one palette index per pixel. */
	static final class Canvas
	{
		/**
		 * Width and height go out as single bytes in Art.bytes, hence the 1..255 check in the
		 * constructor.
		 */
		final int w;
		final int h;
		/**
		 * One palette index per pixel, row by row: pixel (x, y) is at y * w + x.
		 */
		final byte[] p;

		Canvas(int w, int h)
		{
			if(w < 1 || h < 1 || w > 255 || h > 255)
				throw new DataError("module size " + w + "x" + h + " out of range");
			this.w = w;
			this.h = h;
			p = new byte[w * h];
		}

		void set(int x, int y, int c)
		{
			// Pixels outside the module are dropped without error, so shapes may overhang the
			// edges, like the dawn picture's oval that starts at x -40.
			if(x >= 0 && y >= 0 && x < w && y < h)
				p[y * w + x] = (byte) c;
		}

		Canvas dot(int x, int y, int c)
		{
			set(x, y, c);
			return this;
		}

		Canvas fill(int c)
		{
			return rect(0, 0, w, h, c);
		}

		Canvas rect(int x, int y, int rw, int rh, int c)
		{
			for(int j = y; j < y + rh; j++)
				for(int i = x; i < x + rw; i++)
					set(i, j, c);
			return this;
		}

		Canvas box(int x, int y, int rw, int rh, int c)
		{
			// A one-pixel outline from four thin rects; each corner is painted twice with the same
			// index.
			rect(x, y, rw, 1, c).rect(x, y + rh - 1, rw, 1, c);
			return rect(x, y, 1, rh, c).rect(x + rw - 1, y, 1, rh, c);
		}

		Canvas oval(int x, int y, int rw, int rh, int c)
		{
			// A pixel is set when its centre lies inside the ellipse inscribed in the rw x rh box;
			// for a 30x30 oval rx = ry = 15, and the pixel at offset 14 gives dx = -0.5 / 15, well
			// inside.
			double rx = rw / 2.0, ry = rh / 2.0;
			for(int j = y; j < y + rh; j++)
				for(int i = x; i < x + rw; i++)
				{
					double dx = (i + 0.5 - x - rx) / rx, dy = (j + 0.5 - y - ry) / ry;
					if(dx * dx + dy * dy <= 1.0)
						set(i, j, c);
				}
			return this;
		}

		/** Filled triangle: pixels whose centre lies inside. */
		Canvas tri(int x0, int y0, int x1, int y1, int x2, int y2, int c)
		{
			// Scans the bounding box with inclusive ends and tests the three edge cross products;
			// a pixel centre passes when all three share a sign, so the corners may come in either
			// winding order and centres on an edge count as inside.
			for(int j = Math.min(y0, Math.min(y1, y2)); j <= Math.max(y0, Math.max(y1, y2)); j++)
				for(int i = Math.min(x0, Math.min(x1, x2)); i <= Math.max(x0, Math.max(x1, x2)); i++)
				{
					double px = i + 0.5, py = j + 0.5;
					double a = (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0);
					double b = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
					double d = (x0 - x2) * (py - y2) - (y0 - y2) * (px - x2);
					if(a >= 0 && b >= 0 && d >= 0 || a <= 0 && b <= 0 && d <= 0)
						set(i, j, c);
				}
			return this;
		}

		/** Run format Sprite reads: v > 127 repeats the next byte v - 128 times, else v is one pixel. */
		byte[] encode()
		{
			// A run of up to 127 equal pixels becomes 128 + n then the value, so five pixels of 3
			// give 133, 3. A single pixel of 128 or more also needs that form, 129, v, because on
			// its own it would read as a run byte.
			Buf b = new Buf();
			for(int i = 0; i < p.length;)
			{
				int v = p[i] & 0xff, n = 1;
				// The cap at 127 keeps 128 + n within one byte.
				while(i + n < p.length && p[i + n] == p[i] && n < 127)
					n++;
				if(n == 1 && v < 128)
					b.u8(v);
				else
					b.u8(128 + n).u8(v);
				i += n;
			}
			return b.toByteArray();
		}
	}

	/** A sprite being built: palettes, modules, frames (pieces) and animations. */
	static final class Art
	{
		/**
		 * All palettes share one colour count, which bytes() writes once.
		 */
		final List<short[]> palettes = new ArrayList<>();
		/**
		 * sizes and data are parallel lists indexed by module number, the number add returns and
		 * frames refer to.
		 */
		final List<int[]> sizes = new ArrayList<>();
		final List<byte[]> data = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> anims = new ArrayList<>();

		Art(short[]... p)
		{
			for(short[] palette : p)
			{
				// Every palette must match the first one's length, and that length must fit the
				// single count byte that bytes() writes.
				if(palette.length != p[0].length || palette.length > 255)
					throw new DataError("palettes of one sprite must have the same colour count");
				palettes.add(palette);
			}
		}

		int add(Canvas c)
		{
			return addRaw(c.w, c.h, c.encode());
		}

		int addRaw(int w, int h, byte[] bytes)
		{
			sizes.add(new int[]{w, h});
			data.add(bytes);
			// Pieces store their module in one byte, so module numbers stop at 255 and a 257th
			// module is refused.
			if(data.size() > 256)
				throw new DataError("more than 256 modules in one sprite");
			return data.size() - 1;
		}

		/** Pieces as (module [| MIRROR], dx, dy) triples; returns the frame index. */
		int frame(int... v)
		{
			// Frame numbers count from 0 in the order of these calls; anim steps refer to frames
			// by the number returned here.
			frames.add(v);
			return frames.size() - 1;
		}

		/** Steps as (frame, ticks) pairs. */
		Art anim(int... steps)
		{
			// Step values are written one byte each, so frame numbers and tick counts must stay
			// below 256; anim(1, 3, 2, 3) is frame 1 for 3 ticks, then frame 2 for 3.
			anims.add(steps);
			return this;
		}

		byte[] bytes()
		{
			// Layout: palette count and colour count as bytes, every colour as u16, module count,
			// each module's width, height and encoded length, all module data, then frames and
			// anims, each list with its own count.
			Buf b = new Buf().u8(palettes.size()).u8(palettes.get(0).length);
			for(short[] palette : palettes)
				for(short colour : palette)
					b.u16(colour);
			b.u16(data.size());
			for(int i = 0; i < data.size(); i++)
				b.u8(sizes.get(i)[0]).u8(sizes.get(i)[1]).u16(data.get(i).length);
			for(byte[] d : data)
				b.add(d);
			b.u16(frames.size());
			for(int[] f : frames)
			{
				b.u8(f.length / 3);
				for(int i = 0; i < f.length; i += 3)
					b.u8(f[i] & 0xff).u16(f[i + 1]).u16(f[i + 2]).u8(f[i] >> 8 & 1);
			}
			b.u16(anims.size());
			for(int[] a : anims)
			{
				// The step count is half the values, one (frame, ticks) pair per step.
				b.u8(a.length / 2);
				for(int v : a)
					b.u8(v);
			}
			return b.toByteArray();
		}
	}

	/** One module, one frame with it at (dx, dy), one looping animation. */
	static Art single(short[] palette, Canvas c, int dx, int dy)
	{
		// Frame 0 holds the one module, and anim 0 shows frame 0 for 10 ticks.
		Art a = new Art(palette);
		a.frame(a.add(c), dx, dy);
		return a.anim(0, 10);
	}

	// ---------------------------------------------------------------- /d1: palette, intro, logo, font

	static List<byte[]> d1()
	{
		// Chunk 0 is bare: sixteen ARGB4444 colours with no count, unlike the sprite chunks 1-3
		// after it.
		Buf shared = new Buf();
		for(int rgb : new int[]{0x000000, 0xffffff, 0x808080, 0xcc9933, 0x661111, 0xff8888, 0x3355cc, 0x33aa55,
				0xffdd33, 0x404040, 0xc0c0c0, 0x884422, 0x22aadd, 0xaa44cc, 0xdd8833, 0x202030})
			shared.u16(c(rgb));
		// Two overlapping rects, one 4 px narrower and one 4 px shorter, leave 2x2 corners
		// transparent; the -60, -18 offset centres the 120x36 module on its anchor.
		Art intro = single(pal(0x2255aa, 0xffffff), new Canvas(120, 36).rect(2, 0, 116, 36, 1).rect(0, 2, 120, 32, 1)
				.rect(10, 8, 100, 4, 2).rect(10, 16, 100, 4, 2).rect(10, 24, 100, 4, 2), -60, -18);
		// A box over a downward triangle, an inset of the same outline in colour 2, and a cross in
		// colour 1 over the inset.
		Canvas shield = new Canvas(80, 90).rect(0, 0, 80, 50, 1).tri(0, 50, 80, 50, 40, 90, 1).rect(6, 6, 68, 44, 2)
				.tri(6, 50, 74, 50, 40, 82, 2).rect(36, 10, 8, 60, 1).rect(14, 28, 52, 8, 1);
		// -40, -90 puts the anchor at the shield's bottom centre.
		Art logo = single(pal(0xcc9933, 0x771111), shield, -40, -90);
		return List.of(shared.toByteArray(), intro.bytes(), logo.bytes(), font().bytes());
	}

	/** The font sheet: 6 blocks of 16 glyphs, 9 rows each; cells of 6 columns separated by a space. */
	static Art font()
	{
		// Fourteen one-colour palettes, each with its colour at index 1, so the same glyph modules
		// draw in any of these colours by choice of palette.
		int[] colours = {0xffffff, 0xffcc44, 0xff8888, 0xffffff, 0xaaaaaa, 0xffffff, 0xffcc44, 0x666666, 0xcccccc,
				0xffff00, 0xffffff, 0xffffff, 0xffcc44, 0xffffaa};
		short[][] palettes = new short[14][];
		for(int i = 0; i < 14; i++)
			palettes[i] = pal(colours[i]);
		Art a = new Art(palettes);
		List<String> rows = new ArrayList<>();
		// Lines starting with ';' and empty lines are skipped, so comment and spacing lines in the
		// sheet may vary freely.
		for(String line : readLines("font.txt"))
			if(!line.startsWith(";") && !line.isEmpty())
				rows.add(line);
		if(rows.size() != 54)
			throw error("font.txt", "expected 54 glyph rows (6 blocks of 9), found " + rows.size());
		for(int g = 0; g < 96; g++)
		{
			// Glyph g sits in block g / 16 at column g % 16, each cell 6 columns plus a separator,
			// so glyph 35 reads x 21..26 of rows 18..26; left and right shrink to the inked
			// columns so each module is only as wide as its ink.
			int x = g % 16 * 7, y = g / 16 * 9, left = 6, right = -1;
			for(int j = 0; j < 9; j++)
				for(int i = 0; i < 6; i++)
					if(pixel(rows.get(y + j), x + i))
					{
						left = Math.min(left, i);
						right = Math.max(right, i);
					}
			// A glyph with no ink still gets a blank 3-pixel module, so it keeps a width.
			if(right < 0)
			{
				left = 0;
				right = 2;
			}
			// Glyph modules are added in sheet order with no frames, so module number equals glyph
			// number 0..95.
			Canvas glyph = new Canvas(right - left + 1, 9);
			for(int j = 0; j < 9; j++)
				for(int i = left; i <= right; i++)
					if(pixel(rows.get(y + j), x + i))
						glyph.set(i - left, j, 1);
			a.add(glyph);
		}
		return a;
	}

	static boolean pixel(String row, int x)
	{
		// Positions past the end of a short line read as blank.
		return x < row.length() && row.charAt(x) == '#';
	}

	// ---------------------------------------------------------------- /s0: title logo, HUD, borders, story

	static List<byte[]> s0()
	{
		short[] titleColours = pal(0x661111, 0xddaa33, 0xffdd77, 0x000000);
		// One 150x60 half of the title plate; the frame below puts it left of the anchor and its
		// mirror right of it, a 300-wide plate centred on x.
		Canvas half = new Canvas(150, 60).rect(10, 8, 140, 44, 1).tri(0, 30, 12, 4, 12, 56, 2)
				.rect(10, 8, 140, 2, 2).rect(10, 50, 140, 2, 2).tri(150, 2, 134, 30, 150, 58, 2).tri(150, 12, 141, 30, 150, 48, 3);
		// Four 18x20 panels at x 26, 52, 78 and 104, each with a 3-px band in colour 3 along its
		// top.
		for(int i = 0; i < 4; i++)
			half.rect(26 + i * 26, 20, 18, 20, 2).rect(26 + i * 26, 20, 18, 3, 3);
		// Two palettes with the same colours; the clone keeps them separate arrays of the same
		// length.
		Art title = new Art(titleColours, titleColours.clone());
		int m = title.add(half);
		title.frame(m, -150, 0, m | MIRROR, 0, 0);
		title.anim(0, 10);
		return List.of(title.bytes(), hud().bytes(), borders().bytes(), story().bytes());
	}

	/** Positions as GameCanvas.drawHud places them; see the comments there. */
	static Art hud()
	{
		Art a = new Art(pal(0x2b210f, 0x5d461c, 0x000000, 0x1a140a, 0xcc9933, 0xffffff, 0xffdd33, 0x666666));
		// modules 0 (left cap) and 1 (slot cell) are drawn by drawCell at (0,0) and (9 + 32 * slot, 0)
		a.add(new Canvas(9, 29).fill(1).rect(0, 27, 9, 1, 2).rect(0, 28, 9, 1, 3));
		a.add(new Canvas(32, 29).fill(1).rect(2, 3, 28, 23, 4).box(2, 3, 28, 23, 2).rect(0, 27, 32, 1, 2).rect(0, 28, 32, 1, 3));
		// Modules after the first two are reached only through the frames below, so their order
		// may change as long as the frame list follows.
		int topLeft = a.add(new Canvas(197, 29).fill(1).rect(0, 27, 197, 1, 2).rect(0, 28, 197, 1, 3));
		int topRight = a.add(new Canvas(155, 29).fill(1).rect(0, 27, 155, 1, 2).rect(0, 28, 155, 1, 3));
		int divider = a.add(new Canvas(2, 29).rect(0, 0, 1, 29, 2).rect(1, 0, 1, 29, 3));
		// the world is drawn over y 29..387 every frame, so the bottom panel lives in 387..416 (29 px)
		int bottomLeft = a.add(new Canvas(234, 29).fill(1).rect(0, 0, 234, 1, 3).rect(0, 1, 234, 1, 2).rect(75, 7, 159, 20, 3));
		int bottomRight = a.add(new Canvas(118, 29).fill(1).rect(0, 0, 118, 1, 3).rect(0, 1, 118, 1, 2)
				.rect(0, 7, 66, 20, 3).rect(74, 2, 28, 26, 4).box(74, 2, 28, 26, 2));
		int emblem = a.add(new Canvas(40, 25).fill(4).box(0, 0, 40, 25, 5).box(1, 1, 38, 23, 2).rect(17, 4, 6, 17, 7).rect(11, 9, 18, 6, 7));
		int hline = a.add(new Canvas(226, 1).fill(5));
		int vline = a.add(new Canvas(1, 20).fill(5));
		int healthCap = a.add(new Canvas(2, 6).fill(7));
		int energyCap = a.add(new Canvas(2, 6).fill(6));
		int sparkOn = a.add(new Canvas(24, 24).tri(12, 0, 2, 12, 22, 12, 7).tri(2, 12, 22, 12, 12, 24, 7).rect(9, 9, 6, 6, 6));
		int sparkOff = a.add(new Canvas(24, 24).tri(12, 0, 2, 12, 22, 12, 8).tri(2, 12, 22, 12, 12, 24, 8).rect(9, 9, 6, 6, 4));
		a.frame(divider, 46, 0);                                             // 0 at (60,0), drawn every frame
		a.frame(topLeft, -60, 0);                                            // 1 at (60,0): x 0..197
		a.frame(topRight, 0, 0);                                             // 2 at (197,0): x 197..352
		// Frame 3 also draws two 226-px lines at dy -23 and -2 and two 20-px lines at x 74 and
		// 299, outlining the panel from x 74 to 299.
		a.frame(emblem, 20, -27, hline, 74, -23, hline, 74, -2, vline, 74, -22, vline, 299, -22); // 3 at (0,416)
		a.frame(bottomLeft, 0, -29);                                         // 4 at (0,416)
		a.frame(bottomRight, 0, -29);                                        // 5 at (234,416)
		a.frame(healthCap, 0, 0);                                            // 6 (unused)
		a.frame(healthCap, 0, 0);                                            // 7 health bar end at (78+h,397)
		a.frame(energyCap, 0, 0);                                            // 8 (unused)
		a.frame(energyCap, 0, 0);                                            // 9 energy bar end at (78+e,406)
		a.frame(sparkOn, 76, -26);                                           // 10 at (234,416)
		a.frame(sparkOff, 76, -26);                                          // 11 at (234,416)
		return a;
	}

	static Art borders()
	{
		Art a = new Art(pal(0x661111, 0xcc9933, 0x000000));
		// The 176-wide top and bottom strips are halves mirrored around the anchor, so each border
		// is 352 px wide; the side frame stacks two 208-px strips for 416 px of height.
		int top = a.add(new Canvas(176, 8).fill(1).rect(0, 6, 176, 1, 2).rect(0, 7, 176, 1, 3));
		int bottom = a.add(new Canvas(176, 5).fill(1).rect(0, 0, 176, 1, 2));
		int side = a.add(new Canvas(6, 208).fill(1).rect(5, 0, 1, 208, 2));
		int across = a.add(new Canvas(208, 4).fill(2).rect(0, 3, 208, 1, 1));
		int down = a.add(new Canvas(4, 180).fill(2));
		a.frame(top, -176, 0, top | MIRROR, 0, 0);                            // 0 top border, top-centre
		a.frame(bottom, -176, -5, bottom | MIRROR, 0, -5);                    // 1 bottom border, bottom-centre
		a.frame(side, 0, 0, side, 0, 208);                                    // 2 left side, top-left
		a.frame(across, -104, -94, across, -104, 90, down, -104, -90, down, 100, -90); // 3 pause panel frame
		return a;
	}

	/** Four story pictures, 240x180, centred. */
	static Art story()
	{
		Art a = new Art(pal(0x101838, 0xeeeecc, 0x0a0a10, 0xdd8833, 0xaa2222, 0x666670, 0x4a3520));
		Canvas night = new Canvas(240, 180).fill(1).oval(170, 18, 30, 30, 2).rect(0, 140, 240, 40, 3)
				.rect(60, 70, 120, 70, 3).rect(50, 40, 30, 100, 3).rect(160, 40, 30, 100, 3).rect(114, 92, 12, 18, 4);
		for(int i = 0; i < 3; i++)
			night.rect(50 + i * 12, 34, 6, 6, 3).rect(160 + i * 12, 34, 6, 6, 3);
		Canvas hall = new Canvas(240, 180).fill(6).oval(70, 24, 100, 100, 3).rect(70, 74, 100, 106, 3).rect(0, 160, 240, 20, 7)
				.oval(114, 104, 12, 12, 2).rect(112, 116, 16, 44, 2);
		Canvas dawn = new Canvas(240, 180).fill(4).oval(90, 80, 60, 60, 5).oval(-40, 120, 180, 120, 3).oval(110, 130, 200, 120, 3);
		Canvas tower = new Canvas(240, 180).fill(1).rect(100, 30, 40, 150, 6).tri(94, 30, 146, 30, 120, 0, 5)
				.rect(114, 60, 12, 18, 4).rect(0, 165, 240, 15, 3);
		// Twelve single-pixel stars placed by stepping i * 37 and i * 23 modulo the picture, with
		// no randomness, so every build gives the same image: i = 1 lands at (42, 27).
		for(int i = 0; i < 12; i++)
			tower.set(i * 37 % 230 + 5, i * 23 % 90 + 4, 2);
		for(Canvas picture : new Canvas[]{night, hall, dawn, tower})
			a.frame(a.add(picture), -120, -90);
		return a;
	}

	// ---------------------------------------------------------------- /s2: level sprites and palettes

	static final int[][] ENEMY_COLOURS =
	{
		{0xaa2222, 0x661111, 0xd8a888, 0x221111, 0x332222, 0xdddddd},
		{0x338833, 0x1e521e, 0xd8a888, 0x332211, 0x2a3322, 0xdddddd},
		{0x7733aa, 0x442266, 0xd8a888, 0x111111, 0x2a2233, 0xeeeeff},
		{0xdd7722, 0x884411, 0xc89878, 0x442211, 0x332a22, 0xdddddd},
		{0x888888, 0x505050, 0xd8a888, 0x222222, 0x303030, 0xffffff},
		{0x7a5530, 0x4a3018, 0xc89878, 0x221100, 0x2a2218, 0xcccccc},
		{0x229999, 0x145a5a, 0xd8a888, 0x112222, 0x223333, 0xeeeeee},
		{0x333333, 0x1a1a1a, 0xbb9977, 0x550000, 0x220000, 0xff6666}};

	/**
	 * Chunk 0 is the humanoid, chunks 1-17 the level sprites by index, and chunks 18-25 the eight
	 * ENEMY_COLOURS rows as bare palettes; each row of six colours becomes seven u16 values with
	 * the transparent 0 first, the same length as the humanoid's palettes.
	 */
	static List<byte[]> s2()
	{
		List<byte[]> chunks = new ArrayList<>();
		chunks.add(humanoid().bytes());
		for(int i = 1; i < 18; i++)
			chunks.add(levelSprite(i).bytes());
		for(int[] colours : ENEMY_COLOURS)
		{
			Buf b = new Buf();
			for(short colour : pal(colours))
				b.u16(colour);
			chunks.add(b.toByteArray());
		}
		return chunks;
	}

	/**
	 * Sprite 0, about 16x36, anchored at the feet, facing right. Colours: 1 tunic, 2 tunic shade, 3 skin,
	 * 4 hair, 5 legs, 6 blade. Palettes 1-8 are copies; GameCanvas replaces them with /s2 chunks 18-25.
	 */
	static Art humanoid()
	{
		short[] player = pal(0x3355cc, 0x223377, 0xe0b090, 0x553311, 0x333344, 0xddddee);
		// Nine palettes: the player's own plus the eight slots the enemy palettes replace, all
		// passed as the same array here.
		Art a = new Art(player, player, player, player, player, player, player, player, player);
		int head = a.add(new Canvas(8, 8).rect(1, 0, 6, 8, 3).rect(0, 1, 8, 6, 3).rect(1, 0, 6, 2, 4).rect(0, 1, 3, 3, 4).dot(6, 3, 5));
		int torso = a.add(new Canvas(10, 14).fill(1).rect(0, 0, 2, 14, 2).rect(0, 9, 10, 2, 2));
		int leg = a.add(new Canvas(4, 14).fill(5).rect(0, 11, 4, 3, 2));
		int arm = a.add(new Canvas(3, 12).rect(0, 0, 3, 4, 1).rect(0, 4, 3, 8, 3));
		int armOut = a.add(new Canvas(12, 3).rect(0, 0, 4, 3, 1).rect(4, 0, 8, 3, 3));
		int armUp = a.add(new Canvas(3, 12).rect(0, 0, 3, 8, 3).rect(0, 8, 3, 4, 1));
		int sword = a.add(new Canvas(14, 4).rect(0, 1, 3, 2, 2).rect(3, 0, 1, 4, 2).rect(4, 1, 10, 2, 6));
		int swordUp = a.add(new Canvas(4, 14).rect(1, 11, 2, 3, 2).rect(0, 10, 4, 1, 2).rect(1, 0, 2, 10, 6));
		int ball = a.add(new Canvas(18, 18).oval(0, 0, 18, 18, 2).oval(2, 2, 14, 14, 1));
		int torsoFlat = a.add(new Canvas(14, 10).fill(1).rect(10, 0, 2, 10, 2).rect(0, 8, 14, 2, 2));
		int legFlat = a.add(new Canvas(14, 4).fill(5).rect(11, 0, 3, 4, 2));
		int shin = a.add(new Canvas(4, 8).fill(5).rect(0, 5, 4, 3, 2));
		int thigh = a.add(new Canvas(8, 4).fill(5));
		// Offsets are from the feet anchor, with negative y upward, so the 8-px head at -36 spans
		// y -36..-29 and the legs end at 0; frames 1-4 move the legs apart and back for the walk.
		int stand = a.frame(leg, -5, -14, torso, -5, -28, leg, 1, -14, head, -4, -36, arm, -1, -27);
		a.frame(leg, -7, -14, torso, -5, -28, leg, 3, -14, head, -4, -36, arm, -3, -27);
		a.frame(leg, -5, -14, torso, -5, -27, leg, 1, -14, head, -4, -35, arm, -1, -26);
		a.frame(leg, -3, -14, torso, -5, -28, leg, -1, -14, head, -4, -36, arm, 1, -27);
		a.frame(leg, -5, -14, torso, -5, -27, leg, 1, -14, head, -4, -35, arm, -1, -26);
		a.frame(leg, -6, -14, torso, -5, -28, shin, 2, -20, head, -4, -36, armUp, 2, -38);               // 5 jump
		a.frame(leg, -7, -14, armOut | MIRROR, -11, -26, torso, -5, -28, leg, 3, -14, head, -4, -36, armOut, -1, -26); // 6 fall
		a.frame(leg, -5, -14, torso, -5, -28, leg, 2, -14, head, -4, -36, swordUp, -6, -50, armUp, -5, -38); // 7 wind-up
		a.frame(leg, -6, -14, torso, -4, -28, leg, 3, -14, head, -3, -36, sword, 12, -26, armOut, 1, -25); // 8 swing
		a.frame(leg, -5, -14, torso, -5, -28, leg, 2, -14, head, -4, -36, sword, 9, -21, armOut, 0, -22); // 9 follow
		a.frame(leg, -5, -14, torso, -7, -28, leg, 1, -14, head, -9, -35, armOut | MIRROR, -17, -26);    // 10 hurt
		a.frame(ball, -9, -18, head, -4, -21);                                                          // 11-14 roll
		a.frame(ball, -9, -18, head, 3, -13);
		a.frame(ball, -9, -18, head, -4, -7);
		a.frame(ball, -9, -18, head, -11, -13);
		a.frame(thigh, -9, -4, shin, -5, -8, torso, -5, -22, thigh, -1, -10, shin, 4, -8, head, -4, -30, arm, -1, -21); // 15 kneel
		a.frame(legFlat, 0, -4, torso, -6, -18, head, -7, -26, arm, -2, -16);                          // 16 collapsing
		// frame returns its index, so dead is 17 and stand is 0; the anims below use these names
		// and bare numbers alike.
		int dead = a.frame(head, -20, -8, torsoFlat, -12, -10, legFlat, 2, -4);                         // 17 lying
		a.frame(leg, -5, -14, torso, -5, -28, leg, 1, -14, head, -4, -36, armUp, 3, -38);               // 18 wave up
		a.frame(leg, -5, -14, torso, -5, -28, leg, 1, -14, head, -4, -36, armOut, 1, -31);              // 19 wave out
		a.anim(stand, 10);                                  // 0 stand
		a.anim(1, 3, 2, 3, 3, 3, 4, 3);                     // 1 walk
		a.anim(5, 4);                                       // 2 jump
		a.anim(6, 4);                                       // 3 fall
		a.anim(7, 2, 8, 3, 9, 2);                           // 4 strike
		a.anim(10, 4);                                      // 5 hurt
		a.anim(11, 2, 12, 2, 13, 2, 14, 2);                 // 6 roll
		a.anim(10, 3, 15, 4, 16, 4, dead, 6);               // 7 die
		a.anim(dead, 10);                                   // 8 lie dead
		a.anim(18, 4, 19, 4, 18, 4, 19, 4);                 // 9 wave / talk
		a.anim(15, 10);                                     // 10 kneel
		return a;
	}

	static Art levelSprite(int index)
	{
		switch(index)
		{
			case 3:
				return flames(pal(0x5a3a1a, 0xff8822, 0xffee66), new Canvas(4, 8).fill(1), -2, -8);
			case 11:
				return flames(pal(0x666677, 0xff8822, 0xffee66), new Canvas(16, 8).rect(0, 0, 16, 3, 1).rect(6, 3, 4, 5, 1), -8, -8);
			case 4:
			{
				// door: 1x3 tiles, portcullis raised step by step (anim 1 opens, anim 2 closes)
				Art a = new Art(pal(0x333340, 0x7a7a88));
				// Five frames of falling height, each anchored at dy -60 so its top stays at the
				// top of the 60-px opening while its bottom rises: 60, 45, 30, 15 and 4 px of
				// bars.
				int[] heights = {60, 45, 30, 15, 4};
				for(int h : heights)
				{
					Canvas door = new Canvas(20, h);
					for(int x = 1; x < 20; x += 5)
						door.rect(x, 0, 3, h, 2);
					for(int y = 6; y < h; y += 12)
						door.rect(0, y, 20, 2, 1);
					a.frame(a.add(door.rect(0, 0, 20, Math.min(3, h), 1)), -10, -60);
				}
				// anim 0 holds frame 0, anim 1 plays frames 1 to 4, and anim 2 plays 3 back down
				// to 0.
				return a.anim(0, 10).anim(1, 2, 2, 2, 3, 2, 4, 2).anim(3, 2, 2, 2, 1, 2, 0, 2);
			}
			case 5:
			{
				Art a = new Art(pal(0x882222, 0xccaa44));
				int m = a.add(new Canvas(16, 30).rect(0, 0, 16, 26, 1).tri(0, 26, 16, 26, 8, 30, 1).rect(0, 0, 16, 2, 2).rect(6, 8, 4, 9, 2));
				// Two frames one pixel apart: anim 0 alternates them every 6 ticks, so the shape
				// sways.
				a.frame(m, -8, -30);
				a.frame(m, -7, -30);
				return a.anim(0, 6, 1, 6);
			}
			case 6:
			{
				Art a = new Art(pal(0xffee44, 0xffffff));
				a.frame(a.add(new Canvas(12, 12).rect(5, 0, 2, 12, 1).rect(0, 5, 12, 2, 1).rect(4, 4, 4, 4, 2)), -6, -6);
				a.frame(a.add(new Canvas(8, 8).rect(3, 0, 2, 8, 1).rect(0, 3, 8, 2, 1).rect(3, 3, 2, 2, 2)), -4, -4);
				return a.anim(0, 2, 1, 2);
			}
			case 9:
			{
				// HUD icons: 0 right arrow and 4 left arrow (page counter at x 200 / 152), others centred
				Art a = new Art(pal(0xffffff, 0xffdd33, 0xdd3333, 0x3377dd, 0x999999, 0x33bb55));
				// The arrow points right; the mirrored piece in frame 4 makes the left arrow from
				// the same module.
				int arrow = a.add(new Canvas(8, 11).tri(0, 0, 8, 6, 0, 11, 1));
				int burst = a.add(new Canvas(16, 16).tri(8, 0, 2, 12, 14, 12, 2).tri(2, 4, 14, 4, 8, 16, 2));
				int circle = a.add(new Canvas(12, 12).oval(0, 0, 12, 12, 3));
				int square = a.add(new Canvas(12, 12).fill(4).box(0, 0, 12, 12, 1));
				int diamond = a.add(new Canvas(14, 14).tri(7, 0, 0, 7, 14, 7, 6).tri(0, 7, 14, 7, 7, 14, 6));
				int cross = a.add(new Canvas(12, 12).rect(4, 0, 4, 12, 5).rect(0, 4, 12, 4, 5));
				a.frame(arrow, 3, -5);
				a.frame(arrow, -7, -5, arrow, 1, -5);
				a.frame(burst, -8, -8);
				a.frame(square, -6, -6);
				a.frame(arrow | MIRROR, -11, -5);
				a.frame(circle, -6, -6);
				a.frame(diamond, -7, -7);
				a.frame(cross, -6, -6);
				a.frame(circle, -6, -6, cross, -6, -6);
				// One anim per frame, so anim i shows frame i and nothing else.
				for(int i = 0; i < 9; i++)
					a.anim(i, 10);
				return a;
			}
			case 10:
			{
				Art a = new Art(pal(0x22aadd, 0xaaeeff, 0xffffff));
				// Two triangles meeting along row 5: a short top in colour 2 and a long bottom in
				// colour 1.
				int gem = a.add(new Canvas(12, 14).tri(0, 5, 12, 5, 6, 0, 2).tri(0, 5, 12, 5, 6, 14, 1));
				int shine = a.add(new Canvas(3, 3).rect(1, 0, 1, 3, 3).rect(0, 1, 3, 1, 3));
				a.frame(gem, -6, -18);
				a.frame(gem, -6, -19, shine, 0, -17);
				return a.anim(0, 5, 1, 5);
			}
			case 15:
			{
				Art a = new Art(pal(0xffdd33, 0xffffff));
				// Sizes 8, 12 and 16 give frames 0-2, each centred; anim 0 plays 0, 1, 2, 1 to
				// pulse.
				for(int s = 8; s <= 16; s += 4)
					a.frame(a.add(new Canvas(s, s).oval(0, 0, s, s, 1).oval(s / 2 - 2, s / 2 - 2, 4, 4, 2)), -s / 2, -s / 2);
				return a.anim(0, 2, 1, 2, 2, 2, 1, 2);
			}
			case 16:
			{
				Art a = new Art(pal(0x8844cc, 0xcc99ff));
				a.frame(a.add(new Canvas(10, 16).tri(5, 0, 0, 8, 10, 8, 2).tri(0, 8, 10, 8, 5, 16, 1)), -5, -16);
				a.frame(a.add(new Canvas(10, 16).tri(5, 0, 0, 8, 10, 8, 1).tri(0, 8, 10, 8, 5, 16, 2)), -5, -16);
				return a.anim(0, 6, 1, 6);
			}
			case 17:
			{
				// exit: a glowing archway 2 tiles tall
				Art a = new Art(pal(0x8a8a96, 0x66ddff, 0xccf6ff));
				// A 30-wide disc and block with a 20-wide disc and block cleared back to index 0
				// inside, leaving a 5-px band around an open middle.
				int arch = a.add(new Canvas(30, 40).oval(0, 0, 30, 30, 1).rect(0, 15, 30, 25, 1).oval(5, 5, 20, 20, 0).rect(5, 15, 20, 25, 0));
				int glowA = a.add(new Canvas(20, 35).oval(0, 0, 20, 20, 2).rect(0, 10, 20, 25, 2));
				int glowB = a.add(new Canvas(20, 35).oval(0, 0, 20, 20, 3).rect(0, 10, 20, 25, 3).oval(4, 8, 12, 12, 2));
				a.frame(glowA, -10, -35, arch, -15, -40);
				a.frame(glowB, -10, -35, arch, -15, -40);
				return a.anim(0, 5, 1, 5);
			}
			default:
			{
				// placeholders 1, 2, 7, 8, 12, 13, 14: a 16x16 block standing on the anchor
				int[] colours = {0, 0xaa6633, 0x6688aa, 0, 0, 0, 0, 0x88aa44, 0xaa4488, 0, 0, 0, 0x44aaaa, 0xaaaa44, 0x7766cc};
				return single(pal(colours[index], 0x202020), new Canvas(16, 16).fill(1).box(0, 0, 16, 16, 2), -8, -16);
			}
		}
	}

	/** A torch-like decoration: a holder at (dx, dy) below three flickering flames. */
	static Art flames(short[] palette, Canvas holder, int dx, int dy)
	{
		// Module 0 is the holder; frame i pairs it with flame i.
		Art a = new Art(palette);
		int base = a.add(holder);
		int[][] sizes = {{8, 10}, {6, 12}, {8, 8}};
		for(int[] s : sizes)
		{
			int flame = a.add(new Canvas(s[0], s[1]).oval(0, 0, s[0], s[1], 2).oval(s[0] / 2 - 2, s[1] / 3, 4, s[1] / 2, 3));
			// The flame is centred on x 0 with its bottom row one pixel into the holder's top: for
			// the torch, dy -8, the 8x10 flame spans y -17..-8.
			a.frame(base, dx, dy, flame, -s[0] / 2, dy - s[1] + 1);
		}
		return a.anim(0, 2, 1, 2, 2, 2);
	}

	// ---------------------------------------------------------------- tiles: skin, back layer, lightmap

	static final int SKIN_VOID = 0, SKIN_STONE = 1, SKIN_SKY = 2, SKIN_COUNT = 3;
	/**
	 * Back layer module numbers; the back map stores module + 1 so that 0 can mean no back tile,
	 * and the back table starting at -1 maps byte k back to module k - 1.
	 */
	static final int BK_STONE = 0, BK_STONE_TOP = 1, BK_PLANKS = 2, BK_BRICK = 3, BK_WINDOW = 4, BK_PILLAR = 5,
			BK_CRACKED = 6, BK_CHAIN = 7, BK_ROCK = 8;
	/**
	 * One byte per BK module in the same order: 1 for stone, stone top, planks and rock, the same
	 * set solid() treats as solid; written to /d2 as its own chunk.
	 */
	static final byte[] TILE_TYPES = {1, 1, 1, 0, 0, 0, 0, 0, 1};
	/**
	 * TORCH_SIDE is 5 and LIGHT_SOFT is 26, the light module right after the 25 torch cells 1..25.
	 */
	static final int TORCH_REACH = 2, TORCH_SIDE = 2 * TORCH_REACH + 1, LIGHT_SOFT = 1 + TORCH_SIDE * TORCH_SIDE;

	/** Skin tiles, opaque; palette 1 is the reddish menu backdrop version. */
	static Art skinSprite()
	{
		// These palettes are built without pal, so index 0 is c(0), opaque black rather than
		// transparent: the void module, an empty canvas, draws black.
		Art a = new Art(new short[]{c(0), c(0x18181e), c(0x0e0e12), c(0x0a1028), c(0x9999bb)},
				new short[]{c(0), c(0x2a0c0c), c(0x1a0606), c(0x220808), c(0x884444)});
		// Modules in SKIN_* order: void, stone, sky.
		a.add(new Canvas(20, 20));
		a.add(new Canvas(20, 20).fill(1).rect(0, 9, 20, 1, 2).rect(0, 19, 20, 1, 2).rect(9, 0, 1, 9, 2).rect(3, 10, 1, 9, 2));
		a.add(new Canvas(20, 20).fill(3).dot(4, 5, 4).dot(15, 13, 4));
		return a;
	}

	static Canvas bricks()
	{
		// Back palette indices 5 and 6: mortar rows every 5 pixels, with joints at x 9 on even
		// rows and x 4 and 14 on odd rows, so the courses are staggered.
		Canvas b = new Canvas(20, 20).fill(5);
		for(int y = 4; y < 20; y += 5)
			b.rect(0, y, 20, 1, 6);
		for(int row = 0; row < 4; row++)
			if(row % 2 == 0)
				b.rect(9, row * 5, 1, 4, 6);
			else
				b.rect(4, row * 5, 1, 4, 6).rect(14, row * 5, 1, 4, 6);
		return b;
	}

	static Canvas stone()
	{
		// Back palette indices 1-4: two block courses with staggered joints in 4, a top line in 2
		// and a line in 3 under the upper course.
		return new Canvas(20, 20).fill(1).rect(0, 9, 20, 1, 4).rect(0, 19, 20, 1, 4).rect(9, 0, 1, 9, 4).rect(4, 10, 1, 9, 4)
				.rect(15, 10, 1, 9, 4).rect(0, 0, 9, 1, 2).rect(10, 0, 10, 1, 2).rect(0, 10, 4, 1, 2).rect(5, 10, 10, 1, 2)
				.rect(0, 8, 9, 1, 3).rect(10, 8, 10, 1, 3);
	}

	/** Back layer tiles (module order = BK_* constants, types in TILE_TYPES); palette 0 feeds the blend table. */
	static Art backSprite()
	{
		Art a = new Art(pal(0x50505a, 0x70707e, 0x303038, 0x1e1e24, 0x4a3828, 0x302418, 0x6a4a2a, 0x40281a, 0x3a5a2a,
				0x141c30, 0x48484e, 0x5a5a66));
		a.add(stone());
		// Stone with a band in colour 2 over its first two rows; levels() uses it for '#' cells
		// with open space above.
		a.add(stone().rect(0, 0, 20, 2, 2).rect(2, 0, 3, 1, 9).rect(12, 0, 4, 1, 9).rect(0, 2, 20, 1, 3));
		a.add(new Canvas(20, 20).fill(7).rect(0, 0, 20, 1, 2).rect(0, 6, 20, 1, 8).rect(0, 13, 20, 1, 8).rect(0, 19, 20, 1, 8)
				.rect(2, 2, 1, 1, 12).rect(17, 9, 1, 1, 12).rect(2, 16, 1, 1, 12));
		a.add(bricks());
		// An arched opening in colour 10 cut into the bricks, with a sill in colour 2.
		a.add(bricks().oval(5, 2, 10, 10, 10).rect(5, 7, 10, 11, 10).rect(4, 18, 12, 2, 2));
		a.add(bricks().rect(4, 0, 12, 20, 11).rect(5, 0, 2, 20, 2).rect(14, 0, 2, 20, 3));
		Canvas cracked = bricks();
		// Fourteen pixels, one per row, drifting right about half a pixel a row: a crack from (7,
		// 3) to (12, 16).
		for(int i = 0; i < 14; i++)
			cracked.set(6 + i / 2 + (i % 3 == 0 ? 1 : 0), 3 + i, 4);
		a.add(cracked);
		Canvas chain = new Canvas(20, 20);
		for(int y = 0; y < 20; y += 5)
			chain.box(8, y, 4, 4, 12).rect(9, y + 4, 2, 1, 12);
		a.add(chain);
		a.add(new Canvas(20, 20).fill(3).oval(2, 3, 7, 5, 1).oval(11, 11, 6, 5, 1).oval(12, 2, 4, 3, 4).oval(3, 13, 5, 4, 4));
		return a;
	}

	/**
	 * Lightmap: 0 neutral; 1-25 the 5x5 cells around a torch, module 1 + (dy+2)*5 + dx+2 for the cell at
	 * (dx, dy) from it (13 = the torch's own cell); 26 a soft even glow (windows).
	 */
	static Art lightSprite()
	{
		short[] lights = new short[16];
		// Colour i is opaque with red, green and blue at i * 11/15, i * 8/15 and i * 4/15 of full
		// 4-bit scale, a warm ramp up to 0xfb84 at 15; index 0 stays 0.
		for(int i = 1; i < 16; i++)
			lights[i] = (short) (0xf000 | i * 11 / 15 << 8 | i * 8 / 15 << 4 | i * 4 / 15);
		Art a = new Art(lights);
		// Lightmap modules are stored raw, not run-encoded: two 4-bit pixels a byte, so 200 bytes
		// hold 20x20, and module 0 is all level 0.
		a.addRaw(20, 20, new byte[200]);
		for(int dy = -TORCH_REACH; dy <= TORCH_REACH; dy++)
			for(int dx = -TORCH_REACH; dx <= TORCH_REACH; dx++)
			{
				byte[] m = new byte[200];
				for(int i = 0; i < 400; i++)
				{
					// For the cell dx, dy from the torch, the torch's centre lies at (10 - 20 dx,
					// 10 - 20 dy) in this module's pixels, and the level falls from 14 there to 0
					// at 50 px. The torch's own cell gives 14 in its middle; two cells right, d is
					// about 40 and the level is round(14 * 0.2) = 3.
					double d = Math.hypot(i % 20 + 0.5 - (10 - 20 * dx), i / 20 + 0.5 - (10 - 20 * dy));
					int level = (int) Math.round(Math.max(0, 14 * (1 - d / (20 * TORCH_REACH + 10))));
					// Even pixels take the high nibble, odd ones the low.
					m[i / 2] |= (byte) (i % 2 == 0 ? level << 4 : level);
				}
				a.addRaw(20, 20, m);
			}
		byte[] soft = new byte[200];
		// 0x33 gives every pixel level 3.
		Arrays.fill(soft, (byte) 0x33);
		a.addRaw(20, 20, soft);
		return a;
	}

	// ---------------------------------------------------------------- texts

	/** Lines of a data file: UTF-8 if it decodes as such, else ISO-8859-1; the final newline ends the last line. */
	static List<String> readLines(String name)
	{
		// Decodes strictly as UTF-8, with malformed input reported instead of replaced; a file
		// that fails is read whole as ISO-8859-1, which accepts every byte.
		Path path = src.resolve(name);
		String text;
		try
		{
			byte[] bytes = Files.readAllBytes(path);
			try
			{
				text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(bytes)).toString();
			}
			catch(CharacterCodingException e)
			{
				text = new String(bytes, StandardCharsets.ISO_8859_1);
			}
		}
		catch(IOException e)
		{
			throw error(path.toString(), "cannot read (" + e.getMessage() + ")");
		}
		// A leading byte order mark is dropped so it does not become part of the first line.
		if(text.startsWith("\ufeff"))
			text = text.substring(1);
		// Windows line ends become newlines; split with -1 keeps empty lines, then only the one
		// empty string after the final newline is dropped, so a file ending in two newlines keeps
		// an empty last line.
		List<String> lines = new ArrayList<>(List.of(text.replace("\r\n", "\n").split("\n", -1)));
		if(!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
			lines.remove(lines.size() - 1);
		return lines;
	}

	static String unescape(String s, String where)
	{
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// A backslash as the last character stays as itself.
			if(ch != '\\' || i + 1 == s.length())
			{
				b.append(ch);
				continue;
			}
			char next = s.charAt(++i);
			if(next == 'n')
				b.append('\n');
			else if(next == '\\')
				b.append('\\');
			else if(next == 'u' && i + 4 < s.length())
			{
				try
				{
					b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				}
				catch(NumberFormatException e)
				{
					throw error(where, "bad escape \\u" + s.substring(i + 1, i + 5));
				}
				// Skips the four hex digits; the loop's i++ then moves past the last one.
				i += 4;
			} else
				b.append('\\').append(next);
		}
		for(int i = 0; i < b.length(); i++)
			if(b.charAt(i) > 0xff)
				throw error(where, "character U+" + Integer.toHexString(b.charAt(i)) + " is not ISO-8859-1");
		return b.toString();
	}

	/** A text bank as two chunks: index (u16 count, u16 end offsets) and ISO-8859-1 data. */
	static byte[][] bank(List<String> entries, String where)
	{
		// Each index entry is the end offset of its text, so entry i spans the previous end (0 for
		// the first) to its own: entries ab, empty and c give count 3 and ends 2, 2, 3 over 3 data
		// bytes.
		Buf index = new Buf().u16(entries.size());
		Buf data = new Buf();
		for(int i = 0; i < entries.size(); i++)
		{
			data.add(unescape(entries.get(i), where + " entry " + i).getBytes(StandardCharsets.ISO_8859_1));
			// End offsets are u16, so the data may not pass 65535 bytes.
			if(data.size() > 0xffff)
				throw error(where, "more than 65535 bytes of text");
			index.u16(data.size());
		}
		return new byte[][]{index.toByteArray(), data.toByteArray()};
	}

	static byte[][] bankFile(String name)
	{
		// A missing file only warns, and both chunks are empty, so the index holds not even a
		// count.
		if(!Files.exists(src.resolve(name)))
		{
			System.err.println("BuildResources: warning: " + name + " missing, its bank stays empty");
			return new byte[][]{EMPTY, EMPTY};
		}
		return bank(readLines(name), name);
	}

	// ---------------------------------------------------------------- /d2

	static List<byte[]> d2()
	{
		// Chunk order: 0 sine table, 1-2 and 3-4 the index and data of text banks 0 and 1, 5 tile
		// types, 6-20 music, 21-28 empty.
		List<byte[]> chunks = new ArrayList<>();
		Buf sine = new Buf();
		// 181 values, the sine of 0..180 degrees scaled by 256: 90 gives 256, 30 gives 128.
		for(int d = 0; d <= 180; d++)
			sine.u16((int) Math.round(256 * Math.sin(Math.toRadians(d))));
		chunks.add(sine.toByteArray());
		for(String name : new String[]{"text0.txt", "text1.txt"})
		{
			byte[][] bank = bankFile(name);
			chunks.add(bank[0]);
			chunks.add(bank[1]);
		}
		chunks.add(TILE_TYPES.clone());
		chunks.addAll(music());
		// Eight empty slots keep the file at 29 chunks.
		for(int i = 21; i <= 28; i++)
			chunks.add(EMPTY);
		return chunks;
	}

	// ---------------------------------------------------------------- music

	static List<byte[]> music()
	{
		byte[][] pieces = new byte[15][];
		String[] where = new String[15];
		// Without music.txt every piece is missing and warned about, and all 15 chunks are empty.
		List<String> lines = Files.exists(src.resolve("music.txt")) ? readLines("music.txt") : List.of();
		List<String[]> merged = new ArrayList<>();
		for(int n = 0; n < lines.size(); n++)
		{
			String line = stripComment(lines.get(n));
			if(line.trim().isEmpty())
				continue;
			// An indented line joins the previous piece, even across skipped comment lines; with
			// no piece before it, it starts one of its own. Each piece keeps the file line where
			// it began for messages.
			if(Character.isWhitespace(line.charAt(0)) && !merged.isEmpty())
				merged.get(merged.size() - 1)[1] += " " + line.trim();
			else
				merged.add(new String[]{"music.txt:" + (n + 1), line.trim()});
		}
		for(String[] piece : merged)
		{
			String[] t = piece[1].split("\\s+");
			if(t.length < 3)
				throw error(piece[0], "expected <index> <tempo> <program|drums> <notes...>");
			int index = parseNumber(t[0], piece[0]);
			if(index < 0 || index > 14)
				throw error(piece[0], "piece index must be 0..14");
			// Each index may be defined once; the error names the line of the first definition.
			if(pieces[index] != null)
				throw error(piece[0], "piece " + index + " already defined at " + where[index]);
			where[index] = piece[0];
			boolean drums = t[2].equals("drums");
			// drums plays on channel index 9 with program 0; the program change is still written.
			pieces[index] = midi(parseNumber(t[1], piece[0]), drums ? 0 : parseNumber(t[2], piece[0]), drums,
					List.of(t).subList(3, t.length), piece[0]);
		}
		List<byte[]> chunks = new ArrayList<>();
		for(int i = 0; i < 15; i++)
		{
			if(pieces[i] == null)
				System.err.println("BuildResources: warning: music piece " + i + " missing, its player stays empty");
			// Chunk i is piece i, so chunk order follows the index, not the order in the file.
			chunks.add(pieces[i] == null ? EMPTY : pieces[i]);
		}
		return chunks;
	}

	static void vlq(ByteArrayOutputStream b, int v)
	{
		// MIDI variable-length number: 7 bits a byte, high bit set on all but the last; shift
		// starts at the top group and drops to the first non-zero one, so 200 gives 81 48 and 0 a
		// single 00.
		int shift = 28;
		while(shift > 0 && (v >> shift) == 0)
			shift -= 7;
		for(; shift > 0; shift -= 7)
			b.write(0x80 | v >> shift & 0x7f);
		b.write(v & 0x7f);
	}

	/** A standard MIDI file, format 0, one track, 96 ticks per quarter note. */
	static byte[] midi(int bpm, int program, boolean drums, List<String> tokens, String where)
	{
		if(bpm < 10 || bpm > 400 || program < 0 || program > 127)
			throw error(where, "tempo must be 10..400 and program 0..127");
		// Channel index 9 is MIDI channel 10; delta holds the ticks to wait before the next event.
		int channel = drums ? 9 : 0, velocity = 100, delta = 0;
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Microseconds per quarter note: 120 bpm gives 500000, written big-endian in the
		// three-byte tempo event.
		int tempo = 60000000 / bpm;
		t.writeBytes(new byte[]{0, (byte) 0xff, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
		// Program change at delta 0 on the piece's channel.
		t.writeBytes(new byte[]{0, (byte) (0xc0 | channel), (byte) program});
		for(String token : tokens)
		{
			if(token.matches("v\\d+"))
			{
				// A velocity above 127 is capped at 127.
				velocity = Math.min(127, Integer.parseInt(token.substring(1)));
				continue;
			}
			String[] parts = token.split("/", 2);
			int ticks = 96;
			if(parts.length == 2)
			{
				String value = parts[1].endsWith(".") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
				if(!value.matches("1|2|4|8|16|32"))
					throw error(where, "bad note value in " + token);
				// A whole note is 384 ticks, four quarters of 96; value n gives 384 / n and a dot
				// multiplies by 3/2: /8. gives 72, /16 gives 24, no value gives 96.
				ticks = 384 / Integer.parseInt(value) * (parts[1].endsWith(".") ? 3 : 2) / 2;
			}
			if(parts[0].equals("r"))
			{
				// A rest only adds to the delta the next event waits.
				delta += ticks;
				continue;
			}
			String[] names = parts[0].split("\\+");
			int[] notes = new int[names.length];
			for(int i = 0; i < names.length; i++)
			{
				if(!names[i].matches("[A-Ga-g][#b]?-?\\d"))
					throw error(where, "bad note " + names[i] + " in " + token);
				// Semitones above C for A..G; twelve times the octave plus one is added, so C4 =
				// 60, A4 = 69 and C-1 = 0; # and b move one semitone, and a result outside 0..127
				// fails.
				int semitone = new int[]{9, 11, 0, 2, 4, 5, 7}[Character.toUpperCase(names[i].charAt(0)) - 'A'];
				semitone += names[i].charAt(1) == '#' ? 1 : names[i].charAt(1) == 'b' ? -1 : 0;
				notes[i] = 12 * (Integer.parseInt(names[i].replaceAll("^[A-Ga-g][#b]?", "")) + 1) + semitone;
				if(notes[i] < 0 || notes[i] > 127)
					throw error(where, "note out of range: " + names[i]);
			}
			for(int note : notes)
			{
				// All chord notes start together: the first note-on carries the pending delta, the
				// rest follow at 0.
				vlq(t, delta);
				t.writeBytes(new byte[]{(byte) (0x90 | channel), (byte) note, (byte) velocity});
				delta = 0;
			}
			// The first note-off waits the note's length and the rest follow at 0, so all chord
			// notes end together and the next token starts when they end.
			delta = ticks;
			for(int note : notes)
			{
				vlq(t, delta);
				t.writeBytes(new byte[]{(byte) (0x80 | channel), (byte) note, 0});
				delta = 0;
			}
		}
		// Delta left over from trailing rests goes before the end-of-track event, so those rests
		// still last.
		vlq(t, delta);
		t.writeBytes(new byte[]{(byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Header chunk: length 6, format 0, one track, 96 ticks a quarter; MIDI numbers are
		// big-endian, unlike the little-endian chunk files.
		b.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
		int length = t.size();
		b.writeBytes(new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
		b.writeBytes(t.toByteArray());
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- levels

	static final class Level
	{
		/**
		 * File name or default-level label, used as the location in messages.
		 */
		String name;
		List<String> map = new ArrayList<>();
		List<int[]> actors = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		List<byte[]> scenes = new ArrayList<>();
		/**
		 * Width and height are set in levels() from the map rows, not while reading.
		 */
		int width;
		int height;

		char at(int x, int y)
		{
			// Outside the map reads as '#', so stone in row 0 always sees solid above and never
			// gets the lit top; past the end of a short row reads as ' ', void.
			if(x < 0 || y < 0 || x >= width || y >= height)
				return '#';
			String row = map.get(y);
			return x < row.length() ? row.charAt(x) : ' ';
		}
	}

	/**
	 * Command words map to their numbers; any other first word must parse as a number.
	 */
	static final Map<String, Integer> COMMANDS = Map.ofEntries(Map.entry("player", 0), Map.entry("enemy", 1),
			Map.entry("hint", 4), Map.entry("torch", 5), Map.entry("door", 6), Map.entry("banner", 7), Map.entry("pickup", 9),
			Map.entry("checkpoint", 10), Map.entry("event", 11), Map.entry("exit", 15), Map.entry("section", 17));
	/**
	 * Mask names for parseNumber, OR-ed together with numbers.
	 */
	static final Map<String, Integer> NAMES = Map.of("left", 1, "loop", 0x8000000, "hidden", 0x20000000);
	/** Scene ops: name -> opcode and operand letters (b byte, k kind byte, x/y feet point, X/Y view corner, i u32). */
	static final Map<String, String> OPS = new HashMap<>();

	static
	{
		// Each entry is name, opcode and operand letters; OPS keeps "opcode letters", so move maps
		// to "30 bxy".
		String[] table = {"pan 11 XYb", "puppet 21 bkbxyb", "remove 22 b", "flags 23 bi", "unflags 24 bi", "sprite 25 bbb",
				"anim 26 bb", "animvar 27 bbb", "restart 29 b", "move 30 bxy", "variant 33 bb", "waitanim 41 b", "wait 42 b",
				"event 43 bb", "var 46 bb"};
		for(String op : table)
		{
			String[] p = op.split(" ");
			OPS.put(p[0], p[1] + " " + p[2]);
		}
	}

	/**
	 * Cuts at the first "//" on the line, wherever it stands.
	 */
	static String stripComment(String line)
	{
		int i = line.indexOf("//");
		return i < 0 ? line : line.substring(0, i);
	}

	static int parseNumber(String token, String where)
	{
		try
		{
			// Parts split at '|' are OR-ed: left|0x10 gives 0x11, 3t gives 48, 0xffffffff parses
			// as a long and wraps to -1, and -0x10 gives -16. Names are tested first, so left is
			// not read as a tile count despite its final t.
			int value = 0;
			for(String part : token.split("\\|"))
			{
				if(NAMES.containsKey(part))
					value |= NAMES.get(part);
				else if(part.endsWith("t"))
					value |= Integer.parseInt(part.substring(0, part.length() - 1)) * 16;
				else if(part.startsWith("0x") || part.startsWith("-0x"))
					value |= (int) Long.parseLong(part.replace("0x", ""), 16);
				else
					value |= Integer.parseInt(part);
			}
			return value;
		}
		catch(NumberFormatException e)
		{
			throw error(where, "not a number: " + token);
		}
	}

	/** A coordinate: "px:N" raw pixels, else a cell column or row n turned into pixels n * 20 + offset. */
	static int coord(String token, int offset, String where)
	{
		if(token.startsWith("px:"))
			return parseNumber(token.substring(3), where);
		// Column 20 with offset 10 gives 410; px:413 gives 413 as written.
		return parseNumber(token, where) * 20 + offset;
	}

	static Level readLevel(int n)
	{
		String file = "level" + n + ".txt";
		// A missing file falls back to defaultLevel instead of failing.
		if(!Files.exists(src.resolve(file)))
			return defaultLevel(n);
		Level level = new Level();
		level.name = file;
		String section = null;
		List<String> lines = readLines(file);
		Buf scene = null;
		for(int i = 0; i < lines.size(); i++)
		{
			String line = lines.get(i), where = file + ":" + (i + 1);
			// Headers match after trimming; any other bracketed line is data of the current
			// section.
			if(line.trim().matches("\\[(map|actors|texts|scenes)\\]"))
			{
				section = line.trim();
				continue;
			}
			if(section == null)
				continue;
			// Map and text lines are kept verbatim, with no comment stripping or trimming, so
			// spaces in a map row are void cells.
			if(section.equals("[map]"))
				level.map.add(line);
			else if(section.equals("[texts]"))
				level.texts.add(line);
			else
			{
				String[] t = stripComment(line).trim().split("\\s+");
				if(t[0].isEmpty())
					continue;
				if(section.equals("[actors]"))
					level.actors.add(actor(t, where));
				else if(t[0].equals("scene"))
				{
					// A scene line closes the scene being built; its optional number must equal
					// the count of scenes closed so far, so the third scene may say scene 2.
					if(scene != null)
						level.scenes.add(scene.toByteArray());
					if(t.length > 1 && parseNumber(t[1], where) != level.scenes.size())
						throw error(where, "this is scene " + level.scenes.size() + ", not " + t[1]);
					scene = new Buf();
				} else if(scene == null)
					throw error(where, "an op before the first 'scene' line");
				else
					op(scene, t, where);
			}
		}
		// The last scene has no following scene line to close it.
		if(scene != null)
			level.scenes.add(scene.toByteArray());
		// Only trailing empty rows go; an empty row inside the map stays and its cells read as
		// void.
		while(!level.map.isEmpty() && level.map.get(level.map.size() - 1).isEmpty())
			level.map.remove(level.map.size() - 1);
		while(!level.texts.isEmpty() && level.texts.get(level.texts.size() - 1).isEmpty())
			level.texts.remove(level.texts.size() - 1);
		return level;
	}

	static int[] actor(String[] t, String where)
	{
		// Three to seventeen words: command, column, row and up to 14 params.
		if(t.length < 3 || t.length > 17)
			throw error(where, "expected <command> <col> <row> and at most 14 params");
		int[] v = new int[t.length];
		v[0] = COMMANDS.containsKey(t[0]) ? COMMANDS.get(t[0]) : parseNumber(t[0], where);
		// Feet point: column 20 gives x 410 and row 18 gives y 380, so enemy 20 18 1 30 becomes
		// {1, 410, 380, 1, 30}.
		v[1] = coord(t[1], 10, where);
		v[2] = coord(t[2], 20, where);
		for(int i = 3; i < t.length; i++)
			v[i] = parseNumber(t[i], where);
		// Every value, coordinates included, must fit a signed 16-bit number; levels() writes them
		// as u16, negatives as two's complement.
		for(int value : v)
			if(value < -32768 || value > 32767)
				throw error(where, "value " + value + " does not fit a 16-bit number");
		return v;
	}

	static void op(Buf b, String[] t, String where)
	{
		// raw writes bytes as given, 0..255; here -1 is refused, unlike in the b operands.
		if(t[0].equals("raw"))
		{
			for(int i = 1; i < t.length; i++)
				b.u8(checked(parseNumber(t[i], where), 0, 255, where));
			return;
		}
		String spec = OPS.get(t[0]);
		if(spec == null)
			throw error(where, "unknown scene op " + t[0]);
		String kinds = spec.substring(spec.indexOf(' ') + 1);
		// The operand count must equal the number of letters: move takes 3.
		if(t.length != kinds.length() + 1)
			throw error(where, t[0] + " takes " + kinds.length() + " operands");
		// The opcode byte comes first, then each operand in letter order: pan 3 2 30 gives 11, u16
		// 60, u16 40, byte 30.
		b.u8(Integer.parseInt(spec.substring(0, spec.indexOf(' '))));
		for(int i = 0; i < kinds.length(); i++)
		{
			String token = t[i + 1];
			switch(kinds.charAt(i))
			{
				case 'b':
					int v = parseNumber(token, where);
					// -1 stands for 255; any other value outside 0..255 fails.
					b.u8(checked(v == -1 ? 255 : v, 0, 255, where));
					break;
				case 'k':
					// The kind is not range-checked: u8 keeps the low byte, so 262145 (0x40001)
					// writes 1.
					b.u8(parseNumber(token, where));
					break;
				case 'i':
					// A full 32-bit mask: hidden|left writes 0x20000001.
					b.u32(parseNumber(token, where));
					break;
				case 'x':
					// x and y use the feet offsets 10 and 20, and the result must be 0..65535, so
					// a negative point fails.
					b.u16(checked(coord(token, 10, where), 0, 65535, where));
					break;
				case 'y':
					b.u16(checked(coord(token, 20, where), 0, 65535, where));
					break;
				default:
					// X and Y, the view corner, take no offset: column 3 gives 60.
					b.u16(checked(coord(token, 0, where), 0, 65535, where));
			}
		}
	}

	static int checked(int v, int min, int max, String where)
	{
		if(v < min || v > max)
			throw error(where, "value " + v + " out of range " + min + ".." + max);
		return v;
	}

	/** A 19x21 stone room with the player on its floor; level 10 gets 15 survival sections. */
	static Level defaultLevel(int n)
	{
		Level level = new Level();
		level.name = "default level " + n;
		for(int y = 0; y < 21; y++)
			level.map.add(y < 2 || y >= 19 ? "###################" : y == 6 ? "#...+.........+...#" : "#.................#");
		// The player stands at column 3's feet point, x 70, on the stone of row 19 at y 380.
		level.actors.add(new int[]{0, 3 * 20 + 10, 19 * 20});
		for(int s = 1; n == 10 && s <= 15; s++)
		{
			// Section s has column and row 0 and s as its first param, the position
			// SurvivalTest.sections reads; each section gets its own player spawn.
			level.actors.add(new int[]{17, 0, 0, s});
			level.actors.add(new int[]{0, 3 * 20 + 10, 19 * 20});
		}
		return level;
	}

	static byte[] rle(byte[] data)
	{
		// A different code from Canvas.encode: a byte 3..127 is a run count followed by the value,
		// and a byte 0x80 | n is followed by n literal bytes. AAAABC gives 04 A 82 B C; runs of
		// one or two join a literal.
		Buf b = new Buf();
		int i = 0;
		while(i < data.length)
		{
			int run = 1;
			while(i + run < data.length && data[i + run] == data[i] && run < 127)
				run++;
			if(run >= 3)
			{
				b.u8(run).u8(data[i]);
				i += run;
				continue;
			}
			int start = i;
			while(i < data.length && i - start < 127)
			{
				// A literal ends where a run of three begins, or at 127 bytes.
				if(i + 2 < data.length && data[i] == data[i + 1] && data[i] == data[i + 2])
					break;
				i++;
			}
			b.u8(0x80 | i - start);
			b.write(data, start, i - start);
		}
		return b.toByteArray();
	}

	static byte[] table(Level level, int count, int first)
	{
		// Width, height and count, then count module numbers first, first + 1, and so on; the back
		// table, with first -1, starts ff ff, so back map byte 0 means no tile and byte k module k
		// - 1.
		Buf b = new Buf().u8(level.width).u8(level.height).u8(count);
		for(int i = 0; i < count; i++)
			b.u16(first + i);
		return b.toByteArray();
	}

	static boolean solid(char ch)
	{
		// The same characters TILE_TYPES marks solid through their BK modules.
		return ch == '#' || ch == '%' || ch == '=';
	}

	static void levels() throws IOException
	{
		// a holds six groups of 12 level chunks for /l0a and b four groups for /l0b, so slot group
		// * 12 + n belongs to level n.
		byte[][] a = new byte[72][];
		byte[][] b = new byte[48][];
		for(int n = 0; n < 12; n++)
		{
			Level level = readLevel(n);
			String where = level.name;
			level.height = level.map.size();
			for(String row : level.map)
				level.width = Math.max(level.width, row.length());
			// Width is the longest row; Level.at pads shorter rows.
			if(level.width < 19 || level.height < 21 || level.width > 255 || level.height > 255)
				throw error(where, "map must be 19..255 wide and 21..255 tall, is " + level.width + "x" + level.height);
			int area = level.width * level.height;
			byte[] skin = new byte[area], back = new byte[area], light = new byte[area];
			List<int[]> torches = new ArrayList<>();
			for(int y = 0; y < level.height; y++)
				for(int x = 0; x < level.width; x++)
				{
					char ch = level.at(x, y);
					int cell = y * level.width + x;
					// Skin: ' ' and '!' are void, ':' is sky, and every other character, solid or
					// open wall alike, is stone.
					skin[cell] = (byte) (ch == ' ' || ch == '!' ? SKIN_VOID : ch == ':' ? SKIN_SKY : SKIN_STONE);
					int module = -1;
					switch(ch)
					{
						case '#':
							module = solid(level.at(x, y - 1)) ? BK_STONE : BK_STONE_TOP;
							break;
						case '%': module = BK_ROCK; break;
						case '=': module = BK_PLANKS; break;
						case '.': module = BK_BRICK; break;
						// A torch cell draws brick; its light and its torch spawn are added below.
						case '*': module = BK_BRICK; break;
						case '+': module = BK_WINDOW; break;
						case '|': module = BK_PILLAR; break;
						case 'x': module = BK_CRACKED; break;
						case '!': module = BK_CHAIN; break;
						case ' ': case ':': break;
						default:
							throw error(where, "unknown map character '" + ch + "' at column " + x + ", row " + y);
					}
					// module + 1 turns -1, no back tile for void and sky, into 0.
					back[cell] = (byte) (module + 1);
					// A window's soft glow is replaced below when a torch is within reach.
					if(ch == '+')
						light[cell] = LIGHT_SOFT;
					if(ch == '*')
						torches.add(new int[]{x, y});
				}
			// each cell takes the light of its nearest torch within TORCH_REACH cells
			for(int y = 0; y < level.height; y++)
				for(int x = 0; x < level.width; x++)
				{
					// Among torches within the 5x5 square, the smallest squared distance wins and
					// ties go to the earlier torch; a cell one right of and one below a torch gets
					// 1 + 3 * 5 + 3 = 19, the torch's own cell 13. Cells with no torch in reach
					// keep 0 or the window glow.
					int best = Integer.MAX_VALUE;
					for(int[] t : torches)
					{
						int dx = x - t[0], dy = y - t[1];
						if(Math.abs(dx) <= TORCH_REACH && Math.abs(dy) <= TORCH_REACH && dx * dx + dy * dy < best)
						{
							best = dx * dx + dy * dy;
							light[y * level.width + x] = (byte) (1 + (dy + TORCH_REACH) * TORCH_SIDE + dx + TORCH_REACH);
						}
					}
				}
			Buf actors = new Buf();
			// Torch spawns follow the actors from the file, in map order, as command 5 at each
			// torch cell's feet point.
			List<int[]> spawns = new ArrayList<>(level.actors);
			for(int[] t : torches)
				spawns.add(new int[]{5, t[0] * 20 + 10, t[1] * 20 + 20});
			for(int[] v : spawns)
			{
				// Each spawn is a count byte of its values, then every value as u16, so enemy 20
				// 18 1 30 takes 1 + 5 * 2 = 11 bytes.
				actors.u8(v.length);
				for(int value : v)
					actors.u16(value);
			}
			// Starts with a 0 byte, then each scene as u16 length and its bytes; with no scenes
			// the chunk is that single 0.
			Buf scenes = new Buf().u8(0);
			for(byte[] scene : level.scenes)
			{
				if(scene.length > 0xffff)
					throw error(where, "scene longer than 65535 bytes");
				scenes.u16(scene.length).add(scene);
			}
			// No texts gives two empty chunks, not an index with count 0.
			byte[][] texts = level.texts.isEmpty() ? new byte[][]{EMPTY, EMPTY} : bank(level.texts, where + " [texts]");
			a[n] = table(level, SKIN_COUNT, 0);
			// The skin table lists modules 0..2, so skin map bytes are the SKIN_* values.
			a[12 + n] = rle(skin);
			a[24 + n] = table(level, TILE_TYPES.length + 1, -1);
			a[36 + n] = rle(back);
			// 27 light modules, 0..26, indexed directly by light map bytes.
			a[48 + n] = table(level, LIGHT_SOFT + 1, 0);
			a[60 + n] = rle(light);
			b[n] = actors.toByteArray();
			b[12 + n] = scenes.toByteArray();
			b[24 + n] = texts[0];
			b[36 + n] = texts[1];
			System.out.println("BuildResources: " + where + ": " + level.width + "x" + level.height + ", " + spawns.size()
					+ " actors, " + level.scenes.size() + " scenes, " + level.texts.size() + " texts");
		}
		// List.of rejects null elements; every slot is filled because all 12 levels are always
		// built, missing files included.
		writeFile("l0a", List.of(a));
		writeFile("l0b", List.of(b));
	}
}
