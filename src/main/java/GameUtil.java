/*
 * Static helpers shared by the game's screens: random numbers, record-store saving and loading,
 * string lookup in per-language table files, word wrapping, image loading from packed files with
 * byte-offset tables, mirrored drawing, and PNG palette recolouring. Instances act as screens:
 * setScreen clears keys, calls onShow, then makes the screen current, and subclasses override
 * onShow, handleKey, update and paint. Both resource access and setScreen go through the static
 * canvas, so it must be assigned first. Most loaders read into the one shared 6000-byte buffer, so
 * each load overwrites the previous contents.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameUtil implements Renderable
{
	/**
	 * Serves both as the target of clearKeys and as the class whose getResourceAsStream opens
	 * every resource.
	 */
	public static GameState canvas;
	
	/**
	 * drawWithFlip resets the clip to 0,0 by clipWidth by clipHeight after every draw.
	 */
	public static int clipWidth;
	
	public static int clipHeight;
	
	public static int	viewX;
	
	public static int	viewY;
	
	public static int	cursorX;
	
	public static int	cursorY;

	public static int frmIdx;

	public static int eventCount;

	public static int sel;

	public static int	counter;

	private static Random	r	= new Random();

	public static String[] texts;
	
	public static int imageWidth;
	public static int imageHeight;
	
	/**
	 * Shared scratch space for strings, images and Item records; a single chunk must fit in its
	 * 6000 bytes.
	 */
	public static byte[] buffer	= new byte[6000];

	/**
	 * Set by readResource to the requested size, whatever the read returns.
	 */
	public static int bufferLength;

	/**
	 * Keys are cleared first so held keys do not reach the new screen; onShow runs while
	 * currentScreen still names the old screen.
	 */
	public static final void setScreen(GameUtil screen)
	{
		canvas.clearKeys();
		screen.onShow();
		currentScreen = screen;
	}

	public static final int randomBelow(int max)
	{
		return randomRange(0, max);
	}
	
	/**
	 * Gives min up to max - 1 when max is greater than min; for example, randomRange(3, 7) adds a
	 * value from 0 to 3 to 3. Equal bounds return 0, not min.
	 */
	public static final int randomRange(int min, int max)
	{
		if (max == min) return 0;

		return (min + Math.abs(r.nextInt()) % (max - min));
	}
	
	public static GameUtil	currentScreen;

	public int placeCode;

	public int loadedTown;

	/**
	 * Record-store ids start at 1, so the zero-based recordID is stored at recordID + 1. Errors
	 * are swallowed after closing the store.
	 */
	public static final void saveRecord(String fileName, int recordID, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(fileName, true);
			// A short store is padded with empty records so the new one lands at recordID + 1. For
			// an empty store and recordID 2, ids 1 and 2 are empty and the data becomes id 3.
			if (rs.getNumRecords() <= recordID)
			{
				for (int i = rs.getNumRecords(); i < recordID; i++)
					rs.addRecord(null, 0, 0);

				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(recordID + 1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception e2) { }
		}
	}

	/**
	 * Opens without creating, so a missing store, a missing record or any error gives null.
	 */
	public static final byte[] loadRecord(String fileName, int recordID)
	{
		RecordStore rs = null;
		byte[] data = null;
		try
		{
			rs = RecordStore.openRecordStore(fileName, false);
			data = rs.getRecord(recordID + 1);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception e2) { }
		}
		return data;
	}

	public void onShow()
	{
	}

	public void handleKey(int keyCode, int gameAction)
	{
	}

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	/**
	 * Reads four bytes big-endian; an IOException gives 0.
	 */
	public static final int readInt(InputStream is)
	{
		int value = 0;
		try
		{
			value = (is.read() << 24) | (is.read() << 16) | (is.read() << 8) | (is.read() & 0xFF);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	/**
	 * Big-endian int from bytes idx to idx + 3.
	 */
	public static final int readIntAt(byte[] bytes, int idx)
	{
		return ((bytes[idx++] & 0xFF) << 24) | ((bytes[idx++] & 0xFF) << 16) | ((bytes[idx++] & 0xFF) << 8) | (bytes[idx] & 0xFF);
	}

	/**
	 * Caches strings 0 to 39, which readString then serves without opening a file.
	 */
	public static final void loadStrings()
	{
		texts = readStringRange(0, 39);
	}

	/**
	 * The block is chosen from lo alone, so lo and hi must fall in the same block. A table file
	 * has a two-byte header, then a little-endian two-byte offset for each string, counted from
	 * the file start. One offset more than the number of strings is read, so the last string's end
	 * is known.
	 */
	public static final String[] readStringRange(int lo, int hi)
	{
		int info = getBlockInfo(lo);

		String path = getResourcePath(info & 0xFF);
		String[] ret = new String[hi - lo + 1];

		InputStream is = openResource(path);
		int[] stringIndices = null;
		try
		{
			is.read();
			is.read();
			int start = 0;

			// Converts the global indices to positions within the block.
			lo -= info >>> 16;
			hi -= info >>> 16;

			stringIndices = new int[hi - lo + 2];
			is.skip(lo << 1);

			for (int i = 0; i < stringIndices.length; i++)
				stringIndices[i] = (is.read() | (is.read() << 8));

			// offsets count from the file start; skip what was already read
			is.skip(stringIndices[0] - ((hi + 3) << 1));

			// Every string is decoded from the start of buffer. If an exception occurs, the
			// remaining entries stay null.
			for (int i = 0; i < stringIndices.length - 1; i++)
			{
				int length = stringIndices[i + 1] - stringIndices[i];
				is.read(buffer, start, length);
				ret[i] = new String(buffer, 0, length, "UTF-8");
			}

			if (is != null) is.close();
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Needs loadStrings to have run for indices below 40. Returns null on any read failure.
	 */
	public static final String readString(int lo)
	{
		if (lo < 40) return texts[lo];

		int info = getBlockInfo(lo);

		String path = getResourcePath(info & 0xFF);
		InputStream is = openResource(path);
		int start = 0, end = 2;
		int[] stringIndices = null;
		String ret = null;

		// For example, index 100 falls in file 1, whose block starts at 82, so the local index is
		// 18.
		lo -= info >>> 16;

		try
		{
			is.read();
			is.read();

			stringIndices = new int[end];
			is.skip(lo << 1);

			for (int i = 0; i < stringIndices.length; i++)
				stringIndices[i] = (is.read() | (is.read() << 8));

			// After the header and lo + 2 offsets, the stream sits at (lo + 3) * 2 bytes, so the
			// skip lands on the string's first byte.
			is.skip(stringIndices[0] - (((lo + end) + 1) << 1));

			for (int i = 0; i < stringIndices.length - 1; i++)
			{
				int length = stringIndices[i + 1] - stringIndices[i];
				is.read(buffer, start, length);
				start += length;
			}
			if (is != null) is.close();

			ret = new String(buffer, 0, start, "UTF-8");
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	// Returns the block's first string index in the high 16 bits and the block's file number in the low bits
	public static final int getBlockInfo(int lo)
	{
		int blockId = 0;
		// Each entry is an exclusive upper bound. An index of 1000 or more leaves blockId 0, which
		// is treated like block 0.
		int[] blockEnds = new int[] { 82, 121, 246, 336, 438, 737, 797, 840, 1000 };

		for (int i = 0; i < blockEnds.length; i++)
		{
			if (lo < blockEnds[i])
			{
				blockId = i;
				break;
			}
		}

		// For example, index 300 stops at 336 (i = 3) and returns 3 | (246 << 16).
		return (blockId == 0 ? 0 : (blockId | ((blockEnds[blockId - 1]) << 16)));
	}

	/**
	 * Wraps by character count, not pixel width: each line holds at most (maxWidth - 1) /
	 * charAdvance characters. It breaks at the last space seen, and a backslash forces a break.
	 */
	public static final String[] wrapText(String text, int maxWidth, int textFont)
	{
		String[] lines = new String[TextLayout.countLines(text, maxWidth, textFont)];

		// With an advance of 6, a width of 60 gives 9 characters per line.
		maxWidth--;

		int length = text.length();
		int lineStart = 0;
		int charsPerLine = maxWidth / TextLayout.charAdvance;
		int lastWhiteSpace = 0;
		int wsCount = 0;
		int lineIdx = 0;

		while (lineStart <= length)
		{
			// Drops the space that the previous break stopped on.
			if (text.charAt(lineStart) == ' ')
			{
				lineStart++;
				if (lineStart >= length) return lines;
			}
			else if (text.charAt(lineStart) == '\\')
			{
				// A single backslash only ends the previous line; a doubled one also adds an empty
				// line.
				if (++lineStart >= length) return lines;
				if (text.charAt(lineStart) == '\\')
				{
					lineStart++;
					lines[lineIdx++] = "";
				}
			}

			int lineEnd = lineStart + 1;
			for (int i = lineEnd; i <= length; i++)
			{
				lineEnd = i;
				if (lineEnd >= length)
				{
					if ((lineEnd - lineStart) > charsPerLine)
					{
						if (wsCount < 1) break;
						lineEnd = lastWhiteSpace;
					}
					break;
				}

				if (text.charAt(lineEnd) == '\\')
				{
					if ((lineEnd - lineStart) > charsPerLine)
					{
						if (wsCount < 1) break;
						lineEnd = lastWhiteSpace;
					}
					break;
				}
				else if (text.charAt(lineEnd) == ' ')
				{
					wsCount++;

					// If this is the first space of the line, the break lands here and the
					// overlong word stays whole; otherwise it moves back to the previous space.
					if ((lineEnd - lineStart) > charsPerLine)
					{
						if (wsCount > 1) lineEnd = lastWhiteSpace;
						break;
					}
					lastWhiteSpace = lineEnd;
				}
			}

			lines[lineIdx] = text.substring(lineStart, lineEnd);
			wsCount = 0;
			lineStart = lineEnd;

			if (lineEnd >= length) return lines;

			lineIdx++;
		}

		return lines;
	}

	/**
	 * Icon frames sit 10 frames after the same index in the fish image file.
	 */
	public static final Image loadIconImage(int idx)
	{
		return loadImage(idx + 10);
	}
	
	public static final Image loadImage(int idx)
	{
		return loadImageFrame(dataPaths[0], fishFrameOffsets, idx);
	}

	public static final Image loadItemImage(int idx)
	{
		return loadImageFrame(dataPaths[1], itemFrameOffsets, idx);
	}

	/**
	 * Frame idx spans offsets[idx] up to offsets[idx + 1], so the table holds one more entry than
	 * there are frames. Frame 0 is read from the stream start. Returns null on failure.
	 */
	public static final Image loadImageFrame(String path, short[] offsets, int idx)
	{
		Image image = null;
		InputStream is = openResource(path);
		try
		{
			if (idx != 0) is.skip(offsets[idx]);

			int length = offsets[idx + 1] - offsets[idx];
			is.read(buffer, 0, length);

			image = Image.createImage(buffer, 0, length);
			if (is != null) is.close();
		}
		catch (Exception e)
		{
		}
		return image;
	}

	/**
	 * Frames are read one after another because they are adjacent in the file. images[0] receives
	 * iStart, so the array needs iEnd - iStart + 1 slots.
	 */
	public static final void loadImageRange(Image[] images, String path, short[] offsets, int iStart, int iEnd)
	{
		InputStream is = openResource(path);
		try
		{
			if (iStart != 0) is.skip(offsets[iStart]);

			int start = 0;
			for (int i = iStart; i <= iEnd; i++)
			{
				int length = offsets[i + 1] - offsets[i];
				is.read(buffer, start, length);

				images[i - iStart] = Image.createImage(buffer, start, length);
			}
			if (is != null) is.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * For example, a prefix "/a" and idx 3 load "/a3.png"; a missing file gives null.
	 */
	public static final Image loadNumberedImage(String pathPrefix, int idx)
	{
		Image image = null;
		try
		{
			image = Image.createImage(new StringBuffer().append(pathPrefix).append(idx).append(".png").toString());
		}
		catch (Exception e)
		{
		}
		return image;
	}

	public static final void loadImageSet(String pathPrefix, Image[] images)
	{
		for (int i = 0; i < images.length; i++)
			images[i] = loadNumberedImage(pathPrefix, i);

		System.gc();
	}

	/**
	 * flip 0 draws top-left anchored (16 | 4) at x - ox, y - oy. Any other value mirrors
	 * horizontally, and the image then spans x - imageWidth + ox to x + ox. imageWidth and
	 * imageHeight are left set as a side effect.
	 */
	public static final void drawWithFlip(Graphics g, int x, int y, Image image, int flip, int ox, int oy)
	{
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();

		if (flip == 0) g.drawImage(image, x - ox, y - oy, 16 | 4);
		else
		{
			int currentX = (x - imageWidth) + ox;
			int currentY = y - oy;
			int numColumns = imageWidth;

			// mirrored drawing, one pixel column at a time
			for (int i = 0; i < numColumns; i++)
			{

				if ((currentX + i) >= 0)
				{
					g.setClip(currentX + i, currentY, 1, imageHeight);
					// Through a one-pixel clip at currentX + i, this position shows source column
					// imageWidth - 1 - i, which reverses the columns. Columns left of x 0 are
					// skipped.
					g.drawImage(image, (currentX - imageWidth) + (i << 1) + 1, currentY, 16 | 4);
				}
			}
		}
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	public static final InputStream openResource(String name)
	{
		return canvas.getClass().getResourceAsStream(name);
	}

	public static final void readResource(String fileName, int size, byte[] buf)
	{
		InputStream is = openResource(fileName);
		bufferLength = size;
		try
		{
			is.read(buf, 0, size);
			if (is != null) is.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * type 0 leaves buf untouched; otherwise the palette in buf is changed in place before
	 * decoding.
	 */
	public static final Image loadImageWithPalette(byte[] buf, int size, int[][] from, int[][] to, int type, int density)
	{
		if (type != 0) applyPalette(buf, from, to, type, density);
		return Image.createImage(buf, 0, size);
	}

	// Recolours the PNG's PLTE chunk in place and rewrites the chunk's CRC
	public static final void applyPalette(byte[] buf, int[][] from, int[][] to, int type, int density)
	{
		int startIdx = 0;
		try
		{
			// If no "PLT" is found, 33 is the standard position after the 8-byte signature and the
			// 25-byte IHDR chunk.
			startIdx = 33;
			int end = buf.length - 3;

			for (int i = 0; i < end; i++)
			{
				if (buf[i] == 'P' && buf[i + 1] == 'L' && buf[i + 2] == 'T')
				{
					// Backs up to the four-byte chunk length field.
					startIdx = i - 4;
					break;
				}
			}

			// The CRC starts at all ones and covers the chunk type and data, not the length.
			int crc = -1;
			int idx = startIdx;

			int dataLength = ((buf[idx] & 0xFF) << 24) | ((buf[idx + 1] & 0xFF) << 16) | ((buf[idx + 2] & 0xFF) << 8) | (buf[idx + 3] & 0xFF);
			idx += 4;

			for (int j = 0; j < 4; j++)
				crc = crcUpdate(buf[idx + j], crc);

			idx += 4;

			for (int i = idx; i < idx + dataLength; i += 3)
			{
				int r = buf[i] & 0xFF, g = buf[i + 1] & 0xFF, b = buf[i + 2] & 0xFF;

				// Flag 4 greys each colour. Colour 244,244,230 is exempt here and from the blend
				// below.
				if ((type & 4) == 4 && (r != 244 || g != 244 || b != 230))
				{
					r = g = b = (r + g + b) / 3;
					buf[i] = (byte)r;
					buf[i + 1] = (byte)g;
					buf[i + 2] = (byte)b;
				}

				// Flag 8 replaces exact matches of from[j] with to[j], comparing against the
				// colour after any greying.
				if ((type & 8) == 8 && from != null)
				{
					for (int j = 0; j < from.length; j++)
					{
						if (from[j][0] == r && from[j][1] == g && from[j][2] == b)
						{
							buf[i] = (byte)(to[j][0] & 0xFF);
							buf[i + 1] = (byte)(to[j][1] & 0xFF);
							buf[i + 2] = (byte)(to[j][2] & 0xFF);
							r = buf[i] & 0xFF;
							g = buf[i + 1] & 0xFF;
							b = buf[i + 2] & 0xFF;
							break;
						}
					}
				}

				if (((type & 1) == 1 || (type & 2) == 2) && (r != 244 || g != 244 || b != 230))
				{
					int target = 0;
					// Exact type 1 blends toward black; any type with bit 2 blends toward white.
					if (type == 1)
					{
						target = 0;
					}
					else if ((type & 2) == 2)
					{
						target = 255;
					}

					// Density 255 gives the target colour outright. For example, r 200 with
					// density 128 toward white gives 128 + 99 = 227.
					if (density >= 255) density = 255;

					int blendR = (target * density) / 255 + (r * (255 - density)) / 255;
					int blendG = (target * density) / 255 + (g * (255 - density)) / 255;
					int blendB = (target * density) / 255 + (b * (255 - density)) / 255;

					buf[i] = (byte)blendR;
					buf[i + 1] = (byte)blendG;
					buf[i + 2] = (byte)blendB;
				}

				crc = crcUpdate(buf[i], crc);
				crc = crcUpdate(buf[i + 1], crc);
				crc = crcUpdate(buf[i + 2], crc);
			}

			// The CRC is inverted at the end, then written big-endian right after the chunk data.
			crc = ~crc;

			idx = startIdx + 8 + dataLength;
			buf[idx] = (byte)(crc >> 24);
			buf[idx + 1] = (byte)(crc >> 16);
			buf[idx + 2] = (byte)(crc >> 8);
			buf[idx + 3] = (byte)(crc);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Bitwise reflected CRC-32 with polynomial 0xEDB88320, one byte at a time and with no table.
	 */
	public static final int crcUpdate(byte b, int crc)
	{
		crc ^= b & 0xFF;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x01) != 0) crc = (crc >>> 1) ^ 0xEDB88320;
			else crc = crc >>> 1;
		}
		return crc;
	}

	/**
	 * Font 0 counts 7 pixels per character plus 1, and font 1 counts 6 per character minus 1. For
	 * "abc", that gives 22 and 17.
	 */
	public static final int measureText(String s, int fontIndex)
	{
		int len = s.length() * (6 + (1 - fontIndex));
		if (fontIndex == 0) len++;
		else len--;

		return len;
	}

	/**
	 * Builds "/t/" + the language code picked by settings[2] + dataPaths[4] + idx + ".t".
	 */
	public static final String getResourcePath(int idx)
	{
		return new StringBuffer().append("/t/").append(GameState.languageCodes[GameState.settings[2]]).append(dataPaths[4]).append(idx).append(".t").toString();
	}
}
