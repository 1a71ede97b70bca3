/*
 * Implements one configurable on-screen panel whose input handling and drawing are chosen by
 * menuType. One of the set… or layout… methods fills the labels, entries and geometry and records
 * the mode. Each tick, update or updateState polls the shared canvas, and paint or paintMenu draws
 * the panel for that mode. Mode 0 is a container: it passes onShow, updateState and paintMenu on
 * to the widgets in childMenus and moves focus among the selectable ones. Results reach the shared
 * static screen through notifyMenu, whose last argument marks the kind of event, and closing
 * returns to parentMenu through setScreen. Drawing is lazy: changes set needsRepaint, and
 * paintMenu clears it and draws nothing until it is set again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static screen has to be assigned before updateState runs and before setChoiceEntries or
 * setBoxEntries is called, because those methods use it without a null check.
 */
public final class MenuWidget extends GameUtil {
    /**
     * Index 0 gates the select press (flag 16) in updateState and index 1 gates the close press
     * (flag 64). setParentMenu keeps index 1 in step with the parent and clears index 3 when the
     * parent is removed.
     */
    public boolean[] keysEnabled = {false, false, false, false};
    /**
     * Colours are packed as 0xRRGGBB ints, the form Graphics.setColor and blendColor take.
     * highlightColor paints the scroll-bar track and the text of modes 26 and 27.
     */
    public int highlightColor = 13553358;
    /**
     * paintMenu passes these three colours to drawFramedBox for every mode except 28, as the fill,
     * the outer ring and the inner ring.
     */
    public int boxFillColor = 4741542;
    public int boxLightColor = 16777215;
    public int shadowColor = 0;
    /**
     * sizeMode is read once at class load, before any instance exists, from the static
     * clipHeight. Heights up to 143 give mode 1, taller clips give mode 2; being final, the mode
     * does not follow later changes of clipHeight.
     */
    public static final int sizeMode = clipHeight <= 143 ? 1 : 2;
    /**
     * The one GameCanvas that every instance reports to through notifyMenu and reads panel
     * identities from (activePanel, questListMenu, slotListPanel and others).
     */
    public static GameCanvas screen;
    /**
     * A horizontal strip of 9x9 frames that the first constructor call loads once. drawArrowIcon
     * shows frames 0 to 3 from it.
     */
    public static Image arrowIcon;
    /**
     * Screen restored on close or when animationTimer runs out; onShow is passed on to it too.
     */
    public GameUtil parentMenu;
    public Image iconImage;
    public Image previewImage;
    /**
     * Anchor (Graphics constants) and offset of iconImage inside the translated content area that
     * paintMenu draws into.
     */
    public int iconAnchor;
    public int iconOffsetX;
    public int iconOffsetY;
    /**
     * Number of further updateState calls that force a repaint; the constructor and onShow set it
     * to 5 so the panel keeps redrawing for a few frames after it appears.
     */
    public int pendingTicks;
    /**
     * The constructor sets it from its argument, layoutLines sets 3 (or keeps 5), setTextWithIcon
     * sets 2, setItemLabels sets 4 and setListItems sets 1; modes 6 and 21 to 28 are chosen from
     * outside.
     */
    public int menuType;
    /**
     * Each clear bit adds a 5 px margin: bit 1 at the top, bit 2 at the bottom, bit 4 at the left
     * and bit 8 at the right, in layout and in paintMenu alike.
     */
    public int layoutFlags;
    public boolean hasScrollBar = false;
    /**
     * Set by anything that changes what is shown; paintMenu returns at once while it is false and
     * clears it when it draws.
     */
    public boolean needsRepaint = false;
    /**
     * When true and this is the current screen, paintMenu first redraws the screen behind it.
     * onShow sets it, and paintMenu clears it after one draw.
     */
    public boolean repaintPending = false;
    /**
     * Needed for the OK key to finish modes 1 to 3, and for mode 2 to set the dialog line when
     * GameCanvas.dialogMode is 1.
     */
    public boolean confirmEnabled;
    /**
     * Meaning depends on the mode: rows of text in modes 1 to 3, choices in mode 4, the four-line
     * summary in mode 24, the 13-cell price table in mode 26, and value and caption in mode 27.
     */
    public String[] itemLabels;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int lineHeight;
    /**
     * In mode 4, nextIndex and previousIndex hold the wrapped neighbours of selectedIndex, so a
     * step only has to rotate the three values.
     */
    public int selectedIndex;
    public int nextIndex;
    public int previousIndex;
    /**
     * Count of items the selection may move over. It can differ from itemLabels.length, for
     * example the 18 grid slots or the quantity range of setDetailView.
     */
    public int itemCount;
    // Centre points of the five item slots, one set per palette.
    private static short[][][] itemPoints = {{{82, 21}, {26, 21}, {154, 40}, {110, 40}, {54, 40}},
            {{26, 21}, {82, 21}, {54, 40}, {110, 40}, {154, 40}}, {{26, 21}, {82, 21}, {54, 40}, {110, 40}, {154, 40}},
            {{26, 21}, {82, 21}, {54, 40}, {110, 40}, {154, 40}}, {{26, 21}, {82, 21}, {54, 40}, {110, 40}, {154, 40}}};
    /**
     * Top-left position found by setAnchoredPosition; paintMenu starts from here and then applies
     * the layoutFlags margins.
     */
    public int absoluteX;
    public int absoluteY;
    /**
     * In layout every row takes lineHeight + itemPadding; halfPadding puts the text half the
     * padding below the top of its row.
     */
    public int itemPadding;
    public int halfPadding;
    /**
     * Scroll window: rows firstVisibleIndex up to, but not including, firstVisibleIndex +
     * visibleCount are drawn.
     */
    public int firstVisibleIndex;
    public int visibleCount;
    /**
     * Width kept clear on the left of the text area; it is subtracted from the wrap width and the
     * clip.
     */
    public int textInset;
    /**
     * Header lines wrapped by layoutLines and drawn centred above a separator line in modes 1, 2,
     * 3, 5 and 7.
     */
    public String[] wrappedLines;
    /**
     * Milliseconds left on a timed state; -1 means idle. drawTooltip draws only while it is not
     * -1, and mode 3 picks a different text style while it runs.
     */
    public int animationTimer = -1;
    /**
     * Vertical start of the first text row below the header, either centring the rows in a fixed
     * height or a 1 px inset for auto-sized panels.
     */
    public int textOffsetY;
    /**
     * Child widgets of a mode 0 container, created lazily by addChildMenu.
     */
    public Vector childMenus;
    /**
     * Index of the child that receives input and focused drawing; -1 means none.
     */
    public int activeChildIndex = -1;
    /**
     * Only children with this set are reached by findNextEnabledChild.
     */
    public boolean selectable;
    /**
     * While true, a mode 0 container ignores focus keys and gives every child updateState(true).
     */
    public boolean locked;
    /**
     * Painted before this panel's own frame on every paintMenu call that draws.
     */
    public MenuWidget overlayMenu;
    public int headerOffset;
    /**
     * Mode 4 only: when set, the number keys move the choice; otherwise the directional flags 4
     * and 8 do.
     */
    private boolean horizontalLayout;
    /**
     * -1 centres row text; 0 or more is a left edge for left-anchored text.
     */
    public int columnOffset = -1;
    /**
     * Number drawn in the corner of a mode 22 panel; -1 hides it.
     */
    private int badgeValue;
    /**
     * Item objects behind the grid, strip and browse modes (21 and 23 to 26).
     */
    public Vector entries;
    /**
     * Grid geometry computed by setBoxEntries and setInfoEntries and used by modes 23 and 25.
     */
    private int gridLeft;
    private int gridWidth;
    private int gridGapX;
    private int gridGapY;
    private int gridRows;
    private int gridColumns;
    private int totalSlots;
    /**
     * In mode 26 it is the highlighted size row, kept in 0 to 2; setDetailView stores the size
     * slot in it.
     */
    public int tabIndex;
    /**
     * Item whose per-size count sets the range of the quantity picker.
     */
    public Item detailItem;
    /**
     * Working copy of the three settings that mode 6 edits; each change is written back to
     * GameState.settings.
     */
    public int[] settingValues;

    /**
     * Restarts the repaint countdown and shows the parent and any overlay. A mode 0 container
     * needs at least one addChildMenu call first, because childMenus is created there.
     */
    public final void onShow() {
        pendingTicks = 5;
        needsRepaint = true;
        repaintPending = true;
        if (parentMenu != null)
            parentMenu.onShow();
        if (overlayMenu != null)
            overlayMenu.needsRepaint = true;
        if (menuType == 0) {
            for (int i = 0; i < childMenus.size(); i++) {
                MenuWidget child = (MenuWidget) childMenus.elementAt(i);
                child.onShow();
                // Only the container redraws the screen behind itself; children draw over it
                // without a repaint of the backdrop.
                child.repaintPending = false;
            }
        }
    }

    public final void setFlag(int stateIndex, boolean value) {
        keysEnabled[stateIndex] = value;
    }

    /**
     * A panel can be closed by the close key only when there is somewhere to return to. Index 3
     * may stay true only while a parent exists.
     */
    public final void setParentMenu(GameUtil newParent) {
        parentMenu = newParent;
        keysEnabled[1] = (newParent != null);
        if (keysEnabled[3]) {
            keysEnabled[3] = keysEnabled[1];
        }
    }

    /**
     * Sets up according to widgetMode: 0 makes a locked container, 1 turns on select and close,
     * and 21 sizes itself around the info background image. Any exception, for example a failed
     * image load, is swallowed, so the remaining fields keep the values set so far.
     */
    public MenuWidget(int widgetMode, int paddingFlags) {
        menuType = widgetMode;
        layoutFlags = paddingFlags;
        try {
            // Shared by every instance, so only the first widget ever built loads the strip.
            if (arrowIcon == null)
                arrowIcon = Image.createImage("/i/menu_arrow.png");
            iconOffsetX = 0;
            iconOffsetY = GameCanvas.screenHeight >> 1;
            // 6 is VCENTER|LEFT, so by default the icon sits at the left edge, half the screen
            // height down.
            iconAnchor = 6;
            pendingTicks = 5;
            switch (widgetMode) {
                case 0:
                    headerOffset = GameCanvas.screenHeight;
                    locked = true;
                    break;
                case 1:
                    keysEnabled[0] = true;
                    keysEnabled[1] = true;
                    break;
                case 21:
                    iconImage = Image.createImage("/i/info_bg.png");
                    itemCount = 0;
                    contentWidth = GameCanvas.panelWidth;
                    // The panel is the width of the panel area and one row spacing taller than the
                    // background image; anchor 3 (HCENTER|VCENTER) then centres the image in it.
                    contentHeight = iconImage.getHeight() + GameState.rowSpacing;
                    iconAnchor = 3;
                    iconOffsetX = contentWidth >> 1;
                    iconOffsetY = contentHeight >> 1;
                    break;
            }
        } catch (Exception ex) {}

        // Set after the try block so the widget is drawn on its first paint even if a load failed.
        needsRepaint = true;
    }

    /**
     * Size the child before adding it, because anchoring reads its contentWidth and contentHeight.
     * Graphics.translate is cumulative, so x and y end up relative to the container's inner area
     * when the container paints its children.
     */
    public final void addChildMenu(MenuWidget child, int x, int y, int anchor) {
        if (childMenus == null) {
            childMenus = new Vector();
        }
        child.setAnchoredPosition(x, y, anchor);
        // Children do not close on their own; the container handles the close key.
        child.setFlag(1, false);
        childMenus.addElement(child);
    }

    /**
     * Turns an anchor point into a top-left corner. For example, x 120 with HCENTER and a width of
     * 100 gives contentX 70. HCENTER is checked before RIGHT and VCENTER before BOTTOM, so the
     * centre wins when both bits are set.
     */
    public final void setAnchoredPosition(int x, int y, int anchor) {
        contentX = x;
        contentY = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            contentX -= contentWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            contentX -= contentWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            contentY -= contentHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            contentY -= contentHeight;
        }
        absoluteX = contentX;
        absoluteY = contentY;
    }

    /**
     * Lays out a left-aligned text panel with the icon image centred above it. The values set
     * after layoutLines replace its centring offset, its column offset and its scroll flag, and
     * the mode becomes 2.
     */
    public final void setTextWithIcon(String title, String options, int contentW,
            int contentH, Image image) {
        textInset = 0;
        iconImage = image;
        iconOffsetX = 0;
        iconOffsetY = 0;
        // The icon's bottom edge sits 5 px above the text area, unless bit 1 removes the top
        // margin; then it sits on the area's top edge.
        iconOffsetY = -5;
        if ((layoutFlags & 1) == 1) {
            iconOffsetY = 0;
        }
        iconAnchor = Graphics.BOTTOM | Graphics.HCENTER;

        if (iconImage != null) {
            // With the anchor BOTTOM|HCENTER, an x offset of half the image width puts the image's
            // left edge at x 0.
            iconOffsetX = iconImage.getWidth() >> 1;
        }
        // The 10 px taken off matches the two 5 px side margins of the default layout.
        itemLabels = GameCanvas.wrapText(options, contentW - textInset - 10, 1);
        layoutLines(title, itemLabels, contentW, contentH);
        // These override the centred offset and the scroll flag that layoutLines just set.
        textOffsetY = 1;
        columnOffset = 0;
        hasScrollBar = false;
        menuType = 2;
    }

    /**
     * Finds how many rows fit and whether to scroll. Example: height 100, no flags, lineHeight 12,
     * rowSpacing 4 gives rows of 16, 90 px available and (90-2)/16 = 5 visible rows; eight lines
     * then need a scroll bar, and textOffsetY = (90-80)/2 = 5.
     */
    public final void layoutLines(String header, String[] lines, int width, int height) {
        contentWidth = width;
        contentHeight = height;
        itemCount = lines.length;
        selectedIndex = 0;
        firstVisibleIndex = 0;
        hasScrollBar = false;

        // Header lines wrap to the same width as the body. A null header leaves any earlier
        // wrappedLines in place.
        int textWidth = width - textInset - 10;
        if (header != null) {
            wrappedLines = GameCanvas.wrapText(header, textWidth, 1);
        }
        itemLabels = lines;
        lineHeight = TextLayout.lineHeight;
        itemPadding = GameState.rowSpacing;
        halfPadding = itemPadding / 2;

        int availableHeight;
        // A height of zero or less measures against the whole screen height. Only a negative
        // height then grows contentHeight to fit.
        if (height <= 0) {
            availableHeight = GameCanvas.screenHeight;
        } else {
            availableHeight = height;
        }

        if ((layoutFlags & 0x1) == 0) {
            availableHeight -= 5;
        }

        if ((layoutFlags & 0x2) == 0) {
            availableHeight -= 5;
        }

        if (header != null) {
            // Each header line takes one full row of height away from the list.
            availableHeight -= wrappedLines.length
                    * (lineHeight + itemPadding);
        }

        // The 2 px held back here is added back to an auto-sized height below.
        visibleCount = (availableHeight - 2)
                    / (lineHeight + itemPadding);

        // More rows fit than there are lines, so the window shows them all; fewer means scrolling.
        if (visibleCount > itemLabels.length) {
            visibleCount = itemLabels.length;
        } else if (visibleCount < itemLabels.length) {
            hasScrollBar = true;
        }

        // Auto height: header rows, plus visible rows, plus the margins that are on, plus the 2 px
        // reserve. With the example figures and five rows that is 80 + 10 + 2 = 92.
        if (height < 0) {
            if (wrappedLines != null) {
                contentHeight = wrappedLines.length
                        * (lineHeight + itemPadding);
            }
            contentHeight += visibleCount
                        * (lineHeight + itemPadding);
            if ((layoutFlags & 0x1) == 0) {
                contentHeight += 5;
            }
            if ((layoutFlags & 0x2) == 0) {
                contentHeight += 5;
            }
            contentHeight += 2;
            textOffsetY = 1;
        } else {
            // A fixed height centres the visible rows in the space left.
            textOffsetY = (availableHeight - (visibleCount * (lineHeight + itemPadding))) / 2;
        }

        // Mode 5 keeps its own key handling; every other caller becomes a scrolling text view.
        if (menuType != 5)
            menuType = 3;
    }

    /**
     * Wraps the body to the inner width and lays it out. If that needs a scroll bar, it wraps
     * again 9 px narrower and lays out again, so no text runs under the bar. Example: width 120
     * with no flags wraps at 110, then at 101.
     */
    public final void layoutWrappedText(String header, String body, int width, int height) {
        int availableWidth = width - textInset;
        if ((layoutFlags & 0x4) == 0) {
            availableWidth -= 5;
        }
        if ((layoutFlags & 0x8) == 0) {
            availableWidth -= 5;
        }

        itemLabels = GameCanvas.wrapText(body, availableWidth, 1);
        layoutLines(header, itemLabels, width, height);
        if (hasScrollBar) {
            // leave room for the scroll bar and wrap again
            availableWidth -= 9;
            itemLabels = GameCanvas.wrapText(body, availableWidth, 1);
            layoutLines(header, itemLabels, width, height);
        }
    }

    /**
     * Sets up a one-line spinner (mode 4) that shows one choice at a time with arrows on both
     * sides.
     */
    public final void setItemLabels(String[] options, int minWidth, int height,
            int selected, boolean horizontal) {
        horizontalLayout = horizontal;
        itemLabels = options;
        itemCount = itemLabels.length;
        contentHeight = height;
        int widestLine = 0;
        for (int i = 0; i < itemLabels.length; i++) {
            int w = measureText(itemLabels[i], 1);
            if (w > widestLine) {
                widestLine = w;
            }
        }

        // 10 px of margins plus 18 px for two 9 px arrows; a widest label of 60 px gives a width
        // of 88, raised to minWidth if that is larger.
        contentWidth = widestLine + 10 + 18;
        if (contentWidth < minWidth) {
            contentWidth = minWidth;
        }

        // A negative height becomes one text row, at least 9 px for the arrow icons, plus the
        // margins that are on.
        if (contentHeight < 0) {
            contentHeight = TextLayout.lineHeight + GameState.rowSpacing;
            if (9 > contentHeight) {
                contentHeight = 9;
            }
            if ((layoutFlags & 0x1) == 0) {
                contentHeight += 5;
            }
            if ((layoutFlags & 0x2) == 0) {
                contentHeight += 5;
            }
        }
        selectedIndex = selected;
        // The neighbours wrap: with 3 choices and selection 0, previous is 2 and next is 1; with a
        // single choice both are 0.
        nextIndex = selectedIndex + 1;
        previousIndex = selectedIndex - 1;

        if (previousIndex < 0) {
            previousIndex = itemCount - 1;
        }
        if (nextIndex >= itemCount) {
            nextIndex = 0;
        }

        menuType = 4;
    }

    /**
     * Builds a selectable list (mode 1) sized to its widest label, then anchors it at x, y after
     * the size is final.
     */
    public final void setListItems(String[] labels, int x, int y, int minWidth, int height,
            int anchor, int alignment) {
        itemLabels = labels;
        itemCount = itemLabels.length;
        itemPadding = GameState.rowSpacing;
        lineHeight = TextLayout.lineHeight;

        int widestLine = 0;
        for (int i = 0; i < itemLabels.length; i++) {
            int currentWidth = measureText(itemLabels[i], 1);
            if (currentWidth > widestLine) {
                widestLine = currentWidth;
            }
        }

        // 4 px of item inset plus 10 px of margins; the width is capped at the panel width.
        contentWidth = widestLine + 4 + 10;
        if (contentWidth > GameCanvas.panelWidth) {
            contentWidth = GameCanvas.panelWidth;
        } else if (contentWidth < minWidth) {
            // Alignment 4 keeps the labels left-aligned but centres the text block. Example:
            // minWidth 100 and natural width 64 give columnOffset 18.
            if (alignment == 4) {
                columnOffset = (minWidth - contentWidth) / 2;
            }
            contentWidth = minWidth;
        }
        // The estimate multiplies lineHeight by the label count plus itemPadding. Any height other
        // than -1 replaces it, so -1 is the only value that keeps it.
        contentHeight = lineHeight
                * (itemLabels.length + itemPadding)
                + 10;
        if (contentHeight > height || height != -1) {
            contentHeight = height;
        }

        // A null header leaves only the list rows; layoutLines also works out visibleCount and the
        // scroll flag.
        layoutLines(null, itemLabels, contentWidth, contentHeight);
        // Widen by the 9 px scroll bar only if the list is not already at panel width.
        if (contentWidth < GameCanvas.panelWidth && hasScrollBar) {
            contentWidth += 9;
        }
        menuType = 1;
        setAnchoredPosition(x, y, anchor);
    }

    /**
     * Steps from activeChildIndex by step, wrapping, until it reaches a selectable child. Going
     * past the end from an unfocused start (-1) returns -1 instead of wrapping. Example: 4
     * children, active 3, step 1 gives 4, which wraps to 0. The loop stops only at a selectable
     * child.
     */
    public final int findNextEnabledChild(int step) {
        int index;
        int start = index = activeChildIndex;
        int size = childMenus.size();
        // Below zero wraps to the last child.
        do {
            if ((index += step) < 0) {
                index = size - 1;
            } else if (index >= childMenus.size()) {
                if (start < 0) {
                    return -1;
                }
                index = 0;
            }
        } while (!((MenuWidget) childMenus.elementAt(index)).selectable);
        return index;
    }

    /**
     * Used when this panel is the top-level screen: it always counts as focused.
     */
    public final void update() {
        updateState(true);
    }

    /**
     * Each tick it runs down the timers, reads the select and close presses, applies the mode's
     * own keys, and finally handles close. menuFocused false lets an unfocused child keep its
     * timers and repaints without taking input.
     */
    public final void updateState(boolean menuFocused) {
        // animationTimer counts down by GameState.frameDelay; 2000 with a delay of 100 lasts 20
        // ticks, and reaching zero returns to the parent, if there is one.
        if (animationTimer >= 0) {
            animationTimer -= GameState.frameDelay;
            if (animationTimer <= 0) {
                animationTimer = -1;
                if (parentMenu != null) {
                    setScreen(parentMenu);
                }
            }
            needsRepaint = true;
        } else {
            if (pendingTicks > 0) {
                pendingTicks--;
                needsRepaint = true;
            }
            animationTimer = -1;
        }

        // Unfocused children stop here after the timers.
        if (!menuFocused) {
            return;
        }

        // Each press is read once, up front, so the mode blocks and the close step below see the
        // same result.
        boolean selectPressed = false;
        boolean closePressed = false;
        if (keysEnabled[0] && canvas.isPressed(16)) {
            selectPressed = true;
        }

        // Closing stops the music as soon as the press is seen, before the mode handling runs.
        if (keysEnabled[1] && canvas.isPressed(64)) {
            GameState.stopMusic();
            closePressed = true;
        }

        // Container: flags 1 and 2 move focus back or forward among selectable children. A newly
        // focused child of mode 21 or 23 gets a 2000 ms tooltip timer, and a mode 23 child also
        // gets its item info reloaded.
        if (menuType == 0) {
            if (!locked && !locked && activeChildIndex >= 0) {
                if (canvas.isPressed(1)) {
                    activeChildIndex = findNextEnabledChild(-1);
                    MenuWidget focusedChild = (MenuWidget) childMenus.elementAt(activeChildIndex);
                    // findNextEnabledChild returns -1 going forward from an unfocused start, but
                    // this branch runs only when activeChildIndex is at least 0.
                    if (focusedChild.menuType == 23 || focusedChild.menuType == 21) {
                        focusedChild.animationTimer = 2000;
                        if (PlayerState.itemList.size() > 0 && focusedChild.menuType == 23 && PlayerState.getItemAt(selectedIndex) != null) {
                            screen.setItemInfo(focusedChild, PlayerState.getItemList(), focusedChild.selectedIndex);
                        }
                    }
                    checkFocusState();
                    focusedChild.needsRepaint = true;
                    onShow();
                } else if (canvas.isPressed(2)) {
                    activeChildIndex = findNextEnabledChild(1);
                    MenuWidget focusedChild = (MenuWidget) childMenus.elementAt(activeChildIndex);
                    if (focusedChild.menuType == 23 || focusedChild.menuType == 21) {
                        focusedChild.animationTimer = 2000;
                        if (PlayerState.itemList.size() > 0 && focusedChild.menuType == 23 && PlayerState.getItemAt(selectedIndex) != null) {
                            screen.setItemInfo(focusedChild, PlayerState.getItemList(), focusedChild.selectedIndex);
                        }
                    }
                    checkFocusState();
                    focusedChild.needsRepaint = true;
                    onShow();
                }
            }

            // The focused child gets input; mode 4 children, and every child while locked, are
            // updated as focused so they keep reacting.
            for (int i = 0; i < childMenus.size(); i++) {
                MenuWidget child = (MenuWidget) childMenus.elementAt(i);
                if (!locked && child.menuType != 4) {
                    child.updateState(i == activeChildIndex);
                } else {
                    child.updateState(true);
                }
            }
            needsRepaint = true;
        } else {
            // Mode 5 handles only the right soft key and OK, then clears the keys and returns, so
            // the close step at the end never runs for it.
            if (menuType == 5) {
                GameState.hudMode = 4;
                if (canvas.isKeyCodePressed(GameState.keyRightSoft)) {
                    screen.notifyMenu(this, selectedIndex, null, 3);
                } else if (canvas.isKeyCodePressed(GameState.keyOk)) {
                    screen.notifyMenu(this, selectedIndex, null, 2);
                }
                needsRepaint = true;
                canvas.clearKeys();
                return;
            }
            // Shared handling for list mode 1 and text modes 2 and 3: the HUD mode, OK
            // confirmation, select, and the flag 1 and flag 2 moves.
            if (menuType == 3 || menuType == 2 || menuType == 1) {
                if (!screen.messageShown) {
                    if (menuType == 1 && screen.placeCode == 256) {
                        GameState.hudMode = 3;
                    } else {
                        checkFocusState();
                    }
                }
                canvas.isPressed(64);

                // OK with confirmEnabled ends the dialog: it either moves the quay intro past its
                // last step or jumps the dialog to its end line, then reports action 1.
                if (canvas.isKeyCodePressed(GameState.keyOk) && confirmEnabled) {
                    GameState.stopMusic();
                    if (screen.inQuayIntro) {
                        PlayerState.quayIntroStep = screen.quayIntroEnd + 1;
                    } else {
                        screen.dialogLineId = screen.dialogEndId;
                        GameCanvas.questOfferState = 3;
                    }
                    screen.notifyMenu(this, 0, null, 1);
                    GameState.hudMode = 3;
                }
                // A select in modes 1 and 3 reports the chosen label with action 0 and returns,
                // skipping the moves and the close step on that tick.
                if ((menuType == 1 || menuType == 3) && selectPressed) {
                    if (GameUtil.currentScreen != screen.slotListPanel) {
                        GameState.playSound(1);
                    }
                    screen.notifyMenu(this, selectedIndex, itemLabels[selectedIndex], 0);
                    return;
                }

                // Flag 1 moves back. Mode 1 moves the selection and wraps to the end: with 8 items
                // and 5 visible, going back from 0 selects 7 and shows rows 3 to 7.
                if (menuType != 2 && canvas.isPressed(1)) {
                    if (menuType == 1) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                            firstVisibleIndex = itemCount - visibleCount;
                        } else if (selectedIndex < firstVisibleIndex) {
                            firstVisibleIndex--;
                        }
                        GameState.playSound(0);
                        screen.notifyMenu(this, selectedIndex, null, 3);
                        needsRepaint = true;
                    } else if (menuType == 3) {
                        // Mode 3 pages back one screen at a time and stops at 0; with 8 lines and
                        // 5 visible, the whole remainder fits, so it returns straight to the top.
                        if ((itemLabels.length - visibleCount) < visibleCount) {
                            firstVisibleIndex = 0;
                        } else {
                            firstVisibleIndex -= visibleCount;
                        }
                        if (firstVisibleIndex < 0) {
                            firstVisibleIndex = 0;
                        }
                        needsRepaint = true;
                    } else if (firstVisibleIndex > 0) {
                        firstVisibleIndex--;
                        needsRepaint = true;
                    }
                    canvas.clearKeys();
                }
                // Flag 2 moves forward. In mode 1, wrapping past the end returns to the top;
                // otherwise the window slides one row once the selection leaves it.
                if (menuType != 2 && canvas.isPressed(2)) {
                    if (menuType == 7)
                        return;
                    if (menuType == 1) {
                        selectedIndex++;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                            firstVisibleIndex = 0;
                        } else if (selectedIndex >= (firstVisibleIndex + visibleCount)) {
                            firstVisibleIndex++;
                        }
                        GameState.playSound(0);
                        screen.notifyMenu(this, selectedIndex, null, 3);
                        needsRepaint = true;
                    } else if (menuType == 3
                            && (firstVisibleIndex + visibleCount) < itemLabels.length) {
                        // Mode 3 pages forward and clamps to the last full page. With 12 lines and
                        // 5 visible: 0 goes to 5, then 5 goes to 7, since 12-5-5 = 2 is less than
                        // a page.
                        if ((itemLabels.length - visibleCount) < visibleCount) {
                            firstVisibleIndex = itemLabels.length - visibleCount;
                        } else if (((itemLabels.length - visibleCount) - firstVisibleIndex) < visibleCount) {
                            firstVisibleIndex = itemLabels.length - visibleCount;
                        } else {
                            firstVisibleIndex += visibleCount;
                        }
                        needsRepaint = true;
                    } else if ((firstVisibleIndex + visibleCount) < itemLabels.length) {
                        firstVisibleIndex++;
                        needsRepaint = true;
                    }
                    canvas.clearKeys();
                }
            }
        }

        if (menuType == 2) {
            // Mode 2 scrolls one line per press until the last line is visible. Only then does
            // flag 16 or an enabled select finish the text, reporting action 1.
            if ((firstVisibleIndex + visibleCount) < itemLabels.length) {
                if (canvas.isPressed(2)) {
                    firstVisibleIndex++;
                    needsRepaint = true;
                    canvas.clearKeys();
                }
            } else if (canvas.isPressed(16) || selectPressed) {
                if (GameCanvas.dialogMode == 0)
                    GameState.stopMusic();
                // This runs as well as the OK handling above, because mode 2 also passed through
                // the shared block.
                if (GameCanvas.dialogMode == 1 && confirmEnabled) {
                    screen.dialogLineId = screen.quayIntroEnd;
                    GameCanvas.questOfferState = 3;
                }
                screen.notifyMenu(this, 0, null, 1);
                return;
            }
        } else if (menuType == 6) {
            // -1 means no change; 4 raises the value and 8 lowers it. Row 2 maps its keys the
            // other way round from rows 0 and 1.
            int direction = -1;
            if (canvas.isPressed(1)) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
                needsRepaint = true;
                GameState.playSound(0);
            } else if (canvas.isPressed(2)) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                needsRepaint = true;
                GameState.playSound(0);
            } else if (selectedIndex != 2 || GameState.forcedLanguage.length() > 2) {
                // Flags 1 and 2 change the row. Row 2 can be changed only while
                // GameState.forcedLanguage is longer than two characters.
                if (!canvas.isPressed(8) && !canvas.isPressed(16)) {
                    if (canvas.isPressed(4)) {
                        if (selectedIndex == 2)
                            direction = 8;
                        else direction = 4;
                    }
                } else if (selectedIndex == 2) {
                    direction = 4;
                } else {
                    direction = 8;
                }
            }

            if (direction != -1) {
                // Values wrap within 0 to 1 for row 0, 0 to 2 for row 1 and 0 to 5 for row 2;
                // raising row 1 from 2 gives 0.
                int maxValue = 1;
                if (selectedIndex == 0) {
                    maxValue = 1;
                } else if (selectedIndex == 1) {
                    maxValue = 2;
                } else if (selectedIndex == 2) {
                    maxValue = 5;
                }
                if (direction == 4) {
                    settingValues[selectedIndex]++;
                    if (settingValues[selectedIndex] > maxValue) {
                        settingValues[selectedIndex] = 0;
                    }
                } else if (direction == 8) {
                    settingValues[selectedIndex]--;
                    if (settingValues[selectedIndex] < 0) {
                        settingValues[selectedIndex] = maxValue;
                    }
                }
                // Every change is copied straight into GameState.settings, so the setting takes
                // effect without a separate save.
                for (int k = 0; k < settingValues.length; k++) {
                    GameState.settings[k] = settingValues[k];
                }
                GameState.playSound(0);
                needsRepaint = true;
            }
        } else if (menuType == 4) {
            boolean gameDirLeft = false;
            boolean gameDirRight = false;
            // Vertical spinners step with flags 4 and 8; horizontal ones use key codes 49 and 51.
            if (!horizontalLayout) {
                if (canvas.isPressed(4)) {
                    gameDirLeft = true;
                } else if (canvas.isPressed(8)) {
                    gameDirRight = true;
                }
            }
            // Stepping back rotates the neighbours. With 3 choices, selection 0, previous 2 and
            // next 1, the result is selection 2, previous 1 and next 0. A single choice does not
            // move, and the step is reported with action 2.
            if ((canvas.isKeyCodePressed(49) && horizontalLayout) || gameDirLeft) {
                if (itemCount > 1) {
                    nextIndex = selectedIndex;
                    selectedIndex = previousIndex;
                    previousIndex--;
                    if (previousIndex < 0) {
                        previousIndex = itemCount - 1;
                    }
                    GameState.playSound(0);
                    screen.notifyMenu(this, selectedIndex, null, 2);
                    needsRepaint = true;
                }
            } else if (((canvas.isKeyCodePressed(51) && horizontalLayout) || gameDirRight) && itemCount > 1) {
                // Stepping forward is the mirror of stepping back, reported with action 3.
                previousIndex = selectedIndex;
                selectedIndex = nextIndex;
                nextIndex++;
                if (nextIndex >= itemCount) {
                    nextIndex = 0;
                }
                GameState.playSound(0);
                screen.notifyMenu(this, selectedIndex, null, 3);
                needsRepaint = true;
            }
        } else if (menuType != 21 && menuType != 23) {
            // Browses entries with wrapping and rebuilds the labels and preview of the newly shown
            // item. An empty entries vector makes elementAt throw, which is caught and printed.
            if (menuType == 24) {
                boolean selectionChanged = false;
                GameState.hudMode = 5;
                if (canvas.isPressed(4)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    if (itemCount > 1) {
                        GameState.playSound(0);
                    }
                    needsRepaint = true;
                    selectionChanged = true;
                } else if (canvas.isPressed(8)) {
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    if (itemCount > 1) {
                        GameState.playSound(0);
                    }
                    needsRepaint = true;
                    selectionChanged = true;
                }
                if (selectionChanged) {
                    try {
                        Item currentItem = (Item) entries.elementAt(selectedIndex);
                        itemLabels[0] = currentItem.name;
                        if (currentItem.category == 2) {
                            itemLabels[1] = readString(154);
                        } else if (currentItem.category == 1) {
                            // fishLength is printed with two decimals: 1234 becomes "12.34cm",
                            // after the size name from string 151 plus quality.
                            String slotLabel = "(" + readString(151 + currentItem.quality) + ")";
                            itemLabels[1] = slotLabel
                                    + Integer.toString(currentItem.fishLength / 100) + "."
                                    + Integer.toString(currentItem.fishLength / 10 % 10)
                                    + Integer.toString(currentItem.fishLength % 10) + "cm";
                        }
                        // The counter is 1-based, for example "(3/7)".
                        if (itemCount > 0) {
                            itemLabels[2] = "(" + (selectedIndex + 1) + "/" + itemCount + ")";
                        } else {
                            itemLabels[2] = "(0/" + itemCount + ")";
                        }
                        if (currentItem.category == 1) {
                            previewImage = loadIconImage(currentItem.id);
                        } else if (currentItem.category == 2) {
                            previewImage = loadImage(currentItem.id);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (menuType == 25) {
                // Mode 25 moves along a strip and clamps at both ends instead of wrapping. Going
                // past the last item pins the window to its final visibleCount cells.
                GameState.hudMode = 3;
                if (canvas.isPressed(4)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                        firstVisibleIndex = 0;
                    } else if (selectedIndex < firstVisibleIndex) {
                        firstVisibleIndex--;
                    }
                    GameState.playSound(0);
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                } else if (canvas.isPressed(8)) {
                    ++selectedIndex;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = itemCount - 1;
                        firstVisibleIndex = itemCount - visibleCount;
                    } else if (selectedIndex >= firstVisibleIndex + visibleCount) {
                        firstVisibleIndex++;
                    }
                    GameState.playSound(0);
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                }

                // Select reports the current cell with action 0.
                if (selectPressed) {
                    GameState.playSound(1);
                    screen.notifyMenu(this, selectedIndex, null, 0);
                    needsRepaint = true;
                }
            } else if (menuType == 26) {
                // Flags 4 and 8 pick the item, clamped to 0 to itemCount-1. Flags 1 and 2 move the
                // highlighted size row through 0 to 2, where adding 2 mod 3 is one step back: 0
                // goes to 2.
                if (canvas.isPressed(4)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    if (itemCount > 1) {
                        GameState.playSound(0);
                    }
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                } else if (canvas.isPressed(8)) {
                    ++selectedIndex;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = itemCount - 1;
                    }
                    if (itemCount > 1) {
                        GameState.playSound(0);
                    }
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                } else if (canvas.isPressed(1)) {
                    tabIndex += 2;
                    tabIndex %= 3;
                    GameState.playSound(0);
                    screen.notifyMenu(this, tabIndex, null, 2);
                    needsRepaint = true;
                } else if (canvas.isPressed(2)) {
                    ++tabIndex;
                    tabIndex %= 3;
                    GameState.playSound(0);
                    screen.notifyMenu(this, tabIndex, null, 2);
                    needsRepaint = true;
                }

                if (selectPressed) {
                    // Label 4 + tabIndex*3 is that row's price cell; a row that shows the
                    // placeholder string 30 (no price) cannot be chosen.
                    if (!itemLabels[4 + tabIndex * 3].equals(readString(30))) {
                        GameState.playSound(1);
                        screen.notifyMenu(this, tabIndex, null, 0);
                    }
                    needsRepaint = true;
                }
            } else if (menuType == 27) {
                // Quantity picker: flag 2 lowers with wrap by adding itemCount-1. With itemCount
                // 4, value 0 goes to 3, and flag 1 goes from 3 back to 0.
                if (canvas.isPressed(2)) {
                    selectedIndex += itemCount - 1;
                    selectedIndex %= itemCount;
                    itemLabels[0] = Integer.toString(selectedIndex);
                    GameState.playSound(0);
                    needsRepaint = true;
                } else if (canvas.isPressed(1)) {
                    selectedIndex++;
                    selectedIndex %= itemCount;
                    itemLabels[0] = Integer.toString(selectedIndex);
                    GameState.playSound(0);
                    needsRepaint = true;
                }

                // A quantity of 0 cannot be confirmed.
                if (selectPressed && selectedIndex > 0) {
                    GameState.playSound(1);
                    screen.notifyMenu(this, selectedIndex, null, 0);
                    needsRepaint = true;
                }
                // Closing resets the quantity before the close step reports it.
                if (closePressed) {
                    selectedIndex = 0;
                }
            } else if (menuType == 28) {
                // Mode 28 pages through with wrapping and reports each move with action 3.
                if (canvas.isPressed(4)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    GameState.playSound(0);
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                } else if (canvas.isPressed(8)) {
                    ++selectedIndex;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    GameState.playSound(0);
                    screen.notifyMenu(this, selectedIndex, null, 3);
                    needsRepaint = true;
                }
            }
        } else {
            // Modes 21 and 23: while no tooltip timer runs, a pending repaint is reported with
            // action 2 so the screen can refresh its item info.
            if (animationTimer == -1 && needsRepaint) {
                screen.notifyMenu(this, selectedIndex, null, 2);
            }
            if (canvas.isPressed(4)) {
                // Adding itemCount-1 mod itemCount is a step back with wrap; each move restarts
                // the 2000 ms tooltip timer.
                selectedIndex += itemCount - 1;
                selectedIndex %= itemCount;
                GameState.playSound(0);
                screen.notifyMenu(this, selectedIndex, null, 3);
                animationTimer = 2000;
                needsRepaint = true;
            } else if (canvas.isPressed(8)) {
                selectedIndex++;
                selectedIndex %= itemCount;
                GameState.playSound(0);
                screen.notifyMenu(this, selectedIndex, null, 3);
                animationTimer = 2000;
                needsRepaint = true;
            } else if (selectPressed) {
                screen.notifyMenu(this, selectedIndex, null, 0);
                needsRepaint = true;
            }
        }

        // Close: the keys are cleared so the press does not reach the parent screen, which becomes
        // current.
        if (closePressed) {
            canvas.clearKeys();

            if (parentMenu != null) {
                setScreen(parentMenu);
            }

            if (itemLabels != null) {
                // The active panel reports its last label with action 0. Other panels report the
                // selected label with action 1, and panels without labels report index -1.
                if (screen.activePanel == this) {
                    screen.notifyMenu(this, selectedIndex, itemLabels[itemLabels.length - 1], 0);
                    return;
                }
                screen.notifyMenu(this, selectedIndex, itemLabels[selectedIndex], 1);
                return;
            }
            screen.notifyMenu(this, -1, null, 1);
        }
    }

    // Mixes tintColor into color by strength percent when condition holds.
    public static final int blendColor(int color, boolean condition, int tintColor, int strength) {
        // Returns color unchanged when condition is false. Example: black tinted with white
        // (16777215) at 25 gives 255*25/100 = 63 per channel, that is 4144959.
        if (!condition)
            return color;
        int colorRed = (color & 0xff0000) >> 16;
        int colorGreen = (color & 0xff00) >> 8;
        int colorBlue = (color & 0xff);
        int tintRed = (tintColor & 0xff0000) >> 16;
        int tintGreen = (tintColor & 0xff00) >> 8;
        int tintBlue = tintColor & 0xff;
        // strength is clamped to 0 to 100, so a channel never goes outside 0 to 255.
        if (strength >= 100)
            strength = 100;
        else if (strength <= 0)
            strength = 0;
        int red = (tintRed * strength) / 100 + (colorRed * (100 - strength)) / 100;
        int green = (tintGreen * strength) / 100 + (colorGreen * (100 - strength)) / 100;
        int blue = (tintBlue * strength) / 100 + (colorBlue * (100 - strength)) / 100;
        // Each channel is rounded down on its own before being packed back into 0xRRGGBB.
        return (red << 16) | (green << 8) | blue;
    }

    // Fills a rectangle with its corner pixels cut off.
    public static final void fillBox(Graphics g, int x, int y, int width, int height) {
        // Boxes 2 px high or less are drawn as plain rectangles. Taller ones are the union of a
        // full-width strip 1 px in from top and bottom and a full-height strip 1 px in from the
        // sides, so only the four corner pixels stay unpainted.
        if (height <= (1 << 1)) {
            g.fillRect(x, y, width, height);
            return;
        }
        g.fillRect(x, y + 1, width, height - (1 << 1));
        g.fillRect(x + 1, y, width - (1 << 1), height);
    }

    /**
     * Three stacked fills: outer over the whole box, inner moved down and right by thickness, and
     * the fill inset on all sides. With thickness 1, outerColor shows on the top and left edges
     * and innerColor on the bottom and right edges, so swapping the two flips which edges look
     * lit.
     */
    public static final void drawFramedBox(Graphics g, int x, int y, int width, int height, int fillColor, int outerColor, int innerColor, int thickness) {
        g.setColor(outerColor);
        fillBox(g, x, y, width, height);
        g.setColor(innerColor);
        fillBox(g, x + thickness, y + thickness, width - thickness, height - thickness);
        g.setColor(fillColor);
        fillBox(g, x + thickness, y + thickness, width - (thickness << 1), height - (thickness << 1));
    }

    /**
     * Draws as unfocused; containers pass focus through paintMenu instead.
     */
    public final void paint(Graphics g) {
        paintMenu(g, false);
    }

    /**
     * Draws the panel only if it changed. It redraws the backdrop if needed, draws the frame,
     * moves the origin inside the margins, then draws the mode's content and restores the origin
     * and the clip.
     */
    public final void paintMenu(Graphics g, boolean focused) {
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;

        // A current panel that was just shown redraws the whole screen behind it. For modes 3 and
        // 7 with a running timer, and for modes 5 and 27, the parent panel is drawn again too so
        // it stays visible underneath.
        if (currentScreen == this && repaintPending) {
            screen.paint(g);

            if (parentMenu != null
                    && parentMenu != screen
                    && ((((MenuWidget) currentScreen).menuType == 3
                            || ((MenuWidget) currentScreen).menuType == 7)
                            && ((MenuWidget) currentScreen).animationTimer != -1
                            || ((MenuWidget) currentScreen).menuType == 5
                            || ((MenuWidget) currentScreen).menuType == 27)) {
                parentMenu.paint(g);
            }
        }
        // Cleared even when this is not the current screen, so the backdrop is drawn at most once
        // after each onShow.
        repaintPending = false;

        g.setClip(0, 0, clipWidth, clipHeight);
        if (overlayMenu != null) {
            overlayMenu.paint(g);
        }

        int x = absoluteX;
        int y = absoluteY;

        // Mode 28 has no frame; its card art fills the area.
        if (menuType != 28) {
            drawFramedBox(g, x, y, contentWidth, contentHeight, boxFillColor,
                    boxLightColor, shadowColor, 1);
            g.setClip(0, 0, clipWidth, clipHeight);
        }

        int areaWidth = contentWidth;
        int areaHeight = contentHeight;

        // These margins mirror the ones removed during layout, so content lines up with the values
        // computed there.
        if ((layoutFlags & 0x1) == 0) {
            areaHeight -= 5;
            y += 5;
        }

        if ((layoutFlags & 0x2) == 0) {
            areaHeight -= 5;
        }

        if ((layoutFlags & 0x4) == 0) {
            x += 5;
            areaWidth -= 5;
        }

        if ((layoutFlags & 0x8) == 0) {
            areaWidth -= 5;
        }

        // From here on every coordinate is relative to the inner area; the translate at the end
        // undoes this.
        g.translate(x, y);

        if (iconImage != null) {
            g.drawImage(iconImage, iconOffsetX, iconOffsetY, iconAnchor);
        }

        // A focused mode 3 panel (a container's active child) gets a highlighted background.
        if (focused && menuType == 3) {
            g.setColor(7373008);
            fillBox(g, 0, 0, areaWidth, areaHeight);
        }

        switch (menuType) {
            case 0: {
                for (int idx = 0; idx < childMenus.size(); idx++) {
                    MenuWidget child = (MenuWidget) childMenus.elementAt(idx);
                    // Each child adds its own translate on top of the container's, so child
                    // positions are relative to the container's inner area.
                    child.paintMenu(g, idx == activeChildIndex);
                }
                checkFocusState();
                break;
            }

            case 1:
            case 2:
            case 3:
            case 5:
            case 7: {
                if (menuType == 5) {
                    GameState.hudMode = 4;
                }

                // Text is clipped to the area minus the inset, so long labels are cut at the panel
                // edge.
                int textWidth = areaWidth - textInset;
                g.setClip(0, 0, textWidth, areaHeight);
                int headerBottom = 0;
                int startY = 0;
                // Header lines are centred, one row each, and a separator is drawn at their
                // bottom.
                if (wrappedLines != null) {
                    for (int j = 0; j < wrappedLines.length; j++) {
                        TextLayout.drawText(g, wrappedLines[j], textInset + textWidth / 2,
                                startY + halfPadding, 17, 1);
                        startY += lineHeight + itemPadding;
                    }

                    g.setColor(10463131);
                    g.drawLine(0, startY, textWidth - 1, startY);

                    headerBottom = startY;
                }

                // Rows are clipped below the header so that scrolled rows cannot draw over it.
                int lastVisible = firstVisibleIndex + visibleCount;
                int rowY = startY + textOffsetY;
                g.setClip(textInset, headerBottom, textWidth, areaHeight - headerBottom);
                if (menuType != 7) {
                    int listWidth = textWidth;
                    if (hasScrollBar) {
                        listWidth -= 9;
                    }

                    // Rows centre on the list width, which leaves out the scroll bar when there is
                    // one.
                    int textCenterX = textInset + listWidth / 2;
                    // The active list panel refreshes its first label from the screen title,
                    // unless it holds string 36; GameCanvas.resetLabel forces string 22 once and
                    // is then cleared.
                    if (menuType == 1 && this == screen.activePanel) {
                        if (itemLabels[0] != readString(36)) {
                            itemLabels[0] = screen.getTitle();
                        }
                        if (GameCanvas.resetLabel) {
                            itemLabels[0] = readString(22);
                            GameCanvas.resetLabel = false;
                        }
                    }

                    for (int idx = firstVisibleIndex; idx < lastVisible; idx++) {
                        int textY = rowY + halfPadding;
                        int drawTextX = textCenterX;
                        // 17 is TOP|HCENTER; 20, used in mode 2 and whenever columnOffset is set,
                        // is TOP|LEFT.
                        int hAnchor = 17;
                        if (menuType == 2) {
                            hAnchor = 20;
                        }
                        if (columnOffset >= 0) {
                            drawTextX = columnOffset;
                            hAnchor = 20;
                        }
                        // The selected row of a list gets a highlight bar behind its text.
                        if (menuType == 1 && idx == selectedIndex) {
                            GameState.hudMode = 3;
                            g.setColor(7373008);
                            // The quest list uses fixed 15 px row steps and text wrapped to 160
                            // px; textPadDiff moves a one-line label 6 px down to centre it in a
                            // two-line slot.
                            if (screen.questListMenu == this) {
                                if (selectedIndex == 0) {
                                    g.setColor(16711680);
                                } else {
                                    g.setColor(7373008);
                                }
                                fillBox(g, 0, textY - halfPadding - 34 + idx * 15, listWidth,
                                        lineHeight + itemPadding + 10);
                                int textPadDiff = 2 - TextLayout.countLines(itemLabels[idx], 160, 1);
                                TextLayout.drawWrapped(g, itemLabels[idx], drawTextX,
                                        textY - 35 + idx * 15 + textPadDiff * 6, 160, hAnchor, 1, 0);
                            } else {
                                fillBox(g, 0, textY - halfPadding, listWidth, lineHeight + itemPadding);
                                TextLayout.drawText(g, itemLabels[idx], drawTextX, textY, hAnchor, 1);
                            }
                        } else if (menuType == 3 && animationTimer != -1) {
                            // A timed mode 3 message with a single line is moved down half a row
                            // to centre it.
                            GameState.hudMode = 5;
                            if (itemLabels.length < 2) {
                                textY += (TextLayout.lineHeight + GameState.rowSpacing) / 2;
                            }
                            TextLayout.drawText(g, itemLabels[idx], drawTextX, textY, hAnchor, 1);
                        } else if (screen.questListMenu == this) {
                            // Unselected quest rows are wrapped the same way as the selected one,
                            // but without a bar.
                            GameState.hudMode = 3;
                            int textPadDiff = 2 - TextLayout.countLines(itemLabels[idx], 160, 1);
                            if (idx != selectedIndex) {
                                TextLayout.drawWrapped(g, itemLabels[idx], drawTextX,
                                        textY - 35 + idx * 15 + textPadDiff * 6, 160, hAnchor, 1, 0);
                            }
                        } else {
                            TextLayout.drawText(g, itemLabels[idx], drawTextX, textY, hAnchor, 1);
                            if (menuType == 2) {
                                if (GameCanvas.lastMenuId == 118) {
                                    GameState.hudMode = 1;
                                } else if (idx == lastVisible - 1) {
                                    // On the last visible row of mode 2, closing is allowed and
                                    // the HUD shows whether more text follows (hudMode 6, with a
                                    // down arrow) or the text has ended (7). When
                                    // GameCanvas.lastMenuId is 118, hudMode 1 is used instead.
                                    setFlag(1, true);
                                    if (idx < itemLabels.length - 1) {
                                        // more text below: show the down arrow
                                        drawArrowIcon(g, 1, textWidth / 2 - 4, areaHeight - 4);
                                        GameState.hudMode = 6;
                                    } else {
                                        GameState.hudMode = 7;
                                    }
                                }
                            }
                        }
                        // Each row moves down lineHeight plus twice halfPadding, which is
                        // itemPadding when the padding is even.
                        rowY = textY + (lineHeight + halfPadding);
                    }

                    if (hasScrollBar) {
                        // The track runs from y 10 to 10 px above the bottom. With a 100 px area
                        // the track is 80 px; for 5 of 10 rows the thumb is 78*5/10 = 39 px high,
                        // and at row 5 it starts at 9+39+2 = 50.
                        int trackHeight = areaHeight - 18 - 2;
                        int barX = textWidth - 6;
                        if (trackHeight > 2) {
                            g.setColor(highlightColor);
                            fillBox(g, barX, 10, 4, trackHeight);
                            int thumbHeight = (trackHeight - 2) * visibleCount / itemCount;
                            if (thumbHeight < 1) {
                                thumbHeight = 1;
                            }
                            g.setColor(2370117);
                            fillBox(g, barX + 1,
                                    9 + (trackHeight - 2) * firstVisibleIndex / itemCount + 2,
                                    2, thumbHeight);
                            drawArrowIcon(g, 0, textWidth - 9, 0);
                            drawArrowIcon(g, 1, textWidth - 9, areaHeight - 9);
                            // Leaves the switch after drawing both arrows. Only a track of 2 px or
                            // less falls through to arrows that depend on the scroll position.
                            break;
                        }
                        if (firstVisibleIndex > 0) {
                            drawArrowIcon(g, 0, textWidth - 9, 0);
                        }
                        if (firstVisibleIndex + visibleCount < itemCount) {
                            drawArrowIcon(g, 1, textWidth - 9, areaHeight - 9);
                        }
                    }
                }
                break;
            }

            case 4: {
                // Shift binds after subtraction, so this is (areaHeight - lineHeight)/2: 20 and 12
                // give 4, the single line centred.
                int textY = areaHeight - TextLayout.lineHeight >> 1;
                TextLayout.drawText(g, itemLabels[selectedIndex], areaWidth >> 1, textY, 17, 1);

                if (horizontalLayout) {
                    if (itemLabels.length >= 2) {
                        textY++;
                        drawArrowIcon(g, 2, 3, textY);
                        // Horizontal spinners draw the numbers 1 and 3 next to the left and right
                        // arrows.
                        GameState.drawNumber(g, 19, textY, 1, 1, 8);
                        drawArrowIcon(g, 3, areaWidth - 9 - 3, textY);
                        GameState.drawNumber(g, areaWidth - 9 - 3 - 8, textY, 3, 1, 4);
                    }
                    break;
                }
                if (itemLabels.length >= 2) {
                    textY++;
                    drawArrowIcon(g, 2, 3, textY);
                    drawArrowIcon(g, 3, areaWidth - 3 - 9, textY);
                }
                break;
            }

            case 6: {
                // Labels are centred at a quarter of the width and values at three quarters.
                int labelX = areaWidth >> 2;
                // Rows are centred vertically: an area of 64, rows of 16 and 3 items give a top of
                // 32 - 24 + 2 = 10.
                int topY = (areaHeight >> 1)
                        - ((TextLayout.lineHeight + GameState.rowSpacing) * itemCount >> 1)
                        + (GameState.rowSpacing >> 1);
                int rowHeight = TextLayout.lineHeight + GameState.rowSpacing;
                g.setColor(7373008);
                fillBox(g, 0, topY + rowHeight * selectedIndex - (GameState.rowSpacing >> 1), areaWidth,
                        TextLayout.lineHeight + GameState.rowSpacing);
                for (int row = 0; row < itemCount; row++) {
                    TextLayout.drawText(g, readString(13 + row), labelX, topY + rowHeight * row, 17, 1);
                    String valueText;
                    // Row 1 takes its value from strings starting at 19, row 2 from the language
                    // code table and the others from strings starting at 17.
                    if (row == 1) {
                        valueText = readString(19 + settingValues[1]);
                    } else if (row == 2) {
                        valueText = GameState.languageCodes[settingValues[row]];
                    } else {
                        valueText = readString(17 + settingValues[row]);
                    }
                    // The "< >" marks show that the value can be changed, so row 2 is left
                    // unmarked while its value is fixed.
                    if (row == selectedIndex && (row != 2 || GameState.forcedLanguage.length() > 2)) {
                        valueText = "< " + valueText + " >";
                    }
                    TextLayout.drawText(g, valueText, labelX + (areaWidth >> 1), topY + rowHeight * row, 17, 1);
                }
                GameState.hudMode = 3;
                break;
            }

            case 21: {
                GameState.hudMode = 5;
                // The base tile colour is lightened 25% when focused, and the edge colours are
                // half-way blends towards black and white.
                int baseColor = blendColor(3158144, focused, 16777215, 25);
                int darkCornerColor = blendColor(baseColor, true, 0, 50);
                int brightCornerColor = blendColor(baseColor, true, 16777215, 50);
                int savePromptX = 0;
                int savePromptY = 0;
                // Slot centres in itemPoints are offsets from the top-left of the centred
                // background image, with one set per display type.
                int originX = (areaWidth >> 1) - (iconImage.getWidth() >> 1);
                int originY = (areaHeight >> 1) - (iconImage.getHeight() >> 1);

                for (int k = 0; k < entries.size(); k++) {
                    Item currentItem = (Item) entries.elementAt(k);
                    if (k == selectedIndex && focused) {
                        // The 22x22 selection box is centred on the slot point; the tooltip is
                        // anchored at its bottom-left.
                        int boxX = originX + itemPoints[GameCanvas.displayType][selectedIndex][0] - 11;
                        int boxY = originY + itemPoints[GameCanvas.displayType][selectedIndex][1] - 11;
                        savePromptX = boxX;
                        savePromptY = boxY + 22;
                        drawFramedBox(g, boxX, boxY, 22, 22, 7373008, brightCornerColor, darkCornerColor, 1);
                        if (currentItem != null) {
                            GameState.hudMode = 3;
                        }
                    }
                    // null entries leave their slot empty; items of type 5 also show their count
                    // at the lower right.
                    if (currentItem != null) {
                        g.drawImage(currentItem.image,
                                originX + itemPoints[GameCanvas.displayType][k][0],
                                originY + itemPoints[GameCanvas.displayType][k][1], 3);
                        if (currentItem.type == 5) {
                            GameState.drawNumber(g,
                                    originX + itemPoints[GameCanvas.displayType][k][0] + 11,
                                    originY + itemPoints[GameCanvas.displayType][k][1] + 11 - 7,
                                    currentItem.count, 0, 8);
                        }
                    }
                }

                if (focused) {
                    // The clip is widened to the whole screen, in translated coordinates, so the
                    // tooltip may draw outside the panel.
                    g.setClip(-x, -y, clipWidth, clipHeight);
                    drawTooltip(g, itemLabels, savePromptX, savePromptY, 16777215,
                            GameState.rowSpacing, GameState.rowSpacing, areaWidth,
                            areaHeight - GameState.rowSpacing * 2);
                }
                break;
            }

            case 22: {
                int halfWidth = areaWidth >> 1;
                int boxHeight = contentHeight;
                int lightColor = blendColor(1056864, true, 16777215, 50);
                int darkColor = blendColor(1056864, true, 0, 50);
                int boxX = halfWidth;
                // Since boxHeight equals contentHeight this is 0: the value box fills the right
                // half from the top.
                int boxY = (contentHeight >> 1) - (boxHeight >> 1);
                drawFramedBox(g, boxX, boxY, halfWidth, boxHeight, 1056864, lightColor, darkColor, 1);
                if (badgeValue != -1) {
                    GameState.drawNumber(g, areaWidth - 5 - GameState.rowSpacing, boxY + 5, badgeValue, 0, 8);
                }

                g.setColor(16777215);
                // The caption is picked by which screen field holds this panel; the number in the
                // box shows badgeValue.
                int headerIndex = 0;
                if (this == screen.scoreIconPanel) {
                    headerIndex = 1;
                } else if (this == screen.levelIconPanel) {
                    headerIndex = 0;
                } else if (this == screen.coinsMenu) {
                    headerIndex = 2;
                }
                if (GameState.statLabels[headerIndex] != null) {
                    TextLayout.drawText(g, GameState.statLabels[headerIndex],
                            boxX - (areaWidth >> 2), boxY + 3, 17, 1);
                }
                break;
            }

            case 23: {
                int cardX = 0;
                int cardY = 0;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int cellY = GameState.rowSpacing;
                for (int row = 0; row < gridRows; row++) {
                    int cellX = gridLeft;
                    for (int column = 0; column < gridColumns; column++) {
                        // Cells are numbered row by row; index 0 of a 6-column grid's second row
                        // is 6.
                        int itemIndex = row * gridColumns + column;
                        // The selected cell is drawn with a highlight fill and reversed edge
                        // colours. The HUD mode shows whether that cell holds an item (3) or is
                        // empty (5).
                        if (itemIndex == selectedIndex && focused) {
                            cardX = cellX + 11;
                            cardY = cellY + 22;
                            drawFramedBox(g, cellX, cellY, 22, 22, 7373008, lightColor, darkColor, 1);
                            if (itemIndex < entries.size()) {
                                GameState.hudMode = 3;
                            } else {
                                GameState.hudMode = 5;
                            }
                        } else {
                            drawFramedBox(g, cellX, cellY, 22, 22, baseColor, darkColor, lightColor, 1);
                        }
                        if (itemIndex < entries.size()) {
                            Item cardItem = (Item) entries.elementAt(itemIndex);
                            g.drawImage(cardItem.image, cellX + 11, cellY + 11, 3);
                            // Types 5 and 9 show a stack count at the cell's lower right.
                            if (cardItem.type == 5 || cardItem.type == 9) {
                                GameState.drawNumber(g, cellX + 22 - 2, cellY + 22 - 7 - 2,
                                        cardItem.count, 0, 8);
                            }
                        }
                        cellX += 22 + gridGapX;
                    }
                    cellY += 22 + gridGapY;
                }

                if (focused) {
                    // The clip is opened to twice the screen size around the origin so the tooltip
                    // is not cut off.
                    g.setClip(-clipWidth, -clipHeight, clipWidth << 1, clipHeight << 1);
                    drawTooltip(g, itemLabels, cardX, cardY, 16777215, gridLeft, GameState.rowSpacing,
                            areaWidth - gridLeft - gridGapX, areaHeight - GameState.rowSpacing * 2);
                }
                break;
            }

            case 24: {
                GameState.hudMode = 5;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                // Two full-width bars, each one text row plus double spacing high, sit at the
                // bottom of contentHeight: the counter above and the capacity line below.
                int barHeight = TextLayout.lineHeight + GameState.rowSpacing * 2;
                int centerX = contentWidth >> 1;
                int firstBarY = contentHeight - (TextLayout.lineHeight + GameState.rowSpacing * 2) * 2;
                drawFramedBox(g, 0, firstBarY, areaWidth, barHeight, baseColor, lightColor, darkColor, 1);
                TextLayout.drawText(g, itemLabels[2], centerX, firstBarY + GameState.rowSpacing, 17, 1);
                int secondBarY = contentHeight - (TextLayout.lineHeight + GameState.rowSpacing * 2);
                drawFramedBox(g, 0, secondBarY, areaWidth, barHeight, baseColor, lightColor, darkColor, 1);
                TextLayout.drawText(g, itemLabels[3], centerX, secondBarY + GameState.rowSpacing, 17, 1);

                if (previewImage != null) {
                    int imageX = contentWidth >> 1;
                    int imageY = contentHeight >> 1;
                    GameCanvas.drawCardFrame(g, imageX, imageY - 22, 1);
                    // The browse arrows appear only when the bag holds more than one item.
                    if (PlayerState.bagItems.size() > 1) {
                        drawArrowIcon(g, 2, imageX - (contentWidth >> 1) + 20, imageY - 47);
                        drawArrowIcon(g, 3, imageX + (contentWidth >> 1) - 20 - 9, imageY - 47);
                    }
                    g.drawImage(previewImage, imageX, imageY - 43, 3);
                    TextLayout.drawText(g, itemLabels[0], imageX, imageY - (TextLayout.lineHeight >> 1), 17, 1);
                    TextLayout.drawText(g, itemLabels[1], imageX, imageY + 21 - (TextLayout.lineHeight >> 1), 17, 1);
                }
                break;
            }

            case 25: {
                GameState.hudMode = 3;
                int lastVisible = firstVisibleIndex + visibleCount;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int cellX = gridGapX;
                // A single row of 22 px cells centred vertically, starting one gap in from the
                // left.
                int cellY = (contentHeight >> 1) - 11;
                for (int idx = firstVisibleIndex; idx < lastVisible; idx++) {
                    if (idx == selectedIndex && focused) {
                        drawFramedBox(g, cellX, cellY, 22, 22, 7373008, lightColor, darkColor, 1);
                    } else {
                        drawFramedBox(g, cellX, cellY, 22, 22, baseColor, darkColor, lightColor, 1);
                    }
                    if (idx < entries.size()) {
                        Item currentItem = (Item) entries.elementAt(idx);
                        g.drawImage(currentItem.image, cellX + 11, cellY + 11, 3);
                        if (currentItem.type == 5) {
                            GameState.drawNumber(g, cellX + 22 - 2, cellY + 22 - 7 - 2, currentItem.count, 0, 8);
                        }
                    }
                    cellX += 22 + gridGapX;
                }
                break;
            }

            case 26: {
                GameState.hudMode = 3;
                int tableBaseColor = blendColor(3158144, false, 16777215, 25);
                int tableDarkColor = blendColor(tableBaseColor, true, 0, 50);
                int tableLightColor = blendColor(tableBaseColor, true, 16777215, 50);
                int centerX = contentWidth >> 1;
                // iconOffsetY, set by setGridEntries, places the item art; the table begins at
                // twice that value plus 5.
                int imageY = iconOffsetY - 12 + 5;
                GameCanvas.drawCardFrame(g, centerX, imageY + 12, 0);
                if (previewImage != null) {
                    if (selectedIndex > 0) {
                        drawArrowIcon(g, 2, centerX - (contentWidth >> 1) + 20, imageY - 4);
                    }
                    if (selectedIndex < itemCount - 1) {
                        drawArrowIcon(g, 3, centerX + (contentWidth >> 1) - 20 - 9, imageY - 4);
                    }
                    g.drawImage(previewImage, centerX, imageY, 3);
                }
                TextLayout.drawText(g, itemLabels[12], centerX, imageY + 43 - TextLayout.lineHeight / 2, 17, 1);

                // Shift binds after subtraction, so the 150 px table is centred: a width of 176
                // gives a left edge of 13.
                int tableX = contentWidth - 150 >> 1;
                int tableY = iconOffsetY * 2 + 5;
                drawFramedBox(g, tableX, tableY, 150, (TextLayout.lineHeight + GameState.rowSpacing) * 1,
                        tableBaseColor, tableLightColor, tableDarkColor, 1);
                // Column centres sit 25, 75 and 125 px into the table, one column per 50 px.
                int columnX = tableX + 25;
                int textY = tableY + (GameState.rowSpacing >> 1);
                TextLayout.drawText(g, itemLabels[0], columnX, textY, 17, 1);
                int nextColumnX = columnX + 50;
                TextLayout.drawText(g, itemLabels[1], nextColumnX, textY, 17, 1);
                TextLayout.drawText(g, itemLabels[2], nextColumnX + 50, textY, 17, 1);

                int cellX = contentWidth - 150 >> 1;
                for (int k = 0; k < 9; k++) {
                    cellX += 50;
                    // Every third cell starts a new row: it moves down one row and goes back to
                    // the first column.
                    if (k % 3 == 0) {
                        int rowLeft = contentWidth - 150 >> 1;
                        textY += TextLayout.lineHeight + GameState.rowSpacing;
                        cellX = rowLeft + 25;
                    }
                    if (k == tabIndex) {
                        int rowLeft = contentWidth - 150 >> 1;
                        // The highlight is drawn while k is still in the first body row, and is
                        // moved down tabIndex rows from there, so its text is drawn over it
                        // afterwards.
                        int rowTop = textY - (GameState.rowSpacing >> 1)
                                + tabIndex * (TextLayout.lineHeight + GameState.rowSpacing);
                        g.setColor(7373008);
                        fillBox(g, rowLeft, rowTop, 150, TextLayout.lineHeight + GameState.rowSpacing);
                    }

                    g.setColor(highlightColor);
                    if (k % 3 == 0) {
                        TextLayout.drawText(g, itemLabels[3 + k], cellX, textY, 17, 1);
                    } else {
                        // The second and third columns are right-anchored (24 is TOP|RIGHT), two
                        // and one character advances right of their centre, so the numbers line up
                        // on their last digit.
                        int rightX = cellX + TextLayout.charAdvance * (3 - k % 3);
                        TextLayout.drawText(g, itemLabels[3 + k], rightX, textY, 24, 1);
                    }
                }
                break;
            }

            case 27: {
                // The caption's width is estimated at 6 px per character, with no measuring; the
                // label and the value are centred together.
                int labelWidth = itemLabels[1].length() * 6;
                int labelX = (contentWidth - labelWidth >> 1) - 5;
                int textY = (contentHeight >> 1) - (TextLayout.lineHeight + GameState.rowSpacing >> 1);
                // Up and down arrows sit above and below the number, drawn at the caption's right
                // end.
                drawArrowIcon(g, 0, labelX + labelWidth + 3, textY - GameState.rowSpacing - 1 - 4);
                drawArrowIcon(g, 1, labelX + labelWidth + 3,
                        textY + TextLayout.lineHeight + GameState.rowSpacing - 4);
                g.setColor(highlightColor);
                TextLayout.drawText(g, itemLabels[0], labelX + labelWidth + 8, textY, 17, 1);
                TextLayout.drawText(g, itemLabels[1], labelX, textY, 20, 1);
                break;
            }

            case 28: {
                GameState.hudMode = 5;
                int centerX = contentWidth >> 1;
                int imageY = iconOffsetY - 9;
                GameCanvas.drawCardFrame(g, centerX, imageY + 12, 0);
                drawArrowIcon(g, 2, centerX - (contentWidth >> 1) + 20, imageY - 4);
                drawArrowIcon(g, 3, centerX + (contentWidth >> 1) - 20 - 9, imageY - 4);
                // Mode 28 draws previewImage without a null check, so setFishBookPage has to run
                // first; labels are optional.
                g.drawImage(previewImage, centerX, imageY, 3);
                if (itemLabels != null) {
                    TextLayout.drawText(g, itemLabels[0], centerX, imageY + 43 - TextLayout.lineHeight / 2, 17, 1);
                }
                break;
            }

            default:
                break;
        }

        g.translate(-x, -y);
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws a 128 px wide tooltip box below x, y while animationTimer runs. The box is kept inside
     * minX to minX + areaWidth and flips above when it is too near the bottom.
     */
    public final void drawTooltip(Graphics g, String[] lines, int x, int y,
            int color, int minX, int minY, int areaWidth, int areaHeight) {
        if ((animationTimer == -1) || (lines == null)) {
            return;
        }
        // Centred on x, then clamped: x 30 with minX 4 gives -34, which becomes 4.
        int tooltipX = x - 64;
        int tooltipY = y;
        if (tooltipX <= minX) {
            tooltipX = minX;
        } else if (tooltipX + 128 >= minX + areaWidth) {
            tooltipX = minX + areaWidth - 128;
        }
        // Within 40 px of the bottom, the 62 px move puts the box above the anchor instead.
        if (tooltipY + 40 >= minY + areaHeight) {
            // not enough room below: open above the slot
            tooltipY -= 62;
        }

        GameCanvas.drawPanelBox(g, tooltipX, tooltipY);

        int textX = tooltipX + 64;
        int lineCount;
        // A title over 20 characters is assumed to wrap onto two lines, and a second line adds one
        // more; the text start is then chosen for 1, 2 or 3 lines.
        if (lines[0].length() > 20) {
            lineCount = 2;
        } else {
            lineCount = 1;
        }
        if (lines[1] != null) {
            lineCount++;
        }
        int textY;
        if (lineCount == 2) {
            textY = tooltipY + 10 - (TextLayout.lineHeight >> 1) + 2;
        } else if (lineCount == 3) {
            textY = tooltipY + 3;
        } else {
            textY = tooltipY + 20 - (TextLayout.lineHeight >> 1);
        }
        // The second line goes below however many lines the title wrapped to, at 10 px each.
        int wrappedCount = TextLayout.drawWrapped(g, lines[0], textX, textY, 124, 17, 1, 0);
        TextLayout.drawText(g, lines[1], textX, textY + wrappedCount * 10 + 2, 17, 1);
    }

    /**
     * Loads the five-slot choice panel (mode 21) in display order 1, 0, 4, 2, 3. groups needs at
     * least five elements; itemCount is one less than its length.
     */
    public final void setChoiceEntries(Item[] groups, int selected) {
        selectedIndex = selected;
        itemCount = groups.length - 1;
        selectable = true;
        entries = new Vector(groups.length - 1);
        entries.addElement(groups[1]);
        entries.addElement(groups[0]);
        entries.addElement(groups[4]);
        entries.addElement(groups[2]);
        entries.addElement(groups[3]);
        screen.setItemInfo(this, entries, selected);
    }

    /**
     * With anchor 3 (HCENTER|VCENTER), the icon is centred in the left half at a quarter of the
     * width, beside the value box that mode 22 draws in the right half.
     */
    public final void setIconPanel(int badge, Image image, int width,
            int height) {
        badgeValue = badge;
        contentWidth = width;
        iconImage = image;
        contentHeight = height;
        iconOffsetX = contentWidth >> 2;
        iconOffsetY = contentHeight >> 1;
        iconAnchor = 3;
    }

    /**
     * Builds an 18-slot grid of 6 columns and 3 rows right-aligned in the panel, and starts the
     * tooltip timer so the first item's info is shown.
     */
    public final void setBoxEntries(Vector collection) {
        iconImage = null;
        entries = collection;
        selectable = true;
        selectedIndex = 0;
        itemCount = 18;
        contentWidth = GameCanvas.panelWidth;
        animationTimer = 2000;
        gridColumns = itemCount / 3;
        gridRows = itemCount / gridColumns;
        // With rowSpacing 4: gapX 5 and gapY 2; the grid is 6*22 + 5*7 = 167 wide and 3*22 + 2*4 +
        // 4 = 78 high.
        gridGapX = (GameState.rowSpacing >> 1) + 3;
        gridGapY = GameState.rowSpacing >> 1;
        gridWidth = 22 * gridColumns + gridGapX * (gridColumns + 1);
        // gridLeft is the space left over on the left; mode 23 starts its cells there.
        gridLeft = contentWidth - gridWidth;
        contentHeight = 22 * gridRows + gridGapY * (gridRows + 1) + GameState.rowSpacing;
        iconOffsetX = gridLeft >> 1;
        iconOffsetY = contentHeight >> 1;
        screen.setItemInfo(this, PlayerState.getItemList(), 0);
    }

    /**
     * Prepares the browse view (mode 24) for the first item in collection: name, size or type
     * line, position counter and capacity line.
     */
    public final void setSelectionEntries(Vector collection, int size, int height) {
        itemLabels = new String[4];
        selectedIndex = 0;
        totalSlots = size;
        itemCount = collection.size();
        entries = collection;
        previewImage = null;
        if (itemCount > 0) {
            Item currentItem = (Item) collection.elementAt(selectedIndex);
            itemLabels[0] = currentItem.name;
            if (currentItem.category == 1) {
                previewImage = loadIconImage(currentItem.id);
            } else if (currentItem.category == 2) {
                previewImage = loadImage(currentItem.id);
            }
            if (currentItem.category == 2) {
                itemLabels[1] = readString(154);
            } else if (currentItem.category == 1) {
                // The size name comes from string 151 plus quality, then the length with two
                // decimals, for example "(…)12.34cm".
                String slotLabel = "(" + readString(151 + currentItem.quality) + ")";
                itemLabels[1] = slotLabel
                        + Integer.toString(currentItem.fishLength / 100) + "."
                        + Integer.toString((currentItem.fishLength / 10) % 10)
                        + Integer.toString(currentItem.fishLength % 10) + "cm";
            }
            itemLabels[2] = "("
                    + (selectedIndex + 1) + "/" + itemCount + ")";
        } else {
            itemLabels[2] = "(0/" + itemCount + ")";
        }
        // The capacity line compares the number of items with size, for example "(7/20)" after the
        // first option label.
        itemLabels[3] = GameState.optionLabels[0] + "("
                + itemCount + "/" + totalSlots + ")";
        contentHeight = height;
        contentWidth = GameCanvas.panelWidth;
        iconImage = null;
        iconOffsetX = contentWidth >> 1;
        // The art sits 20 px above the vertical centre; modes 24 and 26 work out their positions
        // from iconOffsetY.
        iconOffsetY = (contentHeight >> 1) - 20;
        iconAnchor = 3;
    }

    /**
     * Fills a one-row strip of up to five cells. null items are skipped, so entries can be shorter
     * than itemCount; a null array gives five empty slots.
     */
    public final void setInfoEntries(Item[] items) {
        int slots = 5;
        if (items != null) {
            slots = items.length;
        }

        entries = new Vector(slots);
        for (int i = 0; i < slots; i++) {
            if (items != null && items[i] != null) {
                entries.addElement(items[i]);
            }
        }
        // Only asks the VM to collect garbage; nothing here depends on whether it does.
        System.gc();
        selectable = true;
        setFlag(0, true);
        selectedIndex = 0;
        itemCount = slots;
        firstVisibleIndex = 0;
        // At most five cells are visible; mode 25 scrolls the window over the rest.
        if (slots > 5) {
            visibleCount = 5;
        } else {
            visibleCount = slots;
        }

        gridRows = 1;
        gridColumns = visibleCount;
        contentWidth = GameCanvas.panelWidth;
        contentHeight = 27;
        // The spare width is split evenly into gridColumns+1 gaps: 176 px with 5 cells gives
        // (176-110)/6 = 11.
        gridGapX = (contentWidth - 22 * gridColumns) / (gridColumns + 1);
    }

    /**
     * Collapses mergedItems into one entry per distinct item, counting how many of each quality
     * there are. It prices each size from priceTable[row][size][dayRoll], then fills the 13 labels
     * of the price table drawn in mode 26.
     */
    public final void setGridEntries(int[][][] priceTable, int marketIndex, int dayRoll,
            Vector mergedItems, int height, int selectedSlot, int tabIndex) {
        previewImage = null;
        contentWidth = GameCanvas.panelWidth;
        contentHeight = height;
        iconImage = null;
        iconOffsetX = contentWidth >> 1;
        iconOffsetY = (height - (TextLayout.lineHeight + GameState.rowSpacing) * 5 >> 1)
                + (TextLayout.lineHeight + GameState.rowSpacing >> 2);
        iconAnchor = 3;

        // This local shadows the itemCount field, which is set only at the end. Some markets leave
        // out the last 10 price rows.
        int itemCount = priceTable.length;
        if (marketIndex == 0 || marketIndex == 2
                || marketIndex == 1 && PlayerState.questFlags[19] != 3) {
            itemCount -= 10;
        }

        Item prevItem = null;
        entries = new Vector();
        for (int i = 0; i < mergedItems.size(); i++) {
            boolean noMerge = true;
            Item currentItem = (Item) mergedItems.elementAt(i);

            // count duplicates on the entry already listed
            for (int j = 0; j < entries.size(); j++) {
                Item entry = (Item) entries.elementAt(j);
                // A matching item already listed just adds to its count for this quality and is
                // not added again.
                if (entry.id <= itemCount && currentItem.category == entry.category
                        && currentItem.id == entry.id) {
                    entry.sizeCounts[currentItem.quality]++;
                    noMerge = false;
                }
            }

            if (!noMerge) {
                continue;
            }
            if (currentItem != null) {
                prevItem = Item.create(currentItem.category,
                        currentItem.type, currentItem.id, false);
                int itemIndex = prevItem.id;
                // Category 2 items use price rows after the first 29.
                if (prevItem.category == 2) {
                    itemIndex += 29;
                }
                // Items whose price row is outside the limit are left out of the table.
                if (itemIndex < itemCount) {
                    prevItem.quality = -1;
                    prevItem.sizePrices = new int[3];
                    prevItem.sizeCounts = new int[3];
                    prevItem.sizePrices[0] = priceTable[itemIndex][0][dayRoll];
                    prevItem.sizePrices[1] = priceTable[itemIndex][1][dayRoll];
                    prevItem.sizePrices[2] = priceTable[itemIndex][2][dayRoll];
                    prevItem.sizeCounts[currentItem.quality]++;
                    entries.addElement(prevItem);
                }
            }
        }

        // Labels 0 to 2 are column titles. Each size i then has a name, price and count at 3 + 3i,
        // 4 + 3i and 5 + 3i, and label 12 holds the item name.
        itemLabels = new String[13];
        itemLabels[0] = readString(148);
        itemLabels[1] = readString(149);
        itemLabels[2] = readString(150);
        // A remembered slot beyond the list is moved to the last entry; an empty list leaves it at
        // -1.
        if (selectedSlot >= entries.size()) {
            selectedSlot = entries.size() - 1;
        }
        if (entries.size() > 0) {
            prevItem = (Item) entries.elementAt(selectedSlot);
            if (prevItem.category == 1 && previewImage == null) {
                previewImage = loadIconImage(prevItem.id);
            } else if (prevItem.category == 2 && previewImage == null) {
                previewImage = loadImage(prevItem.id);
            }
            for (int i = 0; i <= 2; i++) {
                itemLabels[3 + i * 3] = readString(151 + i);
                // A zero price shows the placeholder string 30 for price and count, which mode 26
                // checks to refuse the choice.
                if (prevItem.sizePrices[i] != 0) {
                    itemLabels[4 + i * 3] = Integer.toString(prevItem.sizePrices[i]);
                    itemLabels[5 + i * 3] = Integer.toString(prevItem.sizeCounts[i]);
                } else {
                    itemLabels[4 + i * 3] = readString(30);
                    itemLabels[5 + i * 3] = readString(30);
                }
            }
            itemLabels[12] = prevItem.name;
        } else {
            for (int i = 0; i <= 2; i++) {
                itemLabels[3 + i * 3] = readString(151 + i);
                itemLabels[4 + i * 3] = readString(30);
                itemLabels[5 + i * 3] = readString(30);
            }
            itemLabels[12] = readString(29);
        }
        this.selectedIndex = selectedSlot;
        this.tabIndex = tabIndex;
        // The field now counts the merged entries, not the price rows.
        this.itemCount = entries.size();
    }

    /**
     * Sets up the quantity picker (mode 27) for one size of detail, starting at 0 with caption
     * string 156.
     */
    public final void setDetailView(Item detail, int slot, GameUtil previousMenu) {
        detailItem = detail;
        tabIndex = slot;
        selectedIndex = 0;
        // The range runs 0 to the owned count, so 3 owned gives itemCount 4.
        itemCount = detailItem.sizeCounts[slot] + 1;
        itemLabels = new String[2];
        itemLabels[0] = Integer.toString(selectedIndex);
        itemLabels[1] = readString(156);
        contentWidth = GameCanvas.panelWidth;
        contentHeight = (TextLayout.lineHeight + GameState.rowSpacing) * 3;
        // Close is turned on here, but setParentMenu then sets it again from whether previousMenu
        // is null.
        setFlag(0, true);
        setFlag(1, true);
        setParentMenu(previousMenu);
    }

    /**
     * Shows one of the 39 fish book pages. An unlocked page loads its art, below 29 as an icon
     * image and from 29 on as an image numbered selected - 29, and its name from string 168 +
     * selected.
     */
    public final void setFishBookPage(boolean[] flags, int selected, int pageHeight) {
        contentWidth = GameCanvas.panelWidth;
        contentHeight = pageHeight;
        iconImage = null;
        iconOffsetX = contentWidth >> 1;
        iconOffsetY = pageHeight >> 1;
        iconAnchor = 3;
        selectedIndex = selected;
        itemCount = 39;

        if (flags[selected]) {
            if (selected < 29) {
                previewImage = loadIconImage(selected);
            } else {
                previewImage = loadImage(selected - 29);
            }
            itemLabels = new String[1];
            itemLabels[0] = readString(168 + selected);
        } else {
            // A locked page shows icon 29 and no label; mode 28 then skips its text.
            previewImage = loadIconImage(29);
            itemLabels = null;
        }
    }

    /**
     * Copies the three settings into settingValues for editing in mode 6; the panel height leaves
     * room for four rows.
     */
    public final void setSpinnerView(int optionsWidth, GameUtil previousMenu) {
        settingValues = new int[3];
        for (int i = 0; i < settingValues.length; i++) {
            settingValues[i] = GameState.settings[i];
        }
        contentWidth = optionsWidth;
        contentHeight = (TextLayout.lineHeight + GameState.rowSpacing) * 4;
        itemCount = settingValues.length;
        setParentMenu(previousMenu);
    }

    // Draws one 9x9 frame of the arrow strip.
    public static final void drawArrowIcon(Graphics g, int direction, int x, int y) {
        g.setClip(x, y, 9, 9);
        g.drawImage(arrowIcon, x - direction * 9, y, Graphics.TOP
                | Graphics.LEFT);
        // Resets to the full clip in the current translated coordinates, which paintMenu's own
        // clip calls rely on.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Sets the HUD mode only when this is the screen's slot list panel; other panels leave it
     * unchanged.
     */
    public final void checkFocusState() {
        if (this == screen.slotListPanel) {
            // Uses the button before the active child, so activeChildIndex has to be at least 1
            // here. hudMode 5 is chosen when the title is string 10 and that button shows string
            // 29.
            if (GameCanvas.slotListTitle.equals(readString(10))
                    && screen.slotButtons[activeChildIndex - 1].itemLabels[0] == readString(29)) {
                GameState.hudMode = 5;
                return;
            }
            GameState.hudMode = 3;
        }
    }
}
