/**
 * The list and button container of the menus. kind is the constructor's layout: 1 a sliding
 * frame, 2 a button, 3 a list of buttons, 4 a scrolling box. Kinds are tested through the
 * kindParents chain. flags bit 1 skips disabled items while moving the cursor, bit 2 wraps it.
 */
public class ButtonPanel extends ContainerSprite {

    public short kind;

    public short flags;

    public short id;

    public Drawable[] items;

    public int count;

    public int capacity;

    public int cursor;

    public int pending;

    public int limit;

    public boolean highlighted;

    public boolean selected;

    public boolean focused;

    public boolean tracked;

    public boolean looping;

    public boolean shown;

    public boolean vertical;

    public int scrollState;

    public ContainerSprite viewport;

    public ButtonPanel prevArrow;

    public ButtonPanel nextArrow;

    public short scrollStep;

    public short margin;

    public byte style;

    public Drawable anchor;

    public Drawable content;

    public boolean pinned;

    public boolean autoScroll;

    public boolean dirty;

    public int scrollIndex;

    public int scrollDelta;

    public int spacing;

    public int scale;

    public byte orientation;

    public byte scrollAxis;

    public short scrollSpeed;

    /**
     * Every kind gets an item array of ten; resizeItems grows it. A panel starts selected, so
     * updateState starts its scrolling unless the owner clears selected (MenuScreen4 does).
     */
    public ButtonPanel(int layout) {
        this.kind = (short) layout;
        this.capacity = 10;
        this.items = new Drawable[this.capacity];
        this.count = 0;
        this.cursor = 0;
        this.pending = 0;
        this.scale = 1024;
        this.vertical = true;
        this.selected = true;
    }

    /**
     * After the container part: the event id, the flags, then the item count and the items.
     */
    public void onBind(SpriteFrame frame) {
        super.onBind(frame);
        id = CodeUtil.readPackedShort(frame);
        flags = CodeUtil.readPackedShort(frame);
        int n = CodeUtil.readPackedShort(frame);
        if (n > capacity) {
            CodeUtil.resizeItems(n, this);
        }
        for (int i = 0; i < n; i++) {
            items[i] = (Drawable) CodeUtil.readValue((byte) 0, true, frame);
        }
        count = n;
    }

    /**
     * A list (kind 3) takes the keys: up (1) and down (2) move its cursor to the item, fire (7)
     * sends the item's event to the top stage as a command. A touch on a button (kind 2) of a list
     * moves the cursor to it (-117) and its release (-118) sends its event; any other button with
     * an event sends it on release, to the element that holds it and then to the stage.
     */
    public boolean handleDrop(Drawable source, int event, int data) {
        if (kind == 3 && event == -119 && count > 0 && items[cursor] instanceof ButtonPanel) {
            if (data == 1 || data == 2) {
                int from = cursor;
                CodeUtil.moveCursor(data == 1 ? -1 : 1, this);
                focusItem(from, cursor, this);
                return true;
            }
            if (data == 7) {
                return sendCommand(CodeUtil.panelAt(cursor, this).id);
            }
        }
        if (kind == 1 && event == -119 && (data == 1 || data == 2) && count > 0 && viewport != null) {
            // A text frame scrolls its text by a line.
            CodeUtil.moveCursor(data == 1 ? -1 : 1, this);
            return true;
        }
        boolean inList = parent != null && parent.parent instanceof ButtonPanel && ((ButtonPanel) parent.parent).kind == 3;
        if (kind == 2 && event == -118 && id != 0 && !inList) {
            // The element that holds the button takes its event first (a choice list's row sends
            // 4, ItemListScreen.handleDrop); what the element leaves goes to the stage.
            Drawable owner = parent;
            while (owner != null && !(owner instanceof Element)) {
                owner = owner.parent;
            }
            return owner != null && owner.handleDrop(this, id, data) || sendCommand(id);
        }
        if (kind == 2 && (event == -117 || event == -118) && inList) {
            ButtonPanel list = (ButtonPanel) parent.parent;
            if (event == -117) {
                int from = list.cursor;
                for (int i = 0; i < list.count; i++) {
                    if (list.items[i] == this) {
                        CodeUtil.setSelection(i, true, list);
                        focusItem(from, i, list);
                    }
                }
                return true;
            }
            return sendCommand(id);
        }
        return super.handleDrop(source, event, data);
    }

    /**
     * A scrolling box (kind 4) runs while scrollState is set (updateState): when its content
     * overflows it along its axis, the content moves by direction pixels a second, rests 350 ms at
     * each end and starts again.
     */
    public void onTick(int time, int delta) {
        if (kind != 4 || scrollState == 0 || content == null || scrollSpeed <= 0) {
            return;
        }
        int range = scrollAxis == 1 ? content.height - height : content.width - width;
        if (range <= 0) {
            return;
        }
        scrollIndex += delta;
        int moved = scrollIndex - 350;
        if (moved > range * 1000 / scrollSpeed + 350) {
            scrollIndex = 0;
            moved = 0;
        }
        short offset = (short) (moved <= 0 ? 0 : Math.min(range, moved * scrollSpeed / 1000));
        if (scrollAxis == 1) {
            offsetY = offset;
        } else {
            offsetX = offset;
        }
        CodeUtil.invalidate(this);
    }

    /**
     * The item under the cursor takes the focus and shows pressed; the one it leaves shows normal.
     */
    private static void focusItem(int from, int to, ButtonPanel list) {
        if (list.items[from] instanceof ButtonPanel) {
            CodeUtil.showPanel(false, CodeUtil.panelAt(from, list));
        }
        if (list.items[to] instanceof ButtonPanel) {
            CodeUtil.showPanel(true, CodeUtil.panelAt(to, list));
            CodeUtil.moveFocus(CodeUtil.panelAt(to, list));
        }
    }

    private static boolean sendCommand(int command) {
        BaseStage stage = CodeUtil.getStage(((GameScreen) CodeUtil.context.frame).view.resource);
        return stage != null && stage.runCommand(command);
    }

    public int counter;

    public short startX;

    public short startY;

    public int steps;

    public int stepsLeft;

    public boolean scrolling;
}
