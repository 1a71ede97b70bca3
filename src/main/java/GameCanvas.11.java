/*
 * Sets up the game's main canvas and provides its layout, save, settings and drawing helpers. The
 * constructor reads the "fishSetting" record and writes it straight back, then reads just the
 * header of each of three "fishsave" records to build the menu labels, loads the logo and loading
 * images, and finally sets gameStage to 7. serializeSave writes the whole player state as a flat
 * run of ints, and the constructor's header reader relies on the order of the first nine of them.
 * The drawing helpers share static layout state (view size, frame origin, dial position and hand
 * frames), and updateLayout sets the frame and view values that the frame-based helpers read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// 主画布类 - 游戏的核心类
//
public final class GameCanvas extends GameUtil {
	public static boolean active;
	public static String captionText;
	public static int halfViewWidth;
	public static int halfViewHeight;
	public static int frameIndex;      // left edge of the view frame (updateLayout)
	public static int frameCount;      // top edge of the view frame (updateLayout)
	public static boolean needsRepaint;
	public boolean visible;
	public int scrollPos = 0;
	private static Image[] loadingImages;
	private Vector concurrentQuests;
	private static Image[] dialImages;
	private int cursor;
	private static int dialX;
	private static int dialY;
	private static String[] saveSlots;   // 各存档槽位的显示文字
	public static Image[] tileImages;
	public static Image logoImage;

	/**
	 * 更新加载进度，达到 100 时结束加载并回收内存。
	 */
	public static final void setLoadProgress(int progress) {
		// Progress is ignored unless the loading flag is set. Reaching 100 or more clears the
		// flag, so the gc call happens once.
		if (firstRun) {
			maxLevel = progress;
			if (maxLevel >= 100) {
				System.gc();
				firstRun = false;
			}
		}
	}

	/**
	 * 绘制加载进度条。
	 */
	public static final void drawLoadingBar(Graphics g) {
		// The bar is 90% of the view width. With a 176 view it is 176 - 17 = 159 wide, and
		// progress 50 fills 50*159/100 = 79 pixels because the multiply comes before the integer
		// divide.
		int barWidth = panelWidth - panelWidth / 10;
		int y = canvasHeight - 7;
		MenuWidget.drawFramedBox(g, frameIndex, canvasHeight - 18, panelWidth, 36, 6596805, 13297651, 1002082, 1);
		MenuWidget.drawFramedBox(g, viewX - (barWidth >> 1) - 1, y, barWidth + 2, 12, 6596805, 1002082, 13297651, 1);
		g.setColor(0, 0, 132);
		MenuWidget.fillBox(g, viewX - (barWidth >> 1), y + 1, maxLevel * barWidth / 100, 10);
		TextLayout.drawText(g, readString(1), viewX, y + 12 - 1, 33, 1);
	}

	/**
	 * 用五种颜色绘制横向条纹。
	 */
	public static final void drawGradientBar(Graphics g, int x, int y, int w, int unused, int color1, int color2,
			int color3, int color4, int color5) {
		// Paints exactly eight rows from y: color1, color2, color3, two rows of color1, two rows
		// of color4, then color5.
		g.setColor(color1);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + 3, w, 2);
		g.setColor(color2);
		g.fillRect(x, y + 1, w, 1);
		g.setColor(color3);
		g.fillRect(x, y + 2, w, 1);
		g.setColor(color4);
		g.fillRect(x, y + 5, w, 2);
		g.setColor(color5);
		g.fillRect(x, y + 7, w, 1);
	}

	/**
	 * 读取游戏设置，读取失败时标记为无设置。
	 */
	public static final void loadSettings() {
		try {
			// Any exception falls through to the catch and sets settingsMissing. That includes a
			// record longer than GameData.settings, in which case the bytes copied so far stay in
			// place.
			byte[] data = loadRecord("fishSetting", 0);
			for (int i = 0; i < data.length; i++) {
				GameState.settings[i] = data[i];
			}
			return;
		} catch (Exception e) {
			GameState.soundEnabled = true;
			return;
		}
	}

	/**
	 * 保存游戏设置。
	 */
	public static final void endGame() {
		try {
			byte[] data = new byte[GameState.settings.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (GameState.settings[i] & 0xff);
			}
			// A failed write is dropped silently.
			saveRecord("fishSetting", 0, data);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 将当前游戏进度序列化为存档数据。
	 */
	public final byte[] serializeSave() {
		// Stays null if any write throws, so callers can receive null.
		byte[] data = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream)).writeInt(pendingValue);
			out.writeInt(lastSelectedRow);
			out.writeInt(townCursor);
			out.writeInt(PlayerState.zoomLevel);
			out.writeInt(PlayerState.tutorialIndex);
			out.writeInt(PlayerState.bonusB);
			out.writeInt(PlayerState.bonusC);
			out.writeInt(PlayerState.getTotalLevel());
			out.writeInt(PlayerState.getScore());
			out.writeInt(PlayerState.getGold());
			out.writeInt(PlayerState.levelProgress);
			out.writeInt(PlayerState.getEnergy());
			out.writeInt(PlayerState.activeCount);
			out.writeInt(PlayerState.pendingIndex);
			for (int i = 0; i < PlayerState.questSlotStates.length; i++) {
				out.writeInt(PlayerState.questSlotStates[i]);
			}
			// 装备
			for (int i = 0; i < PlayerState.activeItems.length; i++) {
				Item item;
				if ((item = PlayerState.activeItems[i]) != null) {
					out.writeInt(1);
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.quality);
				} else {
					out.writeInt(0);
				}
			}
			// 背包
			Vector inventory = PlayerState.getItemList();
			// Each non-null entry writes five ints. The last is 1 when an attachment is present
			// and -1 otherwise.
			out.writeInt(inventory.size());
			for (int i = 0; i < inventory.size(); i++) {
				Item item;
				if ((item = (Item) inventory.elementAt(i)) != null) {
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.count);
					out.writeInt(item.image != null ? 1 : -1);
				}
			}
			// An occupied slot writes six ints, ending with its slotCounts value. An empty slot
			// writes a single -1.
			Item[] slots = PlayerState.getEquipSlots();
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					out.writeInt(slots[i].category);
					out.writeInt(slots[i].type);
					out.writeInt(slots[i].id);
					out.writeInt(slots[i].count);
					out.writeInt(slots[i].image != null ? 1 : -1);
					out.writeInt(PlayerState.slotValues[i]);
				} else {
					out.writeInt(-1);
				}
			}
			Vector caught = PlayerState.getBag();
			out.writeInt(caught.size());
			for (int i = 0; i < caught.size(); i++) {
				Item item;
				if ((item = (Item) caught.elementAt(i)) != null) {
					out.writeInt(item.category);
					out.writeInt(item.type);
					out.writeInt(item.id);
					out.writeInt(item.quality);
					out.writeInt(item.depth);
				}
			}
			// Booleans are stored as 1 or -1, not 1 or 0.
			for (int i = 0; i < PlayerState.completedQuests.length; i++) {
				out.writeInt(PlayerState.completedQuests[i] ? 1 : -1);
			}
			for (int i = 0; i < PlayerState.slotItemIds.length; i++) {
				out.writeInt(PlayerState.slotItemIds[i]);
			}
			for (int i = 0; i < PlayerState.questFlags.length; i++) {
				out.writeInt(PlayerState.questFlags[i]);
			}
			data = stream.toByteArray();
			stream.close();
			out.close();
		} catch (Exception e) {}
		return data;
	}

	/**
	 * 初始化：读取设置、读取 3 个存档槽位的概要信息并载入图片。
	 */
	public GameCanvas() {
		// Settings are written back right after reading, so the record exists from the first
		// launch on.
		loadSettings();					// 读取游戏设置
		canvas.loadSettings();
		endGame();
		loadStrings();

		captionText = readString(840);

		instance = this;
		MenuWidget.screen = instance;
		displayType = 1;
		bgOffsetY = 0;
		try {
			saveSlots = new String[3];
			for (int i = 0; i < 3; i++) {
				byte[] data = null;
				try {
					// A load failure is treated the same as an empty record.
					data = loadRecord("fishsave", i);
				} catch (Exception e) {
				}
				if (data != null && data.length != 0) {
					// 只读取载入菜单显示所需的字段
					DataInputStream dis;
					int stage = readInt(dis = new DataInputStream(new ByteArrayInputStream(data)));
					int days = readInt(dis);
					// Skips the 4 bytes of clockTime.
					dis.skip(4L);
					int rank = readInt(dis);
					// Skips 12 bytes: mapId, tileX and tileY.
					dis.skip(12L);
					int day = readInt(dis);
					int money = readInt(dis);
					dis.close();
					saveSlots[i] = buildSaveString(i, day, money, stage, days, rank);
					// Set as soon as any one slot holds data.
					bgOffsetY = 1;
				} else {
					saveSlots[i] = readString(29);
				}
			}
			logoImage = Image.createImage("/i/ox.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		effectImages = new Image[3];
		loadImageSet("/f/lo", effectImages);
		System.gc();

		pendingValue = 7;
	}

	/**
	 * 根据屏幕尺寸设置布局变量。
	 */
	public static final void updateLayout() {
		// Widths below 220 give type 1, 220 to 319 give type 3, and 320 or more give type 4.
		if (clipWidth < 220) {
			displayType = 1;
		} else if (clipWidth < 320) {
			displayType = 3;
		} else {
			displayType = 4;
		}

		canvasWidth = clipWidth;
		canvasHeight = clipHeight;
		viewX = canvasWidth >> 1;
		viewY = canvasHeight >> 1;

		panelWidth = canvasWidth;
		screenHeight = canvasHeight;

		// 最大宽度为 176 像素
		if (displayType >= 1) {
			panelWidth = 176;
			// 最大高度 200 像素
			if (displayType >= 3) {
				screenHeight = 200;
			}
		}

		halfViewWidth = panelWidth >> 1;
		halfViewHeight = screenHeight >> 1;

		// 视图框居中对齐
		frameIndex = viewX - halfViewWidth;
		frameCount = viewY - halfViewHeight;
	}

	public final void onShow() {}

	/**
	 * 绘制卡片，size 决定卡片下部的高度。
	 */
	public static final void drawMarker(Graphics g, int x, int y, int size) {
		int h;
		// The card is 150 wide and centred on x, with a total height of 96 + h. Size 2 gives a top
		// of y-57 and h 35. Otherwise size 1 gives y-57 and h 22, and size 3 gives y-75 and h 66.
		if (size == 2) {
			x = x - 75;
			y = y - 57;
			h = 35;
		} else {
			x = x - 75;
			y = y - (48 + size * 9);
			h = size * 22;
		}
		drawTiledArea(g, x + 1, y + 1, 148, 94 + h, 1);

		// 背景
		g.setColor(72, 89, 166);
		g.fillRect(x + 20, y + 4, 110, 63);
		g.setColor(41, 58, 140);
		g.fillRect(x, y + 71, 150, 15 + h);
		g.setColor(20, 34, 102);
		g.drawRect(x, y + 70, 149, 16 + h);
		g.drawRect(x + 1, y, 147, 95 + h);
		g.drawRect(x, y + 1, 149, 93 + h);
		g.drawRect(x + 20, y + 4, 109, 63);
	}

	/**
	 * 用指定贴图平铺填充区域。
	 */
	public static final void drawTiledArea(Graphics g, int x, int y, int w, int h, int index) {
		// Both tiles are loaded on the first call. If loading fails, the slots that did not load
		// stay null.
		if (tileImages == null) {
			try {
				tileImages = new Image[2];
				tileImages[0] = Image.createImage("/i/b0.png");
				tileImages[1] = Image.createImage("/i/b1.png");
			} catch (Exception e) {
			}
		}
		// Tiles are stepped every 10 pixels, and the clip trims any overhang past w and h.
		g.setClip(x, y, w, h);
		for (int j = 0; j < w; j += 10) {
			for (int k = 0; k < h; k += 10) {
				g.drawImage(tileImages[index], x + j, y + k, 20);
			}
		}
		// This replaces the caller's clip with one larger than the screen, rather than restoring
		// the previous clip.
		g.setClip(-100, -100, clipWidth + 100, clipHeight + 100);
	}

	public static final void drawPanelBox(Graphics g, int x, int y) {
		g.setColor(16, 32, 99);
		g.fillRect(x, y, 128, 40);
		g.setColor(16777215);
		g.drawRect(x, y, 127, 39);
	}

	public static final void drawTiledFrame(Graphics g, int x, int y, int w, int h) {
		drawTiledArea(g, x, y, w, h, 0);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * 绘制表盘：背景裁剪在表盘内，再绘制两根指针。
	 */
	public static final void drawDial(Graphics g) {
		// The background clip is image 12 inset by 3 pixels on each side, so the backdrop shows
		// only inside the rim.
		int x = dialX - dialImages[12].getWidth() / 2 + 3;
		int y = dialY - dialImages[12].getHeight() / 2 + 3;
		int w = dialImages[12].getWidth() - 6;
		int h = dialImages[12].getHeight() - 6;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		// Anchor 33 is HCENTER|BOTTOM, so the backdrop's bottom edge sits on the dial's lower
		// edge.
		g.drawImage(frameImages[0], dialX, dialY + (dialImages[12].getHeight() >> 1), 33);
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(dialImages[12], dialX, dialY, 3);
		// Each hand's frame byte indexes dialImages. SpriteInfo.anchorOffsets stores an x,y pair
		// at 2*frame, which is subtracted to place the frame's pivot on the dial centre.
		byte outer = animFrames[animIndex];
		g.drawImage(dialImages[outer], dialX - Renderable.anchorOffsets[outer << 1],
				dialY - Renderable.anchorOffsets[(outer << 1) + 1], 20);
		byte inner = loadBuffer[loadOffset];
		g.drawImage(dialImages[inner], dialX - Renderable.anchorOffsets[inner << 1],
				dialY - Renderable.anchorOffsets[(inner << 1) + 1], 20);
	}

	private static void drawStatusBar(Graphics g, int y) {
		g.setColor(83, 98, 108);
		g.fillRect(0, y, clipWidth, 10);
		g.setColor(20, 20, 20);
		g.drawRect(0, y, clipWidth - 1, 9);
		g.setColor(61, 70, 76);
		// The track has a fixed length of about 218 pixels starting at x 20 and does not scale
		// with clipWidth.
		g.drawRect(20, y + 2, 217, 5);
		g.drawRect(19, y + 3, 219, 3);
		g.setColor(0);
		g.fillRect(20, y + 3, 218, 4);
		TextLayout.drawText(g, GameState.statusText, 3, y - 2, 20, 0);
	}

	/**
	 * 处理取消键，按下时切换到状态 3。
	 */
	public final boolean tryUnlock() {
		boolean handled = false;
		if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
			// The state is set both in GameData and through setState. The keys are then cleared so
			// the same press is not handled again.
			GameState.hudMode = 3;
			setAction(3);
			canvas.clearKeys();
			handled = true;
		}
		return handled;
	}

	/**
	 * 将当前进度写入指定槽位并刷新槽位显示。
	 */
	public final void saveSlot(int slot) {
		saveRecord("fishsave", slot, serializeSave());
		// The label is rebuilt from live player values, the same fields the constructor reads from
		// the record header.
		saveSlots[slot] = buildSaveString(slot, PlayerState.getTotalLevel(), PlayerState.getScore(), pendingValue, lastSelectedRow, PlayerState.zoomLevel);
		// The widget is set up again at its current position, so slotWidgets must already be
		// filled.
		menuItems[slot].layoutWrappedText(null, saveSlots[slot], menuItems[slot].contentWidth, menuItems[slot].contentHeight);
		menuItems[slot].onShow();
	}

	/**
	 * 绘制图标条中第 index 个 17 像素宽的图标。
	 */
	public final void drawIcon(Graphics g, int index, int x, int y) {
		// logoImage is a strip of 17-pixel icons. The 17x16 clip shows one icon, and the image is
		// shifted left by index*17, which is 34 for index 2.
		g.setClip(x - 9, y - 15, 17, 16);
		g.drawImage(logoImage, x - 9 - index * 17, y - 15, 20);
		// The clip is reset to the full width down to GameData.clipBottom, not to the clip the
		// caller had before.
		g.setClip(0, 0, clipWidth, GameState.barY);
	}

	public static final void releaseImages() {
		for (int i = 0; i < cachedImages.length; i++) {
			// Clearing the references lets the images be collected.
			cachedImages[i] = null;
		}
	}

	public static final Image loadIcon(int index) {
		Image image = null;
		try {
			// Builds a path such as "/i/portrait_3.png" and returns null if the image cannot be
			// created.
			image = Image.createImage(new StringBuffer().append("/i/portrait_").append(index).append(".png").toString());
		} catch (Exception e) {}
		return image;
	}

	/**
	 * 已发现的条目返回其名称，否则返回占位文字。
	 */
	public static final String getEntryName(int index) {
		String s;
		if (PlayerState.completedQuests[index]) {
			s = readString(207 + index);
		} else {
			s = readString(889);
		}
		return s;
	}

	public final String getTitle() {
		return readString(22);
	}

	/**
	 * 生成物品说明文字（名称、属性、价格）。
	 */
	public static final String[] describeItem(Item item) {
		String[] lines;
		(lines = new String[3])[0] = item.name;
		// Quality 3 on types up to 5 or from 9 adds a bonus line. Type 6 shows power as a count,
		// and type 7 shows quality/power, for example "(label:2/5)". Every other combination
		// returns just the name and price.
		if (item.subType == 3 && (item.type <= 5 || item.type >= 9)) {
			lines[1] = new StringBuffer().append('(').append(GameState.menuLabels[0]).append('+').append(item.amount).append(')').toString();
		} else if (item.type == 6) {
			lines[1] = new StringBuffer().append('(').append(GameState.footerText).append(':').append(item.amount).append(')').toString();
		} else {
			if (item.type != 7) {
				// 无属性行时只返回名称和价格
				String[] shortLines;
				(shortLines = new String[2])[0] = lines[0];
				shortLines[1] = new StringBuffer().append(GameState.titleText).append(':').append(item.cost).toString();
				return shortLines;
			}
			lines[1] = new StringBuffer().append('(').append(GameState.footerText).append(':').append(item.subType).append("/").append(item.amount)
					.append(')').toString();
		}
		lines[2] = new StringBuffer().append(GameState.titleText).append(':').append(item.cost).toString();
		return lines;
	}
}
