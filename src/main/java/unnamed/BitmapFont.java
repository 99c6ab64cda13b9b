/*
 * Draws text with a bitmap font whose glyphs sit side by side in one image strip, loaded from a
 * resource and cached per path by getFont. The resource begins with a case flag, a UTF string of
 * the covered characters and one width byte per character, and the image data follows. load turns
 * the widths into running x offsets into the strip. drawString maps each character to a glyph
 * index and draws each glyph by clipping to its cell. The width methods measure text the same way
 * without drawing it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static Hashtable fonts = new Hashtable();
	private String resourcePath;
	private Image image;
	private Hashtable glyphImages = new Hashtable();
	private boolean caseSensitive;
	private byte[] glyphWidths;
	private short[] glyphOffsets;
	private String charset;
	private int glyphHeight;

	private BitmapFont(String resourcePath) {
		this.resourcePath = resourcePath;
		this.load();
	}

	/**
	 * If the resource is missing or reading fails, image stays null. Drawing then does nothing and
	 * the measuring methods return 0 or -1.
	 */
	private void load() {
		InputStream stream = null;

		try {
			if ((stream = this.getClass().getResourceAsStream(this.resourcePath)) != null) {
				DataInputStream reader = new DataInputStream(stream);
				this.caseSensitive = reader.readBoolean();
				String chars = reader.readUTF();
				this.charset = chars;
				chars.indexOf(32);
				int count = chars.length();
				this.glyphWidths = new byte[count];
				this.glyphOffsets = new short[count];
				// Offsets are running sums of the widths: widths 5, 3 and 4 give offsets 0, 5 and
				// 8.
				short offset = 0;

				for (int i = 0; i < count; ++i) {
					byte glyphWidth = reader.readByte();
					this.glyphWidths[i] = glyphWidth;
					this.glyphOffsets[i] = offset;
					offset += glyphWidth;
				}

				// The image is decoded from the underlying stream. This works because the
				// DataInputStream has read exactly the header bytes ahead of it.
				this.image = Image.createImage(stream);
				this.glyphImages.put(new Integer(0), this.image);
				this.glyphHeight = this.image.getHeight();
				this.resourcePath = null;
				reader.close();
				stream.close();
				return;
			}
		} catch (IOException e) {
			return;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

		}

	}

	public final synchronized void drawString(Graphics graphics, int x, int y, String text) {
		if (text != null && this.image != null) {
			if (!this.caseSensitive) {
				// An uppercase letter is looked up, and so drawn, with its lowercase glyph.
				text = text.toLowerCase();
			}

			int length;
			int[] glyphIndices = new int[length = text.length()];

			// -2 marks a line break, -1 a character missing from the font
			for (int i = length - 1; i >= 0; --i) {
				char ch;
				if ((ch = text.charAt(i)) == '\n') {
					glyphIndices[i] = -2;
				} else {
					glyphIndices[i] = this.charset.indexOf(ch);
				}
			}

			short[] lineWidths = new short[2];
			byte[] widths = new byte[glyphIndices.length];
			short lineWidth = 0;
			short line = 0;
			short[] offsets = new short[glyphIndices.length];

			for (int i = 0; i < glyphIndices.length; ++i) {
				int glyph;
				// A character missing from the font keeps width 0, which the drawing loop skips,
				// so it takes no space.
				if ((glyph = glyphIndices[i]) != -1) {
					if (glyph == -2) {
						lineWidths[line] = lineWidth;
						lineWidth = 0;
						widths[i] = -2;
						if (++line >= lineWidths.length) {
							short[] grown = new short[lineWidths.length + 10];
							System.arraycopy(lineWidths, 0, grown, 0, lineWidths.length);
							lineWidths = grown;
						}
					} else {
						offsets[i] = this.glyphOffsets[glyph];
						byte glyphWidth = this.glyphWidths[glyph];
						widths[i] = glyphWidth;
						lineWidth += glyphWidth;
					}
				}
			}

			lineWidths[line] = lineWidth;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int clipRight = clipX + clipWidth;
			int startX = x;

			for (int i = 0; i < offsets.length; ++i) {
				byte glyphWidth;
				if ((glyphWidth = widths[i]) != 0) {
					// A line break returns x to the start column and moves down glyphHeight + 1,
					// for example 13 px for a 12 px font.
					if (glyphWidth < 0) {
						x = startX;
						y += this.glyphHeight + 1;
					} else if (x < clipRight) {
						// Clip to the glyph's cell and draw the whole strip shifted so the glyph
						// lands at x + 1. The caller's clip is restored after each glyph.
						graphics.clipRect(x + 1, y, glyphWidth, this.glyphHeight);
						// For a glyph at offset 20 drawn at x = 50, the strip starts at 31, so its
						// pixel 20 lands at 51.
						graphics.drawImage(this.image, x - offsets[i] + 1, y, Graphics.TOP | Graphics.LEFT);
						x += glyphWidth;
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
			}
		}
	}

	/**
	 * Creates and loads a font on the first request for a path. A failed load is cached too, so
	 * later calls with that path return the same font without an image.
	 */
	public static BitmapFont getFont(String resourcePath) {
		BitmapFont font;
		if ((font = (BitmapFont) fonts.get(resourcePath)) == null) {
			font = new BitmapFont(resourcePath);
			fonts.put(resourcePath, font);
		}

		return font;
	}

	public final int getCharWidth(char ch) {
		if (this.image == null) {
			return 0;
		} else {
			int index;
			// Case-insensitive fonts measure a letter by its lowercase glyph, as drawString draws it.
			ch = this.caseSensitive ? ch : Character.toLowerCase(ch);
			return (index = this.charset.indexOf(ch)) >= 0 ? this.glyphWidths[index] : 0;
		}
	}

	/**
	 * Unlike drawString, a newline gets no special treatment, so text with line breaks is measured
	 * as one line.
	 */
	public final int getTextWidth(StringBuffer text) {
		int total = 0;
		int length = text.length();

		for (int i = 0; i < length; ++i) {
			total += this.getCharWidth(text.charAt(i));
		}

		return total;
	}

	/**
	 * Returns 0 for null text and -1 when the font failed to load. Otherwise it returns the sum of
	 * the character widths.
	 */
	public final int getStringWidth(String text) {
		if (text == null) {
			return 0;
		} else if (this.image == null) {
			return -1;
		} else {
			int total = 0;
			int length = text.length();

			for (int i = 0; i < length; ++i) {
				total += this.getCharWidth(text.charAt(i));
			}

			return total;
		}
	}

	public final int getHeight() {
		return this.image == null ? -1 : this.glyphHeight;
	}
}
