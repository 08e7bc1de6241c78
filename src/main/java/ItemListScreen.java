/**
 * A list of up to ten slots with a movable selection. Input is acted on only while openState is 2,
 * and a committed choice moves it to 3.
 */
public class ItemListScreen extends PanelView {

    public ContainerSprite headerNode;
    public ContainerSprite bodyNode;
    public ButtonPanel[] slots;
    public ButtonPanel leftButton;
    public ButtonPanel rightButton;
    public short[] slotValues;
    public int selectedIndex;
    public Sprite upperPanel;
    public Sprite lowerPanel;
    public int itemCount;
    public Sprite scrollBar2;
    private ClipSource hintSprite;

    public ItemListScreen(int id) {
        super(id);
        slots = null;
        slotValues = null;
        // Both arrays hold ten entries; postResult reads slotValues at selectedIndex.
        slots = new ButtonPanel[10];
        slotValues = new short[10];
        scrollBar2 = new Sprite(1);
        upperPanel = new Sprite(0);
        lowerPanel = new Sprite(0);
        leftButton = new ButtonPanel(2);
        rightButton = new ButtonPanel(2);
        headerNode = new ContainerSprite();
        bodyNode = new ContainerSprite();
        CodeUtil.setTaskField(id, 0, 0, this);
        for(int slot = 0; slot < 10; ++slot) {
            this.slots[slot] = null;
            this.slotValues[slot] = 0;
        }

        // The header clips to its parent; the chain screenBounds → header → body → scrollBar2 is
        // built once here.
        this.headerNode.clipToParent = true;
        CodeUtil.attach(this.screenBounds, this.headerNode);
        CodeUtil.attach(this.headerNode, this.bodyNode);
        CodeUtil.attach(this.bodyNode, this.scrollBar2);
    }

    /**
     * Detaches each owned sprite before super.markDone. Every field is null-checked and then
     * cleared, so a second call skips them.
     */
    public void markDone() {
        this.slots = null;
        this.slotValues = null;
        if(this.upperPanel != null) {
            CodeUtil.attach((ContainerSprite)null, this.upperPanel);
            this.upperPanel = null;
        }

        if(this.lowerPanel != null) {
            CodeUtil.attach((ContainerSprite)null, this.lowerPanel);
            this.lowerPanel = null;
        }

        if(this.leftButton != null) {
            CodeUtil.attach((ContainerSprite)null, this.leftButton);
            // Also detaches the icon that layoutContent adds as the button's first child.
            if(CodeUtil.countItems(this.leftButton) > 0) {
                CodeUtil.attach((ContainerSprite)null, CodeUtil.getChildAt(0, this.leftButton));
            }

            this.leftButton = null;
        }

        if(this.rightButton != null) {
            CodeUtil.attach((ContainerSprite)null, this.rightButton);
            if(CodeUtil.countItems(this.rightButton) > 0) {
                CodeUtil.attach((ContainerSprite)null, CodeUtil.getChildAt(0, this.rightButton));
            }

            this.rightButton = null;
        }

        super.markDone();
    }

    public void onTick(int tick, int delta) {
        // While openState is 1, the state is refreshed once scrolling passes 318 with the body still
        // hidden.
        if(this.openState == 1 && this.animTime > 318 && !this.bodyNode.visible) {
            CodeUtil.refreshState(true, this);
        }

        super.onTick(tick, delta);
    }

    public final boolean onCommand(int command) {
        boolean handled = false;
        if(this.openState == 2) {
            if(command == 62) {
                this.onKeyPress(2);
                handled = true;
            }

            if(command == 61) {
                this.onKeyPress(1);
                handled = true;
            }

            // The value box (kind 1) closes on its done command, the right soft key.
            if(command == 2 && this.getKind() == 1) {
                this.startClosing();
                this.openState = 3;
                handled = true;
            }

            // A confirm is dropped once if a key arrived outside state 2. The flag is cleared
            // either way, so only one confirm is lost.
            if(command == -1) {
                if(!this.dirty) {
                    this.commitSelection();
                }

                this.dirty = false;
                handled = true;
            }

            // commands from 65 upward pick a slot directly
            if(command >= 65) {
                if(!this.dirty) {
                    // For example, command 67 selects slot 2.
                    this.selectedIndex = command - 65;
                    this.commitSelection();
                }

                this.dirty = false;
                handled = true;
            }
        }

        return handled;
    }

    public final boolean handleDrop(Drawable source, int event, int data) {
        boolean handled = false;
        switch(event) {
        // Event 4 from one of the first itemCount slots moves the selection there. The event is
        // reported handled even when no slot matches.
        case 4:
            for(int slot = 0; slot < this.itemCount; ++slot) {
                if(source == this.slots[slot]) {
                    this.selectedIndex = slot;
                    CodeUtil.layoutMenu(this);
                }
            }

            handled = true;
        }

        return handled || super.handleDrop(source, event, data);
    }

    public final void onTextSet(ByteString text) {
        // Each call replaces hintSprite with a newly created one. layoutContent and onOpened depend on
        // it existing.
        this.hintSprite = (ClipSource)CodeUtil.createElement(34, 1114146, 0, 0, ((GameScreen)CodeUtil.context.frame).elementPool);
        CodeUtil.attach(this.screenBounds, this.hintSprite);
        CodeUtil.setCursorText(text, (short)346, 2, this.hintSprite);
    }

    public final boolean onKeyPress(int event) {
        boolean handled = false;
        if(this.openState == 2) {
            int bound;
            int next;
            // move the selection, clamped to the range of items
            if(event == 1) {
                handled = true;
                // Moving up from index 0 stays at 0.
                bound = this.selectedIndex - 1;
                next = 0;
                if(bound > 0) {
                    next = bound;
                }

                this.selectedIndex = next;
            } else if(event == 2) {
                handled = true;
                // Moving down is capped at itemCount - 1. For example, with 5 items, index 4 stays
                // 4.
                bound = this.itemCount - 1;
                next = this.selectedIndex + 1;
                if(bound < next) {
                    next = bound;
                }

                this.selectedIndex = next;
            }

            if(handled) {
                CodeUtil.layoutMenu(this);
            }
        }

        // A key press outside state 2 sets dirty, so onCommand ignores the next confirm or
        // slot command.
        if(this.openState != 2) {
            this.dirty = true;
        }

        return handled;
    }

    public int getKind() {
        return 3;
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        boolean shown = this.isVisible();
        if(this.leftButton != null && this.rightButton != null) {
            // Group 9 while shown and 0 while hidden, matching the value set in layoutContent.
            this.leftButton.groupId = (byte)(shown?9:0);
            this.rightButton.groupId = (byte)(shown?9:0);
        }

        if(shown) {
            boolean soundOn;
            // Sound is on unless mode is 2, the same rule layoutContent applies.
            if(this.mode != 2) {
                soundOn = true;
            } else {
                soundOn = false;
            }

            CodeUtil.reloadSprites(soundOn);
        }

    }

    public final boolean isOpeningDone() {
        // Past the end counts only while the body node is visible.
        return super.isOpeningDone() && this.bodyNode.visible;
    }

    public final boolean tracksPresses() {
        return false;
    }

    public final void onRelease() {}

    public void layoutContent() {
        super.layoutContent();
        SpriteFrame frames = CodeUtil.uiFrames;
        ContainerSprite buttonRow = new ContainerSprite();
        Sprite icon;
        // The icon is added only when the button has no child, so repeated layoutContent calls do not
        // stack icons. The id values 61 and 62 match the commands that onCommand maps to
        // moving up and down.
        if(CodeUtil.countItems(this.leftButton) == 0) {
            icon = new Sprite(0);
            CodeUtil.setImage((ImageResource)CodeUtil.getResource(7, frames), icon);
            CodeUtil.setFrame(0, icon);
            CodeUtil.attach(this.leftButton, icon);
            CodeUtil.setSize(icon.width, icon.height, this.leftButton);
            CodeUtil.setActive(true, this.leftButton);
            this.leftButton.id = 61;
            this.leftButton.groupId = 9;
        }

        if(CodeUtil.countItems(this.rightButton) == 0) {
            icon = new Sprite(0);
            CodeUtil.setImage((ImageResource)CodeUtil.getResource(9, frames), icon);
            CodeUtil.setFrame(0, icon);
            CodeUtil.attach(this.rightButton, icon);
            CodeUtil.setSize(icon.width, icon.height, this.rightButton);
            CodeUtil.setActive(true, this.rightButton);
            this.rightButton.id = 62;
            this.rightButton.groupId = 9;
        }

        // The popup is created and laid out only once, then kept inactive until onOpened.
        if(this.popup == null) {
            this.popup = new SelectionPanel();
            CodeUtil.attach(this, this.popup);
            CodeUtil.layoutChoiceDialog(this, this.leftButton, this.rightButton, this.popup);
            CodeUtil.setActive(false, this.popup);
        }

        this.loadUiImage(this.mode == 2?22:21, 6);
        boolean soundOn;
        if(this.mode != 2) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        CodeUtil.reloadSprites(soundOn);
        CodeUtil.setImage((ImageResource)CodeUtil.getResource(5, frames), this.lowerPanel);
        CodeUtil.setFrame(0, this.lowerPanel);
        // Requires onTextSet to have run first, because hintSprite is used without a null check.
        CodeUtil.layoutRows(true, (short)128, this.mode == 2?4:3, this.hintSprite);
        CodeUtil.setPosition((short)0, (short)10, this.hintSprite);
        ContainerSprite bar = this.titlePlate;
        ImageResource baseFrame = this.getFont(0);
        short frameHeight = (short)CodeUtil.heightOf(baseFrame);
        ImageResource titleFrame;
        // a hint taller than two frame heights gets its own panel above the scroll bar
        if(this.hintSprite.height > (frameHeight << 1) - CodeUtil.getVersion(baseFrame)) {
            titleFrame = this.getTitleSprite();
            CodeUtil.attach(bar, this.upperPanel);
            CodeUtil.setActive(true, this.upperPanel);
            CodeUtil.setImage(titleFrame, this.upperPanel);
            CodeUtil.setFrame(3, this.upperPanel);
            CodeUtil.invalidate(this.upperPanel);
            CodeUtil.setSize((short)(200 + CodeUtil.frameValue(2, titleFrame) + CodeUtil.frameValue(0, titleFrame)), 
                             (short)(this.hintSprite.posY + this.hintSprite.height - 55 + 2), this.upperPanel);
            CodeUtil.setPosition((short)0, (short)55, this.upperPanel);
            // The scroll bar follows the upper panel's bottom edge (posY + height).
            CodeUtil.setSize(bar.width, (short)(this.upperPanel.posY + this.upperPanel.height), bar);
        } else {
            // A detached, inactive upper panel has its height excluded by measureWidth and
            // getPanelY.
            CodeUtil.attach((ContainerSprite)null, this.upperPanel);
            CodeUtil.setActive(false, this.upperPanel);
            CodeUtil.setSize(bar.width, (short)(CodeUtil.getChildAt(2, bar).height + CodeUtil.getChildAt(2, bar).posY), bar);
        }

        // The buttons move into the new row here. The row is attached to screenBounds only after
        // menu and header layout.
        CodeUtil.attach(buttonRow, this.leftButton);
        CodeUtil.attach(buttonRow, this.rightButton);
        CodeUtil.layoutMenu(this);
        CodeUtil.adjustTitleHeight(this.headerNode.height, this);
        CodeUtil.attach(this.screenBounds, this.lowerPanel);
        CodeUtil.attach(this.screenBounds, buttonRow);
        CodeUtil.setSize(this.screenBounds.width, this.leftButton.height, buttonRow);
        CodeUtil.setActive(false, buttonRow);
        CodeUtil.setPosition((short)0, (short)0, buttonRow);
        CodeUtil.layoutItemScreen(this);
        CodeUtil.refreshState(false, this);
        CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
    }

    public void close() {
        if(this.hintSprite != null) {
            this.hintSprite.close();
            this.hintSprite = null;
        }

        // Resetting the selection makes the next opening start at the first slot.
        this.selectedIndex = 0;
        super.close();
        CodeUtil.setValue(-1, -1, CodeUtil.getStoryState().stage.leftKey);
    }

    public void onOpened() {
        super.onOpened();
        // As the text entry does: while the list is open the left soft key is select (label 4),
        // sending the confirm (-1) that commits the selection.
        CodeUtil.setValue(4, -1, CodeUtil.getStoryState().stage.leftKey);
        CodeUtil.layoutItemScreen(this);
        // hintSprite must still be open here. Its clip is started at elapsed 0 and then
        // finished.
        ClipSource clip = this.hintSprite;
        CodeUtil.setActive(true, clip);
        clip.active = true;
        clip.elapsed = 0;
        CodeUtil.notifyChange(clip);
        CodeUtil.refreshClips(this.hintSprite);
        CodeUtil.setActive(true, this.popup);
    }

    /**
     * Setting openState to 3 makes onCommand and onKeyPress ignore further input.
     */
    public void commitSelection() {
        CodeUtil.clearAll(CodeUtil.getSaveSlot());
        CodeUtil.clearSpriteSlots(this);
        this.startClosing();
        this.openState = 3;
        CodeUtil.getSaveSlot().inputEnabled = true;
    }

    public final short measureWidth() {
        return (short)(this.getPanelY() + this.titlePlate.height - (this.upperPanel.visible?this.upperPanel.height:0) - (this.list == null?0:this.list.height) - 2);
    }

    public final ImageResource getTitleSprite() {
        return (ImageResource)CodeUtil.getResource(4, CodeUtil.uiFrames);
    }

    /**
     * For example, with header 40, title plate 20 and the upper panel hidden, available is
     * 13+40-20-2 = 31. With height 500 and panelHeight 20, limit is 441, capped to 433, so the
     * result is 433.
     */
    public final short getPanelY() {
        int available = 13;
        if(this.list != null) {
            available += this.list.height;
        }

        available -= this.titlePlate.height;
        available -= this.upperPanel.visible?this.upperPanel.height:0;
        available -= 2;
        // free height below the list, capped at 433
        int limit = this.height - 39 - this.panelHeight;
        short maxHeight = 433;
        limit = maxHeight < limit?maxHeight:limit;
        return (short)(limit > available?limit:available);
    }

    /**
     * Returns the bottom of the hint, never less than 55. For example, posY 10 with height 30
     * gives 55.
     */
    public final short getContentTop() {
        short minHeight = 55;
        int bottom = this.hintSprite.posY + this.hintSprite.height;
        minHeight = minHeight > bottom?minHeight:(short)bottom;
        return minHeight;
    }

    public final short getPadY() {
        return 12;
    }

    public final short getPadX() {
        return 48;
    }

    public final short getCursorX() {
        return 128;
    }

    public final void updateHint() {
        this.loadUiImage(this.getHintDataId(), 23);
    }

    public void startClosing() {
        super.startClosing();
        CodeUtil.refreshState(false, this);
        if(this.hintSprite != null) {
            CodeUtil.setActive(false, this.hintSprite);
        }

    }

    /**
     * Paired with layoutContent: sprite 23 is enabled there and disabled here.
     */
    public void postResult() {
        CodeUtil.processState((byte) 3, this.slotValues[this.selectedIndex], CodeUtil.getStoryState());
        CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
    }
}
