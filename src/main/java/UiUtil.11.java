import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil extends MenuBase {

	public static boolean skipIntro;
	public static boolean paused;
	public static byte difficulty;
	public static String saveFileName;
	public static UiUtil instance;

	public static int barWidth;
	public static int barHeight;
	public static int cursorIndex;
	public static int halfBarHeight;
	public static boolean dirty;

	public int[] itemFlags;
	public int dialogTextId = 0;
	public int dialogEnd = 0;

	private static Image[] fishImages = new Image[4];
	public static int menuRow;

	private static Image[] jumpFrames;
	private Vector entities;
	private static int townCursor;
	private static int currentTown;
	private static Image[] borderImages;
	private static Image[] bubbleImages;
	private static int dialX;
	private static int dialY;
	private static byte[] animFrames;
	private static int animIndex;
	private static byte[] frameOrderB;
	private static int indexB;
	private int barStyle;

	private static String[] buttonLabels;
	public MenuPanel[] buttonItems;

	public static boolean firstRun;
	public static int loadPercent;

	public static Image[] tileImages;
	public static Image cursorImage;

	/** Update loading progress and trigger GC on completion. */
	public static final void setProgress(int progress) {
		// Progress is only tracked during the first loading pass. Reaching 100 runs a collection
		// once and clears firstRun, so later calls are ignored.
		if (firstRun) {
			loadPercent = progress;
			if (loadPercent >= 100) {
				System.gc();
				firstRun = false;
			}
		}
	}

	/** Draw progress bar during loading screen. */
	public static final void drawLogo(Graphics g) {
		int barW = barWidth - barWidth / 10;
		int barH = 12;
		int barX = screenCenterX - (barW >> 1);
		int barY = screenBottom - 18;
		int barY2 = screenBottom - 7;

		// Outer box border
		MenuPanel.drawBorderedRect(g, panelLeft, barY, barWidth, 36, 6596805, 13297651, 1002082, 1);
		// Inner bar border recessed
		MenuPanel.drawBorderedRect(g, barX - 1, barY2, barW + 2, barH, 6596805, 1002082, 13297651, 1);
		// Dark blue fill for completed portion
		g.setColor(0, 0, 132);
		// loadPercent is a percentage of the inner bar. With barWidth 128, barW is 116, so 50 fills
		// 58 pixels.
		MenuPanel.fillBeveledRect(g, barX, barY2 + 1, barW * loadPercent / 100, barH - 2);
		// Hint text centered below bar
		FontUtil.drawString(g, getText(1), screenCenterX,
				barY2 + barH - 1, 33, 1);
	}

	/**
	 * Draw a horizontal band of colored stripes; the height argument is not used.
	 */
	public static final void drawBevelLines(Graphics g, int x, int y, int width, int height,
											int color0, int color1, int color2, int colorA,
											int colorB) {
		// The band is always 8 rows: color0 at rows 0 and 3-4, color1 at row 1, color2 at row 2,
		// colorA at rows 5-6 and colorB at row 7.
		g.setColor(color0);
		g.fillRect(x, y, width, 1);
		g.fillRect(x, y + 3, width, 2);
		g.setColor(color1);
		g.fillRect(x, y + 1, width, 1);
		g.setColor(color2);
		g.fillRect(x, y + 2, width, 1);
		g.setColor(colorA);
		g.fillRect(x, y + 5, width, 2);
		g.setColor(colorB);
		g.fillRect(x, y + 7, width, 1);
	}

	/**
	 * Load global settings record.
	 */
	public static final void loadAll() {
		try {
			byte[] data = readRecord("fishSetting", 0);
			for (int i = 0; i < data.length; i++) {
				GameCore.settings[i] = data[i];
			}
		} catch (Exception e) {
			// Any failure, including a missing record, marks the settings as missing; entries
			// copied before the failure stay.
			GameCore.settingsMissing = true;
		}
	}

	/**
	 * Save global settings record.
	 */
	public static final void saveSettings() {
		try {
			byte[] data = new byte[GameCore.settings.length];
			for (int i = 0; i < data.length; i++) {
				// Only the low 8 bits of each setting are stored.
				data[i] = (byte) (GameCore.settings[i] & 255);
			}
			writeRecord("fishSetting", 0, data);
		} catch (Exception e) {
		}
	}

	/**
	 * Serialize entire game state to byte array.
	 */
	public final byte[] toSaveBytes() {
		byte[] result = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Player basic data
			dos.writeInt(gameState);
			dos.writeInt(currentTown);
			dos.writeInt(townCursor);
			dos.writeInt(PlayerData.level);
			dos.writeInt(PlayerData.experience);
			dos.writeInt(PlayerData.money);
			dos.writeInt(PlayerData.stamina);
			dos.writeInt(PlayerData.getDay());
			dos.writeInt(PlayerData.getTime());
			dos.writeInt(PlayerData.getHealth());
			dos.writeInt(PlayerData.luck);
			dos.writeInt(PlayerData.getMaxHealth());
			dos.writeInt(PlayerData.mapIndex);
			dos.writeInt(PlayerData.spotIndex);

			// Default items
			int i;
			// Fixed-length arrays are written with no count, so a record only reads back correctly
			// while these array lengths stay the same.
			for (i = 0; i < PlayerData.defaultItems.length; i++) {
				dos.writeInt(PlayerData.defaultItems[i]);
			}

			// Owned items base properties
			for (i = 0; i < PlayerData.ownedItems.length; i++) {
				Item item = PlayerData.ownedItems[i];
				if (item != null) {
					dos.writeInt(1);
					dos.writeInt(item.id);
					dos.writeInt(item.kind);
					dos.writeInt(item.grade);
					dos.writeInt(item.count);
				} else {
					dos.writeInt(0);
				}
			}

			// Skills
			Vector allSkills = PlayerData.getSkills();
			dos.writeInt(allSkills.size());
			for (i = 0; i < allSkills.size(); i++) {
				Item skill = (Item) allSkills.elementAt(i);
				if (skill != null) {
					dos.writeInt(skill.id);
					dos.writeInt(skill.kind);
					dos.writeInt(skill.grade);
					dos.writeInt(skill.value);
					dos.writeInt(skill.attachment != null ? 1 : -1);
				}
			}

			// Equipment with slot values
			Item[] eqItems = PlayerData.getEquipment();
			for (i = 0; i < eqItems.length; i++) {
				if (eqItems[i] != null) {
					dos.writeInt(eqItems[i].id);
					dos.writeInt(eqItems[i].kind);
					dos.writeInt(eqItems[i].grade);
					dos.writeInt(eqItems[i].value);
					dos.writeInt(eqItems[i].attachment != null ? 1 : -1);
					dos.writeInt(PlayerData.equipmentSlots[i]);
				} else {
					// An empty equipment slot is written as a single -1, while a filled one takes
					// six ints ending with its slot value.
					dos.writeInt(-1);
				}
			}

			// Recipes
			Vector recipes = PlayerData.getRecipes();
			dos.writeInt(recipes.size());
			for (i = 0; i < recipes.size(); i++) {
				Item recipe = (Item) recipes.elementAt(i);
				if (recipe != null) {
					dos.writeInt(recipe.id);
					dos.writeInt(recipe.kind);
					dos.writeInt(recipe.grade);
					dos.writeInt(recipe.count);
					dos.writeInt(recipe.progress);
				}
			}

			// Unlock flags
			for (i = 0; i < PlayerData.unlocked.length; i++) {
				dos.writeInt(PlayerData.unlocked[i] ? 1 : -1);
			}

			// Task progress values
			for (i = 0; i < PlayerData.taskProgress.length; i++) {
				dos.writeInt(PlayerData.taskProgress[i]);
			}

			// Checkpoint values
			for (i = 0; i < PlayerData.checkpoints.length; i++) {
				dos.writeInt(PlayerData.checkpoints[i]);
			}

			result = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception e) {
		}
		// Any write failure returns null, which saveSlot passes straight to writeRecord.
		return result;
	}

	/**
	 * Construct the main menu. Loads settings and save slot summaries,
	 * sets up screen metrics and loads the frame images.
	 */
	public UiUtil() {
		// Load global settings
		loadAll();
		Input.init();
		// Writes the settings record back straight away, so it exists after the first launch even
		// when loadAll found none.
		saveSettings();
		loadOptions();

		// Set save slot name
		saveFileName = getText(840);
		difficulty = 1;

		// Screen constants
		instance = this;
		MenuPanel.menuManager = instance;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		viewCenterX = viewWidth >> 1;
		viewCenterY = viewHeight >> 1;
		barWidth = viewWidth;
		barHeight = viewHeight;
		// Replaces the view width set above. With the fixed 128 the half width is 64, so on a
		// 176-pixel-wide screen panelLeft is 88 - 64 = 24.
		barWidth = 128;
		barHeight = screenHeight;
		cursorIndex = barWidth >> 1;
		halfBarHeight = barHeight >> 1;
		panelLeft = viewCenterX - cursorIndex;
		panelTop = viewCenterY - halfBarHeight;

		// Build save slot labels and flag whether any save exists
		menuRow = 0;
		try {
			buttonLabels = new String[3];
			for (int i = 0; i < 3; i++) {
				byte[] data = null;
				try {
					// A missing or unreadable slot leaves data null and gets the empty-slot label
					// below, without stopping the other slots.
					data = readRecord("fishsave", i);
				} catch (Exception e) {
				}
				if (data != null && data.length != 0) {
					// The reads must follow the order toSaveBytes writes: gameState, currentTown,
					// skipped townCursor, level, then experience, money and stamina skipped as 12
					// bytes, then day and time. Changing the save layout shifts every value shown
					// in the slot label.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
					int mapIdx = readValue(dis);
					int animYVal = readValue(dis);
					dis.skip(4L); // skip townCursor
					int rating = readValue(dis);
					dis.skip(12L); // skip experience, money, stamina
					int animIdx = readValue(dis);
					int frameByte = readValue(dis);
					dis.close();
					buttonLabels[i] = formatStatus(i, animIdx, frameByte, mapIdx, animYVal, rating);
					// Set to 1 once any slot holds data.
					menuRow = 1;
				} else {
					buttonLabels[i] = getText(29);
				}
			}
			cursorImage = Image.createImage("/i/ox.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		jumpFrames = new Image[3];
		loadImageSet("/f/lo", jumpFrames);
		System.gc();
		gameState = 7;
	}

	/**
	 * Does nothing.
	 */
	public final void onShow() {
	}

	/**
	 * Draw a framed card panel centred on x, with a tiled background
	 * and an inner picture frame; its height depends on the variant.
	 */
	public static final void drawCard(Graphics g, int x, int y, int extra) {
		int w = 126;
		x -= w >> 1;
		int extraHeight;
		// Variant 2 has a 35-pixel extra section and moves the top up by 57. Other values add 22
		// pixels of height and move the top up 9 more per step, so extra 1 gives extraHeight 22
		// and a top at y - 57.
		if (extra == 2) {
			y -= 57;
			extraHeight = 35;
		} else {
			y -= 48 + extra * 9;
			extraHeight = extra * 22;
		}

		fillTiled(g, x + 1, y + 1, w - 2, extraHeight + 66, 1);

		g.setColor(72, 89, 166);
		g.fillRect(x + 24, y + 4, 80, 44);

		g.setColor(41, 58, 140);
		g.fillRect(x, y + 51, w, extraHeight + 15);

		g.setColor(20, 34, 102);
		g.drawRect(x, y + 50, w - 1, extraHeight + 16);
		g.drawRect(x + 1, y, w - 3, extraHeight + 67);
		g.drawRect(x, y + 1, w - 1, extraHeight + 65);
		g.drawRect(x + 24, y + 4, 79, 43);
	}

	/**
	 * Load and tile a 10x10 pixel background tile
	 * across the specified rectangular area (with clip).
	 *
	 * @param g    graphics context
	 * @param x    top-left x
	 * @param y    top-left y
	 * @param w    total width
	 * @param h    total height
	 * @param type tile type index (0 or 1)
	 */
	public static final void fillTiled(Graphics g, int x, int y, int w, int h, int type) {
		// Tiles are loaded on first use and kept for every later call.
		if (tileImages == null) {
			try {
				tileImages = new Image[2];
				tileImages[0] = Image.createImage("/i/b0.png");
				tileImages[1] = Image.createImage("/i/b1.png");
			} catch (Exception e) {
			}
		}
		// The clip trims the last tile in each row and column, because the loops step in whole
		// 10-pixel tiles.
		g.setClip(x, y, w, h);
		int tileW = 10;
		int tileH = 10;
		for (int tx = 0; tx < w; tx += tileW) {
			for (int ty = 0; ty < h; ty += tileH) {
				// Anchor 20 is TOP|LEFT.
				g.drawImage(tileImages[type], x + tx, y + ty, 20);
			}
		}
		// The clip is reset to a fixed area from (-100, -100) to the screen's bottom-right corner,
		// not restored, so a caller's own clip is lost.
		g.setClip(-100, -100, screenWidth + 100, screenHeight + 100);
	}

	/**
	 * Draw a compact info box with a blue fill and white border.
	 *
	 * @param g graphics context
	 * @param x top-left x
	 * @param y top-left y
	 */
	public static final void drawInfoBox(Graphics g, int x, int y) {
		g.setColor(16, 32, 99);
		g.fillRect(x, y, 128, 40);
		g.setColor(16777215);
		g.drawRect(x, y, 127, 39);
	}

	/**
	 * Draw a filled rectangle with a white border.
	 *
	 * @param g     graphics context
	 * @param x     top-left x
	 * @param y     top-left y
	 * @param w     width
	 * @param h     height
	 */
	public static final void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(16, 32, 99);
		g.fillRect(x, y, w, h);
		g.setColor(16777215);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Draw the framed picture card with its centre sprite and two overlay frames. */
	public static final void drawFishCard(Graphics g) {
		int offsetX = dialX - 31 + 3;
		int offsetY = dialY - 39 + 3;

		// Clip and draw border image
		int tlx = g.getClipX();
		int tly = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.setClip(offsetX, offsetY, 56, 72);
		// Anchor 33 is BOTTOM|HCENTER, so the image hangs upward from 39 pixels below the centre
		// and the 56x72 clip shows only its part inside the frame.
		g.drawImage(borderImages[0], dialX, dialY + 39, 33);
		g.setClip(tlx, tly, w, h);

		// Draw outlines
		g.setColor(49, 133, 148);
		g.drawRoundRect(dialX - 31, dialY - 39, 61, 77, 4, 4);
		g.drawRect(dialX - 31 + 2, dialY - 39 + 2, 57, 73);
		g.setColor(98, 230, 255);
		g.drawRoundRect(dialX - 31 + 1, dialY - 39 + 1, 59, 75, 4, 4);

		// Centre sprite
		g.drawImage(bubbleImages[12], dialX, dialY, 3);

		// First overlay frame
		byte frameIdx = animFrames[animIndex];
		// frameOffsets holds an x,y pair for each frame, at index frame*2 and frame*2 + 1.
		g.drawImage(bubbleImages[frameIdx], dialX - SpriteData.frameOffsets[frameIdx << 1],
				dialY - SpriteData.frameOffsets[(frameIdx << 1) + 1], 20);

		// Second overlay frame
		byte frameIdx2 = frameOrderB[indexB];
		g.drawImage(bubbleImages[frameIdx2], dialX - SpriteData.frameOffsets[frameIdx2 << 1],
				dialY - SpriteData.frameOffsets[(frameIdx2 << 1) + 1], 20);
	}

	/**
	 * Draw a full-width status bar with a dark gauge and status text.
	 */
	private static void drawStatusBar(Graphics g, int y) {
		g.setColor(83, 98, 108);
		g.fillRect(0, y, screenWidth, 10);
		g.setColor(20, 20, 20);
		g.drawRect(0, y, screenWidth - 1, 9);
		g.setColor(61, 70, 76);
		g.drawRect(20, y + 2, 217, 5);
		g.drawRect(19, y + 3, 219, 3);
		g.setColor(0);
		g.fillRect(20, y + 3, 218, 4);
		FontUtil.drawString(g, GameCore.statusText, 3, y, 20, 0);
	}

	/**
	 * If the confirm key is pressed, switch to mode 3 and rebuild the menu.
	 * Returns whether that happened.
	 */
	public final boolean handleCommit() {
		boolean result = false;
		if (Input.isPressed(GameCore.confirmKey)) {
			GameCore.mode = 3;
			buildMenu(3);
			Input.clear();
			result = true;
		}
		return result;
	}

	/**
	 * Persist current game state to a save slot.
	 *
	 * @param slot slot number (0-2)
	 */
	public final void saveSlot(int slot) {
		writeRecord("fishsave", slot, toSaveBytes());
		// The arguments follow the same order the constructor passes when it reads a record (day,
		// time, gameState, currentTown, level), so the label shown right after saving matches the one
		// rebuilt at the next start.
		buttonLabels[slot] = formatStatus(slot,
				PlayerData.getDay(), PlayerData.getTime(),
				gameState, currentTown, PlayerData.level);
		buttonItems[slot].setTextWrapped(null, buttonLabels[slot],
				buttonItems[slot].width, buttonItems[slot].height);
		buttonItems[slot].refresh();
	}

	/*
	  Draw one 14-pixel frame of the icon strip centred at (x, y)
	 */
	public final void drawMark(Graphics g, int progress, int x, int y) {
		// cursorImage is a horizontal strip of 14-pixel frames. Shifting it left by progress*14
		// puts frame "progress" inside the 14x13 clip.
		g.setClip(x - 7, y - 7, 14, 13);
		g.drawImage(cursorImage, x - 7 - progress * 14, y - 7, 20);
		// The clip is reset to the full display area, not to the caller's clip.
		g.setClip(0, 0, screenWidth, GameCore.displayHeight);
	}

	/** Clear all fish images from memory. */
	public static final void clearImageCache() {
		for (int i = 0; i < fishImages.length; i++) {
			fishImages[i] = null;
		}
	}

	/**
	 * Load character portrait for the given role index.
	 */
	public static final Image loadPortrait(int roleIdx) {
		Image img = null;
		try {
			img = Image.createImage("/i/portrait_" + roleIdx + ".png");
		} catch (Exception e) {
		}
		return img;
	}

	/** Return the text for this entry if it is unlocked, else a fallback text. */
	public static final String getSlotLabel(int slot) {
		String label = null;
		if (PlayerData.unlocked[slot]) {
			label = getText(207 + slot);
		} else {
			label = getText(889);
		}
		return label;
	}

	public final String getHelpText() {
		return getText(22);
	}

	/**
	 * Build info text lines for an item.
	 * If the display height is at least 159, keeps the first two
	 * description lines and appends a level line.
	 */
	public static final String[] buildInfoLines(Item item) {
		String[] descLines = wrapText(item.description, 124, 1);
		// Below a display height of 159 the wrapped description is returned unchanged, with no
		// level line.
		if (GameCore.displayHeight < 159) {
			return descLines;
		}
		String[] result = new String[Math.min(descLines.length, 2) + 1];
		result[0] = descLines[0];
		if (descLines.length > 1) {
			result[1] = descLines[1];
		}
		int levelLineY = result.length - 1;
		int level = item.level;
		result[levelLineY] = new StringBuffer().append(
				GameCore.levelLabel).append(':').append(level).toString();
		return result;
	}
}
