/**
 * Runs a menu of rows inside the animated popup frame, using four-entry arrays indexed by row.
 * layoutContent seeds optionIndex from the sound session and resource values, then layoutRows
 * sizes each child of root by its rowState. Keys, commands and drops move focusRow or step
 * optionIndex, then relayout and sync. Confirming stores lastChoice and starts closing, and close
 * hands lastChoice to renderer. rowViews, rowState and rowItem must be filled for every child of
 * root before loading, because layoutRows reads them per child.
 */
public abstract class SelectionScene extends BaseScene {
    /**
     * Holds one ButtonPanel per row. Its child count sets how many rows layoutRows, the focus keys
     * and handleDrop visit.
     */
    public ContainerSprite root;
    /**
     * optionCount is kept per row, but rowIndex is kept per item and read through rowItem; both hold
     * four entries.
     */
    public int[] optionCount;
    /**
     * Holds the current choice per item and is always read through rowItem. layoutContent seeds
     * entries 0 to 2.
     */
    public int[] optionIndex;
    /**
     * cells[r][i] is the text shown for row r when its item's choice is i, with three choices per
     * row.
     */
    public ByteString[][] cells;
    /**
     * The key handlers keep this between 0 and one less than root's child count.
     */
    private int focusRow;
    /**
     * savedOption0 to savedOption2 copy the seeded choices taken in layoutContent.
     */
    public int savedOption0;
    public int savedOption2;
    public int savedOption1;
    /**
     * Holds either a confirmed row's id from onKeyHeld or the confirm command from onCommand.
     * close passes it to renderer.
     */
    private int lastChoice;
    /**
     * When set, close ends the sound session and clears the flag.
     */
    public boolean needsReload;
    /**
     * Item index for each row, -1 until assigned. optionIndex is read through this array.
     */
    public int[] rowItem;
    /**
     * Row kind, -1 until assigned. 0 has a header with step arrows, 1 an icon and a label, and 2 a
     * wide button.
     */
    public int[] rowState;
    /**
     * Receives lastChoice in close, so it must be set before close runs.
     */
    public BaseStage renderer;
    public ButtonPanel[] rowViews = null;

    public SelectionScene(int sceneId) {
        super(sceneId);
        optionCount = null;
        optionIndex = null;
        cells = null;
        rowItem = new int[4];
        rowState = new int[4];
        root = new ContainerSprite();
        rowViews = new ButtonPanel[4];
        optionCount = new int[4];
        optionIndex = new int[4];
        ByteString[][] newCells = new ByteString[4][];
        for (int row = 0; row < 4; row++) {
            newCells[row] = new ByteString[3];
            for (int col = 0; col < 3; col++) {
                newCells[row][col] = new ByteString('\0');
            }
        }
        cells = newCells;
        needsReload = false;
        for (int row = 0; row < 4; row++) {
            rowViews[row] = null;
            optionCount[row] = 0;
            optionIndex[row] = 0;
            for (int col = 0; col < 3; col++) {
                ByteString cell = cells[row][col];
                CodeUtil.concatBytes(new ByteString(""), cell);
            }
            // The -1 entries mark rows with no item and no kind yet.
            rowItem[row] = -1;
            rowState[row] = -1;
        }
    }

    public final void onTick(int tick, int delta) {
        super.onTick(tick, delta);
        // Rows and title are hidden once when closing begins; root.visible is false after that, so
        // the branch does not repeat.
        if (openState == 3 && root.visible) {
            CodeUtil.setActive(false, root);
            CodeUtil.setActive(false, titleSprite);
        }
    }

    public final void close() {
        super.close();
        // super.close runs first, so openState is already 0 when renderer receives the result.
        renderer.setResult(lastChoice);
        if (needsReload) {
            CodeUtil.closeSession(((GameScreen) CodeUtil.context.frame).soundSession);
            needsReload = false;
        }
    }

    public final void markDone() {
        if (rowViews != null) {
            for (int i = 0; i < 4; i++) {
                if (rowViews[i] != null) {
                    CodeUtil.attach((ContainerSprite) null, rowViews[i]);
                    rowViews[i] = null;
                }
            }
            rowViews = null;
        }
        optionIndex = null;
        optionCount = null;
        if (cells != null) {
            for (int i = 0; i < 4; i++) {
                cells[i] = null;
            }
            cells = null;
        }
        super.markDone();
    }

    public final boolean onKeyPress(int key) {
        boolean changed = false;
        int focus = focusRow;
        // item is read before focus changes, so keys 3 and 4 step the item of the row that was
        // focused when the key came in.
        int item = rowItem[focus];
        if (key == 1 && focus != 0) {
            changed = true;
            int prev = focus - 1;
            int clamped = 0;
            // prev is at least 0 here because focus is nonzero, so the clamp leaves it unchanged.
            if (prev > 0) {
                clamped = prev;
            }
            focusRow = clamped;
        } else if (key == 2 && focus != CodeUtil.countItems(root) - 1) {
            changed = true;
            int last;
            int next;
            if ((last = CodeUtil.countItems(root) - 1) < (next = focus + 1)) {
                next = last;
            }
            focusRow = next;
        } else if (key == 3 && rowState[focus] == 0 && optionIndex[item] != 0) {
            // Header child 0 is the step-back arrow and child 1 the step-forward arrow.
            CodeUtil.showPanel(true, (ButtonPanel) CodeUtil.getChildAt(0, (ContainerSprite) CodeUtil.getChildAt(0, rowViews[focus])));
            optionIndex[item]--;
            changed = true;
        } else if (key == 4 && rowState[focus] == 0 && optionIndex[item] != optionCount[focus] - 1) {
            CodeUtil.showPanel(true, (ButtonPanel) CodeUtil.getChildAt(1, (ContainerSprite) CodeUtil.getChildAt(0, rowViews[focus])));
            optionIndex[item]++;
            changed = true;
        } else if (key == 5 && item == 3) {
            // Key 5 on the row holding item 3 sets frame 1 on child 3 of that row's header.
            // onKeyHeld later sets it back to frame 0.
            CodeUtil.setFrame(1, (Sprite) CodeUtil.getChildAt(3, (ContainerSprite) CodeUtil.getChildAt(0, rowViews[focus])));
            changed = true;
        }
        // Any handled key rebuilds the row layout and then syncs the selection state.
        if (changed) {
            layoutRows();
            CodeUtil.syncSelectionState(this);
        }
        return changed;
    }

    public final boolean onKeyHeld(int key) {
        boolean result = false;
        // For every row, the step arrows of state-0 rows are cleared, and the item-3 row's sprite
        // returns to frame 0.
        for (int i = 0; i < CodeUtil.countItems(root); i++) {
            if (rowState[i] == 0) {
                ContainerSprite box;
                CodeUtil.showPanel(false, (ButtonPanel) CodeUtil.getChildAt(0, box = (ContainerSprite) CodeUtil.getChildAt(0, rowViews[i])));
                CodeUtil.showPanel(false, (ButtonPanel) CodeUtil.getChildAt(1, box));
            } else if (rowItem[i] == 3) {
                CodeUtil.setFrame(0, (Sprite) CodeUtil.getChildAt(3, (ContainerSprite) CodeUtil.getChildAt(0, rowViews[i])));
            }
        }
        // Key 5 on a state 1 or 2 row confirms it. The row's id becomes lastChoice and the
        // closing animation starts.
        if (key == 5 && (rowState[focusRow] == 2 || rowState[focusRow] == 1)) {
            lastChoice = ((ButtonPanel) CodeUtil.getChildAt(focusRow, root)).id;
            startClosing();
            openState = 3;
            result = true;
        }
        return result;
    }

    public final boolean onCommand(int command) {
        int handled = 0;
        // Commands act only while openState is 2, the fully open state.
        if (openState == 2) {
            if (command >= 65) {
                // two commands per row: even steps back, odd steps forward
                int row = (command - 65) / 2;
                int decrement;
                if ((command - 65) % 2 == 0) {
                    decrement = 1;
                } else {
                    decrement = 0;
                }
                // Only rows in state 0 react to step commands, and stepping also moves focus to
                // that row.
                if (rowState[row] == 0) {
                    focusRow = row;
                    int item = rowItem[row];
                    if (decrement != 0) {
                        int[] indices = this.optionIndex;
                        int prevIdx = this.optionIndex[item] - 1;
                        int clamped = 0;
                        // The index never goes below 0, so a choice at 0 stays at 0.
                        if (prevIdx > 0) {
                            clamped = prevIdx;
                        }
                        indices[item] = clamped;
                    } else {
                        int[] indices = this.optionIndex;
                        int last;
                        int next;
                        // The index stops at optionCount[row] - 1: with optionCount 3, index 2 stays 2.
                        if ((last = optionCount[row] - 1) < (next = this.optionIndex[item] + 1)) {
                            next = last;
                        }
                        indices[item] = next;
                    }
                    layoutRows();
                    CodeUtil.syncSelectionState(this);
                }
            }
            // getConfirmCommand names the confirming command. It is checked even after a step command was
            // handled.
            if (command == getConfirmCommand()) {
                this.lastChoice = command;
                startClosing();
                openState = 3;
                handled = 1;
            }
        }
        boolean result;
        if (handled == 0 && !super.onCommand(command)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public final boolean handleDrop(Drawable target, int event, int data) {
        int consumed = 0;
        // Event 3 focuses the row whose view is the target. It is consumed even when no row
        // matches.
        if (event == 3) {
            for (int idx = 0; idx < CodeUtil.countItems(root); idx++) {
                if (target == CodeUtil.getChildAt(idx, root)) {
                    focusRow = idx;
                    layoutRows();
                    CodeUtil.syncSelectionState(this);
                }
            }
            consumed = 1;
        }
        boolean result;
        if (consumed == 0 && !super.handleDrop(target, event, data)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public final boolean isVisible() {
        // Because this always returns true, BaseScene.setVisible activates popup whenever the
        // scene is open and runs onShown on every call in state 2.
        return true;
    }

    public final void layoutContent() {
        super.layoutContent();
        CodeUtil.attach(screenBounds, root);
        int[] indices = this.optionIndex;
        int flag;
        // Option 0 is 1 while the sound session is running and 0 otherwise.
        if (((GameScreen) CodeUtil.context.frame).soundSession.running) {
            flag = 1;
        } else {
            flag = 0;
        }
        indices[0] = flag;
        savedOption0 = this.optionIndex[0];
        // Options 1 and 2 come from the screen's resources, and each is copied right after being
        // set.
        this.optionIndex[1] = ((GameScreen) CodeUtil.context.frame).resources.valueA;
        savedOption1 = this.optionIndex[1];
        this.optionIndex[2] = ((GameScreen) CodeUtil.context.frame).resources.valueB;
        this.savedOption2 = this.optionIndex[2];
        layoutRows();
        // Root stays hidden until onOpened shows it. The viewport height uses the root height that
        // layoutRows just set.
        CodeUtil.setActive(false, root);
        CodeUtil.adjustTitleHeight(root.height, this);
    }

    public final void layout(short newHeight) {
        super.layout(newHeight);
        Drawable box = screenBounds;
        // screenBounds is re-centred in the whole scene after every resize, which overrides the
        // getPanelY position set at the end of opening.
        CodeUtil.setPosition((short) ((width - box.width) / 2), (short) ((height - box.height) / 2), box);
    }

    /**
     * updateHint and updateTitle are overridden as empty, so layoutContent never calls loadUiImage
     * for this scene.
     */
    public final void updateHint() {
    }

    public final void updateTitle() {
    }

    public void startClosing() {
        super.startClosing();
    }

    public final void onOpened() {
        // Rows and title appear only once opening has finished.
        super.onOpened();
        CodeUtil.setActive(true, root);
        CodeUtil.setActive(true, titleSprite);
    }

    public final ImageResource getTitleSprite() {
        // getTitleSprite and getIconSprite use frame images 4 and 5 instead of the base class's 0
        // and 2.
        return (ImageResource) CodeUtil.getResource(4, CodeUtil.uiFrames);
    }

    public final ImageResource getIconSprite() {
        return (ImageResource) CodeUtil.getResource(5, CodeUtil.uiFrames);
    }

    public abstract int getConfirmCommand();

    public final short getContentTop() {
        // Adds the same 5 px that layoutRows adds when it places root.
        return (short) (super.getContentTop() + 5);
    }

    /**
     * Stacks the rows with 5 px gaps and 25 px side margins. Example: an framePanel width of 338
     * gives rowWidth 288 and halfWidth 144.
     */
    private void layoutRows() {
        short rootY = (short) (super.getContentTop() + 5);
        int y = 0;
        short rowWidth = (short) (framePanel.width - 50);
        for (int row = 0; row < CodeUtil.countItems(root); row++) {
            ButtonPanel view = rowViews[row];
            int state = rowState[row];
            ImageResource baseImage;
            // Every row reads icon 0's height for its sprites and text, and the focused row's text
            // takes icon 1.
            short imageHeight = (short) CodeUtil.heightOf(baseImage = CodeUtil.loadIcon(0));
            short halfWidth;
            short itemWidth = halfWidth = (short) (rowWidth / 2);
            // Rows are 40 high unless a state-1 label needs more.
            short rowHeight = 40;
            short xPos = halfWidth;
            int base = 0;
            ContainerSprite header = null;
            // State-0 rows hold their arrow header at child 0, which moves both boxes and later
            // children up by one index.
            if (state == 0) {
                base = 1;
                header = (ContainerSprite) CodeUtil.getChildAt(0, view);
                CodeUtil.setSize(rowWidth, header.height, header);
                CodeUtil.setPosition(header.posX, (short) ((40 - header.height) / 2), header);
            }
            int rightIdx = base + 1;
            ContainerSprite leftBox = (ContainerSprite) CodeUtil.getChildAt(base, view);
            boolean leftOn;
            // Only one of the two boxes shows: the right box on the focused row and the left box
            // on every other row.
            if (focusRow != row) {
                leftOn = true;
            } else {
                leftOn = false;
            }
            CodeUtil.setActive(leftOn, leftBox);
            int nextIdx = rightIdx + 1;
            ContainerSprite rightBox = (ContainerSprite) CodeUtil.getChildAt(rightIdx, view);
            boolean rightOn;
            if (focusRow == row) {
                rightOn = true;
            } else {
                rightOn = false;
            }
            CodeUtil.setActive(rightOn, rightBox);
            Drawable focusBox;
            if (focusRow == row) {
                focusBox = rightBox;
            } else {
                focusBox = leftBox;
            }
            if (state == 0) {
                Sprite leftSprite = (Sprite) CodeUtil.getChildAt(nextIdx++, view);
                CodeUtil.setSize(halfWidth, imageHeight, leftSprite);
                CodeUtil.setPosition(leftSprite.posX, (short) ((40 - imageHeight) / 2), leftSprite);
                // The text fits between the arrows. halfWidth 144 gives width 94 at x 169.
                itemWidth = (short) (halfWidth - 50);
                xPos = (short) (halfWidth + 25);
            } else if (state == 1) {
                int labelIdx = nextIdx + 1;
                Sprite icon = (Sprite) CodeUtil.getChildAt(nextIdx, view);
                nextIdx = labelIdx + 1;
                Drawable label;
                // The label height gets 12 px of padding, so a label 35 high makes the row 47.
                short labelHeight = (short) ((label = CodeUtil.getChildAt(labelIdx, view)).height + 12);
                if (40 < labelHeight) {
                    rowHeight = labelHeight;
                }
                CodeUtil.setSize(halfWidth, imageHeight, icon);
                CodeUtil.setPosition(icon.posX, (short) ((rowHeight - imageHeight) / 2), icon);
                CodeUtil.setPosition((short) (halfWidth + (halfWidth - label.width) / 2), (short) ((rowHeight - label.height) / 2), label);
                // Example: a label 60 wide gives itemWidth 106 at x 144 + (144 - 106)/2 = 163.
                itemWidth = (short) (46 + label.width);
                xPos = (short) (halfWidth + (halfWidth - itemWidth) / 2);
            } else if (state == 2) {
                // The button is two thirds of the row and centred: rowWidth 288 gives 192 at x 48,
                // with 10 extra px added above the row.
                itemWidth = (short) ((rowWidth << 1) / 3);
                xPos = (short) ((rowWidth - itemWidth) / 2);
                y += 10;
            }
            if (state == 0 || state == 2) {
                Sprite textSprite = (Sprite) CodeUtil.getChildAt(nextIdx, view);
                ImageResource rowImage = baseImage;
                if (focusRow == row) {
                    rowImage = CodeUtil.loadIcon(1);
                }
                CodeUtil.setImage(rowImage, textSprite);
                // The text comes from cells, selected by the row's item choice.
                CodeUtil.setText(new ByteString(cells[row][optionIndex[rowItem[row]]]), textSprite);
                CodeUtil.setSize(itemWidth, (short) CodeUtil.heightOf(rowImage), textSprite);
                CodeUtil.setPosition(xPos, (short) ((rowHeight - textSprite.height) / 2), textSprite);
            }
            CodeUtil.setSize(rowWidth, rowHeight, view);
            CodeUtil.setPosition(xPos, (short) 0, leftBox);
            CodeUtil.setSize(itemWidth, view.height, leftBox);
            CodeUtil.setPosition(xPos, (short) 0, rightBox);
            CodeUtil.setSize(itemWidth, view.height, rightBox);
            CodeUtil.setPosition((short) 0, (short) y, view);
            // y adds each row's height plus a 5 px gap, and it ends as the height of root.
            y += view.height + 5;
            // Each background nine-slice is built only on the first layout, while its box is still
            // empty.
            if (CodeUtil.countItems(leftBox) == 0) {
                CodeUtil.buildNineSlice(leftBox, CodeUtil.loadSprite(0), (short) 0, (short) 0, itemWidth, rowHeight);
            }
            if (CodeUtil.countItems(rightBox) == 0) {
                CodeUtil.buildNineSlice(rightBox, CodeUtil.loadSprite(1), (short) 0, (short) 0, itemWidth, rowHeight);
            }
            int item = rowItem[row];
            if (header != null) {
                Drawable headerIcon = CodeUtil.getChildAt(0, header);
                // The arrows sit against the visible box's left and right edges.
                CodeUtil.setPosition((short) (focusBox.posX - headerIcon.width), headerIcon.posY, headerIcon);
                boolean canDecrease;
                // The arrows are disabled at the ends of 0 to optionCount[row] - 1.
                if (optionIndex[item] != 0) {
                    canDecrease = true;
                } else {
                    canDecrease = false;
                }
                CodeUtil.setHighlight(canDecrease, (ButtonPanel) CodeUtil.getChildAt(0, header));
                Drawable nextIcon = CodeUtil.getChildAt(1, header);
                CodeUtil.setPosition((short) (focusBox.posX + focusBox.width), nextIcon.posY, nextIcon);
                boolean canIncrease;
                if (optionIndex[item] != optionCount[row] - 1) {
                    canIncrease = true;
                } else {
                    canIncrease = false;
                }
                CodeUtil.setHighlight(canIncrease, (ButtonPanel) CodeUtil.getChildAt(1, header));
            }
        }
        // Root height is the summed y, which layoutContent then uses for the viewport.
        CodeUtil.setSize(rowWidth, (short) y, root);
        CodeUtil.setPosition((short) 25, rootY, root);
    }
}
