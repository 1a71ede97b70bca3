/*
 * Implements one screen panel whose behaviour comes from menuType: a container of child panels,
 * scrolling text lists and pages, a left/right option selector, a three-row settings spinner, item
 * strips and grids, an item carousel, a crafting table and a number picker. A set... method fills
 * items or entries, sizes the panel and picks menuType, and setPosition places it. The host then
 * calls handleInput (or update) each frame and paint to redraw. handleInput moves selection and
 * scroll state, reports choices through the shared static menuManager with notifyMenu, and raises
 * needsRepaint. paintMenu draws only while that flag is set and clears it, while refresh spreads
 * the dirty state to the parent and, for containers, to the children.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel extends MenuBase {
    /**
     * Current selection. Lists keep it inside 0..itemCount-1 by wrapping or clamping, depending on
     * menuType. For the number picker (type 27) it is the picked number itself, and for type 26 it
     * picks the entry whose table is shown.
     */
    public int subIndex;
    /**
     * Together with prevSelected, holds the neighbours of subIndex for the type 4 selector.
     * setOptions seeds both, and each left or right step rotates the three values so they stay one
     * position either side of subIndex, with wrap-around at both ends.
     */
    public int nextSelected;
    public int prevSelected;
    /**
     * Title wrapped by setTextLines. A later call with a null title leaves the old lines in place,
     * and the height and paint code use them if present.
     */
    public String[] titleLines;
    public String[] items;
    /**
     * Number of selectable positions. It is usually items.length, but the entry setters set it
     * from the entry count, the fixed values 18 or 39, or a size count plus one.
     */
    public int itemCount;
    public boolean scrollable;
    /**
     * Rows that fit in the panel, from setTextLines or capped at 5 by the Item[] setEntryList.
     * Rows scrollOffset through scrollOffset+visibleCount-1 are the ones drawn.
     */
    public int visibleCount;
    public int scrollOffset;
    /**
     * Left margin taken off the text width when wrapping and when clipping the list area in
     * paintMenu.
     */
    public int textInset;
    public Image backgroundImage;
    public int imageX;
    public int imageY;
    /**
     * Graphics anchor used when drawing backgroundImage at imageX/imageY, e.g. 3 is
     * HCENTER|VCENTER and 33 is BOTTOM|HCENTER.
     */
    public int anchor;
    /**
     * Gate for paintMenu: nothing is drawn until it is true, and paintMenu sets it back to false.
     * handleInput, refresh and many setters raise it.
     */
    public boolean needsRepaint;
    /**
     * Set by refresh. When the panel is the active menu, it makes paintMenu first ask menuManager
     * to repaint, and in some cases the parent as well. A container clears it on its children so
     * the full repaint happens once.
     */
    public boolean paintPending;
    /**
     * Countdown lowered by GameCore.frameStep in handleInput, with -1 meaning idle. When it
     * reaches zero or below, the parent is activated. While it is not -1, paintMessage shows the
     * item banner and type 3 panels draw their pop-up layout.
     */
    public int timeout;
    private int badgeValue;
    public Image previewImage;
    public int targetX;
    public int targetY;
    public int drawX;
    public int drawY;
    /**
     * Index 0 lets handleInput read the confirm action (16), and index 1 the back action (64).
     * setParent ties index 1 to having a parent and clears index 3 when there is none.
     */
    public boolean[] enabledFlags = new boolean[]{false, false, false, false};
    public int topPadding;
    public int lineHeight;
    public int itemGap;
    public int halfGap;
    /**
     * A value of -1 centres each row on the list width. A value of 0 or more left-aligns rows at
     * that x, which setMenuItems uses to centre narrow text inside a wider minimum width.
     */
    public int columnOffset;
    /**
     * Chooses both the input branch in handleInput and the drawing branch in paintMenu. Several
     * setters overwrite it, e.g. setTextLines turns anything but 5 into 3, and setMenuItems then
     * sets 1.
     */
    public int menuType;
    public Vector entries;
    public Vector children;
    /**
     * Index of the focused child in children, or -1 when nothing has focus. For type 0, input
     * actions 1 and 2 move it through findSelectable.
     */
    public int focusIndex;
    /**
     * Only children with this flag can receive focus through findSelectable.
     */
    public boolean selectable;
    /**
     * For a type 0 container, true blocks focus moves and makes every child run handleInput(true).
     * The constructor sets it for type 0.
     */
    public boolean disabled;
    public int width;
    public int height;
    public int scrollbarColor;
    public int frameColor;
    public int backgroundColor;
    public int borderColor;
    public MenuPanel overlay;
    public MenuBase parent;
    public int pendingTicks;
    public int listHeight;
    /**
     * Bits 1, 2, 4 and 8 each remove the 2-pixel inset on the top, bottom, left and right edge.
     * setTextLines, setTextWrapped, setOptions and paintMenu apply the same insets, so measured
     * rows match drawn rows.
     */
    public int layoutFlags;
    public boolean closeOnBack;
    /**
     * When true, the type 4 selector ignores actions 4 and 8 and reacts to key codes 49 and 51
     * instead, and its paint draws extra icons beside the arrows.
     */
    private boolean centered;
    /**
     * Grid geometry shared by types 23 and 25, filled by setEntryArray and the Item[]
     * setEntryList.
     */
    private int columns;
    private int rows;
    private int rowGap;
    private int colGap;
    private int gridLeft;
    private int capacity;
    private int gridWidth;
    /**
     * Row of the type 26 craft table (0..2) that is highlighted and confirmed, or the slot passed
     * to setUpgradeInfo.
     */
    public int tabIndex;
    /**
     * Sprite strip shared by every panel and loaded once by the first constructor. drawArrow cuts
     * 9-pixel frames out of it.
     */
    public static Image arrowImage = null;
    /**
     * Shared manager that receives every notifyMenu call. It must be assigned before any panel
     * handles input, paints or calls setEntries, setEntryArray or updateHint.
     */
    public static UiUtil menuManager;
    /**
     * Three setting values edited by the type 6 spinner. They are copied from GameCore.settings by
     * setSpinnerView and written back after each change.
     */
    public int[] values;
    public Item itemInfo;

    /**
     * Forces repaints for the next five frames (see pendingTicks in handleInput) and asks the
     * parent to refresh too, so the change redraws up the chain. The overlay is only marked dirty.
     * A type 0 container needs its children vector, which addChild creates, before this runs.
     */
    public final void refresh() {
        this.pendingTicks = 5;
        this.needsRepaint = true;
        this.paintPending = true;
        if (this.parent != null) {
            this.parent.refresh();
        }

        if (this.overlay != null) {
            this.overlay.needsRepaint = true;
        }

        // Children are refreshed too, but their paintPending is cleared afterwards. Only this
        // container then triggers the manager repaint in paintMenu, while the children still
        // redraw through needsRepaint.
        if (this.menuType == 0) {
            for(int i = 0; i < this.children.size(); ++i) {
                MenuPanel m = (MenuPanel)this.children.elementAt(i);
                m.refresh();
                m.paintPending = false;
            }
        }

    }

    public final void setEnabledFlag(int i, boolean b) {
        this.enabledFlags[i] = b;
    }

    /**
     * Back input is enabled exactly when there is a parent to return to. Flag 3 can stay true only
     * while back is enabled, and is never switched on here.
     */
    public final void setParent(MenuBase m) {
        this.parent = m;
        this.enabledFlags[1] = m != null;
        if (this.enabledFlags[3]) {
            this.enabledFlags[3] = this.enabledFlags[1];
        }

    }

    /**
     * Fills default colours and counters, then menuType picks a starting layout. Type 0 fills the
     * screen height with focus moves disabled, type 1 accepts confirm and back, and type 21 sizes
     * itself from its background image.
     */
    public MenuPanel(int menuType, int layoutFlags) {
        this.scrollable = false;
        this.scrollbarColor = 13553358;
        this.frameColor = 4741542;
        this.needsRepaint = false;
        this.paintPending = false;
        this.timeout = -1;
        this.focusIndex = -1;
        this.columnOffset = -1;
        this.backgroundColor = 16777215;
        this.menuType = menuType;
        this.layoutFlags = layoutFlags;

        // Any exception while loading an image is swallowed. Code after the failing load in this
        // block is skipped, so a type 21 panel would keep width 0 and no background; needsRepaint
        // is still set below.
        try {
            if (arrowImage == null) {
                arrowImage = Image.createImage("/i/menu_arrow.png");
            }

            this.imageX = 0;
            // Default background position: left edge, vertically centred on the screen, matching
            // anchor 6 (VCENTER|LEFT).
            this.imageY = UiUtil.screenHeight >> 1;
            this.anchor = 6;
            this.pendingTicks = 5;
            if (menuType == 0) {
                this.listHeight = UiUtil.screenHeight;
                this.disabled = true;
            } else if (menuType == 1) {
                this.enabledFlags[0] = true;
                this.enabledFlags[1] = true;
            } else if (menuType == 21) {
                this.backgroundImage = Image.createImage("/i/info_bg.png");
                this.itemCount = 0;
                this.width = UiUtil.screenWidth;
                // One image height plus one row spacing. The image is then centred in that box
                // with anchor 3.
                this.height = this.backgroundImage.getHeight() + GameCore.rowSpacing;
                this.anchor = 3;
                this.imageX = this.width >> 1;
                this.imageY = this.height >> 1;
            }
        } catch (Exception e) {
        }

        this.needsRepaint = true;
    }

    /**
     * The child is positioned with its current width and height, so it must already be sized. Its
     * back action is switched off, so back presses are read by this container, whose handleInput
     * forwards the per-frame calls. No parent link is set here.
     */
    public final void addChild(MenuPanel m, int x, int y, int anchor) {
        if (this.children == null) {
            this.children = new Vector();
        }

        m.setPosition(x, y, anchor);
        m.setEnabledFlag(1, false);
        this.children.addElement(m);
    }

    /**
     * Anchor bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. For
     * example, a 40x20 panel placed at (64, 50) with anchor 3 gets targetX 44 and targetY 40.
     * drawX/drawY start at the target.
     */
    public final void setPosition(int x, int y, int anchor) {
        this.targetX = x;
        this.targetY = y;
        if ((anchor & 1) != 0) {
            this.targetX -= this.width >> 1;
        } else if ((anchor & 8) != 0) {
            this.targetX -= this.width;
        }

        if ((anchor & 2) != 0) {
            this.targetY -= this.height >> 1;
        } else if ((anchor & 32) != 0) {
            this.targetY -= this.height;
        }

        this.drawX = this.targetX;
        this.drawY = this.targetY;
    }

    /**
     * Stores the badge number drawn by the type 22 bar and sets the panel size. It drops any
     * background image and puts the image point at a quarter of the width, vertically centred.
     */
    public final void setImageItem(int i, Image image, int w, int h) {
        this.badgeValue = i;
        this.width = w;
        this.backgroundImage = null;
        this.height = h;
        this.imageX = this.width >> 2;
        this.imageY = this.height >> 1;
        this.anchor = 3;
    }

    /**
     * Builds a left-aligned text page (type 2) with an optional icon drawn BOTTOM|HCENTER (anchor
     * 33) at half the icon width. The icon sits 2 px above the top, or on it when layout bit 1 is
     * set. The body is wrapped to w minus 4, laid out by setTextLines, and then forced to not
     * scrollable; type 2 scrolls one row per action 2 press instead.
     */
    public final void setTextWithImage(String s, String body, int w, int h, Image iconImage) {
        this.textInset = 0;
        this.backgroundImage = iconImage;
        this.imageX = 0;
        this.imageY = 0;
        this.imageY = -2;
        if ((this.layoutFlags & 1) == 1) {
            this.imageY = 0;
        }

        this.anchor = 33;
        if (this.backgroundImage != null) {
            this.imageX = this.backgroundImage.getWidth() >> 1;
        }

        this.items = UiUtil.wrapText(body, w - this.textInset - 4, 1);
        this.setTextLines(s, this.items, w, h);
        this.topPadding = 1;
        this.columnOffset = 0;
        this.scrollable = false;
        this.menuType = 2;
    }

    /**
     * Lays out a text list: stores size and lines, wraps the title, counts how many rows fit,
     * decides whether scrolling is needed, and either shrink-wraps the height (panelH < 0) or
     * centres the rows vertically. Each row costs lineHeight + itemGap.
     */
    public final void setTextLines(String title, String[] lines, int panelW, int panelH) {
        this.width = panelW;
        this.height = panelH;
        this.itemCount = lines.length;
        this.subIndex = 0;
        this.scrollOffset = 0;
        this.scrollable = false;
        // Width for title wrapping: the panel width less the inset and 4 px of side margins.
        int tw = panelW - this.textInset - 4;
        if (title != null) {
            this.titleLines = UiUtil.wrapText(title, tw, 1);
        }

        this.items = lines;
        this.lineHeight = FontUtil.height;
        this.itemGap = GameCore.rowSpacing;
        this.halfGap = this.itemGap / 2;
        int availableH = panelH;
        // With a height of 0 or less, rows are counted against the screen height. A height of 0
        // stays 0 in this.height, but topPadding is computed as for a fixed height.
        if (panelH <= 0) {
            availableH = UiUtil.screenHeight;
        }

        if ((this.layoutFlags & 1) == 0) {
            availableH -= 2;
        }

        if ((this.layoutFlags & 2) == 0) {
            availableH -= 2;
        }

        if (title != null) {
            // Each wrapped title line costs a full row, so a two-line title removes two rows from
            // the list.
            availableH -= this.titleLines.length * (this.lineHeight + this.itemGap);
        }

        // A further 2 px of margin comes off before dividing. With flags 0, panelH 100, no title,
        // lineHeight 10 and itemGap 2: availableH is 96 and visibleCount is (96-2)/12 = 7, so 10
        // lines become scrollable.
        this.visibleCount = (availableH - 2) / (this.lineHeight + this.itemGap);
        if (this.visibleCount > this.items.length) {
            this.visibleCount = this.items.length;
        } else if (this.visibleCount < this.items.length) {
            this.scrollable = true;
        }

        // Shrink-wrap: height becomes the title rows plus the visible rows plus insets and 2 px.
        // With no title lines, the sum starts from the negative panelH, e.g. -1 + 3*12 + 2 + 2 + 2
        // = 41 for three rows with flags 0.
        if (panelH < 0) {
            if (this.titleLines != null) {
                this.height = this.titleLines.length * (this.lineHeight + this.itemGap);
            }

            this.height += this.visibleCount * (this.lineHeight + this.itemGap);
            if ((this.layoutFlags & 1) == 0) {
                this.height += 2;
            }

            if ((this.layoutFlags & 2) == 0) {
                this.height += 2;
            }

            this.height += 2;
            this.topPadding = 1;
        } else {
            // Fixed height: the space left after the rows is split evenly above and below. In the
            // example above that is (96 - 7*12)/2 = 6.
            this.topPadding = (availableH - this.visibleCount * (this.lineHeight + this.itemGap)) / 2;
        }

        if (this.menuType != 5) {
            this.menuType = 3;
        }

    }

    /**
     * Wraps the body to the panel width less the inset and the side insets that layout bits 4 and
     * 8 do not remove, then lays it out. With panelW 128, inset 0 and flags 0, lines are wrapped
     * at 124.
     */
    public final void setTextWrapped(String title, String body, int panelW, int panelH) {
        int tw = panelW - this.textInset;
        if ((this.layoutFlags & 4) == 0) {
            tw -= 2;
        }

        if ((this.layoutFlags & 8) == 0) {
            tw -= 2;
        }

        this.items = UiUtil.wrapText(body, tw, 1);
        this.setTextLines(title, this.items, panelW, panelH);
        if (this.scrollable) {
            // leave room for the scrollbar and wrap again
            tw -= 9;
            this.items = UiUtil.wrapText(body, tw, 1);
            this.setTextLines(title, this.items, panelW, panelH);
        }

    }

    /**
     * Sets up a one-row selector (type 4) that shows one option at a time. The width is at least
     * 128 and grows to optionWidth, and subIndex starts at initialSelection.
     */
    public final void setOptions(String[] opts, int optionWidth, int panelH, int initialSelection, boolean centerOnRow) {
        this.centered = centerOnRow;
        this.items = opts;
        this.itemCount = this.items.length;
        this.height = panelH;

        for(int i = 0; i < this.items.length; ++i) {
            this.measureWidth(this.items[i], 1);
        }

        this.width = 128;
        if (this.width < optionWidth) {
            this.width = optionWidth;
        }

        // A negative height means automatic: one text row of at least 9 px, plus the 2-pixel top
        // and bottom insets unless layout bits 1 and 2 remove them.
        if (this.height < 0) {
            this.height = FontUtil.height + GameCore.rowSpacing;
            if (9 > this.height) {
                this.height = 9;
            }

            if ((this.layoutFlags & 1) == 0) {
                this.height += 2;
            }

            if ((this.layoutFlags & 2) == 0) {
                this.height += 2;
            }
        }

        this.subIndex = initialSelection;
        // prevSelected and nextSelected are the indices one step either side of subIndex, used to
        // rotate the selection. prevSelected wraps to the last item and nextSelected wraps back
        // to 0.
        this.nextSelected = this.subIndex + 1;
        // For example, 3 options with initialSelection 0 give nextSelected 1 and prevSelected 2.
        this.prevSelected = this.subIndex - 1;
        if (this.prevSelected < 0) {
            this.prevSelected = this.itemCount - 1;
        }
        if (this.nextSelected >= this.itemCount) {
            this.nextSelected = 0;
        }

        this.menuType = 4;
    }

    /**
     * Builds a selectable list (type 1): the width fits the widest item, rows come from
     * setTextLines, and the panel is then placed with setPosition, so the anchor uses the final
     * size.
     */
    public final void setMenuItems(String[] opts, int x, int y, int minWidth, int panelHeight, int anchor, int alignment) {
        this.items = opts;
        this.itemCount = this.items.length;
        this.itemGap = GameCore.rowSpacing;
        this.lineHeight = FontUtil.height;
        int maxW = 0;

        for(int i = 0; i < this.items.length; ++i) {
            int w;
            if ((w = this.measureWidth(this.items[i], 1)) > maxW) {
                maxW = w;
            }
        }

        // 4 px of padding on each side of the widest item, capped at the screen width. Below
        // minWidth, alignment 4 centres the text: widest 60 gives width 68, and minWidth 100 then
        // gives columnOffset 16 and width 100.
        this.width = maxW + 4 + 4;
        if (this.width > UiUtil.screenWidth) {
            this.width = UiUtil.screenWidth;
        } else if (this.width < minWidth) {
            if (alignment == 4) {
                this.columnOffset = (minWidth - this.width) / 2;
            }

            this.width = minWidth;
        }

        this.height = this.lineHeight * (this.items.length + this.itemGap) + 4;
        // For any non-negative computed height this condition holds, so the height becomes
        // panelHeight. A panelHeight of -1 therefore reaches setTextLines as a negative height and
        // the panel shrink-wraps to its rows.
        if (this.height > panelHeight || panelHeight != -1) {
            this.height = panelHeight;
        }

        // setTextLines sets menuType 3; it is changed to 1 just below.
        this.setTextLines(null, this.items, this.width, this.height);
        // Adds the 9 px that paintMenu reserves for the scrollbar, unless the panel already spans
        // the screen.
        if (this.width < UiUtil.screenWidth && this.scrollable) {
            this.width += 9;
        }

        this.menuType = 1;
        this.setPosition(x, y, anchor);
    }

    /**
     * Steps from focusIndex in the given direction, wrapping at both ends, until it lands on a
     * selectable child. Stepping past the end returns -1 when there was no starting focus. For
     * example, with 4 children, focus 3 and direction 1, the search continues at child 0.
     */
    public final int findSelectable(int direction) {
        int index = this.focusIndex;
        int start = index;
        int count = this.children.size();
        do {
            if ((index += direction) < 0) {
                index = count - 1;
            } else if (index >= this.children.size()) {
                if (start < 0) {
                    return -1;
                }

                index = 0;
            }
        } while(!((MenuPanel)this.children.elementAt(index)).selectable);

        return index;
    }

    /**
     * Per-frame entry point for a panel that is allowed to react to input.
     */
    public final void update() {
        this.handleInput(true);
    }

    /**
     * Runs the timers, then, when active, reads input for this menuType, reports changes to
     * menuManager and raises needsRepaint. An inactive panel (active false) only runs its timers.
     * Several branches return early after reporting, which skips the back-action handling at the
     * end.
     */
    public final void handleInput(boolean active) {
        // A running timeout repaints every frame. When it runs out, the parent is activated, which
        // ends pop-ups such as the item banner started in the type 21/23 branch.
        if (this.timeout >= 0) {
            this.timeout -= GameCore.frameStep;
            if (this.timeout <= 0) {
                this.timeout = -1;
                if (this.parent != null) {
                    this.activate(this.parent);
                }
            }

            this.needsRepaint = true;
        } else {
            // With no timeout, pendingTicks (set to 5 by refresh) forces repaints for its last few
            // frames.
            if (this.pendingTicks > 0) {
                --this.pendingTicks;
                this.needsRepaint = true;
            }

            // Any negative timeout other than -1 is normalised back to idle here.
            this.timeout = -1;
        }

        if (active) {
            boolean confirmPressed = false;
            boolean backPressed = false;
            // Confirm and back are read only when their enabledFlags allow it. The results are
            // kept for the branches below and for the back handling at the end.
            if (this.enabledFlags[0] && input.isActionPressed(16)) {
                confirmPressed = true;
            }

            if (this.enabledFlags[1] && input.isActionPressed(64)) {
                GameCore.playClick();
                backPressed = true;
            }

            if (this.menuType == 0) {
                // Focus moves for a container. Landing on a type 23 or 21 child starts its 2000
                // countdown so it shows its item banner. For a grid child, the entries are rebuilt
                // from PlayerData when the inventory is non-empty and has an item at this
                // container's subIndex.
                if (!this.disabled && !this.disabled && this.focusIndex >= 0) {
                    MenuPanel focused;
                    if (input.isActionPressed(1)) {
                        this.focusIndex = this.findSelectable(-1);
                        if ((focused = (MenuPanel)this.children.elementAt(this.focusIndex)).menuType == 23 || focused.menuType == 21) {
                            focused.timeout = 2000;
                            if (PlayerData.inventory.size() > 0 && focused.menuType == 23 && PlayerData.getItem(this.subIndex) != null) {
                                menuManager.openEntries(focused, PlayerData.buildList(), focused.subIndex);
                            }
                        }

                        this.updateHint();
                        focused.needsRepaint = true;
                        this.refresh();
                    } else if (input.isActionPressed(2)) {
                        this.focusIndex = this.findSelectable(1);
                        if ((focused = (MenuPanel)this.children.elementAt(this.focusIndex)).menuType == 23 || focused.menuType == 21) {
                            focused.timeout = 2000;
                            if (PlayerData.inventory.size() > 0 && focused.menuType == 23 && PlayerData.getItem(this.subIndex) != null) {
                                menuManager.openEntries(focused, PlayerData.buildList(), focused.subIndex);
                            }
                        }

                        this.updateHint();
                        focused.needsRepaint = true;
                        this.refresh();
                    }
                }

                // The focused child gets active input and the others only run timers. A disabled
                // container, or a type 4 child, always gets active input.
                for(int i = 0; i < this.children.size(); ++i) {
                    MenuPanel child = (MenuPanel)this.children.elementAt(i);
                    if (!this.disabled && child.menuType != 4) {
                        child.handleInput(i == this.focusIndex);
                    } else {
                        child.handleInput(true);
                    }
                }

                this.needsRepaint = true;
            } else if (this.menuType == 5) {
                // Type 5 reports the ok or back key with notify codes 3 and 2. It then clears
                // input so nothing else reads this frame's keys, and returns.
                GameCore.softKeyMode = 4;
                if (input.isKeyPressed(GameCore.keyOk)) {
                    menuManager.notifyMenu(this, this.subIndex, null, 3);
                } else if (input.isKeyPressed(GameCore.keyBack)) {
                    menuManager.notifyMenu(this, this.subIndex, null, 2);
                }

                this.needsRepaint = true;
                input.clear();
                return;
            } else {
                // Lists (type 1), paged text (type 3) and text pages (type 2) share back and
                // confirm handling. Types 1 and 3 also move with actions 1 and 2.
                if (this.menuType == 3 || this.menuType == 2 || this.menuType == 1) {
                    if (!UiUtil.busy) {
                        if (this.menuType == 1 && menuManager.transition == 256) {
                            GameCore.softKeyMode = 3;
                        } else {
                            this.updateHint();
                        }
                    }

                    input.isActionPressed(64);
                    // Closing with the back key when closeOnBack is set. With an owner, the next
                    // PlayerData index is recorded; otherwise the cursor is saved and
                    // pendingAction 3 is queued before the manager is told (code 1).
                    if (input.isKeyPressed(GameCore.keyBack) && this.closeOnBack) {
                        GameCore.playClick();
                        if (menuManager.hasOwner) {
                            PlayerData.nextIndex = menuManager.cursor + 1;
                        } else {
                            menuManager.savedCursor = menuManager.cursor;
                            menuManager.pendingAction = 3;
                        }

                        menuManager.notifyMenu(this, 0, null, 1);
                        GameCore.softKeyMode = 3;
                    }

                    // Confirm reports the selected index and its text with code 0 and returns. The
                    // sound is skipped only when the root menu is the active one.
                    if ((this.menuType == 1 || this.menuType == 3) && confirmPressed) {
                        if (MenuBase.activeMenu != menuManager.rootMenu) {
                            GameCore.playSound(1);
                        }

                        menuManager.notifyMenu(this, this.subIndex, this.items[this.subIndex], 0);
                        return;
                    }

                    if (this.menuType != 2 && input.isActionPressed(1)) {
                        if (this.menuType == 1) {
                            // Moving past the first item wraps to the last and scrolls so it is
                            // the bottom row: with 8 items and 5 visible, the selection becomes 7
                            // and scrollOffset 3.
                            --this.subIndex;
                            if (this.subIndex < 0) {
                                this.subIndex = this.itemCount - 1;
                                this.scrollOffset = this.itemCount - this.visibleCount;
                            } else if (this.subIndex < this.scrollOffset) {
                                --this.scrollOffset;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (this.menuType == 3) {
                            // Paged text moves back a whole page, or to the top when there is less
                            // than one page of overflow. With 12 lines and 5 visible, offset 5
                            // goes to 0.
                            if (this.items.length - this.visibleCount < this.visibleCount) {
                                this.scrollOffset = 0;
                            } else {
                                this.scrollOffset -= this.visibleCount;
                            }

                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }

                            this.needsRepaint = true;
                        } else if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                            this.needsRepaint = true;
                        }

                        // Clearing input here keeps the action 2 check below from also acting this
                        // frame.
                        input.clear();
                    }

                    if (this.menuType != 2 && input.isActionPressed(2)) {
                        if (this.menuType == 7) {
                            return;
                        }

                        if (this.menuType == 1) {
                            // Moving past the last item wraps to the first and resets the scroll.
                            // Otherwise the view scrolls once the selection passes the bottom row.
                            ++this.subIndex;
                            if (this.subIndex >= this.itemCount) {
                                this.subIndex = 0;
                                this.scrollOffset = 0;
                            } else if (this.subIndex >= this.scrollOffset + this.visibleCount) {
                                ++this.scrollOffset;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (this.menuType == 3 && this.scrollOffset + this.visibleCount < this.items.length) {
                            // Paged text moves forward a page but never past the last full page.
                            // With 12 lines and 5 visible, offset 0 goes to 5, then 5 goes to 7
                            // because only 2 lines remain.
                            if (this.items.length - this.visibleCount < this.visibleCount) {
                                this.scrollOffset = this.items.length - this.visibleCount;
                            } else if (this.items.length - this.visibleCount - this.scrollOffset < this.visibleCount) {
                                this.scrollOffset = this.items.length - this.visibleCount;
                            } else {
                                this.scrollOffset += this.visibleCount;
                            }

                            this.needsRepaint = true;
                        } else if (this.scrollOffset + this.visibleCount < this.items.length) {
                            ++this.scrollOffset;
                            this.needsRepaint = true;
                        }

                        input.clear();
                    }
                }

                // A text page scrolls one line per action 2 until the last line is visible. Only
                // then does confirm close it with notify code 1.
                if (this.menuType == 2) {
                    if (this.scrollOffset + this.visibleCount < this.items.length) {
                        if (input.isActionPressed(2)) {
                            ++this.scrollOffset;
                            this.needsRepaint = true;
                            input.clear();
                        }
                    } else if (input.isActionPressed(16) || confirmPressed) {
                        if (UiUtil.inputState == 0) {
                            GameCore.playClick();
                        }

                        // Input state 1 with closeOnBack saves the manager cursor and queues
                        // pendingAction 3 before closing, as the back-key path above does.
                        if (UiUtil.inputState == 1 && this.closeOnBack) {
                            menuManager.savedCursor = menuManager.cursor;
                            menuManager.pendingAction = 3;
                        }

                        menuManager.notifyMenu(this, 0, null, 1);
                        return;
                    }
                } else if (this.menuType == 6) {
                    // The spinner picks rows with actions 1 and 2 (wrapping), and changes values
                    // with the other actions. Row 2 reacts only when GameCore.propertyValue is
                    // longer than 2 characters.
                    int direction = -1;
                    if (input.isActionPressed(1)) {
                        --this.subIndex;
                        if (this.subIndex < 0) {
                            this.subIndex = this.itemCount - 1;
                        }

                        this.needsRepaint = true;
                        GameCore.playSound(0);
                    } else if (input.isActionPressed(2)) {
                        ++this.subIndex;
                        if (this.subIndex >= this.itemCount) {
                            this.subIndex = 0;
                        }

                        this.needsRepaint = true;
                        GameCore.playSound(0);
                    } else if (this.subIndex != 2 || GameCore.propertyValue.length() > 2) {
                        // Row 2 uses the opposite mapping: action 4 lowers its value and actions 8
                        // or 16 raise it, while other rows raise on 4 and lower on 8 or 16.
                        if (!input.isActionPressed(8) && !input.isActionPressed(16)) {
                            if (input.isActionPressed(4)) {
                                if (this.subIndex == 2) {
                                    direction = 8;
                                } else {
                                    direction = 4;
                                }
                            }
                        } else if (this.subIndex == 2) {
                            direction = 4;
                        } else {
                            direction = 8;
                        }
                    }

                    if (direction != -1) {
                        // Each row cycles through 0..maxValue and wraps both ways: row 0 has 2
                        // values, row 1 has 3, row 2 has 6. All values are copied to
                        // GameCore.settings after every change.
                        int maxValue = 1;
                        if (this.subIndex == 0) {
                            maxValue = 1;
                        } else if (this.subIndex == 1) {
                            maxValue = 2;
                        } else if (this.subIndex == 2) {
                            maxValue = 5;
                        }

                        if (direction == 4) {
                            ++this.values[this.subIndex];
                            if (this.values[this.subIndex] > maxValue) {
                                this.values[this.subIndex] = 0;
                            }
                        } else if (direction == 8) {
                            --this.values[this.subIndex];
                            if (this.values[this.subIndex] < 0) {
                                this.values[this.subIndex] = maxValue;
                            }
                        }

                        for(int i = 0; i < this.values.length; ++i) {
                            GameCore.settings[i] = this.values[i];
                        }

                        GameCore.playSound(0);
                        this.needsRepaint = true;
                    }
                } else if (this.menuType == 4) {
                    boolean leftPressed = false;
                    boolean rightPressed = false;
                    if (!this.centered) {
                        if (input.isActionPressed(4)) {
                            leftPressed = true;
                        } else if (input.isActionPressed(8)) {
                            rightPressed = true;
                        }
                    }

                    if (input.isKeyPressed(49) && this.centered || leftPressed) {
                        if (this.itemCount > 1) {
                            this.nextSelected = this.subIndex;
                            this.subIndex = this.prevSelected;
                            --this.prevSelected;
                            if (this.prevSelected < 0) {
                                this.prevSelected = this.itemCount - 1;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 2);
                            this.needsRepaint = true;
                        }
                    } else if ((input.isKeyPressed(51) && this.centered || rightPressed) && this.itemCount > 1) {
                        this.prevSelected = this.subIndex;
                        this.subIndex = this.nextSelected;
                        ++this.nextSelected;
                        if (this.nextSelected >= this.itemCount) {
                            this.nextSelected = 0;
                        }

                        GameCore.playSound(0);
                        menuManager.notifyMenu(this, this.subIndex, null, 3);
                        this.needsRepaint = true;
                    }
                } else if (this.menuType != 21 && this.menuType != 23) {
                    // Type 24 carousel: actions 4 and 8 wrap through the entries. After a move,
                    // the name, size line, position label and preview image are rebuilt from the
                    // selected Item.
                    if (this.menuType == 24) {
                        boolean changed = false;
                        GameCore.softKeyMode = 5;
                        if (input.isActionPressed(4)) {
                            --this.subIndex;
                            if (this.subIndex < 0) {
                                this.subIndex = this.itemCount - 1;
                            }

                            if (this.itemCount > 1) {
                                GameCore.playSound(0);
                            }

                            this.needsRepaint = true;
                            changed = true;
                        } else if (input.isActionPressed(8)) {
                            ++this.subIndex;
                            if (this.subIndex >= this.itemCount) {
                                this.subIndex = 0;
                            }

                            if (this.itemCount > 1) {
                                GameCore.playSound(0);
                            }

                            this.needsRepaint = true;
                            changed = true;
                        }

                        if (changed) {
                            try {
                                Item item = (Item)this.entries.elementAt(this.subIndex);
                                this.items[0] = item.name;
                                if (item.kind == 2) {
                                    this.items[1] = MenuBase.getString(154);
                                } else if (item.kind == 1) {
                                    String slotText = "(" + MenuBase.getString(151 + item.slot) + ")";
                                    // The value is shown with two decimals, e.g. 1234 becomes
                                    // "12.34cm" and 5 becomes "0.05cm". The slot label comes from
                                    // string 151 plus the slot.
                                    this.items[1] = slotText + Integer.toString(item.value / 100) + "." + Integer.toString(item.value / 10 % 10) + Integer.toString(item.value % 10) + "cm";
                                }

                                if (this.itemCount > 0) {
                                    // Position label such as "(3/7)" for the third of seven
                                    // entries.
                                    this.items[2] = "(" + (this.subIndex + 1) + "/" + this.itemCount + ")";
                                } else {
                                    this.items[2] = "(0/" + this.itemCount + ")";
                                }

                                if (item.kind == 1) {
                                    this.previewImage = this.loadIcon(item.id);
                                } else if (item.kind == 2) {
                                    this.previewImage = this.loadImage(item.id);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (this.menuType == 25) {
                        GameCore.softKeyMode = 3;
                        if (input.isActionPressed(4)) {
                            --this.subIndex;
                            if (this.subIndex < 0) {
                                this.subIndex = 0;
                                this.scrollOffset = 0;
                            } else if (this.subIndex < this.scrollOffset) {
                                --this.scrollOffset;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(8)) {
                            ++this.subIndex;
                            if (this.subIndex >= this.itemCount) {
                                this.subIndex = this.itemCount - 1;
                                this.scrollOffset = this.itemCount - this.visibleCount;
                            } else if (this.subIndex >= this.scrollOffset + this.visibleCount) {
                                ++this.scrollOffset;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        }

                        if (confirmPressed) {
                            GameCore.playSound(1);
                            menuManager.notifyMenu(this, this.subIndex, null, 0);
                            this.needsRepaint = true;
                        }
                    } else if (this.menuType == 26) {
                        if (input.isActionPressed(4)) {
                            --this.subIndex;
                            if (this.subIndex < 0) {
                                this.subIndex = 0;
                            }

                            if (this.itemCount > 1) {
                                GameCore.playSound(0);
                            }

                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(8)) {
                            ++this.subIndex;
                            if (this.subIndex >= this.itemCount) {
                                this.subIndex = this.itemCount - 1;
                            }

                            if (this.itemCount > 1) {
                                GameCore.playSound(0);
                            }

                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(1)) {
                            this.tabIndex += 2;
                            this.tabIndex %= 3;
                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.tabIndex, null, 2);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(2)) {
                            this.tabIndex++;
                            this.tabIndex %= 3;
                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.tabIndex, null, 2);
                            this.needsRepaint = true;
                        }

                        if (confirmPressed) {
                            // Confirm is reported only when the value cell of the highlighted row
                            // is not the empty-text string, i.e. the entry has a stat for that
                            // row.
                            if (!this.items[4 + this.tabIndex * 3].equals(MenuBase.getString(30))) {
                                GameCore.playSound(1);
                                menuManager.notifyMenu(this, this.tabIndex, null, 0);
                            }

                            this.needsRepaint = true;
                        }
                    } else if (this.menuType == 27) {
                        // Number picker: action 2 counts down and action 1 counts up, both
                        // wrapping. Adding itemCount-1 steps back, e.g. with itemCount 4, 0
                        // becomes 3. Confirm reports only a number above 0, and back resets it to
                        // 0.
                        if (input.isActionPressed(2)) {
                            this.subIndex += this.itemCount - 1;
                            this.subIndex %= this.itemCount;
                            this.items[0] = Integer.toString(this.subIndex);
                            GameCore.playSound(0);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(1)) {
                            ++this.subIndex;
                            this.subIndex %= this.itemCount;
                            this.items[0] = Integer.toString(this.subIndex);
                            GameCore.playSound(0);
                            this.needsRepaint = true;
                        }

                        if (confirmPressed && this.subIndex > 0) {
                            GameCore.playSound(1);
                            menuManager.notifyMenu(this, this.subIndex, null, 0);
                            this.needsRepaint = true;
                        }

                        if (backPressed) {
                            this.subIndex = 0;
                        }
                    } else if (this.menuType == 28) {
                        if (input.isActionPressed(4)) {
                            --this.subIndex;
                            if (this.subIndex < 0) {
                                this.subIndex = this.itemCount - 1;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        } else if (input.isActionPressed(8)) {
                            ++this.subIndex;
                            if (this.subIndex >= this.itemCount) {
                                this.subIndex = 0;
                            }

                            GameCore.playSound(0);
                            menuManager.notifyMenu(this, this.subIndex, null, 3);
                            this.needsRepaint = true;
                        }
                    }
                } else {
                    // Types 21 and 23: while idle and dirty, the manager gets code 2. Left and
                    // right wrap through itemCount and restart the 2000 countdown so the item
                    // banner shows again. With 5 cells, action 4 from 0 gives 4.
                    if (this.timeout == -1 && this.needsRepaint) {
                        menuManager.notifyMenu(this, this.subIndex, null, 2);
                    }

                    if (input.isActionPressed(4)) {
                        this.subIndex += this.itemCount - 1;
                        this.subIndex %= this.itemCount;
                        GameCore.playSound(0);
                        menuManager.notifyMenu(this, this.subIndex, null, 3);
                        this.timeout = 2000;
                        this.needsRepaint = true;
                    } else if (input.isActionPressed(8)) {
                        ++this.subIndex;
                        this.subIndex %= this.itemCount;
                        GameCore.playSound(0);
                        menuManager.notifyMenu(this, this.subIndex, null, 3);
                        this.timeout = 2000;
                        this.needsRepaint = true;
                    } else if (confirmPressed) {
                        menuManager.notifyMenu(this, this.subIndex, null, 0);
                        this.needsRepaint = true;
                    }
                }
            }

            // Back handling shared by types that did not return early. Control goes to the parent,
            // and the manager is told what closed. The active panel reports its last item text
            // with code 0, others their current item with code 1, and a panel without items
            // reports -1.
            if (backPressed) {
                input.clear();
                if (this.parent != null) {
                    this.activate(this.parent);
                }

                if (this.items != null) {
                    if (menuManager.activeMenuPanel == this) {
                        menuManager.notifyMenu(this, this.subIndex, this.items[this.items.length - 1], 0);
                    } else {
                        menuManager.notifyMenu(this, this.subIndex, this.items[this.subIndex], 1);
                    }

                    return;
                }

                menuManager.notifyMenu(this, -1, null, 1);
            }
        }

    }

    /**
     * Mixes two RGB colours channel by channel, with mix as the percentage of blendColor, clamped
     * to 0..100. Each term is truncated separately: a red of 200 blended toward 0 at mix 50 gives
     * 0 + 100 = 100. With useBlend false, baseColor is returned as it is; otherwise any bits above
     * the low 24 are dropped.
     */
    public static final int blendColor(int baseColor, boolean useBlend, int blendColor, int mix) {
        if (!useBlend) {
            return baseColor;
        } else {
            int br = (baseColor & 16711680) >> 16;
            int bg = (baseColor & 65280) >> 8;
            int bb = baseColor & 255;
            int tr = (blendColor & 16711680) >> 16;
            int tg = (blendColor & 65280) >> 8;
            int tb = blendColor & 255;
            if (mix >= 100) {
                mix = 100;
            } else if (mix <= 0) {
                mix = 0;
            }

            br = tr * mix / 100 + br * (100 - mix) / 100;
            bg = tg * mix / 100 + bg * (100 - mix) / 100;
            bb = tb * mix / 100 + bb * (100 - mix) / 100;
            return bb | bg << 8 | br << 16;
        }
    }

    /**
     * Fills a rectangle with its four corner pixels left out, by drawing one rectangle shortened
     * vertically and one narrowed horizontally. Rectangles 2 px high or less are filled plainly.
     */
    public static final void fillBeveledRect(Graphics g, int x, int y, int w, int h) {
        if (h <= 2) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillRect(x, y + 1, w, h - 2);
            g.fillRect(x + 1, y, w - 2, h);
        }
    }

    /**
     * Three layered fills. The border colour covers the whole box, the shadow is offset by
     * thickness but keeps the far edges, and the inner colour is inset on all sides. For 18x18
     * with thickness 1, this gives border at 18x18, shadow at 17x17 from (1,1) and inner at 16x16
     * from (1,1), so the border shows top and left and the shadow bottom and right.
     */
    public static final void drawBorderedRect(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor, int shadowColor, int thickness) {
        g.setColor(borderColor);
        fillBeveledRect(g, x, y, w, h);
        g.setColor(shadowColor);
        fillBeveledRect(g, x + thickness, y + thickness, w - thickness, h - thickness);
        g.setColor(innerColor);
        fillBeveledRect(g, x + thickness, y + thickness, w - (thickness << 1), h - (thickness << 1));
    }

    /**
     * Plain repaint with no focus highlight.
     */
    public final void paint(Graphics g) {
        this.paintMenu(g, false);
    }

    /**
     * Draws the panel if it is dirty: optional manager and parent backdrop, overlay, frame,
     * background image, then the content for menuType. Drawing uses a translated origin inside the
     * insets, which is undone at the end. highlighted marks the focused child of a container.
     */
    public final void paintMenu(Graphics g, boolean highlighted) {
        if (this.needsRepaint) {
            this.needsRepaint = false;
            // The active panel that was refreshed first lets the manager repaint, so the panel is
            // drawn over it. Pop-ups (type 3 or 7 with a running timeout, type 5, type 27) also
            // repaint their parent first.
            if (activeMenu == this && this.paintPending) {
                menuManager.paint(g);
                if (this.parent != null && this.parent != menuManager
                        && ((((MenuPanel) activeMenu).menuType == 3 || ((MenuPanel) activeMenu).menuType == 7) && ((MenuPanel) activeMenu).timeout != -1
                        || ((MenuPanel) activeMenu).menuType == 5
                        || ((MenuPanel) activeMenu).menuType == 27)) {
                    this.parent.paint(g);
                }
            }

            this.paintPending = false;
            g.setClip(0, 0, clipWidth, clipHeight);
            // The overlay is drawn before this panel, so it ends up underneath it.
            if (this.overlay != null) {
                this.overlay.paint(g);
            }

            int x = this.drawX;
            int y = this.drawY;
            if (this.menuType != 28) {
                // Argument order matters: frameColor fills the inside, backgroundColor is the
                // outer border and borderColor is the shadow. Type 28 draws no frame.
                drawBorderedRect(g, x, y, this.width, this.height, this.frameColor, this.backgroundColor, this.borderColor, 1);
                g.setClip(0, 0, clipWidth, clipHeight);
            }

            int drawWidth = this.width;
            int drawHeight = this.height;
            // The same inset rules as setTextLines, so the content area matches the measured rows.
            // Only the top and left insets move the origin.
            if ((this.layoutFlags & 1) == 0) {
                drawHeight -= 2;
                y += 2;
            }

            if ((this.layoutFlags & 2) == 0) {
                drawHeight -= 2;
            }

            if ((this.layoutFlags & 4) == 0) {
                x += 2;
                drawWidth -= 2;
            }

            if ((this.layoutFlags & 8) == 0) {
                drawWidth -= 2;
            }

            g.translate(x, y);
            if (this.backgroundImage != null) {
                // Type 21 clips its background to the panel. Other types get a wide clip, so the
                // image may extend past the panel, e.g. the icon drawn above a text page.
                if (this.menuType == 21) {
                    g.setClip(0, 1, this.width, this.height);
                } else {
                    g.setClip(-clipWidth, -clipHeight, clipWidth << 1, clipHeight << 1);
                }

                g.drawImage(this.backgroundImage, this.imageX, this.imageY, this.anchor);
            }

            if (highlighted && this.menuType == 3) {
                g.setColor(7373008);
                fillBeveledRect(g, 0, 0, drawWidth, drawHeight);
            }

            switch(this.menuType) {
            // Each child paints with highlighted set only for the focused one.
            case 0:
                for(int i = 0; i < this.children.size(); ++i) {
                    MenuPanel child = (MenuPanel)this.children.elementAt(i);
                    child.paintMenu(g, i == this.focusIndex);
                }

                this.updateHint();
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            // Text lists and pages: optional centred title with a separator line, then the visible
            // rows, then the scrollbar or arrows.
            case 7: {
                if (this.menuType == 5) {
                    GameCore.softKeyMode = 4;
                }

                int contentWidth = drawWidth - this.textInset;
                g.setClip(0, 0, contentWidth, drawHeight);
                int listTop = 0;
                int lineY = 0;
                // Text pages start 3 px higher than other lists.
                if (this.menuType == 2) {
                    lineY = -3;
                }

                if (this.titleLines != null) {
                    for(int i = 0; i < this.titleLines.length; ++i) {
                        FontUtil.drawText(g, this.titleLines[i], this.textInset + contentWidth / 2, lineY + this.halfGap, 17, 1);
                        lineY += this.lineHeight + this.itemGap;
                    }

                    g.setColor(10463131);
                    g.drawLine(0, lineY, contentWidth - 1, lineY);
                    listTop = lineY;
                }

                int firstVisible = this.scrollOffset;
                int lastVisible = this.scrollOffset + this.visibleCount;
                int rowY = lineY + this.topPadding;
                // Clips below the title, so scrolled rows cannot draw over it.
                g.setClip(this.textInset, listTop, contentWidth, drawHeight - listTop);
                if (this.menuType != 7) {
                    // 9 px are reserved on the right for the scrollbar, matching the width added
                    // in setMenuItems.
                    int usable = contentWidth;
                    if (this.scrollable) {
                        usable -= 9;
                    }

                    int middleX = this.textInset + usable / 2;
                    // The active type 1 panel replaces its first item with the manager's title
                    // unless it shows string 36. UiUtil.resetText forces string 22 once, then
                    // clears the flag.
                    if (this.menuType == 1 && this == menuManager.activeMenuPanel) {
                        if (this.items[0] != MenuBase.getString(36)) {
                            this.items[0] = menuManager.getTitle();
                        }

                        if (UiUtil.resetText) {
                            this.items[0] = MenuBase.getString(22);
                            UiUtil.resetText = false;
                        }
                    }

                    for(int i = firstVisible; i < lastVisible; ++i) {
                        int textY = rowY + this.halfGap;
                        int textX = middleX;
                        int textAnchor = 17;
                        if (this.menuType == 2) {
                            textAnchor = 20;
                        }

                        // A column offset switches rows to left alignment at that x.
                        if (this.columnOffset >= 0) {
                            textX = this.columnOffset;
                            textAnchor = 20;
                        }

                        // Selected row of a list. In the manager's focused menu, a taller band is
                        // drawn and the text wrapped to 124 px across two lines; one-line items
                        // drop 6 px to stay centred. Row 0 uses a different band colour from the
                        // others.
                        if (this.menuType == 1 && i == this.subIndex) {
                            GameCore.softKeyMode = 3;
                            g.setColor(7373008);
                            if (menuManager.focusedMenu == this) {
                                if (this.subIndex == 0) {
                                    g.setColor(16711680);
                                } else {
                                    g.setColor(7373008);
                                }

                                fillBeveledRect(g, 0, textY - this.halfGap - 27 + i * 11, usable, this.lineHeight + this.itemGap + 10);
                                int emptyLines = 2 - FontUtil.measureLines(this.items[i], 124, 1);
                                FontUtil.drawWrapped(g, this.items[i], textX, textY - 28 + i * 11 + emptyLines * 6, 124, textAnchor, 1, 0);
                            } else {
                                fillBeveledRect(g, 0, textY - this.halfGap, usable, this.lineHeight + this.itemGap);
                                FontUtil.drawText(g, this.items[i], textX, textY, textAnchor, 1);
                            }
                        } else if (this.menuType == 3 && this.timeout != -1) {
                            GameCore.softKeyMode = 5;
                            if (this.items.length < 2) {
                                textY += (FontUtil.height + GameCore.rowSpacing) / 2;
                            }

                            FontUtil.drawText(g, this.items[i], textX, textY, textAnchor, 1);
                        } else if (menuManager.focusedMenu == this) {
                            GameCore.softKeyMode = 3;
                            int emptyLines = 2 - FontUtil.measureLines(this.items[i], 124, 1);
                            if (i != this.subIndex) {
                                FontUtil.drawWrapped(g, this.items[i], textX, textY - 28 + i * 11 + emptyLines * 6, 124, textAnchor, 1, 0);
                            }
                        } else {
                            FontUtil.drawText(g, this.items[i], textX, textY, textAnchor, 1);
                            // On a text page's last visible row, back is enabled. A down arrow and
                            // soft key mode 6 show while more lines remain, and mode 7 once the
                            // end is reached.
                            if (this.menuType == 2) {
                                if (UiUtil.state == 118) {
                                    GameCore.softKeyMode = 1;
                                } else if (i == lastVisible - 1) {
                                    this.setEnabledFlag(1, true);
                                    if (i < this.items.length - 1) {
                                        drawArrow(g, 1, contentWidth / 2 - 4, drawHeight - 6);
                                        GameCore.softKeyMode = 6;
                                    } else {
                                        GameCore.softKeyMode = 7;
                                    }
                                }
                            }
                        }

                        // The next row starts lineHeight plus two half gaps below the current one,
                        // which is one row pitch when itemGap is even.
                        rowY = textY + (this.lineHeight + this.halfGap);
                    }

                    // The scrollbar track runs from y 10 to 20 px above the bottom. With a track
                    // of 60 px, 5 visible of 10 items and offset 5, the thumb is 29 px high and
                    // starts at 9 + 29 + 2 = 40. Tracks of 2 px or less show only arrows, and only
                    // where more rows exist.
                    if (this.scrollable) {
                        int trackHeight = drawHeight - 18 - 2;
                        int trackX = contentWidth - 6;
                        if (trackHeight > 2) {
                            g.setColor(this.scrollbarColor);
                            fillBeveledRect(g, trackX, 10, 4, trackHeight);
                            int thumbHeight = (trackHeight - 2) * this.visibleCount / this.itemCount;
                            if (thumbHeight < 1) {
                                thumbHeight = 1;
                            }

                            g.setColor(2370117);
                            fillBeveledRect(g, trackX + 1, 9 + (trackHeight - 2) * this.scrollOffset / this.itemCount + 2, 2, thumbHeight);
                            drawArrow(g, 0, contentWidth - 9, 0);
                            drawArrow(g, 1, contentWidth - 9, drawHeight - 9);
                        } else {
                            if (this.scrollOffset > 0) {
                                drawArrow(g, 0, contentWidth - 9, 0);
                            }

                            if (this.scrollOffset + this.visibleCount < this.itemCount) {
                                drawArrow(g, 1, contentWidth - 9, drawHeight - 9);
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // Shift binds looser than minus, so this is (drawHeight - FontUtil.height) / 2.
                int textY = drawHeight - FontUtil.height >> 1;
                FontUtil.drawText(g, this.items[this.subIndex], drawWidth >> 1, textY, 17, 1);
                // Arrows on both sides appear only when there is more than one option. The centred
                // variant adds two extra icons near them.
                if (this.items.length >= 2) {
                    ++textY;
                    if (this.centered) {
                        GameCore.drawIcon(g, 17, textY, 1, 1, 8);
                        GameCore.drawIcon(g, drawWidth - 9 - 1 - 8, textY, 3, 1, 4);
                    }

                    drawArrow(g, 2, 1, textY);
                    drawArrow(g, 3, drawWidth - 1 - 9, textY);
                }
                break;
            }
            // Settings rows are centred vertically as a block, with the selected row given a band.
            // Labels come from strings 13 upward, values from strings 17+v (row 0), 19+v (row 1)
            // or GameCore.labels (row 2). The selected editable row gets angle brackets.
            case 6: {
                int labelX = drawWidth >> 2;
                int top = (drawHeight >> 1) - ((FontUtil.height + GameCore.rowSpacing) * this.itemCount >> 1) + (GameCore.rowSpacing >> 1);
                int rowHeight = FontUtil.height + GameCore.rowSpacing;
                g.setColor(7373008);
                fillBeveledRect(g, 0, top + rowHeight * this.subIndex - (GameCore.rowSpacing >> 1), drawWidth, FontUtil.height + GameCore.rowSpacing);

                for(int i = 0; i < this.itemCount; ++i) {
                    FontUtil.drawText(g, MenuBase.getString(13 + i), labelX, top + rowHeight * i, 17, 1);
                    String text;
                    if (i == 1) {
                        text = MenuBase.getString(19 + this.values[1]);
                    } else if (i == 2) {
                        text = GameCore.labels[this.values[i]];
                    } else {
                        text = MenuBase.getString(17 + this.values[i]);
                    }

                    if (i == this.subIndex && (i != 2 || GameCore.propertyValue.length() > 2)) {
                        text = "< " + text + " >";
                    }

                    FontUtil.drawText(g, text, labelX + (drawWidth >> 1), top + rowHeight * i, 17, 1);
                }

                GameCore.softKeyMode = 3;
                break;
            }
            // Item strip: icons every 24 px starting 16 px in from the centred background, each
            // selection box 18x18 around the icon. The base colour is lightened 25 percent when
            // the panel is focused. Category 5 items show their level.
            case 21: {
                GameCore.softKeyMode = 5;
                int baseColor = blendColor(3158144, highlighted, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int iconX = 0;
                int iconY = 0;
                int baseX = (drawWidth >> 1) - (this.backgroundImage.getWidth() >> 1);
                int baseY = (drawHeight >> 1) - (this.backgroundImage.getHeight() >> 1);

                for(int i = 0; i < this.entries.size(); ++i) {
                    Item item = (Item)this.entries.elementAt(i);
                    iconX = 16 + baseX + i * 24;
                    iconY = 12 + baseY;
                    if (i == this.subIndex && highlighted) {
                        drawBorderedRect(g, iconX - 9, iconY - 9, 18, 18, 7373008, lightColor, darkColor, 1);
                        if (item != null) {
                            GameCore.softKeyMode = 3;
                        }
                    }

                    if (item != null) {
                        g.drawImage(item.icon, iconX, iconY, 3);
                        if (item.category == 5) {
                            GameCore.drawIcon(g, iconX + 9, iconY + 9 - 7, item.level, 0, 8);
                        }
                    }
                }

                // The banner is placed from the last drawn icon's position, since iconX and iconY
                // keep the values from the final loop pass.
                if (highlighted) {
                    g.setClip(-x, -y, clipWidth, clipHeight);
                    this.paintMessage(g, this.items, iconX, iconY, 16777215, GameCore.rowSpacing, GameCore.rowSpacing, drawWidth, drawHeight - GameCore.rowSpacing * 2);
                }
                break;
            }
            // Bar filling the right half of the panel, with an optional badge number near the
            // right edge. The hint text shown depends on which of the manager's three tab panels
            // this is.
            case 22: {
                int barWidth = drawWidth >> 1;
                int barHeight = this.height;
                int lightColor = blendColor(1056864, true, 16777215, 50);
                int darkColor = blendColor(1056864, true, 0, 50);
                drawBorderedRect(g, barWidth, (this.height >> 1) - (barHeight >> 1), barWidth, barHeight, 1056864, lightColor, darkColor, 1);
                if (this.badgeValue != -1) {
                    GameCore.drawIcon(g, drawWidth - 2 - GameCore.rowSpacing, (this.height >> 1) - 3, this.badgeValue, 0, 8);
                }

                g.setColor(16777215);
                int tab = 0;
                if (this == menuManager.tabA) {
                    tab = 1;
                } else if (this == menuManager.tabB) {
                    tab = 0;
                } else if (this == menuManager.tabC) {
                    tab = 2;
                }

                if (GameCore.hints[tab] != null) {
                    FontUtil.drawText(g, GameCore.hints[tab], barWidth >> 1, (this.height >> 1) - 5, 17, 1);
                }
                break;
            }
            // Grid of 18-pixel cells spaced by colGap and rowGap, starting at gridLeft. Each icon
            // is clipped to its cell's 16x16 interior. cursorX/cursorY record the bottom centre of
            // the selected cell for the banner, and the soft key mode depends on whether that cell
            // holds an entry.
            case 23: {
                int cursorX = 0;
                int cursorY = 0;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int cellY = 1;

                for(int row = 0; row < this.rows; ++row) {
                    int cellX = this.gridLeft;

                    for(int col = 0; col < this.columns; ++col) {
                        int index = row * this.columns + col;
                        if (index == this.subIndex && highlighted) {
                            cursorX = cellX + 9;
                            cursorY = cellY + 18;
                            drawBorderedRect(g, cellX, cellY, 18, 18, 7373008, lightColor, darkColor, 1);
                            if (index < this.entries.size()) {
                                GameCore.softKeyMode = 3;
                            } else {
                                GameCore.softKeyMode = 5;
                            }
                        } else {
                            drawBorderedRect(g, cellX, cellY, 18, 18, baseColor, darkColor, lightColor, 1);
                        }

                        if (index < this.entries.size()) {
                            Item item = (Item)this.entries.elementAt(index);
                            g.setClip(cellX + 1, cellY + 1, 16, 16);
                            g.drawImage(item.icon, cellX + 9, cellY + 9, 3);
                            if (item.category == 5 || item.category == 9) {
                                GameCore.drawIcon(g, cellX + 18 - 2, cellY + 18 - 7 - 2, item.level, 0, 8);
                            }
                        }

                        g.setClip(-clipWidth, -GameCore.clipTop, clipWidth << 1, GameCore.clipTop << 1);
                        cellX += 18 + this.colGap;
                    }

                    cellY += 18 + this.rowGap;
                }

                if (highlighted) {
                    g.setClip(-clipWidth, -clipHeight, clipWidth << 1, clipHeight << 1);
                    this.paintMessage(g, this.items, cursorX, cursorY, 16777215, this.gridLeft, GameCore.rowSpacing, drawWidth - this.gridLeft - this.colGap, drawHeight - GameCore.rowSpacing * 2);
                }
                break;
            }
            // Carousel: a bottom bar with the title and count text, and above it a frame with the
            // preview, name and size line. Arrows appear when more than one owned item exists.
            case 24: {
                GameCore.softKeyMode = 5;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int barHeight = FontUtil.height + GameCore.rowSpacing * 2;
                int middleX = this.width >> 1;
                int barY = this.height - (FontUtil.height + GameCore.rowSpacing * 2);
                drawBorderedRect(g, 0, barY, drawWidth, barHeight, baseColor, lightColor, darkColor, 1);
                FontUtil.drawText(g, this.items[3], middleX, barY + GameCore.rowSpacing, 17, 1);
                if (this.previewImage != null) {
                    int baseX = this.width >> 1;
                    int baseY = (this.height >> 1) + 6;
                    UiUtil.drawFrame(g, baseX, baseY, 1);
                    if (PlayerData.owned.size() > 1) {
                        drawArrow(g, 2, baseX - (this.width >> 1) + 20, baseY - 36);
                        drawArrow(g, 3, baseX + (this.width >> 1) - 20 - 9, baseY - 36);
                    }

                    g.drawImage(this.previewImage, baseX, baseY - 31, 3);
                    FontUtil.drawText(g, this.items[0], baseX, baseY - (FontUtil.height >> 1), 17, 1);
                    FontUtil.drawText(g, this.items[1], baseX, baseY + 21 - (FontUtil.height >> 1), 17, 1);
                }
                break;
            }
            // One row of 18-pixel cells, vertically centred and spaced by colGap, for the scrolled
            // window of entries. Category 5 items show their count.
            case 25: {
                GameCore.softKeyMode = 3;
                int firstVisible = this.scrollOffset;
                int lastVisible = this.scrollOffset + this.visibleCount;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int cellX = this.colGap;
                int cellY = (this.height >> 1) - 9;

                for(int i = firstVisible; i < lastVisible; ++i) {
                    if (i == this.subIndex && highlighted) {
                        drawBorderedRect(g, cellX, cellY, 18, 18, 7373008, lightColor, darkColor, 1);
                    } else {
                        drawBorderedRect(g, cellX, cellY, 18, 18, baseColor, darkColor, lightColor, 1);
                    }

                    if (i < this.entries.size()) {
                        Item item = (Item)this.entries.elementAt(i);
                        g.drawImage(item.icon, cellX + 9, cellY + 9, 3);
                        if (item.category == 5) {
                            GameCore.drawIcon(g, cellX + 18 - 2, cellY + 18 - 7 - 2, item.count, 0, 8);
                        }
                    }

                    cellX += 18 + this.colGap;
                }
                break;
            }
            // Craft table: preview with arrows only where more entries exist, the name from
            // items[12], a header row from items 0..2, then three rows from items 3..11. Columns
            // sit at x 25, at half width plus 10, and right-aligned 5 px from the edge.
            case 26: {
                GameCore.softKeyMode = 3;
                int baseColor = blendColor(3158144, false, 16777215, 25);
                int darkColor = blendColor(baseColor, true, 0, 50);
                int lightColor = blendColor(baseColor, true, 16777215, 50);
                int baseX = this.width >> 1;
                int baseY = this.imageY - 12 + 5;
                UiUtil.drawFrame(g, baseX, baseY + 23, 0);
                if (this.previewImage != null) {
                    if (this.subIndex > 0) {
                        drawArrow(g, 2, baseX - (this.width >> 1) + 20, baseY - 4);
                    }

                    if (this.subIndex < this.itemCount - 1) {
                        drawArrow(g, 3, baseX + (this.width >> 1) - 20 - 9, baseY - 4);
                    }

                    g.drawImage(this.previewImage, baseX, baseY, 3);
                }

                FontUtil.drawText(g, this.items[12], baseX, baseY + 33 - FontUtil.height / 2, 17, 1);
                int tableY = this.imageY * 2 + 5;
                drawBorderedRect(g, 0, tableY, 128, (FontUtil.height + GameCore.rowSpacing) * 1, baseColor, lightColor, darkColor, 1);
                int slotY = tableY + (GameCore.rowSpacing >> 1);
                FontUtil.drawText(g, this.items[0], 25, slotY, 17, 1);
                FontUtil.drawText(g, this.items[1], (this.width >> 1) + 10, slotY, 17, 1);
                FontUtil.drawText(g, this.items[2], this.width - 5, slotY, 24, 1);

                // three rows of three cells: label, value, count
                for(int i = 0; i < 9; ++i) {
                    if (i % 3 == 0) {
                        slotY += FontUtil.height + GameCore.rowSpacing;
                    }

                    if (i == this.tabIndex) {
                        int highlightX = this.width - 126 >> 1;
                        // The highlight drops by tabIndex extra rows while i already equals
                        // tabIndex. It is drawn relative to the first table row's position.
                        int highlightY = slotY - (GameCore.rowSpacing >> 1) + this.tabIndex * (FontUtil.height + GameCore.rowSpacing);
                        g.setColor(7373008);
                        fillBeveledRect(g, highlightX, highlightY, 126, FontUtil.height + GameCore.rowSpacing);
                    }

                    if (i % 3 == 0) {
                        FontUtil.drawText(g, this.items[3 + i], 25, slotY, 17, 1);
                    } else {
                        int textAnchor = 17;
                        int textX;
                        if (i % 3 == 1) {
                            textX = (this.width >> 1) + 10;
                        } else {
                            textX = this.width - 5;
                            textAnchor = 24;
                        }

                        FontUtil.drawText(g, this.items[3 + i], textX, slotY, textAnchor, 1);
                    }
                }
                break;
            }
            case 27: {
                // The label width is estimated at 6 px per character, and the picked number and
                // its up/down arrows are placed just right of it.
                int labelWidth = this.items[1].length() * 6;
                int labelX = (this.width - labelWidth >> 1) - 5;
                int textY = (this.height >> 1) - (FontUtil.height + GameCore.rowSpacing >> 1);
                drawArrow(g, 0, labelX + labelWidth + 3, textY - GameCore.rowSpacing - 1 - 4);
                drawArrow(g, 1, labelX + labelWidth + 3, textY + FontUtil.height + GameCore.rowSpacing - 4);
                g.setColor(this.scrollbarColor);
                FontUtil.drawText(g, this.items[0], labelX + labelWidth + 8, textY, 17, 1);
                FontUtil.drawText(g, this.items[1], labelX, textY, 20, 1);
                break;
            }
            // Description view: framed preview with arrows on both sides. The text line is drawn
            // only when items exist, since setDescription leaves items null for locked entries.
            case 28: {
                GameCore.softKeyMode = 5;
                int baseX = this.width >> 1;
                int baseY = this.imageY - 12;
                UiUtil.drawFrame(g, baseX, baseY + 26, 0);
                drawArrow(g, 2, baseX - (this.width >> 1) + 20, baseY);
                drawArrow(g, 3, baseX + (this.width >> 1) - 20 - 9, baseY);
                g.drawImage(this.previewImage, baseX, baseY + 4, 3);
                if (this.items != null) {
                    FontUtil.drawText(g, this.items[0], baseX, baseY + 36 - FontUtil.height / 2, 17, 1);
                }
                break;
            }
            default:
                break;
            }

            // Undoes the translate so later panels draw in screen coordinates.
            g.translate(-x, -y);
            g.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Draws the item banner while the countdown runs. It is placed at anchorY, or 58 px higher
     * when it would reach the bottom of the viewport. lines[0] must be non-null, and both lines
     * are centred at x 64 with wrapping at 124 px.
     */
    public final void paintMessage(Graphics g, String[] lines, int anchorX, int anchorY, int textColor, int left, int top, int viewportWidth, int viewportHeight) {
        if (this.timeout != -1 && lines != null) {
            int bannerY = anchorY;
            if (anchorY + 40 >= top + viewportHeight) {
                bannerY -= 58;
            }

            UiUtil.drawBanner(g, 0, bannerY);
            int lineCount;
            // Text over 20 characters is counted as two wrapped lines, and a second string adds
            // one more. The count picks the starting y so the block sits centred in the banner.
            if (lines[0].length() > 20) {
                lineCount = 2;
            } else {
                lineCount = 1;
            }

            if (lines[1] != null) {
                ++lineCount;
            }

            int textY;
            if (lineCount == 2) {
                textY = bannerY + 10 - (FontUtil.height >> 1) + 2;
            } else if (lineCount == 3) {
                textY = bannerY + 3;
            } else {
                textY = bannerY + 20 - (FontUtil.height >> 1);
            }

            int wrappedLines = FontUtil.drawWrapped(g, lines[0], 64, textY, 124, 17, 1, 0);
            FontUtil.drawText(g, lines[1], 64, textY + wrappedLines * 10 + 2, 17, 1);
        }
    }

    /**
     * Needs at least five elements. It keeps five in the order 1, 0, 4, 2, 3, sets itemCount to
     * one less than the array length, and hands the reordered list to the manager.
     */
    public final void setEntries(Item[] entriesList, int selectedIndex) {
        this.subIndex = selectedIndex;
        this.itemCount = entriesList.length - 1;
        this.selectable = true;
        this.entries = new Vector(entriesList.length - 1);
        this.entries.addElement(entriesList[1]);
        this.entries.addElement(entriesList[0]);
        this.entries.addElement(entriesList[4]);
        this.entries.addElement(entriesList[2]);
        this.entries.addElement(entriesList[3]);
        menuManager.openEntries(this, this.entries, selectedIndex);
    }

    /**
     * Sets up the 18-cell grid (type 23): 6 columns by 3 rows, gridWidth 6*18 + 5*2 = 118, centred
     * by gridLeft, and height 3*18 + 2 = 56. The countdown starts at 2000 so the banner shows, and
     * the entries come from PlayerData.
     */
    public final void setEntryArray(Vector itemList) {
        this.backgroundImage = null;
        this.entries = itemList;
        this.selectable = true;
        this.subIndex = 0;
        this.itemCount = 18;
        this.width = UiUtil.screenWidth;
        this.timeout = 2000;
        this.columns = this.itemCount / 3;
        this.rows = this.itemCount / this.columns;
        this.colGap = 2;
        this.rowGap = 0;
        this.gridWidth = 18 * this.columns + this.colGap * (this.columns - 1);
        this.gridLeft = this.width - this.gridWidth >> 1;
        this.height = 18 * this.rows + this.rowGap * (this.rows - 1) + 2;
        this.imageX = this.gridLeft >> 1;
        this.imageY = this.height >> 1;
        menuManager.openEntries(this, PlayerData.buildList(), 0);
    }

    /**
     * Prepares the carousel texts from the first entry (name, size line and preview) and a title
     * with a "(count/capacity)" label in items[3]. items[2] stays empty until the first move in
     * handleInput fills the position label.
     */
    public final void setEntryList(Vector itemList, int maxCount, int panelHeight) {
        this.items = new String[4];
        this.subIndex = 0;
        this.capacity = maxCount;
        this.itemCount = itemList.size();
        this.entries = itemList;
        this.previewImage = null;
        if (this.itemCount > 0) {
            Item item = (Item)itemList.elementAt(this.subIndex);
            this.items[0] = item.name;
            if (item.kind == 1) {
                this.previewImage = this.loadIcon(item.id);
            } else if (item.kind == 2) {
                this.previewImage = this.loadImage(item.id);
            }

            if (item.kind == 2) {
                this.items[1] = MenuBase.getString(154);
            } else if (item.kind == 1) {
                String slot = "(" + MenuBase.getString(151 + item.slot) + ")";
                this.items[1] = slot + Integer.toString(item.value / 100) + "." + Integer.toString(item.value / 10 % 10) + Integer.toString(item.value % 10) + "cm";
            }
        }

        this.items[3] = GameCore.titles[0] + "(" + this.itemCount + "/" + this.capacity + ")";
        this.height = panelHeight;
        this.width = UiUtil.screenWidth;
        this.backgroundImage = null;
        this.imageX = this.width >> 1;
        this.imageY = (this.height >> 1) - 20;
        this.anchor = 3;
    }

    /**
     * A null array is treated as five empty slots. Null elements are skipped in entries but still
     * counted in itemCount. Up to 5 cells are shown, with equal gaps: a width of 128 and 5 columns
     * give (128 - 90) / 6 = 6 px.
     */
    public final void setEntryList(Item[] entriesList) {
        int entryCount = 5;
        if (entriesList != null) {
            entryCount = entriesList.length;
        }

        this.entries = new Vector(entryCount);

        for(int i = 0; i < entryCount; ++i) {
            if (entriesList != null && entriesList[i] != null) {
                this.entries.addElement(entriesList[i]);
            }
        }

        System.gc();
        this.selectable = true;
        this.setEnabledFlag(0, true);
        this.subIndex = 0;
        this.itemCount = entryCount;
        this.scrollOffset = 0;
        if (entryCount > 5) {
            this.visibleCount = 5;
        } else {
            this.visibleCount = entryCount;
        }

        this.rows = 1;
        this.columns = this.visibleCount;
        this.width = UiUtil.screenWidth;
        this.height = 20;
        this.colGap = (this.width - 18 * this.columns) / (this.columns + 1);
    }

    /**
     * Builds the craft table: merges the item list into one entry per recipe, counting copies per
     * slot, fills each entry's three stats from recipes[id][stat][tableIndex], and lays out the 13
     * texts for the selected entry.
     */
    public final void setCraftList(int[][][] recipes, int ownerType, int tableIndex, Vector itemList, int panelHeight, int selectedIndex, int tabIndex) {
        this.previewImage = null;
        this.width = UiUtil.screenWidth;
        this.height = panelHeight;
        this.backgroundImage = null;
        this.imageX = this.width >> 1;
        this.imageY = (panelHeight - (FontUtil.height + GameCore.rowSpacing) * 5 >> 1) + (FontUtil.height + GameCore.rowSpacing >> 2);
        this.anchor = 3;
        int recipeLimit = recipes.length;
        // For owner types 0 and 2, and type 1 unless PlayerData.counts[19] is 3, the last 10
        // recipe rows are excluded.
        if (ownerType == 0 || ownerType == 2 || ownerType == 1 && PlayerData.counts[19] != 3) {
            recipeLimit -= 10;
        }

        this.entries = new Vector();

        for(int i = 0; i < itemList.size(); ++i) {
            boolean needAdd = true;
            Item newItem = (Item)itemList.elementAt(i);

            // An item already in the list only bumps that entry's count for its slot instead of
            // adding a new entry.
            for(int j = 0; j < this.entries.size(); ++j) {
                Item entry = (Item)this.entries.elementAt(j);
                if (entry.id <= recipeLimit && newItem.kind == entry.kind && newItem.id == entry.id) {
                    ++entry.sizeCounts[newItem.slot];
                    needAdd = false;
                }
            }

            if (needAdd && newItem != null) {
                Item out = Item.create(newItem.kind, newItem.category, newItem.id, false);
                int id = out.id;
                // Kind 2 ids index the recipe table 29 rows further on. New entries are fresh
                // copies with slot -1 and their own stats and count arrays.
                if (out.kind == 2) {
                    id += 29;
                }

                if (id < recipeLimit) {
                    out.slot = -1;
                    out.stats = new int[3];
                    out.sizeCounts = new int[3];
                    out.stats[0] = recipes[id][0][tableIndex];
                    out.stats[1] = recipes[id][1][tableIndex];
                    out.stats[2] = recipes[id][2][tableIndex];
                    ++out.sizeCounts[newItem.slot];
                    this.entries.addElement(out);
                }
            }
        }

        // Text layout: 0..2 are the header row, 3+i*3 the row label, 4+i*3 the stat and 5+i*3 the
        // count for row i, and 12 the entry name. Rows with a zero stat show the empty text in
        // both cells.
        this.items = new String[13];
        this.items[0] = MenuBase.getString(148);
        this.items[1] = MenuBase.getString(149);
        this.items[2] = " ";
        String emptyText = MenuBase.getString(30);
        // The selection is clamped to the last entry. With no entries, a non-negative selection
        // becomes -1 and is stored that way.
        if (selectedIndex >= this.entries.size()) {
            selectedIndex = this.entries.size() - 1;
        }

        if (this.entries.size() > 0) {
            Item entry = (Item)this.entries.elementAt(selectedIndex);
            if (entry.kind == 1 && this.previewImage == null) {
                this.previewImage = this.loadIcon(entry.id);
            } else if (entry.kind == 2 && this.previewImage == null) {
                this.previewImage = this.loadImage(entry.id);
            }

            for(int i = 0; i <= 2; ++i) {
                this.items[3 + i * 3] = MenuBase.getString(151 + i);
                if (entry.stats[i] != 0) {
                    this.items[4 + i * 3] = Integer.toString(entry.stats[i]);
                    this.items[5 + i * 3] = Integer.toString(entry.sizeCounts[i]);
                } else {
                    this.items[4 + i * 3] = emptyText;
                    this.items[5 + i * 3] = emptyText;
                }
            }

            this.items[12] = entry.name;
        } else {
            for(int i = 0; i <= 2; ++i) {
                this.items[3 + i * 3] = MenuBase.getString(151 + i);
                this.items[4 + i * 3] = emptyText;
                this.items[5 + i * 3] = emptyText;
            }

            this.items[12] = MenuBase.getString(29);
        }

        this.subIndex = selectedIndex;
        this.tabIndex = tabIndex;
        this.itemCount = this.entries.size();
    }

    /**
     * Sets up the number picker for one slot of an item: values run from 0 to the item's count in
     * that slot. Confirm and back are enabled, and the picker is linked to its parent.
     */
    public final void setUpgradeInfo(Item item, int slot, MenuBase m) {
        this.itemInfo = item;
        this.tabIndex = slot;
        this.subIndex = 0;
        this.itemCount = item.sizeCounts[slot] + 1;
        this.items = new String[2];
        this.items[0] = Integer.toString(this.subIndex);
        this.items[1] = MenuBase.getString(156);
        this.width = UiUtil.screenWidth;
        this.height = (FontUtil.height + GameCore.rowSpacing) * 3;
        this.setEnabledFlag(0, true);
        this.setEnabledFlag(1, true);
        this.setParent(m);
    }

    /**
     * Description view over 39 entries. Unlocked ids below 29 use icons and the rest use images
     * offset by 29, with the text from string 168 plus the id. A locked entry shows icon 29 and
     * has no text.
     */
    public final void setDescription(boolean[] unlockedFlags, int selected, int panelHeight) {
        this.width = UiUtil.screenWidth;
        this.height = panelHeight;
        this.backgroundImage = null;
        this.imageX = this.width >> 1;
        this.imageY = panelHeight >> 1;
        this.anchor = 3;
        this.subIndex = selected;
        this.itemCount = 39;
        if (unlockedFlags[selected]) {
            if (selected < 29) {
                this.previewImage = this.loadIcon(selected);
            } else {
                this.previewImage = this.loadImage(selected - 29);
            }

            this.items = new String[1];
            this.items[0] = MenuBase.getString(168 + selected);
        } else {
            this.previewImage = this.loadIcon(29);
            this.items = null;
        }

    }

    /**
     * Copies the three settings into values for the spinner, sizes it to four text rows and links
     * the parent, which also enables back.
     */
    public final void setSpinnerView(int panelWidth, MenuBase m) {
        this.values = new int[3];

        for(int i = 0; i < this.values.length; ++i) {
            this.values[i] = GameCore.settings[i];
        }

        this.width = panelWidth;
        this.height = (FontUtil.height + GameCore.rowSpacing) * 4;
        this.itemCount = this.values.length;
        this.setParent(m);
    }

    /**
     * The arrow strip holds 9-pixel frames side by side, and direction picks the frame by shifting
     * the image left under a 9x9 clip. The clip is reset to the full screen afterwards, replacing
     * any clip the caller had set.
     */
    public static final void drawArrow(Graphics g, int direction, int x, int y) {
        g.setClip(x, y, 9, 9);
        g.drawImage(arrowImage, x - direction * 9, y, 20);
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Only the root menu sets the soft key mode: mode 5 when the current text is string 10 and the
     * menu before the focused child shows string 29 as its first item, otherwise mode 3.
     */
    public final void updateHint() {
        if (this == menuManager.rootMenu) {
            if (UiUtil.currentText.equals(MenuBase.getString(10)) && menuManager.menus[this.focusIndex - 1].items[0] == MenuBase.getString(29)) {
                GameCore.softKeyMode = 5;
                return;
            }

            GameCore.softKeyMode = 3;
        }

    }
}
