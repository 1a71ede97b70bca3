/*
 * Draws text from two bitmap font strips: each character maps to a cell of a 32-column grid and is
 * painted by clipping the whole font image to that cell. setFontSize sets the cell and spacing
 * metrics that drawChars, drawWrapped and countLines read, and drawText restores font 1 metrics
 * and a full-screen clip after each string. drawWrapped breaks text at spaces to fit a pixel width
 * and draws it line by line, while countLines predicts the line count without drawing and also
 * breaks at backslashes. The constructor must run first to load the images and the screen size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {
    public static Image[] fontImages = new Image[2];
    public static int cellWidth;
    public static int charAdvance;
    public static int lineHeight;
    public static GameState canvas;
    public static int wrapPos;
    public static int screenWidth;
    public static int screenHeight;
    public static int glyphCol = 0;
    public static int glyphRow = 0;

    public TextLayout(GameState canvas) {
        TextLayout.canvas = canvas;
        screenWidth = TextLayout.canvas.getWidth();
        screenHeight = TextLayout.canvas.getHeight();

        try {
            // Font 0 comes from L.png and font 1 from S.png; a load failure leaves that entry
            // null.
            fontImages[0] = Image.createImage("/f/L.png");
            fontImages[1] = Image.createImage("/f/S.png");
        } catch (Exception e) {
        }

    }

    public static final void setFontSize(int size) {
        // Font 0 cells are 8 wide but advance 7, so neighbouring glyphs overlap by a pixel; font 1
        // cells are 5 wide with an advance of 6, leaving a pixel gap. Any other size keeps the
        // current metrics.
        if (size == 0) {
            cellWidth = 8;
            charAdvance = 7;
            lineHeight = 12;
        } else if (size == 1) {
            cellWidth = 5;
            charAdvance = 6;
            lineHeight = 10;
        }

    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int anchor, int font) {
        if (text != null) {
            // Drawing uses this font's metrics; afterwards the clip is reset and the metrics
            // return to font 1.
            setFontSize(font);
            drawChars(graphics, x, y, text, anchor, font);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setFontSize(1);
        }
    }

    public static final void drawChars(Graphics graphics, int x, int y, String text, int anchor, int font) {
        if (text != null) {
            int length = text.length();
            int startX;
            // Anchor bits follow Graphics: 1 centres (HCENTER), 8 right-aligns (RIGHT) and 32 puts
            // y at the bottom (BOTTOM). Width is length times charAdvance; for example, "ABC" in
            // font 1 centred at 60 is 18 wide and starts at 51.
            if ((anchor & 1) == 1) {
                startX = x - (length * charAdvance >> 1);
            } else if ((anchor & 8) == 8) {
                startX = x - length * charAdvance;
            } else {
                startX = x;
            }

            int startY = y;
            if ((anchor & 32) == 32) {
                startY -= lineHeight;
            }

            for (int index = 0; index < length; ++index) {
                selectGlyph(text.charAt(index));
                drawClippedImage(graphics, startX + index * charAdvance, startY, fontImages[font], glyphCol * cellWidth, glyphRow * lineHeight, cellWidth, lineHeight);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public static final void selectGlyph(char c) {
        // Each row holds 32 characters; for example, 'A' (65) gives column 1, row 1. A character
        // outside these ranges keeps the previous glyph, so it repeats the character before it, or
        // cell 0 of row 0 before any.
        if (c >= ' ' && c <= '?') {
            glyphCol = c - 32;
            glyphRow = 0;
        } else if (c >= '@' && c <= '_') {
            glyphCol = c - 64;
            glyphRow = 1;
        } else if (c >= '`' && c <= '\u007f') {
            glyphCol = c - 96;
            glyphRow = 2;
        } else if (c >= '\u00a0' && c <= '\u00bf') {
            glyphCol = c - 160;
            glyphRow = 3;
        } else if (c >= '\u00c0' && c <= '\u00df') {
            glyphCol = c - 192;
            glyphRow = 4;
        } else if (c >= '\u00e0' && c <= '\u00ff') {
            glyphCol = c - 224;
            glyphRow = 5;
        } else if (c >= '\u20a0' && c <= '\u20bf') {
            glyphCol = c - 8352;
            glyphRow = 6;
        }

    }

    public static final void drawClippedImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        // Clips to the destination cell and shifts the whole image so that only the cell at srcX,
        // srcY shows there. The clip is left set for the caller to reset.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static final int drawWrapped(Graphics graphics, String text, int x, int y, int width, int anchor, int font, int lineSpacing) {
        setFontSize(font);
        int length = text.length();
        int start = 0;
        int lastBreak = 0;
        // Line limit in characters: width 100 in font 1 gives 99 / 6 = 16.
        int maxChars = (width - 1) / charAdvance;
        int line = 0;

        // a leading space of each line is skipped
        lines:
        while (start <= length && (text.charAt(start) != ' ' || ++start < length)) {
            wrapPos = start + 1;
            int pos = wrapPos;

            while (true) {
                if (pos <= length) {
                    wrapPos = pos;
                    if (pos < length) {
                        if (text.charAt(pos) != ' ') {
                            ++pos;
                            continue;
                        }

                        // A space within the limit becomes the latest break. The first space past
                        // the limit ends the line at that break, or at the space itself if the
                        // line had none, so a word longer than the line is drawn whole.
                        if (pos - start <= maxChars) {
                            lastBreak = pos;
                            ++pos;
                            continue;
                        }

                        wrapPos = lastBreak > start ? lastBreak : pos;
                    } else {
                        // When the end of the text fits the limit, pos passes length and the loop
                        // falls through with wrapPos at length. Example with maxChars 5: "aaa bbb
                        // ccc" draws "aaa", "bbb" and "ccc" and returns 3.
                        if (pos - start <= maxChars) {
                            ++pos;
                            continue;
                        }

                        wrapPos = lastBreak > start ? lastBreak : pos;
                    }
                }

                // drawText leaves font 1 metrics, so the line's position is taken with this font's.
                setFontSize(font);
                drawText(graphics, text.substring(start, wrapPos), x, y + (lineHeight + lineSpacing) * line, anchor, font);
                if ((start = wrapPos) >= length) {
                    break;
                }

                ++line;
                continue lines;
            }
            break;
        }

        return line + 1;
    }

    /**
     * Counts lines without drawing, breaking at the last space within maxChars as drawWrapped
     * does.
     */
    public static final int countLines(String text, int width, int font) {
        setFontSize(font);
        int length = text.length();
        int start = 0;
        int maxChars = (width - 1) / charAdvance;
        int lastBreak = 0;
        int spaces = 0;
        int lines = 0;

        // a backslash starts a new line, two of them add an empty line
        scan:
        while (start <= length) {
            // A leading space is skipped, and a double backslash also counts an empty line.
            // Example: a text of ab, two backslashes and cd counts ab, an empty line and cd,
            // returning 3.
            if (text.charAt(start) == ' ') {
                if (++start >= length) {
                    break;
                }
            } else if (text.charAt(start) == '\\') {
                if (++start >= length) {
                    break;
                }

                if (text.charAt(start) == '\\') {
                    ++start;
                    ++lines;
                }
            }

            wrapPos = start + 1;
            int pos = wrapPos;

            while (true) {
                if (pos <= length) {
                    wrapPos = pos;
                    if (pos < length) {
                        // A backslash ends the line at its position, unless the line is already
                        // over the limit and had a space, in which case it breaks at the last
                        // space.
                        if (text.charAt(pos) != '\\') {
                            if (text.charAt(pos) != ' ') {
                                ++pos;
                                continue;
                            }

                            ++spaces;
                            if (pos - start <= maxChars) {
                                lastBreak = pos;
                                ++pos;
                                continue;
                            }

                            // spaces includes the current one, so more than one means an earlier
                            // space fitted the limit; with none earlier, the line breaks at this
                            // space.
                            if (spaces > 1) {
                                wrapPos = lastBreak;
                            }
                        } else if (pos - start > maxChars && spaces >= 1) {
                            wrapPos = lastBreak;
                        }
                    } else if (pos - start > maxChars && spaces >= 1) {
                        wrapPos = lastBreak;
                    }
                }

                spaces = 0;
                if ((start = wrapPos) >= length) {
                    break;
                }

                ++lines;
                continue scan;
            }
            break;
        }

        return lines + 1;
    }
}
