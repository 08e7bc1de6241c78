import javax.microedition.lcdui.Display;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers for level panels, element pools, pawns, text drawing, input events and loading.
 * An instance is a store of script values, codes and texts, each in a SlotTable of its capacity;
 * load steps 2 and 3 read one back with readRecords.
 */
public final class CodeUtil {
    public int codeCapacity;
    public int textCapacity;
    public SlotTable codes;
    public SlotTable texts;

    public static GameContext context;
    public static GameMidlet midlet;
    public static GameView view;
    public static Camera gfx;
    public static Object lock = new Object();
    public static boolean dirty;
    public static GameScreen rootScreen;
    public static SpriteFrame uiFrames;
    // Type ids and their parents, walked until -1: only the font table (51) descends from 1.
    public static short[] kindParents = new short[52];
    static {
        for (int i = 0; i < kindParents.length; i++) {
            kindParents[i] = -1;
        }
        kindParents[51] = 1;
    }
    public static byte[] entrySlots;
    public static short[][] slotOffsets;
    public static byte[][] slotData;
    public static byte[] slotEntry;
    public static short[] entryCounts;
    public static byte[] entryFlags;
    public static short[][] entryDataSizes;
    public static String[] resourceFiles;
    public static String[] languageNames;
    public static short[] slotOffsetCapacity;
    public static short[] slotDataCapacity;
    public static byte[] header;
    public static byte[] shortBuffer = new byte[2];
    public static byte language;
    public static int storageMode;
    public static boolean forceReload;
    public static boolean gcBeforeLoad;
    public static char[] charmap;
    public static byte[] nibbleTable = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
    public static int channelCount = 16;
    public static int[] sortedIndex = new int[8];
    // The left soft key (13) reaches the stages as slot 5, and so does fire (7) until setMode
    // unbinds it (see AssetPreloader).
    public static int selectKey = 5;

    public CodeUtil(int codeCapacity, int textCapacity) {
        this.codeCapacity = codeCapacity;
        this.textCapacity = textCapacity;
    }

    public static void applyMode(byte mode, LevelPanel panel) {
        panel.mode = mode;

        int leftCount = symmetricLevel(panel.selected);
        int rightCount = symmetricLevel(panel.lastState);

        // The old group is cleared before a new empty one replaces it.
        if (panel.cellTrack != null) {
            releasePanel(panel.mode, panel);
        }

        panel.cellTrack = new ActorGroup();

        switch (mode) {
            case 0: {
                // Mode 0 counts from selected when it is set (not -1), otherwise from lastState.
                int size = (panel.selected != -1) ? leftCount : rightCount;
                for (int i = 0; i < size; i++) {
                    Sprite sprite = entryAt(i, panel);
                    PathSmoother path = new PathSmoother();
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[0];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < rightCount; i++) {
                    Sprite sprite = entryAt(i, panel);
                    PathSmoother path = new PathSmoother();
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[1];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
            case 2: {
                // Creates sprites from index rightCount - 1 down to leftCount. For rightCount 5
                // and leftCount 2 that gives 4, 3, 2, and nothing is created when rightCount <=
                // leftCount.
                for (int j = 0, size = rightCount - leftCount; j < size; j++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = entryAt(rightCount - j - 1, panel);
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[0];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
            case 3: {
                // Mirror of mode 2: from leftCount - 1 down to rightCount, using frameData[2].
                for (int k = 0, size = leftCount - rightCount; k < size; k++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = entryAt(leftCount - k - 1, panel);
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[2];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
            case 4: {
                for (int l = 0; l < leftCount; l++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = entryAt(leftCount - l - 1, panel);
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[2];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
            case 5: {
                for (int j = 0; j < rightCount; j++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = entryAt(rightCount - j - 1, panel);
                    // Each sprite takes lastState's level image before it is activated.
                    setImage(getPrimitiveType(panel.lastState, panel), sprite);
                    setActive(true, sprite);
                    setOwnerState(sprite, path.easingType, path);
                    updateScroll(7, path);
                    path.table = panel.frameData[0];
                    panel.cellTrack.addChild(path);
                }
                break;
            }
        }

        // The rebuilt group always starts at time 0 and inactive. Modes without a case leave it
        // empty.
        panel.cellTrack.elapsed = 0;
        notifyChange(panel.cellTrack);
        panel.cellTrack.paused = false;

        notifyChange(panel);
    }

    /**
     * Returns the element whose key matches (kind, a, b, c), reusing a slot when possible. It
     * tries a matching slot that is expired or in state 0 or 1, then the first empty slot, then
     * evicts the first expired slot, and else grows the pool.
     */
    public static Element createElement(int kind, int a, int b, int c, ItemPool pool) {
        int key = packInt(kind, a, b, c);
        int reused = -1;

        for (int i = 0; i < pool.capacity; i++) {
            if (pool.slots[i] == null || key != pool.slots[i].key) {
                continue;
            }

            if (CodeUtil.isDisposable(pool.slots[i])) {
                // promote may move the element, so it is read back through the returned index
                // rather than i.
                int index = CodeUtil.promote(i, pool);
                pool.slots[index].lifecycle = 5;
                pool.slots[index].showing = true;
                return pool.slots[index];
            }

            // A key match in any other state neither returns nor stops the scan, and later slots
            // are still checked.
            boolean active = pool.slots[i].lifecycle == 0 || pool.slots[i].lifecycle == 1;
            if (active) {
                int index = CodeUtil.promote(i, pool);
                pool.slots[index].setVisible(true);
                return pool.slots[index];
            }
        }

        for (int i = 0; i < pool.capacity; i++) {
            if (pool.slots[i] == null) {
                reused = i;
                break;
            }
        }

        // No free slot: drop the first expired element and shift the rest down.
        if (reused == -1) {
            for (int j = 0; j < pool.capacity; j++) {
                if (CodeUtil.isDisposable(pool.slots[j])) {
                    pool.slots[j].markDone();
                    pool.slots[j] = null;
                    pool.slots[j] = null;

                    int idx = j;
                    // Every later non-null slot moves down one place, and idx ends on the last
                    // slot moved, which is then cleared and reused. Example: [A, X expired, B, C]
                    // becomes [A, B, C, null] with reused = 3, so the new element lands at the
                    // end.
                    for (; j < pool.capacity - 1; j++) {
                        if (pool.slots[j + 1] != null) {
                            idx = j + 1;
                            pool.slots[j] = pool.slots[j + 1];
                        }
                    }
                    pool.slots[idx] = null;

                    reused = idx;
                    break;
                }
            }
        }

        // Nothing to evict either: the pool doubles, and the element takes the first new slot.
        if (reused == -1) {
            Element[] grown = new Element[pool.capacity * 2];
            System.arraycopy(pool.slots, 0, grown, 0, pool.capacity);
            pool.slots = grown;
            reused = pool.capacity;
            pool.capacity = grown.length;
        }

        // Only kind 9 uses b (as a short), and only kind 32 uses b and c. A kind without a case
        // leaves the slot null, and null is returned.
        switch (kind) {
            case 0:
                pool.slots[reused] = new PanelView(a);
                break;
            case 1:
                pool.slots[reused] = new DetailScreen(a);
                break;
            case 2:
                pool.slots[reused] = new StatusBar2(a);
                break;
            case 3:
                pool.slots[reused] = new ItemListScreen(a);
                break;
            case 4:
                pool.slots[reused] = new CounterTile(a);
                break;
            case 5:
                pool.slots[reused] = new Marker(a);
                break;
            case 6:
                pool.slots[reused] = new SimpleView(a);
                break;
            case 7:
                pool.slots[reused] = new TextEntryScreen(a);
                break;
            case 8:
                pool.slots[reused] = new CardStack(a);
                break;
            case 9:
                pool.slots[reused] = new ActionButton(a, (short) b);
                break;
            case 10:
                pool.slots[reused] = new Toggle(a);
                break;
            case 14:
                pool.slots[reused] = new TitleScreen(a);
                break;
            case 15:
                pool.slots[reused] = new CountdownScreen(a);
                break;
            case 16:
                pool.slots[reused] = new Bomb(a);
                break;
            case 19:
                pool.slots[reused] = new ResultScreen(a);
                break;
            case 21:
                pool.slots[reused] = new Dialog(a);
                break;
            case 24:
                pool.slots[reused] = new SpecialScreen(a);
                break;
            case 25:
                pool.slots[reused] = new ConfirmScreen(a);
                break;
            case 27:
                pool.slots[reused] = new MenuScreen3(a);
                break;
            case 28:
                pool.slots[reused] = new NoticeScreen(a);
                break;
            case 29:
                pool.slots[reused] = new StatusBar(a);
                break;
            case 31:
                pool.slots[reused] = new ItemListScreen2(a);
                break;
            case 32:
                pool.slots[reused] = new SplitScreen(a, b, c);
                break;
            case 33:
                pool.slots[reused] = new LevelPanel(a);
                break;
            case 34:
                pool.slots[reused] = new ClipSource(a);
                break;
            case 35:
                pool.slots[reused] = new CombatUnit();
                break;
            case 36:
                pool.slots[reused] = new PuzzleLevel();
                break;
        }
        if (pool.slots[reused] != null) {
            pool.slots[reused].key = key;
        }

        return pool.slots[reused];
    }

    public static void disposePawn(Pawn pawn) {
        switch (pawn.kind) {
            case 1: {
                CodeUtil.detach(pawn);
                if (containsNode(pawn, getSaveSlot())) {
                    getSaveSlot().listeners.items.removeElement(pawn);
                }

                ClassRef ref = loadNode(360459, (short) 19, 0, CodeUtil.getLibrary());
                ContainerSprite target = (ContainerSprite) CodeUtil.getResource(0, ref.table);
                // Children move one at a time as child 0 until the pawn holds none, so the loop
                // ends only if each attach takes that child out of the pawn.
                while (countItems(pawn) > 0) {
                    CodeUtil.attach(target, getChildAt(0, pawn));
                }

                // The ref is released only after every child has moved into its element.
                releaseHandle(ref);
                CodeUtil.attach((ContainerSprite) null, pawn);
                pawn.slots = null;
                pawn.enabled2 = null;
                break;
            }
            case 2: {
                if (pawn.buttonA2 != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.buttonA2);
                    pawn.buttonA2 = null;
                }
                if (pawn.buttonB2 != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.buttonB2);
                    pawn.buttonB2 = null;
                }
                if (pawn.buttonC != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.buttonC);
                    pawn.buttonC = null;
                }
                if (pawn.target != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.target);
                    pawn.target = null;
                }

                // The motion is stopped before its endpoints are dropped and the change is
                // reported.
                if (pawn.state != null) {
                    CodeUtil.clearGroup(pawn.state);
                    if (pawn.animation != null) {
                        pawn.animation = null;
                    }
                    if (pawn.frames != null) {
                        pawn.frames = null;
                    }
                    detach(pawn.state);
                    pawn.state = null;
                }

                CodeUtil.attach((ContainerSprite) null, pawn);
                detach(pawn);
                break;
            }
            case 3: {
                // Children are disposed recursively first, so their parts come off before this
                // pawn's own.
                if (pawn.leftPanel != null) {
                    disposePawn(pawn.leftPanel);
                    pawn.leftPanel = null;
                }
                if (pawn.rightPanel != null) {
                    disposePawn(pawn.rightPanel);
                    pawn.rightPanel = null;
                }

                if (pawn.buttonA2 != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.buttonA2);
                    pawn.buttonA2 = null;
                }

                if (pawn.chain != null) {
                    CodeUtil.attach((ContainerSprite) null, pawn.chain);
                    // Only the holder's first child is detached.
                    if (countItems(pawn.chain) > 0) {
                        CodeUtil.attach((ContainerSprite) null, getChildAt(0, pawn.chain));
                    }
                    pawn.chain = null;
                }

                if (pawn.state != null) {
                    CodeUtil.clearGroup(pawn.state);
                    if (pawn.animation != null) {
                        pawn.animation = null;
                    }
                    if (pawn.frames != null) {
                        pawn.frames = null;
                    }
                    detach(pawn.state);
                    pawn.state = null;
                }

                CodeUtil.attach((ContainerSprite) null, pawn);
                detach(pawn);
                break;
            }
            case 4: {
                if (pawn.state != null) {
                    CodeUtil.clearGroup(pawn.state);
                    if (pawn.animation != null) {
                        pawn.animation = null;
                    }
                    if (pawn.frames != null) {
                        pawn.frames = null;
                    }
                    detach(pawn.state);
                    pawn.state = null;
                }

                CodeUtil.attach((ContainerSprite) null, pawn);
                break;
            }
            case 6: {
                // The scene (the word view, element 6) is cancelled only while an element 6 is in
                // the pool, but the reference is dropped either way.
                if (findEntry(6, ((GameScreen) CodeUtil.context.frame).elementPool) != null && pawn.layout != null) {
                    pawn.layout.startClosing();
                }
                pawn.layout = null;

                // Items are cleared only when both arrays and the entry are all set.
                if (pawn.itemsA != null && pawn.itemsB != null && pawn.handler != null) {
                    CodeUtil.clearItems(pawn);
                }
                if (pawn.label != null) {
                    pawn.label = null;
                }

                CodeUtil.attach((ContainerSprite) null, pawn);
                break;
            }
            // Kind 5 and any unlisted kind end here. Children go to element 0 of the pawn's own
            // ref before that ref is released.
            default: {
                ContainerSprite target = (ContainerSprite) CodeUtil.getResource(0, pawn.context.table);
                while (countItems(pawn) > 0) {
                    CodeUtil.attach(target, getChildAt(0, pawn));
                }
                CodeUtil.attach((ContainerSprite) null, pawn);
                pawn.active = false;
                releaseHandle(pawn.context);
                detach(pawn);
                break;
            }
        }
    }

    public static void advanceUnit(CombatUnit unit) {
        // A negative round means none has run yet, so nothing is detached or finished.
        if (unit.step >= 0) {
            Pawn pawn = unit.letterBoard;
            CodeUtil.attach((ContainerSprite) null, pawn);
            if (pawn.layout != null) {
                BaseScene scene = pawn.layout;
                scene.startClosing();
                scene.openState = 3;
                pawn.layout = null;
            }
        }

        unit.step++;
        CodeUtil.detach(unit.letterBoard);
        // The last round's end marked every slot taken (lockSlots) until the tray is cleared.
        clearSlots(unit.tray);

        int index = unit.step;
        // Past the last entry the index is drawn at random instead of taken from the round.
        // The unit reads its round as slots[step] (CombatUnit), so the drawn index becomes the step.
        if (unit.step > unit.count - 1) {
            index = randomBelow(unit.count - 1);
            unit.step = index;
        }

        TextEntry entry = unit.entries[index];
        int size = lengthOfZeroTerminated(entry.pattern.bytes);
        // The two arrays share nine places: the layout's cells go to the primary array and the
        // rest to the secondary. A size above 9 gives a negative length and throws.
        ShopItemSprite[] itemsA = new ShopItemSprite[size];
        ShopItemSprite[] itemsB = new ShopItemSprite[9 - size];

        Drawable root = unit;
        Pawn dest = unit.letterBoard;
        // The previous items are cleared before the new arrays replace them.
        if (dest.itemsA != null && dest.itemsB != null) {
            CodeUtil.clearItems(dest);
        }

        dest.handler = entry;
        dest.itemsA = itemsA;
        dest.itemsB = itemsB;
        dest.selected = 0;

        ByteString buffer = dest.label;
        assignText(toByteString("\0"), buffer);

        int patternLength = lengthOfZeroTerminated(dest.handler.pattern.bytes);
        setBounds((short) 0, (short) 0, root.width, root.height, dest);
        CodeUtil.attach(dest.chain, dest);

        int count = 0;
        IndexQueue slotOrder = new IndexQueue(9);
        boolean fixedOrder = ((GameScreen) CodeUtil.context.frame).resources.enabled;

        // Queue indices 8..0; with fixedOrder set, 7 is moved to just before 0.
        for (int i = 8; i >= 0; i--) {
            if (i == 7 && fixedOrder) {
                continue;
            }
            if (i == 0 && fixedOrder) {
                pushQueue(7, slotOrder);
            }
            pushQueue(i, slotOrder);
        }

        if (!fixedOrder) {
            shuffle(slotOrder);
        }

        // patternLength equals size because dest.handler was just set to entry, so the indices stay inside
        // itemsA. Each item gets its own copy of the path buffer, and itemsB stays
        // all null here.
        for (int i = 0; i < patternLength; i++) {
            ByteString copyA = new ByteString(substringBytes(count, 1, dest.handler.pattern));
            ByteString copyB = new ByteString(copyA);

            dest.itemsA[count] = new ShopItemSprite(loadIcon(0), copyB, (short) dequeue(slotOrder));
            count++;
        }

        unit.promptTimer = 0;
        unit.flightTimer = 0;
        unit.resumeTimer = 0;
        unit.exitTimer = 0;
        unit.roundTimeLeft = 0;
        unit.lettersTaken = 0;
        unit.bonusLost = false;
        // The layout needs at least one cell.
        unit.nextLetter = entry.pattern.bytes[0];

        TutorialStage stage = getStoryState().stage;
        ActionBuilder actionBuilder = stage.stageController;
        actionBuilder.current = null;
        actionBuilder.previous = null;
        actionBuilder.index = -1;
        actionBuilder.locked = false;

        // Automatic units start their controller in phase 1. Other units wait in phase 8 on the
        // prompt, which shows the prepared title.
        if (unit.hasTutorial()) {
            unit.tutorialStep = 1;
            unit.overlay.setup(unit, unit.tutorialIntroText);
        } else {
            unit.tutorialStep = 8;
            ByteString display = new ByteString(entry.text);
            wrapInTag(display, entry.pattern, 0, true);
            unit.wordPrompt.lifecycle = 5;
            unit.wordPrompt.showing = true;
            unit.wordPrompt.setup(unit, display);
        }

        // Both states are set after either branch.
        stage.state = 1;
        unit.state = 2;
    }

    /**
     * Draws in order underlay, glyphs, overlay, strike, so the bars sit on top of the text. Length
     * 0 draws only the bars, and a negative length runs from start to the zero terminator.
     */
    public static void drawRun(Camera camera, ByteString text, short x, short y, short w, int start, int length, ImageResource image) {
        if (image.firstLayer != null) {
            // The underlay height is header[1] - header[2] of the font metrics.
            setBounds(x, y, w, (short) (image.fontTable.header[1] - image.fontTable.header[2]), image.firstLayer);
            image.firstLayer.paint(camera);
        }

        LookupTable table = image.fontTable;
        ImageResource head = image.glyphSheet;

        short cursorX = x;
        int remaining = length;

        if (length != 0) {
            if (length < 0) {
                remaining = lengthOfZeroTerminated(text.bytes) - start;
            }

            int pos = start;
            boolean first = true;

            // Fonts with more than three parameters carry kerning pairs.
            if (table.header[0] > 3) {
                byte cur = text.bytes[pos++];
                // glyphCode gets a flag that is true only for the final character of the run.
                boolean atEnd = (remaining == 1);
                byte code = CodeUtil.glyphCode(cur, atEnd);

                // Each glyph is drawn only once the next character is known, so the kerning offset
                // for the pair (prev, code) is added right after prev. The final character is
                // drawn after the loop. For "AV", A is drawn, the cursor moves by the A-V pair
                // offset, then V is drawn.
                while (remaining > 1) {
                    byte prev = code;
                    byte nextChar = text.bytes[pos++];
                    atEnd = (remaining == 2);
                    code = CodeUtil.glyphCode(nextChar, atEnd);

                    if (prev != 0) {
                        int idx = CodeUtil.glyphIndex(prev, table);
                        // Index 255 means the character has no glyph. Nothing is drawn, the cursor
                        // does not move and no kerning offset is added.
                        if (idx != 255) {
                            cursorX = drawGlyph(head, camera, idx, cursorX, y, first);
                            first = false;

                            int pairIndex = findIndexByKey(prev, code, table);
                            if (pairIndex != -1) {
                                cursorX += table.extra[pairIndex][1];
                            }
                        }
                    }

                    remaining--;
                }

                if (code != 0) {
                    int idx = CodeUtil.glyphIndex(code, table);
                    if (idx != 255) {
                        drawGlyph(head, camera, idx, cursorX, y, first);
                    }
                }
            } else {
                do {
                    boolean last = (remaining == 1);
                    byte code = CodeUtil.glyphCode(text.bytes[pos++], last);
                    if (code != 0) {
                        int idx = CodeUtil.glyphIndex(code, table);
                        if (idx != 255) {
                            cursorX = drawGlyph(head, camera, idx, cursorX, y, first);
                            first = false;
                        }
                    }
                } while (--remaining > 0);
            }
        }

        if (image.secondLayer != null) {
            setBounds(x, (short) (y + image.secondLayerY), w, image.secondLayerHeight, image.secondLayer);
            image.secondLayer.paint(camera);
        }

        if (image.thirdLayer != null) {
            setBounds(x, (short) (y + image.thirdLayerY), w, image.thirdLayerHeight, image.thirdLayer);
            image.thirdLayer.paint(camera);
        }
    }

    public static void recordEvent(short kind, short a, short b, GameMidlet midlet) {
        // While suspended or closing, only kind 6 gets through. Every other kind is dropped before
        // any side effect.
        if (midlet.backgrounded || midlet.destroyed) {
            if (kind != 6) {
                return;
            }
        }

        switch (kind) {
            case 5:
                // Kind 5 saves the current mute state in wasMuted before muting. It also discards
                // pending events under the same lock that guards the queue.
                midlet.backgrounded = true;
                CodeUtil.getSoundSystem();
                midlet.muted = CodeUtil.getSoundSystem().muted;
                CodeUtil.getSoundSystem();
                CodeUtil.getSoundSystem();
                CodeUtil.getSoundSystem().muted = true;
                applySettings(CodeUtil.getSoundSystem());
                // The settings state is created on first use.
                if (CodeUtil.context.settings == null) {
                    CodeUtil.context.settings = new GameState(6);
                }
                GameState state = CodeUtil.context.settings;
                if (state.vibrationEnabled) {
                    // In MIDP, vibrate(0) switches the vibrator off.
                    Display.getDisplay(CodeUtil.context.midlet).vibrate(0);
                    System.currentTimeMillis();
                }
                synchronized (midlet.commandQueue) {
                    midlet.queueCount = 0;
                }
                break;
            case 6:
                // The mute state saved by kind 5 comes back.
                CodeUtil.getSoundSystem();
                CodeUtil.getSoundSystem();
                CodeUtil.getSoundSystem().muted = midlet.muted;
                break;
        }

        boolean allowed = true;
        synchronized (midlet.commandQueue) {
            switch (kind) {
                // Ordinary kinds stop at 6 queued events, and kinds 1 and 9 stop at 5. Kinds 5 and
                // 6 may fill up to 8, so they still fit when the queue is busy, and the events
                // array must hold at least 8 entries.
                case 1:
                case 9:
                    allowed = midlet.queueCount < 5;
                    break;
                case 5:
                case 6:
                    allowed = midlet.queueCount < 8;
                    break;
                default:
                    allowed = midlet.queueCount < 6;
                    break;
            }

            if (allowed) {
                // kind, a and b go into the upper three 16-bit fields of one long.
                long value = 0;
                value |= (long) kind << 48;
                // Shorts are sign-extended when widened, so a and b are masked to their own 16-bit
                // field. For a = -1, (long) a << 32 is 0xFFFFFFFF00000000 and the mask keeps
                // 0x0000FFFF00000000. kind needs no mask because its sign bits shift out past bit
                // 63.
                value |= (long) a << 32 & 0x0000ffff00000000L;
                value |= (long) b << 16 & 0x00000000ffff0000L;
                midlet.commandQueue[midlet.queueCount++] = value;
            }
        }
    }

    public static void runLoadStep(int step, AssetLoader loader) {
        IndexQueue queue = loader.bundles[0];

        switch (step) {
            case 0: {
                Options block = ((GameScreen) CodeUtil.context.frame).resources;
                ResourceReader reader = setTableEntry(0, 0, queue);
                // Fields are read in a fixed order, and unused values are still read to advance
                // the stream, so the order must match what was written. The two flags can only set
                // the block fields, never clear them.
                if (reader.enabled) {
                    boolean flagA = readBoolean(reader);
                    CodeUtil.readShort(reader);
                    readByte(reader);
                    readBoolean(reader);
                    CodeUtil.readShort(reader);
                    CodeUtil.readShort(reader);
                    readBoolean(reader);
                    byte valueA = readByte(reader);
                    readInt(reader);
                    readInt(reader);
                    readInt(reader);
                    byte valueB = readByte(reader);
                    boolean flagB = readBoolean(reader);
                    boolean flagC = readBoolean(reader);
                    if (flagB) {
                        block.tileTutorialSeen = true;
                    }
                    if (flagC) {
                        block.letterTutorialSeen = true;
                    }
                    GameSession session = getHeap();
                    block.valueB = valueB;
                    setActive(flagA, session);
                    block.valueA = valueA;
                    return;
                }
                break;
            }
            case 1: {
                Options options = ((GameScreen) CodeUtil.context.frame).resources;
                ResourceReader reader = setTableEntry(1, 0, queue);
                if (reader.enabled) {
                    // Always exactly 100 records of int index plus short value. Index -1 marks an
                    // empty record and is skipped.
                    for (int i = 0; i < 100; i++) {
                        int index = readInt(reader);
                        short value = CodeUtil.readShort(reader);
                        if (index != -1) {
                            setValue(index, value, options.pool);
                        }
                    }
                }
                break;
            }
            case 2: {
                ObjectState state = getStoryState();
                ResourceReader reader = setTableEntry(2, 0, queue);
                if (reader.enabled) {
                    state.chapter = CodeUtil.readShort(reader);
                    state.scene = CodeUtil.readShort(reader);
                    state.savedChapter = CodeUtil.readShort(reader);
                    for (int i = 0; i < 5; i++) {
                        state.scriptStack[i] = CodeUtil.readShort(reader);
                    }
                    state.stackDepth = CodeUtil.readShort(reader);
                    readRecords(reader, state.store);
                }
                // visible is cleared even when nothing could be read.
                state.visible = false;
                break;
            }
            case 3: {
                CodeUtil table = ((GameScreen) CodeUtil.context.frame).mixer;
                readRecords(setTableEntry(3, 0, queue), table);
                break;
            }
        }
    }

    /**
     * Draws count characters starting at from, across runs that each have their own font. Returns
     * the run index where drawing stopped.
     */
    public static int drawSegments(Camera camera, ByteString text, int from, int count, short x, short y, short w, int start, int index, short offset, Sprite sprite) {
        int cursor = from;
        int pos = index;
        int end = from + count;

        ImageResource image = sprite.images[sprite.runFonts[index]];

        short drawX = (short) (x + alignOffset(sprite.state, w, offset));
        boolean first = true;

        while (cursor < end) {
            // span is the number of characters left in the current run, measured from start and
            // clipped at end.
            int span = sprite.runStarts[pos + 1] - start;
            if (span > 0) {
                // shift lines this run's baseline up with the base font's baseline.
                int shift = baselineOf(sprite.font.fontTable) - baselineOf(image.fontTable);
                if (cursor + span > end) {
                    span = end - cursor;
                }

                short width = (short) measureText(text, cursor, span, cursor + span >= end, first, image);
                short adjust = 0;

                if (!first) {
                    byte cur = text.bytes[cursor];
                    boolean lastChar = (cursor == end - 1);
                    LookupTable table = image.fontTable;
                    ImageResource head = image.glyphSheet;

                    if (table.typeId != 2) {
                        short[] glyphData = head.frames;
                        int idx = CodeUtil.glyphIndex(CodeUtil.glyphCode(cur, lastChar), table);
                        // glyphData holds eight shorts per glyph. Field 4 of the segment's first
                        // glyph trims the clip width, and the first segment and type-2 tables get
                        // no trim.
                        adjust = (idx == 255) ? 0 : glyphData[(idx << 3) + 4];
                    }
                }

                drawText(text, drawX, (short) (y + shift), width, image.fontTable.header[1], image, sprite.state, cursor, span, (short) (width - adjust), camera);
                drawX += width;
                first = false;
                cursor += span;
            }

            if (cursor >= end) {
                continue;
            }

            // The next run begins, and its start becomes the point its span is measured from.
            start = sprite.runStarts[++pos];
            image = sprite.images[sprite.runFonts[pos]];
        }

        return pos;
    }

    public static void buildRowViews(MenuScreen2 screen) {
        ConfigState state = screen.current;
        ImageResource[] rows = state.images;

        // images holds two banks of the same length. The first bank is always drawn, and the
        // second, at half the length + selection, may be null.
        ImageResource row = rows[0 + screen.selection];
        short rowWidth = row.imageWidth;
        short rowHeight = row.imageHeight;

        CodeUtil.attach(screen.container, screen.rowView);
        // Centred in the bounds width less 46: 240-wide bounds and a 100-wide row give x = 47.
        setPosition((short) ((screen.screenBounds.width - 46 - rowWidth) / 2), (short) 0, screen.rowView);
        setSize(rowWidth, rowHeight, screen.rowView);
        setActive(true, screen.rowView);

        Sprite spriteA = new Sprite(2);
        ConfigState baseState = screen.current;
        ImageResource[] baseImages = baseState.images;

        setImage(baseImages[0 + screen.selection], spriteA);
        CodeUtil.attach(screen.rowView, spriteA);

        ConfigState overlayState = screen.current;
        ImageResource second = overlayState.images[overlayState.images.length / 2 + screen.selection];
        if (second != null) {
            Sprite spriteB = new Sprite(2);
            setPosition(screen.current.shortsA[screen.selection], screen.current.shortsB[screen.selection], spriteB);
            setImage(second, spriteB);
            CodeUtil.attach(screen.rowView, spriteB);

            ContainerSprite container = spriteB.parent;
            // The image over the first one is linked again only when the row holds more than one
            // child.
            if (container.firstChild != container.lastChild) {
                CodeUtil.attach(container, spriteB);
                CodeUtil.invalidate(spriteB);
            }

            CodeUtil.invalidate(spriteB);
        }
    }

    public static void drawFrame(int index, Camera cam, short x, short y, short anchor, short transform, boolean flipX,
            boolean flipY, boolean rotated, boolean transposed, ImageResource tex) {
        // flipX alone gives 0x20000, flipY alone 0x10000, and both give 0x30000.
        int flipBits;
        if (!flipX) {
            if (flipY) {
                flipBits = 65536;
            } else {
                flipBits = 0;
            }
        } else if (flipY) {
            flipBits = 196608;
        } else {
            flipBits = 131072;
        }
        int baseFlags = 0xff | flipBits;
        int rotation = 0;
        if (rotated) {
            rotation = 524288;
        }
        if (transposed) {
            rotation |= 0x100000;
        }
        int flags = baseFlags & ~0x180000 | rotation;
        // each frame takes eight entries in the frame table
        int p = index << 3;
        // Entries 0 and 1 are the source x and y, 2 and 3 the region size, 4 and 5 the offset
        // inside the frame, and 6 and 7 the frame size.
        short[] pixels = tex.frames;
        short px0;
        if (flipX) {
            // Mirroring moves the offset to the other side of the frame box. Frame width 32,
            // offset 4 and image width 20 give x + 8 instead of x + 4.
            px0 = (short) (x + pixels[p + 6] - pixels[p + 4] - pixels[p + 2]);
        } else {
            px0 = (short) (x + pixels[p + 4]);
        }
        short py0;
        if (flipY) {
            py0 = (short) (y + pixels[p + 7] - pixels[p + 5] - pixels[p + 3]);
        } else {
            py0 = (short) (y + pixels[p + 5]);
        }
        // Unstretched regions go straight to draw. Otherwise repeatRegion gets the offsets relative
        // to x and y and repeats the region.
        if (!rotated && !transposed) {
            draw(tex.sheet, px0, py0, pixels[p], pixels[p + 1], pixels[p + 2], pixels[p + 3], flags, cam);
            return;
        }
        repeatRegion(tex.sheet, (short) (px0 - x), (short) (py0 - y), pixels[p], pixels[p + 1],
                pixels[p + 2], pixels[p + 3], x, y, anchor, transform, flags, cam);
    }

    public static void draw(ImageResource tex, short x, short y, short srcX, short srcY, short width, short height,
            int flags, Camera cam) {
        short dx = (short) (x + cam.offsetX);
        short dy = (short) (y + cam.offsetY);
        int flagBase;
        // Any mode with bit 0x40000 set draws the region with width and height exchanged on
        // screen.
        boolean swapAxes = (flagBase = flags & 0x70000) == 327680 || flagBase == 393216 || flagBase == 458752
                || flagBase == 262144;
        short left;
        short top;
        short w;
        short h;
        if (swapAxes) {
            left = dx;
            top = dy;
            w = height;
            h = width;
        } else {
            left = dx;
            top = dy;
            w = width;
            h = height;
        }
        // A set dirty flag means the caller found the whole area inside the clip rectangle, so
        // clipping is skipped.
        if (!cam.insideClip) {
            short clipX = cam.clipX;
            short clipY = cam.clipY;
            int cx2 = clipX + cam.clipWidth;
            int x2 = dx + w;
            int cy2 = clipY + cam.clipHeight;
            int y2 = top + h;
            // Intersects the screen rectangle with the clip rectangle. w or h can end at zero or
            // below, and then nothing is drawn.
            if (clipX > dx) {
                left = clipX;
            }
            if (clipY > top) {
                top = clipY;
            }
            if (cx2 < x2) {
                x2 = cx2;
            }
            if (cy2 < y2) {
                y2 = cy2;
            }
            w = (short) (x2 - left);
            h = (short) (y2 - top);
        }
        if (w > 0 && h > 0) {
            int mode;
            // Horizontal reflection is mode 0x20000 or 0x30000.
            boolean reflectX = (mode = flags & 0x70000) == 196608 || mode == 131072;
            boolean reflectY = CodeUtil.isVerticalFlip(flags);
            int sx;
            int sy;
            // With swapped axes, the source x range follows the vertical trim and the source y
            // range follows the horizontal trim.
            if (swapAxes) {
                if (reflectX) {
                    // When reflected, pixels trimmed on one screen side come from the opposite end
                    // of the source. Example: width 10 at dx 0 with the clip starting at 3 leaves
                    // left 3 and w 7. Unreflected sx is srcX + 3; reflected sx is srcX + 0.
                    sx = srcX + (dy + width - (top + h));
                } else {
                    sx = srcX + (top - dy);
                }
                if (reflectY) {
                    sy = srcY + (dx + height - (left + w));
                } else {
                    sy = srcY + (left - dx);
                }
            } else {
                if (reflectX) {
                    sx = srcX + (dx + width - (left + w));
                } else {
                    sx = srcX + (left - dx);
                }
                if (reflectY) {
                    sy = srcY + (dy + height - (top + h));
                } else {
                    sy = srcY + (top - dy);
                }
            }
            CodeUtil.drawRegion(tex, left, top, sx, sy, w, h, flags, cam);
        }
    }

    public static int measureText(ByteString text, int start, int length, boolean bold, boolean isFirst, ImageResource face) {
        int width;
        if (length == 0) {
            width = 0;
        } else {
            LookupTable font = face.fontTable;
            ImageResource caps = face.glyphSheet;
            int len = length;
            int totalWidth = 0;
            // A negative length measures from start up to the zero terminator.
            if (length < 0) {
                len = lengthOfZeroTerminated(text.bytes) - start;
            }
            if (len > 0) {
                // skip trailing terminators, line breaks and characters without a glyph
                byte last;
                while (((last = text.bytes[start + len - 1]) == -1 || last == 10 || CodeUtil.glyphIndex(last, font) == 255)
                        && --len > 0) {}
                // If every character is trimmed, len reaches 0, but the first character is still
                // measured by the final charWidth call.
                int pos = start + 1;
                byte next = text.bytes[start];
                while (len-- > 1) {
                    byte current = next;
                    next = text.bytes[pos++];
                    totalWidth += CodeUtil.charWidth(caps, current, isFirst, false, bold, font);
                    // Kerning applies only when the font header's first value is above 3. Each
                    // pair adds its stored adjustment as a signed short.
                    if (font.header[0] > 3) {
                        short currentCode = CodeUtil.glyphCode(current, false);
                        int pairIndex;
                        // The second argument is true when next is the last character measured.
                        if ((pairIndex = findIndexByKey(currentCode, CodeUtil.glyphCode(next, len == 1), font)) != -1) {
                            totalWidth += (short) font.extra[pairIndex][1];
                        }
                    }
                    isFirst = false;
                }
                // The last character is measured with the final flag set. isFirst is still true
                // here only when a single character is measured.
                totalWidth += CodeUtil.charWidth(caps, next, isFirst, true, bold, font);
            }
            width = totalWidth;
        }
        return width;
    }

    public static void drawText(ByteString text, short x, short y, short width, short height, ImageResource face, byte align,
            int start, int length, short textWidth, Camera cam) {
        // A leading zero byte means empty text, so nothing is drawn.
        if (text.bytes[start] != 0) {
            short left = (short) (x + cam.offsetX);
            short top = (short) (y + cam.offsetY);
            short clipX = cam.clipX;
            short clipY = cam.clipY;
            short clipWidth = cam.clipWidth;
            short clipHeight = cam.clipHeight;
            // Text fully inside the clip sets cam.insideClip so draw skips clipping. Text fully outside
            // returns early, and partial overlap draws with clipping.
            boolean inside = left >= clipX && top >= clipY
                    && (short) (left + width - 1) <= (short) (clipX + clipWidth - 1)
                    && (short) (top + height - 1) <= (short) (clipY + clipHeight - 1);
            if (inside) {
                cam.insideClip = true;
            } else {
                boolean overlaps = left + width > clipX && top + height > clipY && clipX + clipWidth > left
                        && clipY + clipHeight > top;
                if (!overlaps) {
                    return;
                }
            }
            drawRun(cam, text, (short) (x + alignOffset(align, width, textWidth)), y, textWidth, start, length, face);
            // insideClip is cleared again so later draws clip normally.
            cam.insideClip = false;
        }
    }

    public static void resetPlayer(boolean active, Tween tween) {
        ProgressAnimator animator;
        if (tween.animator != null && (animator = tween.animator).dragState != 0) {
            if (animator.dragState == 4 || animator.dragState == 3) {
                if (animator.panel.scrollDelta > 3) {
                    int dir;
                    if (animator.dragState == 4) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                    int speed = dir * animator.panel.scrollDelta * 40;
                    VolumeFader motion = animator.scroller;
                    notifyChange(motion);
                    int magnitude = speed;
                    if (speed < 0) {
                        magnitude = -speed;
                    }
                    // speed cannot be zero because scrollDelta is above 3, so rate is exactly 1 or
                    // -1.
                    motion.rate = magnitude / speed;
                    int distance = speed;
                    if (speed < 0) {
                        distance = -speed;
                    }
                    // Velocity is stored in 16.16 fixed point, and damping works out to velocity
                    // times 4/3. At scrollDelta 4, velocity is 160 << 16 = 10485760 and damping is
                    // 13981013.
                    motion.velocity = distance << 16;
                    motion.damping = (int) (((long) motion.velocity << 16) / 49152L);
                } else {
                    updateScroll(animator);
                }
            }
            // Every animator that was not in state 0 ends in state 0 with no target, whatever its
            // previous state.
            animator.progress = 0;
            animator.pendingId = -1;
            animator.dragState = 0;
        }
        tween.active = active;
        if (!tween.active) {
            notifyChain(tween.target, 2, 0, tween.target);
        }
    }

    public static void updateObjects(boolean special, ItemPool pool) {
        boolean changed = false;
        GameState world = getWorld();
        for (int i = 0; i < pool.capacity; i++) {
            Element entity;
            if ((entity = pool.slots[i]) != null) {
                // Only entities whose type-29 membership matches special are handled.
                boolean isSpecial = entity.getKind() == 29;
                if (special == isSpecial && !isActiveTask(entity) && !CodeUtil.isDisposable(entity)) {
                    boolean canPerform = false;
                    if (entity.lifecycle != 5 && entity.lifecycle != 1) {
                        canPerform = true;
                        // Loading happens only once the world's node (the UI frames that
                        // GameScreen loads first) is loaded.
                        boolean cursorLoaded = isValidItem(world.cursor);
                        if (cursorLoaded) {
                            try {
                                entity.activate();
                            } catch (OutOfMemoryError e) {
                                // free whatever can be dropped, then give up on this entity
                                if (pool.slots != null) {
                                    for (int k = 0; k < pool.capacity; k++) {
                                        if (pool.slots[k] != null && CodeUtil.isDisposable(pool.slots[k])) {
                                            CodeUtil.attach((ContainerSprite) null, pool.slots[k]);
                                            pool.slots[k].markDone();
                                            pool.slots[k] = null;
                                        }
                                    }
                                    CodeUtil.compact(pool);
                                }
                                // The entity stays unloaded for this pass, but canPerform is still
                                // true, so changed is still set.
                                entity.reset();
                                System.gc();
                            }
                        }
                    }
                    if (entity.isLoaded()) {
                        canPerform = false;
                        entity.onLoaded();
                        // A loaded scene opens once it is laid out, except a mini-game's own
                        // buttons (kind 9 with a title id): the game opens them itself
                        // (CombatUnit.runIntro, PuzzleLevel: restartScene once they are idle).
                        if (entity instanceof BaseScene && !(entity instanceof ActionButton && ((ActionButton) entity).id != 0)) {
                            restartScene((BaseScene) entity);
                        }
                    }
                    changed = changed || canPerform;
                }
            }
        }
        CodeUtil.setUpdated(changed, world);
    }

    // Builds a Huffman decoding table: 512 direct entries for codes up to 9 bits, sub-tables for longer ones.
    public static short[] buildHuffmanTable(byte[] lengths, int ncodes) {
        int[] count = new int[16];
        int[] start = new int[16];
        for (int k = 0; k <= 15; k++) {
            count[k] = 0;
        }
        for (int k = 0; k < ncodes; k++) {
            // Every length must be 0 to 15 because it indexes count directly. Length 0 marks an
            // unused symbol, and count[0] is never read.
            count[lengths[k]]++;
        }
        int code = 0;
        int tableSize = 512;
        for (int k = 1; k <= 15; k++) {
            start[k] = code;
            // Codes are kept left-aligned in 16 bits, so each code of length k advances the
            // running code by 1 << (16 - k). start[k] is the first canonical code of that length.
            code += count[k] << 16 - k;
            if (k > 9) {
                // Mask 0xfff80 keeps the top 9 of the 16 bits. Each distinct 9-bit prefix that
                // length-k codes cover adds a sub-table of 1 << (k - 9) entries. That total is the
                // prefix span shifted right by 16 - k; for k = 12, two prefixes add 16 entries.
                tableSize += (code & 0xfff80) - (start[k] & 0xfff80) >> 16 - k;
            }
        }
        short[] table = new short[tableSize];
        int t = 512;
        for (int k = 15; k > 9; k--) {
            int limit = code & 0xfff80;
            // Walks lengths from 15 down, stepping code back to the start of each length's range.
            // Each prefix entry stores -t << 4 | k: a negative pointer to the sub-table at t, with
            // k as the bit count that indexes it.
            for (int prefix = (code -= count[k] << 16 - k) & 0xfff80; prefix < limit; prefix += 128) {
                table[packNibbles(prefix)] = (short) (-t << 4 | k);
                t += 1 << k - 9;
            }
        }
        for (int k = 0; k < ncodes; k++) {
            byte len;
            if ((len = lengths[k]) != 0) {
                int canonicalCode = start[len];
                int reversedCode = packNibbles(canonicalCode);
                if (len <= 9) {
                    do {
                        // Direct entries hold symbol << 4 | length, so symbols must stay below
                        // 2048 to fit a short. A code of len bits repeats every 1 << len entries;
                        // a 3-bit code fills 64 of the 512 slots.
                        table[reversedCode] = (short) (k << 4 | len);
                    } while ((reversedCode += 1 << len) < 512);
                } else {
                    // The prefix entry gives the sub-table base in its upper bits and the
                    // sub-table's bit length in its low nibble, which bounds the fill loop.
                    short prefixEntry = table[reversedCode & 0x1ff];
                    int limit = 1 << (prefixEntry & 0xf);
                    int base = -(prefixEntry >> 4);
                    do {
                        table[base | reversedCode >> 9] = (short) (k << 4 | len);
                    } while ((reversedCode += 1 << len) < limit);
                }
                // Moves to the next canonical code of the same length, so equal-length symbols get
                // consecutive codes in symbol order.
                start[len] = canonicalCode + (1 << 16 - len);
            }
        }
        return table;
    }

    public static byte readByte(ResourceReader reader) {
        switch (reader.format) {
            case 1:
                return reader.buffer[reader.position++];
            case 2:
                // Mode 2 yields zeros and moves no position.
                return 0;
            case 3:
                {
                    // Once blockSize bytes of the current chunk are consumed, the next chunk is opened
                    // before reading.
                    if (reader.position >= reader.blockSize) {
                        closeStream(reader);
                        reader.index++;
                        CodeUtil.openChunk(reader.index, reader);
                    }
                    byte[] buffer = reader.buffer;
                    readOne: {
                        try {
                            int bytesRead;
                            do {
                                // Zero-byte reads are retried, and end of stream throws. Any
                                // exception is swallowed, so buffer[0] keeps its previous byte,
                                // which is returned while position still advances.
                                if ((bytesRead = reader.stream.read(buffer, 0, 1)) > 0) {
                                    break readOne;
                                }
                            } while (bytesRead >= 0);
                            throw new IOException();
                        } catch (Exception e) {}
                    }
                    reader.position++;
                    return buffer[0];
                }
            case 4:
                {
                    if (reader.position >= reader.blockSize) {
                        closeStream(reader);
                        reader.index++;
                        CodeUtil.openChunk(reader.index, reader);
                    }
                    byte[] buffer = reader.buffer;
                    readOne: {
                        try {
                            int bytesRead;
                            do {
                                if ((bytesRead = reader.stream.read(buffer, 0, 1)) > 0) {
                                    break readOne;
                                }
                            } while (bytesRead >= 0);
                            throw new IOException();
                        } catch (Exception e) {}
                    }
                    reader.position++;
                    return buffer[0];
                }
            case 5:
                return reader.buffer[reader.position++];
            default:
                // Other modes read from buffer using index as the position.
                return reader.buffer[reader.index++];
        }
    }

    public static short mapFrameIndex(short animId) {
        short anim;
        // Integer division truncates toward zero.
        short ret = anim = (short) ((short) (animId - 4005) / 2);
        // Results below 3 stay unchanged, 3 to 7 map to 3, 8 maps to 4, 9 to 13 map to 5, and
        // above 13 maps to anim - 8. animId 4021 gives 8 and maps to 4; 4035 gives 15 and maps to
        // 7.
        if (anim >= 3 && anim <= 7) {
            ret = 3;
        } else if (anim > 7 && anim < 9) {
            ret = (short) (anim - 4);
        } else if (anim >= 9 && anim <= 13) {
            ret = 5;
        } else if (anim > 13) {
            ret = (short) (anim - 8);
        }
        return ret;
    }

    public static boolean handleKeyEvent(Drawable entity, int key, int actKey, Tween tween) {
        boolean handled = false;
        switch (key) {
            // With actKey 0, an active tween is reset and the key is reported as handled. The
            // target is notified either way, and resetPlayer already notifies once when it
            // deactivates.
            case -125:
                if (actKey == 0) {
                    if (tween.active) {
                        resetPlayer(false, tween);
                        handled = true;
                    }
                    notifyChain(tween.target, 2, 0, tween.target);
                }
                break;
            case -118:
            case -116:
            case -115:
                // Events for the tween's own channel, the low 4 bits of actKey, return false, and
                // -118 also detaches and resets. Any other channel is reported as handled.
                if ((byte) (actKey & 0xf) == tween.channel) {
                    if (key == -118) {
                        detach(tween);
                        resetPlayer(false, tween);
                    }
                    break;
                }
                handled = true;
                break;
            case -117:
                {
                    releaseCache(tween);
                    tween.channel = (byte) (actKey & 0xf);
                    boolean isPlaying;
                    // The tween becomes active only for a ButtonPanel whose kind passes isReachable
                    // with 1, that has items, and whose content is longer than its view.
                    if (entity instanceof ButtonPanel && isReachable(((ButtonPanel) entity).kind, (short) 1)
                            && ((ButtonPanel) entity).count > 0
                            && viewSize((ButtonPanel) entity) < contentLength((ButtonPanel) entity)) {
                        isPlaying = true;
                    } else {
                        isPlaying = false;
                    }
                    resetPlayer(isPlaying, tween);
                    break;
                }
            case -105:
                // actKey 1 clears the counter, 0 refreshes, and any other value does nothing.
                if (actKey == 1) {
                    tween.target.counter = 0;
                    break;
                }
                if (actKey == 0) {
                    CodeUtil.updateState(tween.target);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    public static byte[] readResource(String name) {
        // The leading slash makes the name absolute on the classpath.
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream in = System.out.getClass().getResourceAsStream(path);
        DataBuffer buf = new DataBuffer();
        int read;
        try {
            // A missing resource leaves in null, and this read then throws NullPointerException,
            // which is not caught. Read errors count as end of stream, so the bytes read so far
            // are returned.
            read = in.read();
        } catch (IOException e) {
            read = -1;
        }
        while (read != -1) {
            byte value = (byte) read;
            int pos;
            int newCount;
            int capacity = newCount = (pos = buf.length) + 1;
            int length;
            if (buf.bytes == null) {
                length = 0;
            } else {
                length = buf.bytes.length;
            }
            if (length < newCount) {
                // Capacity grows to at least length + growth. With growth 64 and 64 bytes held,
                // the 65th byte grows the array to 128. A growth of zero or less grows it by one
                // byte per read.
                if (newCount - length < buf.capacity) {
                    capacity = length + buf.capacity;
                }
                byte[] grown = new byte[capacity];
                for (int i = 0; i < buf.length; i++) {
                    grown[i] = buf.bytes[i];
                }
                buf.bytes = grown;
            }
            buf.bytes[pos] = value;
            buf.length = newCount;
            try {
                read = in.read();
            } catch (IOException e) {
                read = -1;
            }
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        // The result is trimmed to exactly buf.length bytes.
        byte[] result = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            result[i] = buf.bytes[i];
        }
        return result;
    }

    public static void playSoundEvent(int index, GameSession session) {
        if (session.running) {
            SoundClip musicClip = session.music;
            GameState world = session.state;
            int track;
            // Indices 0 to 2 use track 0 and 3 to 11 use index - 2. Index 1 reads the background
            // list, 2 to 11 the overlay list, and 0 and any other index the cursor list.
            switch (index) {
                case 0:
                    track = 0;
                    break;
                case 1:
                    track = 0;
                    break;
                case 2:
                    track = 0;
                    break;
                case 3:
                    track = 1;
                    break;
                case 4:
                    track = 2;
                    break;
                case 5:
                    track = 3;
                    break;
                case 6:
                    track = 4;
                    break;
                case 7:
                    track = 5;
                    break;
                case 8:
                    track = 6;
                    break;
                case 9:
                    track = 7;
                    break;
                case 10:
                    track = 8;
                    break;
                case 11:
                    track = 9;
                    break;
                default:
                    track = -1;
                    break;
            }
            boolean useOverlay = index >= 2 && index < 12;
            SpriteFrame tracks;
            if (useOverlay) {
                tracks = world.overlay.table;
            } else {
                boolean useBackground = index > 0 && index < 2;
                if (useBackground) {
                    tracks = world.background.table;
                } else {
                    tracks = world.cursor.table;
                }
            }
            assignClip((SoundClip) CodeUtil.getResource(track, tracks), musicClip);
            setPlaying(false, session.music);
            SoundClip current = session.music;
            while (true) {
                SoundClip queued;
                if (playerState(queued = current.next) == Player.REALIZED && (queued.player != null || realizePlayer(queued))) {
                    TableState system = CodeUtil.getSoundSystem();
                    boolean mayEvict = true;
                    boolean done = false;
                    while (!done) {
                        try {
                            synchronized (system) {
                                if (queued.player.getState() != Player.PREFETCHED) {
                                    CardHand table = system.channels;
                                    String type = queued.name;
                                    boolean evict = mayEvict;
                                    int oldestStamp = Integer.MAX_VALUE;
                                    int oldest = -1;
                                    boolean full = false;
                                    SoundClip[] clips = table.clips;
                                    int oldestSameStamp = Integer.MAX_VALUE;
                                    int oldestSame = -1;
                                    short sameCount = 0;
                                    int channel;
                                    // pick a free channel, or the least recently used one to take over
                                    findChannel: {
                                        synchronized (CodeUtil.getSoundSystem()) {
                                            for (int i = 0; i < CodeUtil.channelCount; i++) {
                                                if (clips[i] == null) {
                                                    if (evict && !full) {
                                                        channel = i;
                                                        break findChannel;
                                                    }
                                                } else if (clips[i].name == type) {
                                                    sameCount++;
                                                }
                                                // Once full is set, later free slots are passed over
                                                // and only the oldest clip of the same type can be
                                                // taken. full is set when the scan has counted 16
                                                // MIDI clips. For wav and amr it is set as soon as a
                                                // scanned slot leaves the same-type count at zero.
                                                if (type.equals("audio/midi")) {
                                                    if (sameCount == 16) {
                                                        full = true;
                                                    }
                                                } else if (type.equals("audio/x-wav")) {
                                                    if (sameCount == 0) {
                                                        full = true;
                                                    }
                                                } else if (type.equals("audio/amr") && sameCount == 0) {
                                                    full = true;
                                                }
                                                if (clips[i] != null && clips[i].name == type
                                                        && table.stamps[i] < oldestSameStamp) {
                                                    oldestSameStamp = table.stamps[i];
                                                    oldestSame = i;
                                                }
                                                if (table.stamps[i] < oldestStamp && !full && clips[i] != null) {
                                                    oldestStamp = table.stamps[i];
                                                    oldest = i;
                                                }
                                            }
                                            if (full) {
                                                oldest = oldestSame;
                                            }
                                            if (oldest != -1) {
                                                SoundClip evicted = clips[oldest];
                                                // Only track 0 is checked. If the evicted clip is
                                                // its source, it is released and deallocated;
                                                // otherwise it is only stopped.
                                                for (int i = 0; i <= 0; i++) {
                                                    if (CodeUtil.getSoundSystem().tracks[i].next == evicted) {
                                                        try {
                                                            synchronized (CodeUtil.getSoundSystem()) {
                                                                CodeUtil.detachClip(evicted, CodeUtil.getSoundSystem().channels);
                                                                evicted.player.deallocate();
                                                            }
                                                        } catch (Throwable e) {}
                                                        channel = oldest;
                                                        break findChannel;
                                                    }
                                                }
                                                stopClip(evicted);
                                            }
                                            // channel stays -1 when nothing could be chosen, which
                                            // ends the claim loop without a prefetch.
                                            channel = oldest;
                                        }
                                    }
                                    if (channel != -1) {
                                        queued.player.prefetch();
                                        CardHand channels = system.channels;
                                        synchronized (channels) {
                                            channels.clips[channel] = queued;
                                            // Stamps come from a rising clock, so the lowest stamp
                                            // marks the least recently claimed channel.
                                            channels.stamps[channel] = channels.clock++;
                                            // Loops again to re-check the player state after
                                            // prefetch.
                                            continue;
                                        }
                                    }
                                }
                                done = true;
                            }
                        } catch (Throwable throwable) {
                            // After any failure, evict is false on the next pass, so free slots
                            // are no longer taken and only an occupied channel can be claimed.
                            mayEvict = false;
                        }
                    }
                }
                try {
                    synchronized (CodeUtil.getSoundSystem()) {
                        if (playerState(queued) == Player.PREFETCHED) {
                            CodeUtil.getSoundSystem();
                            if (!CodeUtil.getSoundSystem().muted) {
                                applyVolume(current);
                                if (current.restarting) {
                                    current.restarting = false;
                                }
                                queued.player.start();
                            }
                        }
                    }
                    return;
                } catch (Throwable throwable) {
                    // retries is never reset here, so a clip gets at most 20 reruns of the whole
                    // claim and start sequence across all calls.
                    if (current.retries < 20) {
                        current.retries++;
                        continue;
                    }
                    return;
                }
            }
        }
    }

    private static void updateObjectPosition(BaseStage nextStage, ScriptedBehavior runner) {
        short[] viewRect = CodeUtil.gfx.rect;
        // Container and overlay are reset only when the container is no longer the viewport's
        // width and height (coords 2 and 3).
        if (runner.target.width != viewRect[2] || runner.target.height != viewRect[3]) {
            CodeUtil.attach((ContainerSprite) null, runner.target);
            CodeUtil.setBounds(viewRect, runner.target);
            CodeUtil.attach((GameScreen) CodeUtil.context.frame, runner.display);
            CodeUtil.setBounds(viewRect, runner.display);
            moveToFirst(runner.display);
        }
        // A held runner starts nothing, and a busy one keeps nextStage as its queued stage.
        if (!runner.paused) {
            if (!CodeUtil.isRunnerBusy(runner)) {
                pushQueue(nextStage, runner.lastTask, runner);
                return;
            }
            runner.queuedTask = nextStage;
        }
    }

    public static int setMode(int mode, GameState state) {
        // Returns the previous slot.
        int previous = state.currentSlot;
        state.currentSlot = mode;
        GameScreen screen = (GameScreen) CodeUtil.context.frame;
        // Modes 2 and 3 change no bindings. Mode 0 binds slots 18 to 26 first to 0 and then each
        // to itself. Other modes bind 13 to 5, 14 to 6 and 7 to 0.
        if (mode == 5) {
            setScreenValue(13, 0, screen);
            setScreenValue(14, 0, screen);
        } else if (mode != 2 && mode != 3) {
            if (mode == 0) {
                setScreenValue(18, 0, screen);
                setScreenValue(18, 18, screen);
                setScreenValue(19, 0, screen);
                setScreenValue(19, 19, screen);
                setScreenValue(20, 0, screen);
                setScreenValue(20, 20, screen);
                setScreenValue(21, 0, screen);
                setScreenValue(21, 21, screen);
                setScreenValue(22, 0, screen);
                setScreenValue(22, 22, screen);
                setScreenValue(23, 0, screen);
                setScreenValue(23, 23, screen);
                setScreenValue(24, 0, screen);
                setScreenValue(24, 24, screen);
                setScreenValue(25, 0, screen);
                setScreenValue(25, 25, screen);
                setScreenValue(26, 0, screen);
                setScreenValue(26, 26, screen);
            } else {
                setScreenValue(13, 5, screen);
                setScreenValue(14, 6, screen);
                setScreenValue(7, 0, screen);
            }
        }
        return previous;
    }

    private static void startShake(Pawn panel)
    {
        // A finished animation is rewound to frame 0 before restart.
        if(!CodeUtil.isRunning(panel.state))
        {
            panel.state.elapsed = 0;
        }
        CodeUtil.clearGroup(panel.state);
        short left = absoluteX(panel);
        short top = CodeUtil.absoluteY(panel);
        panel.prevSlot = panel.parent;
        CodeUtil.attach(getStoryState().link.playScreen.queue, panel);
        setPosition(left, top, panel);
        int pos[] = new int[2];
        pos[0] = panel.posX;
        pos[1] = panel.posY;
        CodeUtil.setKeyframe(0, 0, pos, panel.frames);
        // Markers alternate 3 to the left and right of posX, and the first and last sit on it.
        // Example: posX 100 gives 100, 97, 103, 97, 103, 100.
        pos[0] += -3;
        CodeUtil.setKeyframe(1, 114, pos, panel.frames);
        pos[0] += 6;
        CodeUtil.setKeyframe(2, 171, pos, panel.frames);
        pos[0] += -6;
        CodeUtil.setKeyframe(3, 228, pos, panel.frames);
        pos[0] += 6;
        CodeUtil.setKeyframe(4, 285, pos, panel.frames);
        pos[0] += -3;
        CodeUtil.setKeyframe(5, 400, pos, panel.frames);
        addChildAt(panel.animation, 400, panel.state);
        notifyChange(panel.state);
        notifyChange(panel);
    }

    public static void distributeSpacing(Dialog dialog)
    {
        // Leftover height is the body minus the message and twice the first item's height. It is
        // split into thirds, so title, message and footer shift by 1, 2 and 3 thirds. Example: 200
        // - 80 - 20 = 100 gives 33, 66 and 99.
        int reservedHeight = panelAt(0, dialog.dialog).height * 2;
        int spareHeight = (dialog.dialog.height - measureItems(dialog)) - reservedHeight;
        // With no spare height nothing moves.
        if(spareHeight > 0)
        {
            spareHeight /= 3;
            setPosition(dialog.titleSprite.posX, (short)(dialog.titleSprite.posY + spareHeight), dialog.titleSprite);
            setPosition(dialog.header.posX, (short)(dialog.header.posY + spareHeight * 2), dialog.header);
            Drawable footer = dialog.footer;
            setPosition(footer.posX, (short)(footer.posY + spareHeight * 3), footer);
        }
    }

    public static void buildSlots(ContainerSprite container, boolean altFrames, int leftId, int rightId, int leftCount, int rightCount)
    {
        ButtonPanel leftPanel = new ButtonPanel(2);
        CodeUtil.attach(container, leftPanel);
        ButtonPanel rightPanel = new ButtonPanel(2);
        CodeUtil.attach(container, rightPanel);
        Sprite leftIcon = new Sprite(0);
        Sprite rightIcon = new Sprite(0);
        ClassRef handle = loadNode(229383, (short)19, 0, CodeUtil.getLibrary());
        SpriteFrame resource = handle.table;
        int leftFrame = 7;
        int rightFrame = 10;
        // altFrames switches the icon frames from 7 and 10 to 1 and 4.
        if(altFrames)
        {
            leftFrame = 1;
            rightFrame = 4;
        }
        setImage(((ImageResource) (CodeUtil.getResource(leftFrame, resource))), leftIcon);
        CodeUtil.setFrame(0, leftIcon);
        setImage(((ImageResource) (CodeUtil.getResource(rightFrame, resource))), rightIcon);
        CodeUtil.setFrame(0, rightIcon);
        attachChild(leftPanel, leftIcon, leftCount, leftId);
        attachChild(rightPanel, rightIcon, rightCount, rightId);
        releaseHandle(handle);
    }

    /**
     * A target of type 35 or 36 gets the entries or values written back unless detached. Without a
     * target, every key, value and slot up to the counts is nulled. Both paths unregister the
     * owner and detach.
     */
    public static void resetLink(ButtonLink link) {
        if (link.playScreen != null) {
            if (link.playScreen.getKind() == 35) {
                if (link.active) {
                    ((CombatUnit) link.playScreen).entries = link.entries;
                }
            }
            if (link.playScreen.getKind() == 36) {
                if (link.active) {
                    ((PuzzleLevel) link.playScreen).levelConfigs = link.tiles;
                }
            }
            resetButtonLink(-1, link);
        } else {
            if (link.entries != null) {
                for (int i = 0; i < link.entryCount; i++) {
                    if (link.entries[i] != null) {
                        TextEntry entry = link.entries[i];
                        if (entry.text != null) {
                            entry.text = null;
                        }
                        if (entry.pattern != null) {
                            entry.pattern = null;
                        }

                        link.entries[i] = null;
                    }
                }

                link.entries = null;
            }

            if (link.tiles != null) {
                for (int i = 0; i < link.tileCount; i++) {
                    link.tiles[i] = null;
                }

                link.tiles = null;
            }
        }

        // Unregistering happens only for an owner still registered.
        if (link.ownerRef != null && isLoaded(link.ownerRef)) {
            releaseHandle(link.ownerRef);
        }
        // Released once: the stage's exit and clearState both reset the link, and the builder
        // loads it again when it is null.
        link.ownerRef = null;

        detach(link);
    }

    /**
     * Returns the entry for key, or null when it is absent and make is false. Key must be
     * non-negative: Java % keeps the sign, so a negative key gives a negative bucket.
     */
    public static LinkNode findEntry(int key, boolean make, SlotTable table) {
        boolean found = false;
        int bucket = key % table.capacity;
        LinkNode entry = bucketHead(bucket, table), previous = null;

        while (entry != null) {
            if (entry.id == key) {
                found = true;
                break;
            }

            // previous trails entry, so on a miss it holds the chain's last node and the new entry is
            // appended at the tail.
            previous = entry;
            entry = entry.next;
        }

        // The lookup runs before any insert, so a key never appears twice in a table.
        if (!found && make) {
            if (table.mode != 2) {
                entry = new LinkNode(key, 1);
            } else {
                entry = new LinkNode(key, 2);
            }

            if (previous != null) {
                previous.next = entry;
            } else {
                setSlot(entry, bucket, table);
            }

            table.entryCount++;
        }

        return entry;
    }

    /**
     * Drops one reference. At zero, a shared resource leaves the game's shared list and any other
     * loaded one loses its data.
     */
    public static void releaseHandle(ClassRef handle)
    {
        GameState cache;
        int j;
        int ids[];
        cache = CodeUtil.getLibrary();
        handle.refCount--;
        j = handle.id;
        if(handle.refCount == 0)
        {
            SpriteFrame resource;
            if((resource = handle.table) != null)
            {
                if(isFinishedFrame(resource) || isActiveFrame(resource))
                {
                    if(isActiveFrame(resource))
                    {
                        CodeUtil.context.pendingFrames.removeElement(resource);
                        resource.mode = 0;
                    } else
                    {
                        resource.slots = null;
                        resource.mode = 0;
                    }
                }
                handle.table = null;
            }
            handle.refCount = 0;
        }
        // Dependencies are released on every call, not only when the count reaches zero. j now
        // changes from the handle id to the number of dependency ids.
        ids = new int[8];
        j = getDependencies(j, ids);
        for(int k = 0; k < j; k++) {
            releaseHandle(findNode(ids[k], cache));
        }
    }

    public static void alignFooter(Dialog dialog) {
        Drawable footer = dialog.footer;
        // Footer sits just under the message and takes the height left after title and message.
        setPosition(makePair(footer.posX, footer.posY)[0], (short)(dialog.header.posY + dialog.header.height), footer);
        setSize(dialog.dialog.width, (short)(dialog.dialog.height - dialog.header.height - dialog.titleSprite.height), footer);
    }

    /**
     * Copies up to length bytes, first from whole bytes left in the bit buffer (low byte first),
     * then straight from data. Returns -1 for a negative length or when the bit buffer is not byte
     * aligned.
     */
    public static int readBuffered(byte buffer[], int offset, int length, Buffer reader)
    {
        int copied = 0;
        if(length < 0)
        {
            return -1;
        }
        if((reader.bitCount & 7) != 0)
        {
            return -1;
        }
        for(; reader.bitCount > 0 && length > 0; length--)
        {
            buffer[offset++] = (byte)reader.bits;
            reader.bits >>>= 8;
            reader.bitCount -= 8;
            copied++;
        }

        // The request was met from the bit buffer alone, so data and position stay untouched.
        if(length == 0)
        {
            return copied;
        }
        int remaining = reader.limit - reader.offset;
        if(length > remaining)
        {
            length = remaining;
        }
        System.arraycopy(reader.data, reader.offset, buffer, offset, length);
        reader.offset += length;
        // After the copy, an odd distance between position and limit pulls one more byte into the
        // bit buffer. Example: limit 10, position 3, length 4 leaves position 7, so data[7] is
        // buffered and position becomes 8.
        if((reader.offset - reader.limit & 1) != 0)
        {
            reader.bits = reader.data[reader.offset++] & 0xff;
            reader.bitCount = 8;
        }
        return copied + length;
    }

    /**
     * Handles ASCII a-z and the Latin-1 ranges 0xE0-0xF6 and 0xF8-0xFE. 0xF7 and 0xFF are left as
     * they are. Masking with 0xff is needed because bytes are signed.
     */
    public static void toUpperCase(ByteString text)
    {
        int length = lengthOfZeroTerminated(text.bytes);
        for(int i = 0; i < length; i++)
        {
            byte ch;
            if((ch = text.bytes[i]) >= 97 && ch <= 122)
            {
                text.bytes[i] = (byte)((ch - 97) + 65);
            } else
            if((ch & 0xff) >= 224 && (ch & 0xff) <= 246)
            {
                text.bytes[i] = (byte)(((ch & 0xff) - 224) + 192);
            } else
            if((ch & 0xff) >= 248 && (ch & 0xff) <= 254)
            {
                text.bytes[i] = (byte)(((ch & 0xff) - 248) + 216);
            }
        }
    }

    /**
     * Counts down a minutes:tens:seconds clock, borrowing like a real clock. Example: 1:00 becomes
     * 0:59. It never goes below 0:00.
     */
    public static void tick(Pawn panel)
    {
        panel.seconds--;
        if(panel.seconds < 0)
        {
            // When no higher digit remains, seconds stops at 0 instead of wrapping to 9.
            if(panel.tens <= 0 && panel.minutes <= 0)
            {
                panel.seconds = 0;
            } else
            {
                panel.seconds = 9;
            }
            panel.tens--;
            if(panel.tens < 0)
            {
                if(panel.minutes > 0)
                {
                    panel.tens = 5;
                } else
                {
                    panel.tens = 0;
                }
                panel.minutes--;
                if(panel.minutes < 0)
                {
                    panel.minutes = 0;
                }
            }
        }
        CodeUtil.setText(combineStrings(panel.minutes, panel.tens, panel.seconds), panel.target);
        // On reaching 0:00 the panel is marked expired, detached, and children 1 and 2 are shown.
        if(panel.seconds <= 0 && panel.tens <= 0 && panel.minutes <= 0)
        {
            panel.flagged = true;
            detach(panel);
            setActive(true, getChildAt(1, panel));
            setActive(true, getChildAt(2, panel));
            CodeUtil.setText(combineStrings(0, 0, 0), panel.target);
            return;
        }
    }

    /**
     * Nothing changes when the size already matches. Afterwards the renderer is pointed back at
     * the screen.
     */
    public static void resizeScreen(int width, int height, Screen viewport)
    {
        int bounds[] = CodeUtil.gfx.screenSize;
        if(width == bounds[0] && height == bounds[1])
        {
            return;
        }
        int buffer[] = CodeUtil.createView(width, height, bounds[2]);
        bounds = copyTriple(CodeUtil.gfx.screenSize);
        bounds[0] = width;
        bounds[1] = height;
        CodeUtil.setupDisplay(buffer);
        setSize((short)width, (short)height, viewport);
        CodeUtil.view.renderer = CodeUtil.gfx;
        CodeUtil.gfx.graphics = CodeUtil.view.screenGraphics;
        if(!viewport.loaded)
        {
            viewport.onInit();
        }
        // The new size may turn the device condition on or off.
        viewport.onDestroy();
    }

    /**
     * Packs byte pairs into 16-bit chars, high byte first, from index i on. The loop also reads
     * one zero byte past the end. Example: "ab" gives 0x6162 then a 0 char; "abc" gives 0x6162 and
     * 0x6300 with no extra 0 char.
     */
    public static void writeChars(ByteString text, int i, ShortBuffer list)
    {
        int length = lengthOfZeroTerminated(text.bytes);
        boolean expectHigh = true;
        short pending = 0;
        for(int j = 0; j <= length; j++)
        {
            byte value = 0;
            if(j < length)
            {
                value = text.bytes[j];
            }
            // Two consecutive bytes form one character: high byte first.
            if(expectHigh)
            {
                pending |= (value & 0xff) << 8;
                expectHigh = false;
            } else
            {
                expectHigh = true;
                putChar((short)i, (short)(pending | value & 0xff), list);
                pending = 0;
                i++;
            }
        }
        // An even byte count leaves only a high zero byte pending, written here as a 0 char.
        if(!expectHigh)
        {
            putChar((short)i, (short)0, list);
        }
    }

    /**
     * Offset is the scroll position clamped to at least 0 and at most content - (view -
     * visibleRows). Example: content 20, view 8, rows 5 caps it at 17.
     */
    public static void updateScroll(ProgressAnimator scroll)
    {
        short position = CodeUtil.scrollOffset(scroll.panel);
        ButtonPanel items = scroll.panel;
        int visibleRows = scroll.stepCount;
        int contentSize = contentLength(items);
        int viewLength = viewSize(items);
        short maxOffset = (short)(contentSize - (viewLength - visibleRows));
        int clamped = 0;
        if(position > 0)
        {
            clamped = position;
        }
        if(clamped < maxOffset)
        {
            maxOffset = (short)clamped;
        }
        scroll.targetY = maxOffset;
        // When clamping changed the position, the raw position becomes the target and stepping
        // restarts from 0.
        if(position != scroll.targetY)
        {
            scroll.startY = position;
            scroll.progress = 0;
            notifyChange(scroll);
            return;
        } else
        {
            notifyChain(scroll.panel, -105, 1, scroll.panel);
            return;
        }
    }

    /**
     * Unless the opcode id is 24, every stacked opcode with id 25-38 or 46-53 is popped before the
     * push.
     */
    private static void pushOpcode(BaseStage opcode, ResourceRef interpreter)
    {
        BaseStage top;
        if(opcode.id != 24)
        {
            RecordBuffer stack = interpreter.resource;
            top = null;
            do
            {
                boolean stackEmpty;
                if(stack.count == 0)
                {
                    stackEmpty = true;
                } else
                {
                    stackEmpty = false;
                }
                if(stackEmpty || !((top = CodeUtil.getStage(stack)).id >= 25 && top.id <= 38 || top.id >= 46 && top.id <= 53))
                {
                    break;
                }
                popLast(stack);
            } while(true);
        }
        RecordBuffer target = interpreter.resource;
        int i = target.count++;
        target.records[i] = opcode;
        activateStage(opcode, interpreter);
        return;
    }

    public static short[] computeOffsets(Drawable item, short index)
    {
        Drawable cell = getStoryState().link.playScreen.tray.slots[index];
        int centerY = widthForCode(index);
        boolean shiftX = index == 0 || index == 3 || index == 6;

        return makePair(shiftX ? (short)(cell.width - item.width) : 0, (short)(centerY - item.height / 2));
    }

    private static boolean tryLinkCell(int event, int position, ProgressAnimator view)
    {
        setAllEnabled(false, view);
        boolean flag = false;
        // position carries two 14-bit fields, bits 18-31 and bits 4-17. Example: (5 << 18) | (7 << 4)
        // looks up 5 and 7.
        Drawable target = CodeUtil.context.frame.pickAt((short)(position >> 18 & 0x3fff), (short)(position >> 4 & 0x3fff));
        // A different target, including none, drops the old link first. Only a Panel with flag 2
        // becomes the new one.
        if(view.target != null && view.target != target)
        {
            releaseTarget(view);
        }
        if(target != null && (target instanceof ButtonPanel) && (((ButtonPanel)target).flags & 2) != 0)
        {
            flag = true;
            notifyChain(null, event, position, target);
            view.target = target;
        }
        setAllEnabled(true, view);
        return flag;
    }

    /**
     * Copies length bytes from the stream's position and advances it. Mode 5 returns 0, other modes
     * return length.
     */
    public static int readStream(byte buffer[], int length, ResourceReader stream)
    {
        int result = 0;
        if(stream.format != 5)
        {
            System.arraycopy(stream.buffer, stream.position, buffer, 0, length);
            stream.position += length;
            result = length;
        } else
        {
            System.arraycopy(stream.buffer, stream.position, buffer, 0, length);
            stream.position += length;
        }
        return result;
    }

    public static void layoutPanelItem(short id, int pose, PanelView entry)
    {
        if(entry.mode == 2 || entry.mode == 1 || entry.mode == 3)
        {
            entry.list = ((ItemListScreen2) (obtain(31, id, 0, ((GameScreen) CodeUtil.context.frame).elementPool)));
            applyStyle(pose, entry.list);
            entry.list.dirty = entry.editable;
            CodeUtil.attach(entry, entry.list);
            setActive(true, entry.list);
        }
    }

    public static void updateVisibility(Dialog screen)
    {
        screen.empty = screen.dialog.count == 0;
        if(screen.empty)
        {
            Selection selection = screen.selection;
            // Options hold two entries per selection row. Example: index 3, column 1 reads entry
            // 7.
            setActive(false, buttonFor(selection.options[(selection.index << 1) + screen.column], 0, screen));
        }
    }

    private static void initButton(ButtonPanel button, ByteString text, int value)
    {
        button.id = (short)value;
        ContainerSprite normal = new ContainerSprite(button);
        ContainerSprite pressed = new ContainerSprite(button);
        ButtonPanel labelBox = new ButtonPanel(4);
        Sprite label = new Sprite(3);
        CodeUtil.setMultiline(false, label);
        CodeUtil.setText(new ByteString(text), label);
        CodeUtil.attach(labelBox, label);
        CodeUtil.attach(button, labelBox);
        invalidate(labelBox);
        invalidate(normal);
        invalidate(pressed);
        setActive(false, button);
    }

    private static BaseStage createOpcode(int code, ResourceRef interpreter)
    {
        BaseStage opcode = null;
        if(code == -34)
        {
            opcode = new FormPanel(20, 8, 10, -74, -1, -74, 0);
        } else if(code == -39 || code == -40)
        {
            int j = -41;
            if(code == -40)
            {
                j = -42;
            }
            opcode = new MessageBox(25, j, -74, 14);
        } else if(code == -36)
        {
            opcode = new EndOpcode();
        } else if(code == -31)
        {
            ByteString title = ((GameScreen)(CodeUtil.context.frame)).hud.wapStaticInfo;
            assignText(toByteString("mnu"), title);
            // Menu title is set, then the opcode is the same as for -36. Unknown codes give null.
            opcode = createOpcode(-36, interpreter);
        }
        return opcode;
    }

    /**
     * A missing property, or any exception from getAppProperty, yields the text "NULL", so the
     * result is never null.
     */
    public static ByteString readAppProperty(ByteString key) {
        TextHolder holder = new TextHolder();
        String keyStr = toJavaString(key);
        ByteString target = holder.buffer;
        String value = null;
        try
        {
            value = ((MIDlet) (CodeUtil.midlet)).getAppProperty(keyStr);
        }
        catch(Exception _ex) { }
        if(value == null) {
            value = "NULL";
        }
        assignText(toByteString(value), target);
        return holder.buffer;
    }

    /**
     * Slot i's label is child i + 1. Labels outside the active group are skipped.
     */
    public static void refreshSlots(Pawn panel)
    {
        for(int i = 0; i < 9; i++)
        {
            Sprite label;
            if((label = (Sprite)getChildAt(i + 1, panel)).image != panel.spriteB)
            {
                continue;
            }
            if(countItems(panel.slots[i]) > 0)
            {
                Drawable view;
                moveTo(computeOffsets(view = getChildAt(0, panel.slots[i]), (short)i), view);
            }
            setImage(panel.spriteA, label);
        }
    }

    // Maps a point to one of the nine cells of a 3x3 grid, or -1 when it lies outside.
    public static short gridCell(int x, int y)
    {
        byte cell = -1;
        if(x > 0 && x < 341 && y > 0 && y < 219)
        {
            if(x < 120)
            {
                if(y < 65)
                {
                    cell = 0;
                } else
                if(y < 133)
                {
                    cell = 3;
                } else
                {
                    cell = 6;
                }
            } else
            if(x < 224)
            {
                if(y < 65)
                {
                    cell = 1;
                } else
                if(y < 133)
                {
                    cell = 4;
                } else
                {
                    cell = 7;
                }
            } else
            if(y < 65)
            {
                cell = 2;
            } else
            if(y < 133)
            {
                cell = 5;
            } else
            {
                cell = 8;
            }
        }
        return cell;
    }

    public static void clearList(DialogScreen2 list)
    {
        for(int i = 0; i < list.dialog.count; i++)
        {
            if(list.dialog.items[i] instanceof ButtonPanel)
                clearPanel(panelAt(i, list.dialog));
        }

        removeAllChildren(list.dialog);
        list.dialog.count = 0;
    }

    public static short[] computeRowOffsets(Drawable item, short index)
    {
        int i = lineHeightFor(index);
        int j = getStoryState().link.playScreen.tray.slots[index].width;
        if(i < 0)
        {
            i = -i;
        }
        return makePair((short)(j - i), item.height);
    }

    private static ImageResource loadPrimitive(ClipSource clip)
    {
        ClassRef handle;
        SpriteFrame resource;
        int frameIndex;
        handle = loadNode(1114146, (short)19, 0, CodeUtil.getLibrary());
        resource = handle.table;
        frameIndex = 0;
        // States 0-1, 2, 3 and 4 select frames 2, 5, 9 and 10. Any other state selects frame 0.
        if(clip.mode == 0 || clip.mode == 1) {
            frameIndex = 2;
        } else if(clip.mode == 2) {
            frameIndex = 5;
        } else if(clip.mode == 3) {
            frameIndex = 9;
        } else if(clip.mode == 4) {
            frameIndex = 10;
        }
        ImageResource image = (ImageResource)CodeUtil.getResource(frameIndex, resource);
        releaseHandle(handle);
        return image;
    }

    /**
     * Key packs row into the high 16 bits. Example: row 2, column 5 gives 131077. Lookup never
     * creates an entry, so a missing one gives null.
     */
    public static ByteString copyRegion(short row, short column, CodeUtil source)
    {
        SlotTable table = source.texts;
        ByteString result = null;
        LinkNode entry;
        if((entry = findEntry((row << 16) + column, false, table)) != null)
        {
            ByteString value = new ByteString(entry.data);
            result = new ByteString(value);
        }
        return result;
    }

    public static void setAllEnabled(boolean enabled, ProgressAnimator view)
    {
        for(int i = 0; i < view.panel.count; i++)
        {
            view.panel.items[i].enabled = enabled;
        }

    }

    /**
     * 58 is ASCII ':' and is written at byte 1, right after a one-digit minutes text. Example: (1,
     * 5, 9) reads "1:59".
     */
    public static ByteString combineStrings(int i, int j, int k)
    {
        ByteString result = new ByteString(i);
        ByteString middle = new ByteString(j);
        ByteString last = new ByteString(k);
        // The number's text holds only its digits and the terminator (setNumber), so it grows by
        // the byte the ':' takes.
        ensureCapacity(2, result);
        result.bytes[1] = 58;
        appendBytes(middle.bytes, result);
        appendBytes(last.bytes, result);
        return result;
    }

    /**
     * Only mode 4 may have no input. A failed close sets status 1, and input is still dropped.
     */
    public static void closeStream(ResourceReader stream)
    {
        if(stream.format != 4)
        {
            try
            {
                stream.stream.close();
            }
            catch(Exception exception)
            {
                stream.state = 1;
                exception.printStackTrace();
            }
            stream.stream = null;
            return;
        }
        if(stream.stream != null)
        {
            try
            {
                stream.stream.close();
            }
            catch(Exception ex)
            {
                stream.state = 1;
                ex.printStackTrace();
            }
            stream.stream = null;
        }
    }

    /**
     * Grows to at least increment slots beyond the current length. Example: length 10, increment
     * 8, request 12 gives 18. Only the first size values are copied.
     */
    public static void ensureCapacity(int newLength, ShortBuffer list)
    {
        int currentLength;
        if(list.samples == null)
        {
            currentLength = 0;
        } else
        {
            currentLength = list.samples.length;
        }
        if(currentLength >= newLength)
        {
            return;
        }
        if(newLength - currentLength < list.capacity)
        {
            newLength = currentLength + list.capacity;
        }
        short grown[] = new short[newLength];
        for(int k = 0; k < list.length; k++)
        {
            grown[k] = list.samples[k];
        }

        list.samples = grown;
    }

    private static void setLoopCount(boolean flag, SoundClip sound)
    {
        synchronized(CodeUtil.getSoundSystem())
        {
            sound.looping = flag;
            if(sound.next != null && sound.next.player != null)
            {
                try
                {
                    // For a Player, -1 loops without end and 1 plays once. Failures are ignored,
                    // but the looping flag is kept.
                    sound.next.player.setLoopCount(!flag ? 1 : -1);
                }
                catch(Exception _ex) { }
            }
        }
    }

    /**
     * When extra is given, bytes 33-36 hold its length minus 4, big-endian. Four bytes go at 37
     * and extra at 41, so data must have room for 41 + extra.length.
     */
    public static void loadImage(byte data[], byte extra[], ImageResource picture)
    {
        if(extra != null)
        {
            int i = extra.length - 4;
            data[33] = 0;
            data[34] = 0;
            data[35] = (byte)(i >>> 8);
            data[36] = (byte)i;
            writeString("\u504c\u5445", data, 37);
            System.arraycopy(extra, 0, data, 41, extra.length);
        }
        Image image = Image.createImage(data, 0, data.length);
        picture.imageWidth = (short)image.getWidth();
        picture.imageHeight = (short)image.getHeight();
        picture.image = image;
    }

    public static int indexOfItem(int slotIndex, GameState cache)
    {
        if(!cache.listeners.isEmpty())
        {
            for(int j = 0; j < cache.listeners.size(); j++) {
                if(((CacheEntry)cache.listeners.elementAt(j)).slotIndex == slotIndex) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * second gets flag 1 only while the session stream has unread bytes.
     */
    public static void bindOpcodes(BaseStage first, BaseStage second, ScriptedBehavior trigger)
    {
        resetScene((GameScreen) CodeUtil.context.frame);
        trigger.activeTask = first;
        trigger.queuedTask = second;
        trigger.lastTask = null;
        notifyChange(trigger);
        if(second != null && getSaveStore().bundles[0].entries[2].enabled)
        {
            second.flags |= 1;
        }
        activateScreen(CodeUtil.context.frame);
    }

    public static void refreshState(boolean shown, ItemListScreen toolbar)
    {
        setActive(shown, toolbar.bodyNode);
        setActive(shown, toolbar.upperPanel);
        setActive(shown, toolbar.lowerPanel);
        ButtonPanel arrow = toolbar.leftButton;
        boolean showArrows;
        // Arrows show only when the toolbar is shown and can scroll.
        if(shown && isHeaderShorter(toolbar))
            showArrows = true;
        else
            showArrows = false;
        setActive(showArrows, arrow);
        arrow = toolbar.rightButton;
        if(shown && isHeaderShorter(toolbar))
            showArrows = true;
        else
            showArrows = false;
        setActive(showArrows, arrow);
        toolbar.handleDrop(null, 5, 0);
    }

    public static boolean isValidPair(ConfigState pair)
    {
        boolean valid = false;
        if(CodeUtil.indexOf(1, pair.indices) != -1 && CodeUtil.indexOf(2, pair.indices) != -1)
            valid = true;
        return valid;
    }

    public static ImageResource loadSprite(int i)
    {
        ClassRef handle;
        SpriteFrame resource;
        int frameIndex;
        handle = loadNode(262152, (short)19, 0, CodeUtil.getLibrary());
        resource = handle.table;
        if(i == 1)
        {
            frameIndex = 3;
        } else
        {
            frameIndex = 1;
        }
        ImageResource image = (ImageResource)CodeUtil.getResource(frameIndex, resource);
        releaseHandle(handle);
        return image;
    }

    public static void releaseRefs(Animator animator)
    {
        if(animator.secondary != null)
        {
            Track secondary;
            if((secondary = animator.secondary) != null && secondary != null)
            {
                detach(secondary);
                secondary.owner = null;
            }
            animator.secondary = null;
        }
        if(animator.primary != null)
        {
            Track primary;
            if((primary = animator.primary) != null && primary != null)
            {
                detach(primary);
                primary.owner = null;
            }
            animator.primary = null;
        }
    }

    public static void syncLayer(DelegateLayer layer)
    {
        Sprite sourceLabel = (Sprite)getChildAt(0, layer.delegate);
        Sprite targetLabel = (Sprite)getChildAt(0, layer);
        CodeUtil.setFrame(sourceLabel.frameIndex, targetLabel);
        setActive(layer.delegate.shown, layer);
    }

    private static void resetFrame(short mode, Pawn panel)
    {
        panel.remaining = 0;
        panel.tickCounter = 3;
        panel.active = false;
        CodeUtil.setFrame(mode, panel.target);
        setActive(false, panel.buttonA2);
        setActive(false, panel.buttonB2);
        setActive(false, panel.buttonC);
        setSize((short)panel.pulse, (short)panel.capacity, panel);
        setActive(true, panel);
    }

    /**
     * The cursor mode saved in score is put back only while the cursor state is unlocked.
     * finished is cleared either way.
     */
    public static void finishUpdate(ScriptedBehavior trigger)
    {
        if(trigger.finished)
        {
            GameState cache;
            if((cache = ((GameScreen) CodeUtil.context.frame).inputMode).lockCount == 0)
                trigger.savedCursorMode = setMode(trigger.savedCursorMode, cache);
            trigger.finished = false;
        }
        trigger.cooldown = 0;
        detach(trigger);
    }

    /**
     * The real text moves to plainText and one '*' (42) is shown per character of label.frameIndex.
     */
    public static void expandDataBuffer(Sprite label)
    {
        if(label.masked && label.buffer != null)
        {
            label.plainText = label.buffer;
            ByteString hidden = new ByteString('\0');
            ByteString star = singleByte((byte)42);
            for(int i = 0; i < label.frameIndex; i++)
            {
                appendBytes(star.bytes, hidden);
            }

            label.buffer = hidden;
        }
    }

    // Reverses the order of the four nibbles, mapping each one through the lookup table.
    private static short packNibbles(int value)
    {
        return (short)(CodeUtil.nibbleTable[0xf & value] << 12 | CodeUtil.nibbleTable[0xf & value >> 4] << 8 | CodeUtil.nibbleTable[0xf & value >> 8] << 4 | CodeUtil.nibbleTable[value >> 12]);
    }

	public static void setSource(Drawable source, PlayerCharacter character)
	{
		if(character.caretSprite != null)
		{
			CodeUtil.attach(null, character.caretSprite);
			character.caretSprite = null;
		}
		character.caretSprite = source;
		if(character.caretSprite != null)
		{
			CodeUtil.attach(character, character.caretSprite);
			setActive(character.active, character.caretSprite);
			updateScroll(0, character);
			// -1 means no width has been set yet. The width is cast to byte, so values above 127
			// wrap.
			if(character.caretWidth == -1)
				character.caretWidth = (byte)character.caretSprite.width;
		}
	}

	public static Element findEntry(int type, ItemPool pool)
	{
		for(int i = 0; i < pool.capacity; i++)
			if(pool.slots[i] != null && isActiveTask(pool.slots[i]) && pool.slots[i].getKind() == type)
				return pool.slots[i];

		return null;
	}

	public static void clearMenu(MenuScreen2 menu)
	{
		for(int i = 0; i < countItems(menu.rowView); i++)
		{
			Sprite sprite = (Sprite) getChildAt(i, menu.rowView);
			setActive(false, sprite);
			CodeUtil.attach(null, sprite);
			setImage((ImageResource) null, sprite);
		}

		setActive(false, menu.rowView);
		CodeUtil.attach(null, menu.rowView);
	}

	public static void handleButtonLink(ButtonLink buttonLink)
	{
		// Only indices 0..2 are accepted. notifyChange runs even when the dialog is then not
		// opened.
		if(buttonLink.playScreen == null || buttonLink.state < 0 || buttonLink.state >= 3)
			return;
		notifyChange(buttonLink);
		PlayScreen play;
		if((play = buttonLink.playScreen).isClosed() || play.overlay.openState <= 0)
		{
			return;
		} else
		{
			CodeUtil.setValue(-1, 0, getStoryState().stage.leftKey);
			CodeUtil.restartScene(play.overlay);
			return;
		}
	}

	public static int readInt(ResourceReader reader)
	{
		byte bytes[] = new byte[4];
		readBytes(bytes, 0, 4, reader);
		// Big-endian. For example, bytes 00 00 01 02 give 258.
		return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
	}

	private static int nextRandom(boolean high)
	{
		int seed = CodeUtil.context.randomSeed;
		int result;
		if(!high)
		{
			GameContext g = CodeUtil.context;
			// Linear congruential step. This branch keeps the full 64-bit product and returns bits
			// 32 to 62, so the result is non-negative; the seed keeps the low 32 bits.
			long val = (long)seed * 0x343fdL + 0x269ec3L;
			result = (int)(val >> 32) & 0x7fffffff;
			g.randomSeed = (int)val;
		} else
		{
			GameContext ctx = CodeUtil.context;
			// This branch wraps in 32-bit arithmetic and returns bits 16 to 30, a value in
			// 0..32767.
			int next = seed * 0x343fd + 0x269ec3;
			result = next >> 16 & 0x7fff;
			ctx.randomSeed = next;
		}
		return result;
	}

	public static boolean equalBytes(ByteString a, ByteString b)
	{
		// Only bytes before each terminator are compared; anything after is ignored.
		int len = lengthOfZeroTerminated(b.bytes);
		if(lengthOfZeroTerminated(a.bytes) != len)
			return false;
		byte aBytes[] = a.bytes;
		for(int i = 0; i < len; i++)
			if(b.bytes[i] != aBytes[i])
				return false;

		return true;
	}

	public static void clearTable(SlotTable table)
	{
		switch (table.mode) {
			case 1:
				clearSlots(table);
				table.slots = null;
				return;
			case 2:
				clearSlots(table);
				table.slots = null;
				return;
			default:
				clearSlots(table);
				return;
		}
	}

	public static void clearSlots(SlotTable table)
	{
		for(int i = 0; i < table.capacity; i++)
		{
			LinkNode node;
			if((node = bucketHead(i, table)) != null)
			{
				LinkNode next;
				// Each chain's next links are cut before the slot is emptied.
				for(; node != null; node = next)
				{
					next = node.next;
					node.next = null;
				}

				setSlot(null, i, table);
			}
		}

		table.entryCount = 0;
	}

	public static ByteString createPathBuffer(int size)
	{
		ByteString buffer = new ByteString(size);
		appendBytes((new ByteString("/")).bytes, buffer);
		appendBytes((new ByteString(6)).bytes, buffer);
		return buffer;
	}

	public static byte currentChar(PlayerCharacter character)
	{
		if(character.restricted)
			return (byte)(48 + (character.lastKey - 17));
		byte result = character.keyChars.bytes[character.charIndex];
		if(character.upperCase)
		{
			int offset;
			if((offset = result - 97) >= 0 && offset <= 26)
				result = (byte)(offset + 65);
		}
		return result;
	}

	private static int glyphWidth(byte ch, boolean isFirst, boolean isLast, ImageResource font)
	{
		return charWidth(font.glyphSheet, ch, isFirst, isLast, true, font.fontTable);
	}

	public static ImageResource getPrimitiveType(int requestedType, LevelPanel screen)
	{
		int resourceIndex = 26;
		// Types 4..7 choose between two resource indices by screen.active; all other types use
		// 26.
		if(requestedType >= 4 && requestedType <= 7)
			if(screen.active)
				resourceIndex = 25;
			else
				resourceIndex = 27;
		return (ImageResource) CodeUtil.getResource(resourceIndex, screen.entryRef.table);
	}

	public static void freeAll(ContainerSprite container)
	{
		CodeUtil.attach(null, container);
		// Iterating from the end downwards, the panel at each index is released first, then its
		// first child.
		for(int index = countItems(container) - 1; index >= 0; index--)
		{
			ButtonPanel panel;
			Sprite sprite;
			setOwner((ImageResource) null, sprite = (Sprite) getChildAt(0, (panel = (ButtonPanel) getChildAt(index, container))));
			CodeUtil.attach(null, sprite);
			CodeUtil.attach(null, panel);
		}

	}

	public static void initVector(int initialCapacity, GameState target)
	{
		target.currentSlot = -1;
		target.listeners = new Vector(0, 32);
		target.listeners.ensureCapacity(initialCapacity);
	}

	public static boolean isEmpty(MenuScreen2 menu)
	{
		return menu.current.flags[menu.column] == 0;
	}

	private static int writeString(String text, byte bytes[], int offset)
	{
		int len = text.length();
		for(int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);
			// Each char takes two bytes, high byte first. bytes needs 2 * length free from offset.
			// For example, "ab" at offset 0 writes 0,97,0,98 and returns 4.
			bytes[offset++] = (byte)(ch >>> 8);
			bytes[offset++] = (byte)ch;
		}

		return offset;
	}

	public static short getShortOf(ButtonPanel button)
	{
		Drawable parent = button.parent;
		short width = parent.width;
		return (short)((parent.width + width) - countItems(button.viewport));
	}

	public static void emitBytes(ByteString bytes, BaseScene target)
	{
		Sprite sprite = target.titleSprite;
		ByteString buffer = new ByteString(bytes);
		transformBytes(buffer);
		drawTextClipped(sprite, buffer, target.getFont(0), sprite.parent, true, (short)288);
		setPosition((short)25, (short)31, sprite);
		setActive(false, sprite);
	}

	public static void freeItems(ContainerSprite list)
	{
		if(countItems(list) > 0)
		{
			for(int i = countItems(list) - 1; i >= 0; i--)
			{
				Sprite sprite;
				setOwner((ImageResource) null, sprite = (Sprite)getChildAt(i, list));
				CodeUtil.attach(null, sprite);
			}

		}
	}

	public static void resetState(Pawn target)
	{
		CodeUtil.setFrame(18, target.target);
		target.active = true;
		target.idleTimer = 0;
		setActive(false, target.buttonA2);
		setActive(false, target.buttonB2);
		setActive(false, target.buttonC);
		notifyChange(target);
	}

	private static ImageResource getAt(short key, Sprite sprite)
	{
		ImageResource best = sprite.font;
		if(sprite.runFonts != null)
		{
			ImageResource candidates[] = sprite.images;
			int idx = findSegment(key, sprite);
			best = candidates[sprite.runFonts[idx]];
		}
		return best;
	}

	public static void disposeLink(ShopItemSprite item)
	{
		if(item.track != null)
		{
			clearGroup(item.track);
			if(item.path != null)
				item.path = null;
			if(item.keyframes != null)
				item.keyframes = null;
			detach(item.track);
			item.track = null;
		}
		CodeUtil.attach(null, item);
	}

	public static void replaceAll(ByteString pattern, ByteString insert, ByteString text)
	{
		int patternLen = lengthOfZeroTerminated(pattern.bytes);
		int insertLen = lengthOfZeroTerminated(insert.bytes);
		for(int pos = 0; (pos = CodeUtil.indexOf(pattern, pos, text)) != -1; pos += insertLen)
			replaceAt(pos, insert, patternLen, text);

	}

	private static ShuffleTable getHeapBuffer(int offset, ObjectPool source)
	{
		// Offsets below 1024 use pool table 0; all others use table 1.
		return getPoolTable(offset < 1024 ? 0 : 1, source);
	}

	/**
	 * The pool's block table i, opened on first use from the block pack files gameblk<i>_0,
	 * gameblk<i>_1, ... (ShuffleTable reads the chunks).
	 */
	private static ShuffleTable getPoolTable(int i, ObjectPool source)
	{
		if(source.entries[i] == null)
			source.entries[i] = new ShuffleTable(toByteString("gameblk" + i));
		return source.entries[i];
	}

	private static void ensureReader(ShuffleTable table)
	{
		// The reader is created once and then reused; count is read only at that time.
		if(table.loader == null)
		{
			table.loader = new ResourceReader(table.path, (byte)0, table.capacity, 4);
			table.size = readSize(table);
		}
	}

	public static void moveSelection(int targetIndex, ButtonPanel panel)
	{
		if(panel.kind != 3)
		{
			setSelection(targetIndex, false, panel);
			return;
		} else
		{
			setSelection(targetIndex, false, panel);
			return;
		}
	}

	public static void notifyChain(Drawable event, int key, int value, Drawable startNode)
	{
		do
		{
			// accepts is tried before handleDrop on each node. The first true from either
			// stops propagation; otherwise the event moves to the parent until the root has been
			// tried.
			if(startNode.accepts(event, key, value))
			{
				return;
			} else
			{
				if(startNode.handleDrop(event, key, value))
					return;
				startNode = startNode.parent;
			}
		} while(startNode != null);
	}

	public static ByteString appendBytes(byte bytes[], ByteString target)
	{
		// Appending an array to itself is skipped.
		if(target.bytes == bytes)
			return target;
		int origLen;
		int payloadLen;
		ensureCapacity((origLen = lengthOfZeroTerminated(target.bytes)) + (payloadLen = lengthOfZeroTerminated(bytes)), target);
		// This appends after the existing text rather than overwriting it, and copies payloadLen +
		// 1 bytes so the terminator comes along.
		copyNullTerminated(target.bytes, bytes, origLen, 0, payloadLen + 1);
		return target;
	}

	public static short[] makeShortTriple(int a, int b, int c)
	{
		short triple[] = new short[3];
		triple[0] = (short)a;
		triple[1] = (short)b;
		triple[2] = (short)c;
		return triple;
	}

	public static void setValue(int index, short value, SlotTable table)
	{
		LinkNode node = findEntry(index, true, table);
		node.code = value;
	}

	public static void updateAll(boolean visible, ItemPool pool)
	{
		for(int i = 0; i < pool.capacity; i++)
			if(pool.slots[i] != null)
				pool.slots[i].setVisible(visible);

	}

	private static short readShort(ResourceReader reader)
	{
		byte bytes[] = new byte[2];
		readBytes(bytes, 0, 2, reader);
		// Big-endian and signed. For example, FF FE gives -2.
		return (short)((bytes[0] & 0xff) << 8 | bytes[1] & 0xff);
	}

	public static void shiftLeft(int start, int count, ByteString target)
	{
		do
			target.bytes[start] = target.bytes[start + count];
		while(target.bytes[start++] != 0);
	}

	public static void setPair(short key, short value, SpriteData data)
	{
		// Keys from baseCount upward go to extra. For example, with baseCount 10, key 12 writes
		// extra[2].
		if(key >= data.baseCount)
			data.extra[key - data.baseCount] = value;
		else
			data.values[key] = value;
	}

	public static short getWidth(Sprite source)
	{
		return source.font.fontTable.header[1];
	}

	public static boolean isInFrame(Drawable node)
	{
		Drawable cur = node;
		Drawable root;
		do
			root = cur;
		while((cur = cur.parent) != null);
		// This is true only when the topmost ancestor is CodeUtil.context.frame.
		return root == CodeUtil.context.frame;
	}

	private static boolean readBoolean(ResourceReader reader)
	{
		byte bytes[] = new byte[1];
		readBytes(bytes, 0, 1, reader);
		// Any non-zero byte counts as true.
		return bytes[0] != 0;
	}

	public static void finish(GameSession session)
	{
		CodeUtil.stopClip(session.music);
		assignClip(null, session.music);
	}

	public static void unlink(Drawable node, ContainerSprite parent)
	{
		// Singly linked, so the predecessor must be searched for. When removing the tail, last
		// moves back; when removing the head, first moves forward.
		Drawable next = node.owner;
		Drawable prev = findPrevious(node, parent);
		if(next == null)
			parent.lastChild = prev;
		if(prev != null)
			prev.owner = next;
		else
			parent.firstChild = next;
		node.owner = null;
		CodeUtil.invalidate(node);
	}

	public static void setFlag(boolean flag, GameState data)
	{
		int newFlag;
		if(flag)
			newFlag = 1;
		else
			newFlag = 0;
		CodeUtil.setMode((short)newFlag, data);
	}

	private static boolean isPlaying(SoundClip clip)
	{
		synchronized(CodeUtil.getSoundSystem())
		{
			return clip.playing;
		}
	}

	private static void setSlot(DataBuffer target, int index, int offset)
	{
		// Records are 3 ints wide, and slot 1 holds the offset. For example, index 2 writes
		// values[7].
		target.values[index * 3 + 1] = offset;
	}

	public static void releaseInner(Toggle target)
	{
		if(target.popup != null && target.popup.visible)
			dismiss(target.popup);
		detach(target);
	}

	public static void releaseCache(Tween owner)
	{
		if(owner.view != null)
		{
			TweenView cache;
			detach(cache = owner.view);
			if(cache.item != null)
			{
				disposeLink(cache.item);
				cache.item = null;
			}
			owner.view = null;
		}
	}

	public static int packInt(int b0, int b1, int b2, int b3)
	{
		// b0 is masked to 8 bits. b1 to b3 are added unmasked, so each must be in 0..255 to land
		// in its own byte. For example, packInt(1,2,3,4) is 0x04030201.
		return b0 & 0xff | (b1 + (b2 << 8) + (b3 << 16) << 8);
	}

	private static void clearChildren(CodeUtil owner)
	{
		if(owner.codes != null)
		{
			clearTable(owner.codes);
			owner.codes = null;
		}
		if(owner.texts != null)
		{
			clearTable(owner.texts);
			owner.texts = null;
		}
	}

	public static void clearWindow(Pawn target)
	{
		CodeUtil.clearGroup(target.state);
		detach(target.state);
		target.state.elapsed = 0;
	}

	public static void resetFields(SpriteData data)
	{
		data.frames = null;
		data.widths = null;
		data.values = null;
		data.extra = null;
		data.glyphs = null;
		data.currentIndex = -1;
		data.separator = 58;
	}

	public static void setFourWords(short a, short b, short c, short d, PathSmoother target)
	{
		int sub[] = target.out;
		sub[4] = a;
		sub[5] = b;
		sub[6] = c;
		sub[7] = d;
	}

	public static void clearTables()
	{
		// The text tables are set up only when entrySlots is; without them there is nothing to clear.
		if(CodeUtil.entrySlots == null)
			return;
		CodeUtil.slotOffsets[CodeUtil.entrySlots[12]] = null;
		CodeUtil.slotData[CodeUtil.entrySlots[12]] = null;
	}

	private static GameState getCache()
	{
		GameContext g;
		// Created on first use and then shared through the context.
		if((g = CodeUtil.context).settings == null)
			g.settings = new GameState();
		return g.settings;
	}

	public static void setAll(boolean visible, CardStack cardStack)
	{
		setActive(visible, cardStack.strip);
		setActive(visible, cardStack.leftButton);
		setActive(visible, cardStack.rightButton);
		setActive(visible, cardStack.cursor);
	}

	public static void resetCounts(Screen screen)
	{
		short counts[] = screen.heldKeys;
		for(int i = 0; i < 31; i++)
			counts[i] = 0;

		screen.heldKey = 0;
	}

	public static void adjustLength(short charIdx, SpriteData data)
	{
		if(charIdx != -1)
		{
			data.length -= data.charWidth;
			data.lastChar = charIdx;
		}
	}

	public static boolean isReachable(short current, short target)
	{
		short links[] = CodeUtil.kindParents;
		// A chain ends at -1. target is tested first, so a target of -1 is reached by any chain
		// that terminates.
		for(; current != target; current = links[current])
			if(current == -1)
				return false;

		return true;
	}

	public static int readUpTo(InputStream input, int maxBytes)
			throws IOException
	{
		// Bytes are consumed and discarded. The return value is less than maxBytes only when the
		// stream ends first.
		for(int i = 0; i < maxBytes; i++)
			if(input.read() == -1)
				return i;

		return maxBytes;
	}

	private static void popLast(RecordBuffer store)
	{
		// A no-op on an empty store. The freed slot is nulled.
		if(store.count > 0)
		{
			store.count--;
			store.records[store.count] = null;
		}
	}

	public static boolean hasLive(GameScreen wrapper)
	{
		return wrapper.hud != null && isValidPair(wrapper.hud);
	}

	private static void pushShort(short value, ShortBuffer target)
	{
		target.samples[target.length] = value;
		target.length++;
	}

	private static ResourceReader getBuffer(Cell cell)
	{
		seekStream(0, cell.reader);
		return cell.reader;
	}

	public static void setOwner(ImageResource overlay, Sprite target)
	{
		target.font = overlay;
		CodeUtil.invalidate(target);
	}

	public static void updateScroll(int easingType, PathSmoother smoother)
	{
		setOwnerState(smoother.target, easingType, smoother);
	}

	public static boolean containsPoint(short x, short y, Drawable node)
	{
		return inRect(node.posX, node.posY, node.width, node.height, x, y);
	}

	public static void setActive(boolean visible, Drawable node)
	{
		// Nothing happens when the state is unchanged, so onSelect fires only on a real
		// change. Invalidating before and after covers both the old and the new state.
		if(node.visible != visible)
		{
			CodeUtil.invalidate(node);
			node.visible = visible;
			node.onSelect(visible);
			CodeUtil.invalidate(node);
		}
	}

	public static boolean isEmptyMarker(Buffer source)
	{
		return source.state == 12 && source.pending == 0;
	}

	public static ByteString singleByte(byte b)
	{
		byte bytes[] = new byte[2];
		bytes[0] = b;
		bytes[1] = 0;
		return new ByteString(bytes);
	}

	public static short countItems(ContainerSprite group)
	{
		short count = 0;
		// Walks the whole list on every call.
		for(Drawable next = group.firstChild; next != null; next = next.owner)
			count++;

		return count;
	}

	public static short getShortAt(int cellIndex, ImageResource source)
	{
		// Cells are 8 shorts each, and slot 5 is the fourth value read per entry. For example,
		// cellIndex 2 gives index 21.
		return source.frames[(cellIndex << 3) + 5];
	}

	public static void setOwnerState(InputHandler handler, int easingType, PathSmoother target)
	{
		target.target = handler;
		target.easingType = easingType;
		target.hasOutput = 0;
		target.started = 0;
	}

	public static void pushInt(int value, GameState state)
	{
		int values[] = state.slots;
		int i;
		// currentSlot starts at -1 (see initVector), so the first push writes index 0. The stack is not
		// grown.
		state.currentSlot = i = state.currentSlot + 1;
		values[i] = value;
	}

	public static SaveSlot getSaveSlot()
	{
		GameContext g;
		if((g = CodeUtil.context).saveSlot == null)
			g.saveSlot = new SaveSlot();
		return g.saveSlot;
	}

	private static void writeEntry(BaseStage content, ResourceRef destination)
	{
		storeEntry(content, destination.resource);
	}

	public static ByteString concatBytes(ByteString source, ByteString combined)
	{
		appendBytes(source.bytes, combined);
		return combined;
	}

	public static void detach(InputHandler handler)
	{
		CodeUtil.context.frame.ticker.removeChild(handler);
	}

	private static boolean hasNonZero(ResourceReader reader)
	{
		return readByte(reader) != 0;
	}

	public static boolean isType2(ActionScreen screen)
	{
		return screen.mode == 2;
	}

	public static GameSession getHeap()
	{
		return ((GameScreen)CodeUtil.context.frame).soundSession;
	}

	public static ConfigState getTable()
	{
		return ((GameScreen)CodeUtil.context.frame).hud;
	}

	public static void processBlock(Cell cell)
	{
		int bestMatch;
		switch(cell.kind)
		{
		default:
			if(!hasCellPayload(cell))
			{
				ShuffleTable table;
				// A count of 0 means the index has not been read yet. The index holds a count at
				// byte 4 followed by that many offsets; once read, its reader is released, so this
				// runs once per table.
				boolean isReady = (table = cell.table).size != 0;
				if(!isReady)
				{
					ensureReader(table.chain);
					seekStream(4, table.chain.loader);
					table.size = readSize(table.chain);
					table.table = new int[table.size];
					for(int i = 0; i < table.size; i++)
						table.table[i] = readSize(table.chain);

					ShuffleTable disposing;
					if((disposing = table.chain).loader != null)
					{
						closeReader(disposing.loader);
						disposing.loader = null;
					}
				}
				ShuffleTable sourceTable;
				ensureReader(sourceTable = cell.table.chain);
				seekStream(cell.table.table[cell.index], sourceTable.loader);
				// Each entry begins with a size field that is skipped, then the frame length and a
				// compression flag byte.
				readSize(sourceTable);
				int frameLen = readSize(sourceTable);
				boolean needsDecompress = readByte(sourceTable.loader) != 0;
				if(cell.data != null && cell.size != frameLen)
					releaseCell(cell);
				// With frameLen 0 no array is allocated, so the check below passes only if
				// cell.data already holds an array.
				if(frameLen != 0)
					cell.data = new byte[frameLen];
				cell.size = frameLen;
				// -1 means not loaded. Only loaded == size counts as success.
				cell.loaded = -1;
				if(needsDecompress)
				{
					int packedLen = readSize(sourceTable);
					byte packedBuf[] = new byte[packedLen];
					readTableBytes(packedBuf, packedLen, sourceTable);
					byte outBuf[] = cell.data;
					int outLen = cell.size;
					try
					{
						int total = outLen;
						// The stream is given outLen as its length, and the loop keeps reading
						// until exactly outLen bytes have filled cell.data. Any exception is
						// reported as OutOfMemoryError, the same error used for a short read
						// below.
						Buffer input = new Buffer(new ByteArrayInputStream(packedBuf, 0, outLen));
						for(int offset = 0; total > 0; offset += bestMatch)
						{
							bestMatch = input.read(outBuf, offset, outLen - offset);
							total -= bestMatch;
						}

						input.close();
					}
					catch(Exception ex)
					{
						System.out.println(ex);
						throw new OutOfMemoryError();
					}
					cell.data = outBuf;
					cell.loaded = cell.size;
				} else
				{
					cell.loaded = readTableBytes(cell.data, cell.size, sourceTable);
				}
				if(cell.data != null && cell.loaded == cell.size)
				{
					System.gc();
					setSource(cell.data, cell.reader);
				} else
				{
					throw new OutOfMemoryError();
				}
			}
			return;

		case 3: // '\003'
			if(!hasCellPayload(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(!hasCellPayload(cell.dependency))
					break;
				ResourceReader reader;
				int tableCount;
				int tableOffsets[] = new int[tableCount = readInt(reader = getBuffer(cell.dependency))];
				for(int i = 0; i < tableCount; i++)
					tableOffsets[i] = readInt(reader);

				bestMatch = -1;
				int dataPart = 1;
				// With exactly 5 parts, cell.size chooses the layout: size 0 takes the name from
				// part 3 and data from part 1, otherwise from parts 4 and 2. With any other count,
				// part 0 is read as a plain image and part 1 as data.
				if(tableCount == 5)
					if(cell.size == 0)
					{
						dataPart = 1;
						bestMatch = 3;
					} else
					{
						dataPart = 2;
						bestMatch = 4;
					}
				if(bestMatch == -1)
				{
					seekStream(tableOffsets[0], reader);
					cell.image = readImage(reader);
				} else
				{
					seekStream(tableOffsets[bestMatch], reader);
					int nameLen;
					byte nameBuf[] = new byte[nameLen = readInt(reader)];
					readBytes(nameBuf, 0, nameLen, reader);
					seekStream(tableOffsets[0], reader);
					cell.image = CodeUtil.loadImage(reader, nameBuf);
				}
				seekStream(tableOffsets[dataPart], reader);
				int valueLen;
				byte value[] = new byte[valueLen = readInt(reader)];
				readBytes(value, 0, valueLen, reader);
				cell.data = value;
				// The data part is read through the cell's own reader (a kind-6 cell built on it).
				cell.reader = new ResourceReader();
				setSource(value, cell.reader);
				releaseCellByKind(cell);
			}
			return;

		case 6: // '\006'
			if(!hasCellPayload(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(hasCellPayload(cell.dependency))
				{
					cell.image = readImage(getBuffer(cell.dependency));
					releaseCellByKind(cell);
				}
			}
			return;

		case 7: // '\007'
			if(!hasCellPayload(cell))
			{
				ResourceReader source = null;
				if(cell.dependency != null)
				{
					processBlock(cell.dependency);
					if(hasCellPayload(cell.dependency))
						source = getBuffer(cell.dependency);
				}
				// This type needs cell.data set beforehand; it is passed to loadImage together
				// with the dependency's reader.
				if(source != null && cell.data != null)
				{
					cell.image = CodeUtil.loadImage(source, cell.data);
					releaseCellByKind(cell);
				}
			}
			return;

		case 4: // '\004'
			if(hasCellPayload(cell))
				break;
			if(!hasCellPayload(cell.dependency))
				processBlock(cell.dependency);
			if(cell.palette != null && cell.loadPalette)
			{
				if(!hasCellPayload(cell.palette))
					processBlock(cell.palette);
			}
			// A palette that is present but not loaded blocks the build even when loadPalette is
			// false, because it was never requested.
			if(!hasCellPayload(cell.dependency) || cell.palette != null && !hasCellPayload(cell.palette))
				break;
			cell.image = new ImageResource(2);
			ResourceReader reader;
			int partsCount;
			int partOffsets[] = new int[partsCount = readInt(reader = getBuffer(cell.dependency))];
			for(int i = 0; i < partsCount; i++)
				partOffsets[i] = readInt(reader);

			seekStream(partOffsets[0], reader);
			ImageResource holder = cell.image;
			short entryCount;
			short entries[] = new short[(entryCount = readShort(reader)) << 3];
			for(int i = 0; i < entryCount; i++)
			{
				short a = readShort(reader);
				short b = readShort(reader);
				short c = readShort(reader);
				short d = readShort(reader);
				short e = readShort(reader);
				short f = readShort(reader);
				short g = readShort(reader);
				short h = readShort(reader);
				// Each entry is 8 shorts. They are read as pairs in reverse order: the first pair
				// lands in slots 6-7 and the last pair in slots 0-1.
				int base = i << 3;
				entries[base + 6] = a;
				entries[base + 7] = b;
				entries[base + 4] = c;
				entries[base + 5] = d;
				entries[base + 2] = e;
				entries[base + 3] = f;
				entries[base] = g;
				entries[base + 1] = h;
			}

			holder.frames = entries;
			seekStream(partOffsets[1], reader);
			ImageResource source;
			if(cell.palette != null)
				source = CodeUtil.loadImage(reader, cell.palette.data);
			else
				source = readImage(reader);
			cell.image.sheet = source;
			releaseCellByKind(cell);
			break;

		case 5: // '\005'
			if(!hasCellPayload(cell) && cell.dependency != null)
			{
				processBlock(cell.dependency);
				if(hasCellPayload(cell.dependency))
				{
					ResourceReader blockReader;
					int len;
					byte result[] = new byte[len = readInt(blockReader = getBuffer(cell.dependency))];
					readBytes(result, 0, len, blockReader);
					cell.data = result;
					releaseCellByKind(cell);
				}
			}
			break;
		}
	}

  public static void advanceScroll(int delta, short selectionId, Pawn pawn) {
    clearGroup(pawn.state);
    short startX = pawn.target.posX;
    int range = pawn.chain.width - pawn.target.width;
    int stepWidth = range / pawn.effect.steps;
    // idleTimer stays between 0 and effect.steps. Below 0 it is clamped and the left panel takes
    // over. Reaching effect.steps wraps it to 0 and commits selectionId.
    pawn.idleTimer += delta;
    if (pawn.idleTimer < 0) {
      delta -= -pawn.idleTimer * stepWidth;
      pawn.idleTimer = 0;
      activate(pawn.leftPanel);
      pawn.selected = 1;
    } else if (pawn.idleTimer >= pawn.effect.steps) {
      pawn.idleTimer = 0;
      pawn.active = true;
      CodeUtil.clearFlagsOf(pawn.leftPanel);
      CodeUtil.clearFlagsOf(pawn.rightPanel);
      CodeUtil.getStage(((GameScreen) CodeUtil.context.frame).view.resource).setResult(selectionId);
      pawn.selected = 2;
    } else if (delta > 0) {
      Pawn panel = pawn.rightPanel;
      if (CodeUtil.contains(panel.state, CodeUtil.context.frame.ticker))
        panel.state.elapsed = 0; 
      CodeUtil.clearGroup(panel.state);
      // Screen coordinates are read before the panel is moved to the play screen's layer, so
      // setPosition keeps it where it was on screen.
      short screenX = absoluteX(panel);
      short screenY = CodeUtil.absoluteY(panel);
      panel.chain = panel.parent;
      CodeUtil.attach(panel.getSession(), panel);
      setPosition(screenX, screenY, panel);
      int[] point = new int[2];
      point[0] = panel.posX;
      point[1] = panel.posY;
      CodeUtil.setKeyframe(0, 0, point, panel.frames);
      // The right panel hops: y goes 30 up, then 15 more, back 15, then home, and the last key
      // holds until 400.
      point[1] = point[1] - 30;
      CodeUtil.setKeyframe(1, 80, point, panel.frames);
      point[1] = point[1] - 15;
      CodeUtil.setKeyframe(2, 160, point, panel.frames);
      point[1] = point[1] + 15;
      CodeUtil.setKeyframe(3, 240, point, panel.frames);
      point[1] = panel.posY;
      CodeUtil.setKeyframe(4, 320, point, panel.frames);
      CodeUtil.setKeyframe(5, 400, point, panel.frames);
      addChildAt(panel.animation, 400, panel.state);
      notifyChange(panel.state);
      notifyChange(panel);
      pawn.selected = 2;
    } else {
      activate(pawn.leftPanel);
      pawn.selected = 1;
    } 
    // fixed-point pixel offset for the step delta
    int shift = -(-(int) (((long) (int) ((long) ((int) (((long) (delta * 100 << 2) << 2) / (pawn.effect.steps << 2)) >> 2
        << 2) * (range << 2) >> 2) << 2) / 400L) >> 2 << 2) >> 2;
    // The shift offset above works out to about delta * range / effect.steps pixels, rounded through
    // multiples of 4. For example, delta 1, steps 4 and range 200 give 50, and steps 3 give 66. It
    // is computed after the branches, so it includes the change made to delta when idleTimer went
    // below 0.
    if (pawn.selected == 2) {
      setImage(pawn.spriteA, pawn.target);
    } else if (pawn.selected == 1) {
      setImage(pawn.spriteB, pawn.target);
    } 
    short currentX = pawn.target.posX;
    // k follows the selected side, not the sign of shift.
    int k = (pawn.selected == 1) ? -1 : 1;
    int targetX = currentX + shift;
    int maxX = pawn.chain.width - pawn.target.width;
    if (targetX < 0) {
      targetX = 0;
    } else if (targetX > maxX) {
      targetX = maxX;
    } 
    int distance = currentX - targetX;
    if (distance < 0)
      distance = -distance; 
    int[] keyPoint = new int[2];
    keyPoint[0] = currentX;
    keyPoint[1] = 0;
    CodeUtil.setKeyframe(0, 0, keyPoint, pawn.frames);
    // Each key halves the distance still left toward targetX, in direction k. Going from 100 to 150 with
    // k 1 gives keys 100, 125, 137 and 150.
    int midX = currentX + distance * k / 2;
    keyPoint[0] = midX;
    distance = midX - targetX;
    if (distance < 0)
      distance = -distance; 
    CodeUtil.setKeyframe(1, 250, keyPoint, pawn.frames);
    keyPoint[0] = midX + distance * k / 2;
    CodeUtil.setKeyframe(2, 500, keyPoint, pawn.frames);
    keyPoint[0] = targetX;
    CodeUtil.setKeyframe(3, 750, keyPoint, pawn.frames);
    // A second key at the same time 750 sends a strip that reached the limit maxX back to 0.
    if (keyPoint[0] >= maxX)
      keyPoint[0] = 0; 
    CodeUtil.setKeyframe(4, 750, keyPoint, pawn.frames);
    addChildAt(pawn.animation, 750, pawn.state);
    notifyChange(pawn.state);
    // limit keeps the x read just after the earlier slide is stopped, before this step's animation.
    pawn.limit = startX;
    notifyChange(pawn);
  }
  
  public static void loadProducts(ConfigState table) {
    // implMode is 0 for no property or an unknown value, 1 for "static", 2 for "wap" and 3 for
    // "wapstatic". The match ignores case.
    String str1 = decodeKey(decodeKey("MG_Impl"));
    if ((str1 = getProperty(str1)) == null) {
      table.mode = 0;
      return;
    } 
    if ((str1 = str1.toLowerCase()).equals("static")) {
      table.mode = 1;
    } else if (str1.equals("wapstatic")) {
      table.mode = 3;
    } else if (str1.equals("wap")) {
      table.mode = 2;
    } else {
      table.mode = 0;
      return;
    } 
    str1 = decodeKey(decodeKey("MG_PRODUCTS"));
    // A missing or empty product list sets the mode to 0 even when the mode value was recognised.
    if ((str1 = getProperty(str1)) == null || str1.length() == 0) {
      table.mode = 0;
      return;
    } 
    // first pass: count the usable entries of the comma separated list
    int i = 0;
    int k = -1;
    do {
      String str;
      int j = str1.indexOf(',', k + 1);
      str = (j == -1) ? str1.substring(k + 1) : str1.substring(k + 1, j);
      k = j;
      // A panel token is MGPANEL plus exactly one digit. The digit (char minus 48) indexes panels,
      // panelItems and panelValues.
      if (str.startsWith("MGPANEL") && str.length() == "MGPANEL".length() + 1 && str.charAt(str.length() - 1) >= '0' && str.charAt(str.length() - 1) <= '9') {
        String str3 = decodeKey(decodeKey("MG_MGPANEL" + (str.charAt(str.length() - 1) - 48)));
        if ((str3 = getProperty(str3)) != null) {
          int m = str.charAt(str.length() - 1) - 48;
          if (m < table.rowFlags.length) {
            boolean bool = false;
            int i2 = -1;
            int i3;
            do {
              String str5;
              i3 = str3.indexOf(',', i2 + 1);
              str5 = (i3 == -1) ? str3.substring(i2 + 1) : str3.substring(i2 + 1, i3);
              i2 = i3;
              for (int b1 = 0; b1 < table.textGrid[m].length; b1++) {
                if (table.textGrid[m][b1].equals(str5))
                  bool = true; 
              } 
              // A panel counts once as soon as any listed item matches. These are the same
              // conditions the second pass uses to keep it, and the count sizes entries.
              if (bool) {
                i++;
                break;
              } 
            } while (i3 != -1);
          } 
        } 
      } else {
        boolean bool = false;
        for (int b = 0; b < table.labels.length; b++) {
          if (table.labels[b].equals(str)) {
            bool = true;
            break;
          } 
        } 
        if (bool)
          i++; 
      } 
    } while (k != -1);
    // With no usable entries the mode drops to 0, but the arrays are still allocated with length
    // 0.
    if (i == 0)
      table.mode = 0; 
    table.indices = new int[i];
    table.titles = new String[i];
    table.values = new String[i];
    // second pass: fill the entries, skipping tokens that did not match
    k = -1;
    int i1 = 0;
    Vector<String> vector1 = new Vector<String>();
    Vector<Short> vector2 = new Vector<Short>();
    int j;
    // j only advances for kept tokens. Each rejected token undoes its step with j--, so the loop
    // stops once the counted entries are filled.
    for (j = 0; j < table.indices.length; j++) {
      String str;
      int m = str1.indexOf(',', k + 1);
      str = (m == -1) ? str1.substring(k + 1) : str1.substring(k + 1, m);
      k = m;
      if (str.startsWith("MGPANEL") && str.length() == "MGPANEL".length() + 1 && str.charAt(str.length() - 1) >= '0' && str.charAt(str.length() - 1) <= '9') {
        String str3 = decodeKey(decodeKey("MG_MGPANEL" + (str.charAt(str.length() - 1) - 48)));
        int n = str.charAt(str.length() - 1) - 48;
        if ((str3 = getProperty(str3)) != null && n < table.rowFlags.length) {
          vector1.setSize(0);
          vector2.setSize(0);
          int i2 = -1;
          int i3;
          do {
            String str5;
            i3 = str3.indexOf(',', i2 + 1);
            str5 = (i3 == -1) ? str3.substring(i2 + 1) : str3.substring(i2 + 1, i3);
            i2 = i3;
            for (int b1 = 0; b1 < table.textGrid[n].length; b1++) {
              // Matched items are kept in listing order, each only once.
              if (table.textGrid[n][b1].equals(str5) && !vector1.contains(str5)) {
                vector1.addElement(str5);
                vector2.addElement(new Short(table.maskGrid[n][b1]));
              } 
            } 
          } while (i3 != -1);
          if (vector1.size() != 0) {
            // Panel entries hold the panel index with the sign bit set, so they are negative.
            // Product entries hold an index into productIds.
            table.indices[j] = n | 0x80000000;
            int size = vector1.size();
            // panelItems[n] is replaced by the filtered list, so a repeated MGPANELn token is
            // matched against the reduced list.
            table.textGrid[n] = new String[size];
            table.maskGrid[n] = new short[size];
            for (int b1 = 0; b1 < size; b1++) {
              table.textGrid[n][b1] = vector1.elementAt(b1).toString();
              table.maskGrid[n][b1] = vector2.elementAt(b1).shortValue();
            } 
            // i1 ends as the largest item count of any kept panel, and it sizes the slot arrays.
            if (i1 < size)
              i1 = size; 
          } else {
            j--;
          } 
        } else {
          j--;
        } 
      } else {
        // -2 marks an unmatched token until the search below stores an index.
        table.indices[j] = -2;
        table.titles[j] = null;
        table.values[j] = null;
        for (int b1 = 0; b1 < table.labels.length; b1++) {
          if (table.labels[b1].equals(str)) {
            table.indices[j] = b1;
            table.titles[j] = getProperty(decodeKey(decodeKey("MG_BUYURI_" + str)));
            table.values[j] = getProperty(decodeKey(decodeKey("MG_CATURI_" + str)));
            if (table.titles[j] != null)
              table.titles[j] = table.titles[j].trim(); 
            if (table.values[j] != null)
              table.values[j] = table.values[j].trim(); 
            break;
          } 
        } 
        if (table.indices[j] == -2)
          j--; 
      } 
    } 
    table.tabArray = new PackedString[i1];
    table.fieldNames = new String[i1];
    table.fieldValues = new String[i1];
  }
  
  public static short layoutRows(boolean stretchIndent, short indent, int mode, ClipSource source) {
    source.mode = mode;
    ImageResource font = loadIcon(0);
    short rowHeight = (short)heightOf(font);
    short y = 0;
    short textWidth = (short)(source.boxWidth - 50);
    for (int j = 0; j < source.rowCount; j++) {
      short leftMargin;
      // Each side has a 25 pixel margin, leaving boxWidth - 50 for text. On the first indentCount
      // rows the indent replaces the left margin when stretchIndent is set, and the right margin
      // otherwise.
      if (j < source.indentCount && indent != 0) {
        if (stretchIndent) {
          leftMargin = indent;
        } else {
          leftMargin = 25;
        } 
      } else {
        leftMargin = 25;
      } 
      short rightMargin;
      if (j < source.indentCount && indent != 0) {
        if (stretchIndent) {
          rightMargin = (short)(source.boxWidth - 25 - textWidth);
        } else {
          rightMargin = indent;
        } 
      } else {
        rightMargin = (short)(source.boxWidth - textWidth - leftMargin);
      } 
      ImageResource[] images = new ImageResource[2];
      images[0] = font;
      images[1] = font;
      CodeUtil.setImages(images, (short)2, source.rowSprites[j]);
      Sprite sprite = source.rowSprites[j];
      int rowState = (source.mode == 0) ? 1 : 0;
      // The sprite is invalidated only when its mode actually changes.
      if (sprite.state != rowState) {
        sprite.state = (byte)rowState;
        CodeUtil.invalidate(sprite);
      } 
      CodeUtil.setText(new ByteString(""), source.rowSprites[j]);
      CodeUtil.setMultiline(false, source.rowSprites[j]);
      setPosition(leftMargin, y, source.rowSprites[j]);
      setSize((short)(source.boxWidth - leftMargin - rightMargin), rowHeight, source.rowSprites[j]);
      y = (short)(y + rowHeight);
    } 
    short firstWidth = source.rowSprites[0].width;
    ByteString marker = new ByteString('\0');
    assignText(new ByteString("<"), marker);
    appendBytes(new ByteString("1").bytes, marker);
    appendBytes(new ByteString(">").bytes, marker);
    font = loadIcon(0);
    int scanPos = 0;
    int lineEnd = 0;
    int measureStart = 0;
    int lineIndex = 0;
    boolean atEnd = false;
    textWidth = (short)(source.boxWidth - 50);
    // break the text into lines at spaces and hyphens
    while (!atEnd) {
      int lineStart = measureStart;
      // On every page, the first indentCount rows wrap at the width of row 0 and the rest at
      // boxWidth - 50.
      short maxWidth = (lineIndex % source.rowCount < source.indentCount) ? firstWidth : textWidth;
      int candidateWidth = 0;
      int wordCount = 0;
      while (candidateWidth <= maxWidth && !atEnd) {
        int breakIndex = CodeUtil.indexOf(new ByteString(" "), scanPos, source.text);
        int hyphenIndex = CodeUtil.indexOf(new ByteString("-"), scanPos, source.text);
        atEnd = (breakIndex == -1);
        lineEnd = scanPos;
        ByteString candidate = new ByteString('\0');
        assignText(substringBytes(measureStart, atEnd ? -1 : (breakIndex - measureStart), source.text), candidate);
        // The tags "<1>" and "</>" are removed before measuring, so they add no width.
        replaceAll(marker, new ByteString(""), candidate);
        replaceAll(new ByteString("</>"), new ByteString(""), candidate);
        candidateWidth = measureText(candidate, font);
        int step = 1;
        // A hyphen before the next space ends the candidate just after the hyphen. Step 0 makes
        // the next scan start right after it, so the hyphen stays on the line.
        if (hyphenIndex < breakIndex && hyphenIndex != -1) {
          int hyphenEnd = hyphenIndex + 1;
          ByteString hyphenCandidate = new ByteString('\0');
          assignText(substringBytes(measureStart, atEnd ? -1 : (hyphenEnd - measureStart + 1), source.text), hyphenCandidate);
          replaceAll(marker, new ByteString(""), hyphenCandidate);
          replaceAll(new ByteString("</>"), new ByteString(""), hyphenCandidate);
          candidateWidth = measureText(hyphenCandidate, font);
          breakIndex = hyphenEnd;
          step = 0;
        } 
        wordCount++;
        if (candidateWidth > maxWidth) {
          if (wordCount == 1) {
            // a single word wider than the row is cut by characters
            int width = 0;
            int start = measureStart;
            int len;
            for (len = 0; width < maxWidth && start + len < lengthOfZeroTerminated(source.text.bytes); len++, width = measureText(substringBytes(start, len, source.text), font)) {}
            // The cut keeps one character fewer than the first length that reaches the row width.
            lineEnd = start + (len - 1);
            step = 0;
          } 
          measureStart = lineEnd;
          if (lineEnd < lengthOfZeroTerminated(source.text.bytes)) {
            atEnd = false;
            breakIndex = scanPos;
          } 
        } 
        scanPos = breakIndex + step;
      } 
      ByteString line = new ByteString(substringBytes(lineStart, atEnd ? -1 : (lineEnd - lineStart), source.text));
      ByteString trimmed = new ByteString(line);
      trimBytes(trimmed);
      assignText(trimmed, source.lines[lineIndex++]);
    } 
    // lines holds rowCount * 5 entries, and every slot past the last line is emptied.
    for (int i = lineIndex; i < source.rowCount * 5; i++) {
      ByteString byteString = source.lines[i];
      assignText(new ByteString(""), byteString);
    } 
    // Each page holds rowCount lines, so 7 lines in rows of 3 give lastPage 2.
    source.lastPage = (lineIndex - 1) / source.rowCount;
    short shownHeight = 0;
    for (int row = 0; row < source.rowCount; row++) {
      // Only first-page rows that hold text are shown and counted in the returned height.
      if (lengthOfZeroTerminated(source.lines[row].bytes) == 0) {
        setActive(false, source.rowSprites[row]);
        continue;
      } 
      setActive(true, source.rowSprites[row]);
      shownHeight = (short)(shownHeight + rowHeight);
    } 
    short resultHeight = shownHeight;
    short maxHeight = (short)(source.rowCount * rowHeight);
    if (shownHeight > maxHeight)
      resultHeight = maxHeight; 
    setSize(source.boxWidth, resultHeight, source);
    return resultHeight;
  }
  
  public static void layoutPanel(ButtonPanel panel, int selection) {
    ContainerSprite content = (ContainerSprite)getChildAt(0, panel);
    ContainerSprite scrollBar = (ContainerSprite)getChildAt(1, panel);
    ButtonPanel firstButton = (ButtonPanel)getChildAt(0, scrollBar);
    ButtonPanel secondButton = (ButtonPanel)getChildAt(1, scrollBar);
    // The bar's height is read before it is zeroed: the overflow case keeps it.
    short barHeight = scrollBar.height;
    setActive(false, scrollBar);
    setSize((short)0, (short)0, scrollBar);
    short panelWidth = panel.width;
    short panelHeight = panel.height;
    int visible = panelHeight;
    panel.nextArrow = secondButton;
    panel.prevArrow = firstButton;
    panel.content = content;
    int count = panel.count;
    int total = 0;
    for (int i = 0; i < count; i++)
      total += panel.items[i].height; 
    // items[0] sets the row height; a panel without items has rows of 0.
    short rowHeight = count > 0 ? panel.items[0].height : 0;
    int full = count * rowHeight;
    // Only when the items overflow is the scroll bar's height reserved and the bar moved to the
    // bottom.
    if (total > visible) {
      visible -= barHeight;
      // rows of equal height: cut the view to whole rows
      if (total == full) {
        // The visible height becomes a whole number of rows, so 100 with rows of 30 gives 90.
        int whole = rowHeight * (visible / rowHeight);
        if (visible - whole >= rowHeight) {
          visible = whole + rowHeight;
        } else {
          visible = whole;
        } 
      } 
      setPosition(scrollBar.posX, (short)(panelHeight - barHeight), scrollBar);
    } 
    setPosition((short)0, (short)0, content);
    setSize(panelWidth, (short)visible, content);
    int itemY = 0;
    for (int j = 0; j < count; j++) {
      Drawable item = panel.items[j];
      setPosition(item.posX, (short)itemY, item);
      CodeUtil.attach(content, item);
      itemY += item.height;
    } 
    CodeUtil.updateScrollArrows(panel);
    int rows = panel.count;
    int rowY = 0;
    for (int j = 0; j < rows; j++) {
      if (!(panel.items[j] instanceof ButtonPanel)) {
        rowY += panel.items[j].height;
        continue;
      }
      ButtonPanel row = panelAt(j, panel);
      short x;
      if (row.groupId == 1) {
        // Group 1 rows alternate in x: 22 on even indices, 36 on odd ones.
        if (j % 2 != 0) {
          x = 36;
        } else {
          x = 22;
        } 
      } else {
        x = row.posX;
      } 
      setPosition(x, (short)rowY, row);
      rowY += row.height;
      if (row.groupId == 1) {
        applyLabel(row, getTileImage((Sprite)getChildAt(0, row)), row.scrollStep);
        applyGroup(row.groupId, row);
      } 
    } 
    CodeUtil.updateScrollArrows(panel);
    CodeUtil.setSelection(selection, false, panel);
  }
  
  public static short layoutItem(ButtonPanel panel, short x, short y, short maxWidth, int align, int state) {
    short iconSpace = 0;
    boolean hasIcon = (panel.groupId == 5);
    Drawable icon = null;
    if (hasIcon) {
      icon = (Sprite)getChildAt(3, panel);
      iconSpace = (short)(icon.width + 2);
    } 
    ContainerSprite normal = (ContainerSprite)getChildAt(0, panel);
    setActive(state == 0, normal);
    ContainerSprite pressed = (ContainerSprite)getChildAt(1, panel);
    setActive(state == 1, pressed);
    ButtonPanel labelBox = (ButtonPanel)getChildAt(2, panel);
    Sprite sprite = (Sprite)getChildAt(0, labelBox);
    ImageResource normalFont = loadIcon(0);
    ImageResource pressedFont = loadIcon(1);
    ImageResource font = (state == 1) ? pressedFont : normalFont;
    // The width is the wider of the label in both fonts, so the button keeps its size when the
    // state switches.
    int normalWidth = measureText(getTileImage(sprite), normalFont);
    int widerWidth = measureText(getTileImage(sprite), pressedFont);
    if (normalWidth > widerWidth)
      widerWidth = normalWidth; 
    short labelWidth = (short)widerWidth;
    short boxWidth = labelWidth;
    if (align == 2)
      boxWidth = (short)(maxWidth - 46); 
    // maxWidth must fit 46 pixels of horizontal padding plus the icon share (icon width + 2).
    if (boxWidth > maxWidth - 46 - iconSpace)
      boxWidth = (short)(maxWidth - 46 - iconSpace); 
    setSize(labelWidth, (short)(heightOf(font) - getVersion(font)), sprite);
    setSize(boxWidth, sprite.height, labelBox);
    setImage(font, sprite);
    setSize((short)(boxWidth + 46 + iconSpace), (short)(12 + sprite.height), panel);
    setSize(panel.width, panel.height, normal);
    setSize(panel.width, panel.height, pressed);
    setPosition((short)0, (short)0, sprite);
    short labelX = (short)(iconSpace + (normal.width - (boxWidth + iconSpace)) / 2);
    setPosition(labelX, (short)((normal.height - sprite.height) / 2), labelBox);
    if (hasIcon)
      setPosition((short)(labelX - iconSpace), (short)((normal.height - icon.height) / 2), icon); 
    if (align == 0) {
      setPosition((short)(x + (maxWidth - panel.width) / 2), y, panel);
    } else {
      setPosition(x, y, panel);
    } 
    setSize(panel.width, (short)(panel.height + 5), panel);
    // bottom includes the 5 extra pixels added just above as spacing.
    short bottom = (short)(y + panel.height);
    // Backgrounds and marquee are set up only the first time, while the containers have no
    // children.
    if (countItems(normal) == 0) {
      buildNineSlice(normal, loadSprite(0), (short)0, (short)0, normal.width, normal.height);
      attachChild(labelBox, sprite, 50, 0);
    } 
    if (countItems(pressed) == 0) {
      buildNineSlice(pressed, loadSprite(1), (short)0, (short)0, pressed.width, pressed.height);
      attachChild(labelBox, sprite, 50, 0);
    } 
    setActive(true, panel);
    return bottom;
  }
  
  public static boolean handleTouch(Drawable target, int event, int position, Tween tween) {
    if (tween.animator != null) {
      int dragState;
      int carry;
      ProgressAnimator animator = tween.animator;
      // the position packs x in bits 18..31 and y in bits 4..17
      short touchX = (short)(position >> 18 & 0x3FFF);
      short touchY = (short)(position >> 4 & 0x3FFF);
      if (event == -117) {
        if (CodeUtil.contains(animator.scroller, CodeUtil.context.frame.ticker)) {
          detach(animator.scroller);
          updateScroll(animator);
        } 
        if (animator.autoRun) {
          setAllEnabled(false, animator);
          Drawable hit = CodeUtil.context.frame.pickAt(touchX, touchY);
          // dragState is 1 over a button with flag 2, 2 on the list and 0 elsewhere. 3 and 4 mark
          // scrolling by direction.
          if (hit instanceof ButtonPanel && hasBits(((ButtonPanel)hit).flags, 2)) {
            dragState = 1;
          } else if (target == animator.panel) {
            dragState = 2;
          } else {
            dragState = 0;
          } 
          animator.dragState = dragState;
          setAllEnabled(true, animator);
          if (!CodeUtil.contains(animator, CodeUtil.context.frame.ticker)) {
            tryLinkCell(event, position, animator);
          } else if (animator.dragState == 1) {
            animator.dragState = 2;
          } 
        } else {
          animator.dragState = (target == animator.panel) ? 2 : 0;
        } 
        animator.lastY = touchY;
      } else if (animator.dragState != 0 && (event == -115 || event == -116)) {
        // Dragging scrolls only when the list has items and its content exceeds the view height
        // minus threshold.
        if (animator.panel.count > 0 && contentHeight(animator.panel) > viewSize(animator.panel) - animator.stepCount) {
          int dy = touchY - animator.lastY;
          // A press on a button turns into a drag only after more than 3 pixels. lastY stays put
          // until then, so small moves add up.
          if (animator.dragState == 1 && ((dy < 0) ? -dy : dy) > 3) {
            animator.dragState = 2;
            animator.lastY = touchY;
          } else if (animator.dragState >= 2 && ((dy < 0) ? -dy : dy) > 0) {
            boolean atEdge = isBeforeStart(animator.panel) || exceedsView(animator.panel, animator.stepCount);
            if (atEdge) {
              // at the edge the list follows at half speed, odd steps are carried over
              if (dy % 2 != 0) {
                carry = (dy > 0) ? 1 : -1;
                if (animator.halfStepCarry == 0) {
                  animator.halfStepCarry = carry;
                } else {
                  dy += carry + animator.halfStepCarry;
                  animator.halfStepCarry = 0;
                } 
              } 
              dy /= 2;
            } 
            animator.panel.scrollStep = (short)((dy < 0) ? -dy : dy);
            CodeUtil.scrollBy(animator.panel, (short)-dy);
            animator.dragState = (dy < 0) ? 4 : 3;
            if (animator.autoRun)
              releaseTarget(animator); 
            animator.lastY = touchY;
          } 
        } 
        // While the list scrolls (state 3 or 4), the move is not forwarded.
        if (animator.autoRun) {
          if (animator.dragState != 4 && animator.dragState != 3)
            tryLinkCell(event, position, animator); 
        } 
      } else if (event == -118 && animator.autoRun) {
        tryLinkCell(event, position, animator);
        if (animator.target != null && (animator.target instanceof ButtonPanel) && hasBits(((ButtonPanel)animator.target).flags, 2) && ((ButtonPanel)animator.target).groupId == 0) {
          releaseTarget(animator);
        } else {
          animator.target = null;
        } 
      }
    } 
    // The result is always false, whatever was handled.
    return false;
  }

    private static void deserialize(SpriteFrame frame, ImageResource image) {
        switch (image.format) {
            case 1: {
                int remaining = readInt2(frame.anchor);
                short paletteSize = readPackedShort(frame);
                short extraSize = readPackedShort(frame);
                boolean keepData = readByte(frame.anchor) != 0;
                int headerSize = 33;
                int paletteBytes = paletteSize * 3;
                if (paletteSize > 0) {
                    paletteBytes += 12;
                    headerSize = paletteBytes + 33;
                }
                if (extraSize > 0) {
                    headerSize += extraSize + 12;
                    remaining -= extraSize + 4;
                }
                byte[] data = new byte[headerSize + (remaining + 4 - 21 + 12 + 4)];
                int offset = writeString("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", data, 0);
                CodeUtil.readBytes(data, offset, 17, frame.anchor);
                int position = offset + 17 + paletteBytes;
                if (extraSize > 0) {
                    // chunk length, big-endian
                    data[position++] = 0;
                    data[position++] = 0;
                    data[position++] = (byte) (extraSize >>> 8);
                    data[position++] = (byte) extraSize;
                    int chunkStart = writeString("\u7452\u4e53", data, position);
                    int chunkLength = extraSize + 4;
                    CodeUtil.readBytes(data, chunkStart, chunkLength, frame.anchor);
                    position = chunkStart + chunkLength;
                }
                CodeUtil.readBytes(data, position, 4, frame.anchor);
                int bodyStart = writeString("\u4944\u4154", data, position + 4);
                int bodyLength = remaining - 21;
                CodeUtil.readBytes(data, bodyStart, bodyLength, frame.anchor);
                writeString("\u0000\u0000\u4945\u4e44\uae42\u6082", data, bodyStart + bodyLength);
                final byte[] palette;
                if ((palette = (byte[]) readValue((byte) 33, false, frame)) != null) {
                    loadImage(data, palette, image);
                }
                else {
                    loadImage(data, null, image);
                }
                if (!keepData) {
                    data = null;
                }
                image.rawBytes = data;
                return;
            }
            case 2:
                image.frames = (short[]) readValue((byte) 52, false, frame);
                image.sheet = (ImageResource) readValue((byte) 21, true, frame);
                return;
            case 4: {
                ImageResource imageResource = (ImageResource) readValue((byte) 21, true, frame);
                image.imageWidth = imageResource.imageWidth;
                image.imageHeight = imageResource.imageHeight;
                CodeUtil.deriveImage(imageResource, (byte[]) readValue((byte) 33, false, frame), image);
                image.sheet = imageResource;
                return;
            }
            default:
                return;
        }
    }

    public static void updateScroll(final int delta, final PlayerCharacter playerCharacter) {
        playerCharacter.caretIndex += delta;
        boolean visible = playerCharacter.active;
        if (playerCharacter.caretSprite != null) {
            playerCharacter.timer = 800;
            setActive(visible, playerCharacter.caretSprite);
        }

        final Sprite sprite = playerCharacter.textSprite;
        int position = playerCharacter.caretIndex;
        short[] point;
        if (!sprite.flipY) {
            point = makePair((short) position, (short) 0);
        }
        else {
            short line;
            // find the line holding the cursor
            for (line = 0; line < sprite.count && position > (sprite.frameTimes[line] & 0xffff); line++) {}
            if (line == sprite.count) {
                line--;
            }
            point = makePair((short) (position - (sprite.frameTimes[line] & 0xffff)), line);
        }

        final short[] cursorPoint = copyPair(point);
        short lineIndex = cursorPoint[1];
        Sprite textSprite = playerCharacter.textSprite;
        ByteString text = textSprite.buffer;

        ByteString lineText;
        if (!textSprite.flipY) {
            lineText = text;
        }
        else {
            int start = textSprite.frameTimes[lineIndex] & 0xffff;
            int end;
            if (textSprite.flipX) {
                end = (textSprite.frameTimes[lineIndex + 1] & 0xffff) - 1;
            }
            else {
                end = textSprite.frameTimes[lineIndex] >> 16;
            }
            lineText = new ByteString(text, start, end - start + 1);
        }

        ByteString lineCopy = new ByteString(lineText);
        ImageResource font = playerCharacter.textSprite.font;
        int lineWidth = measureText(lineCopy, 0, lengthOfZeroTerminated(lineCopy.bytes), false, true, font);
        int cursorX = measureText(lineCopy, 0, cursorPoint[0], false, true, playerCharacter.textSprite.font);
        int x = cursorX;
        short offset = alignOffset(playerCharacter.textSprite.state, playerCharacter.textSprite.width, (short) lineWidth);
        if (playerCharacter.caretSprite != null) {
            if (lengthOfZeroTerminated(lineCopy.bytes) == playerCharacter.maxLength && cursorX >= lineWidth
                    || playerCharacter.textSprite.state == 2) {
                x = cursorX - playerCharacter.caretWidth;
            }
            Drawable cursor = playerCharacter.caretSprite;
            int left;
            int limit;
            if ((left = x + offset) < (limit = playerCharacter.textSprite.width)) {
                limit = left;
            }
            setPosition((short) limit,
                    (short) (cursorPoint[1] * heightOf(playerCharacter.textSprite.font)), cursor);
        }
    }

    public static void showMessage(final ByteString caption, final ByteString message, final MenuScreen4 screen) {
        final ByteString captionText = new ByteString(caption);
        final ByteString messageSlot = screen.labels[screen.menuGroup.count];

        assignText(new ByteString(message), messageSlot);

        final ButtonPanel button = new ButtonPanel(2);
        final ImageResource font = screen.getFont(0);
        final Drawable label = buildSprite(captionText, font, null, false, (byte) 1,
                (short) measureText(captionText, font),
                (short) (heightOf(font) - getVersion(font)));

        CodeUtil.attach(screen.header, button);

        final short buttonWidth = (short) (46 + label.width);
        short labelHeight;
        int contentHeight;
        if ((labelHeight = label.height) > (contentHeight = 12 + label.height)) {
            contentHeight = labelHeight;
        }
        int buttonHeight = 40;
        if (contentHeight > 40) {
            buttonHeight = contentHeight;
        }
        setSize(buttonWidth, (short) buttonHeight, button);
        setActive(true, button);

        button.margin = 8;
        buildNineSlice(button, loadSprite(1), (short) 0, (short) 0, button.width, button.height);
        CodeUtil.attach(button, label);
        setPosition((short) 23, (short) ((button.height - label.height) / 2), label);
        insertChild(screen.menuGroup, button, screen.menuGroup.count);

        if (screen.frame.count == 0) {
            final Sprite sprite = new Sprite(3);
            final ImageResource textFont = screen.getFont(2);
            final ImageResource altFont = screen.getFont(7);
            final ImageResource[] fonts = new ImageResource[3];
            fonts[0] = textFont;
            fonts[1] = textFont;
            fonts[2] = altFont;
            CodeUtil.setImages(fonts, (short) 3, sprite);
            CodeUtil.setAutoSize(true, sprite);
            CodeUtil.setMultiline(true, sprite);
            setSize((short) (screen.getPanelWidth() - 46), (short) 0, sprite);

            if (sprite.state != 0) {
                sprite.state = 0;
                CodeUtil.breakLines(sprite);
            }

            CodeUtil.setText(new ByteString(message), sprite);
            insertChild(screen.frame, sprite, 0);
        }
    }

    public static ClassRef loadNode(final int nodeId, final short tag, final int mode, final GameState gameState) {
        final int[] dependencies = new int[8];
        final int count = getDependencies(nodeId, dependencies);
        final ClassRef existing = getItemAt(nodeId, gameState);
        ClassRef result = existing;
        // a node is created when it has not been loaded yet
        boolean isNew = true;
        if (existing != null && existing.table != null) {
            isNew = false;
        }
        SpriteFrame spriteFrame;
        if (isNew) {
            SpriteSpec resources = gameState.world;
            SpriteFrame created = new SpriteFrame();
            created.texture = resources;
            created.flags = (short) ((nodeId & 0x3FFF8000) >>> 15);
            spriteFrame = created;
            created.childCount = count;
            created.children = new SpriteFrame[created.childCount];
        }
        else {
            spriteFrame = existing.table;
        }
        for (int i = 0; i < count; ++i) {
            final ClassRef child = loadNode(dependencies[i], tag, mode, gameState);
            if (isNew) {
                spriteFrame.children[i] = child.table;
            }
        }
        if (!isFinishedFrame(spriteFrame) && !isActiveFrame(spriteFrame)) {
            final boolean deferred = !gameState.dirty;
            if (CodeUtil.gcBeforeLoad) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector queue = CodeUtil.context.pendingFrames;
                spriteFrame.mode = 1;
                queue.addElement(spriteFrame);
            }
            else {
                spriteFrame.mode = 1;
                CodeUtil.attachFrame(spriteFrame);
                CodeUtil.loadFrame(spriteFrame);
            }
        }
        if (isNew) {
            int slot = nodeId & 0x7FFF;
            ClassRef node;
            if ((node = gameState.sprites[slot]) == null) {
                node = new ClassRef();
                gameState.sprites[slot] = node;
            }
            node.table = spriteFrame;
            node.id = nodeId;
            result = node;
        }
        result.refCount++;
        return result;
    }

    private static void updateCursorPosition(int direction, ButtonPanel panel) {
        int target = -1;
        final short[] delta = new short[2];
        Drawable[] buttons = panel.items;
        if (direction == 1) {
            for (int i = 0; i < panel.count; ++i) {
                getScrollDelta(delta, buttons[i], true, panel.viewport);
                if (((panel.vertical && delta[1] > 0) || (!panel.vertical && delta[0] > 0)) && buttons[i].enabled) {
                    target = i;
                    break;
                }
            }
        }
        else {
            for (int j = panel.count - 1; j >= 0; --j) {
                getScrollDelta(delta, buttons[j], false, panel.viewport);
                if (((panel.vertical && delta[1] < 0) || (!panel.vertical && delta[0] < 0)) && buttons[j].enabled) {
                    target = j;
                    break;
                }
            }
        }
        if (target >= 0) {
            final short step = panel.scrollStep;
            short limit;
            if (direction < 0) {
                limit = CodeUtil.scrollOffset(panel);
            }
            else {
                limit = (short) (contentLength(panel) - (CodeUtil.scrollOffset(panel) + viewSize(panel)));
            }
            if (step > 0) {
                if (step <= limit) {
                    limit = step;
                }
                final short amount = (short) (limit * direction);
                if (panel.vertical) {
                    moveBy((short) 0, amount, panel.viewport);
                }
                else {
                    moveBy(amount, (short) 0, panel.viewport);
                }
            }
            else {
                final Drawable drawable = buttons[target];
                if (drawable instanceof Sprite && ((Sprite) drawable).flipY) {
                    final short lineHeight;
                    if ((lineHeight = getWidth((Sprite) buttons[target])) <= limit) {
                        limit = lineHeight;
                    }
                    moveBy((short) 0, (short) (direction * limit), panel.viewport);
                }
                else {
                    CodeUtil.scrollIntoView(buttons[target], direction == 1, panel.viewport);
                }
            }
            if (panel.kind != 3) {
                updateScrollArrows(panel);
            }
            else {
                updateScrollEdges(panel);
            }
            notifyChain(panel, -105, 0, panel);
        }
    }

    public static int loadEntry(final int entryId) {
        if (hasTable(entryId) && !CodeUtil.forceReload) {
            return CodeUtil.entryCounts[entryId];
        }
        InputStream inputStream = null;
        try {
            byte language;
            if ((CodeUtil.entryFlags[entryId] & 0x40) == 0) {
                language = CodeUtil.language;
            }
            else {
                language = 0;
            }
            if (CodeUtil.storageMode == 0) {
                inputStream = System.out.getClass().getResourceAsStream("" + CodeUtil.resourceFiles[language]);
                // skip the entries stored before this one in the shared file
                for (int i = 1; i < entryId; ++i) {
                    if ((CodeUtil.entryFlags[i] & 0x40) == 0 || language == 0) {
                        readUpTo(inputStream, (CodeUtil.entryCounts[i] + 1 << 1) + (CodeUtil.entryDataSizes[language][i] & 0xFFFF));
                    }
                }
            }
            else if (CodeUtil.storageMode == 1) {
                inputStream = System.out.getClass().getResourceAsStream("" + CodeUtil.resourceFiles[language] + entryId);
            }
            final byte slot = CodeUtil.entrySlots[entryId];
            if (CodeUtil.slotOffsets[slot] == null) {
                CodeUtil.slotOffsets[slot] = new short[CodeUtil.slotOffsetCapacity[slot]];
            }
            for (int j = 0; j < CodeUtil.entryCounts[entryId] + 1; ++j) {
                CodeUtil.shortBuffer[0] = (byte) inputStream.read();
                CodeUtil.shortBuffer[1] = (byte) inputStream.read();
                CodeUtil.slotOffsets[slot][j] = CodeUtil.bytesToShort(CodeUtil.shortBuffer, 0);
            }
            if (CodeUtil.slotData[slot] == null) {
                CodeUtil.slotData[slot] = new byte[CodeUtil.slotDataCapacity[slot] & 0xFFFF];
            }
            final byte[] data = CodeUtil.slotData[slot];
            final int size = CodeUtil.entryDataSizes[language][entryId] & 0xFFFF;
            int read;
            for (int i = 0; i < size && (read = inputStream.read()) != -1; ++i) {
                data[i] = (byte) read;
            }
            CodeUtil.slotEntry[slot] = (byte) entryId;
            inputStream.close();
        }
        catch (IOException ex) {}
        return CodeUtil.entryCounts[entryId];
    }

    public static int readInt2(ResourceReader resourceReader) {
        int value;
        switch (resourceReader.format) {
            case 1: {
                value = (CodeUtil.readShort(resourceReader) << 16 | (CodeUtil.readShort(resourceReader) & 0xFFFF));
                break;
            }
            case 2: {
                value = 0;
                break;
            }
            case 3: {
                final byte[] bytes;
                CodeUtil.readBytes(bytes = new byte[4], 0, 4, resourceReader);
                value = ((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
                break;
            }
            case 4: {
                final byte[] bytes2;
                CodeUtil.readBytes(bytes2 = new byte[4], 0, 4, resourceReader);
                value = ((bytes2[0] & 0xFF) << 24 | (bytes2[1] & 0xFF) << 16 | (bytes2[2] & 0xFF) << 8 | (bytes2[3] & 0xFF));
                break;
            }
            case 5: {
                value = ((resourceReader.buffer[resourceReader.position] & 0xFF) << 24 | (resourceReader.buffer[resourceReader.position + 1] & 0xFF) << 16 | (resourceReader.buffer[resourceReader.position + 2] & 0xFF) << 8 | (resourceReader.buffer[resourceReader.position + 3] & 0xFF));
                resourceReader.position += 4;
                break;
            }
            default: {
                value = ((resourceReader.buffer[resourceReader.index] & 0xFF) << 24 | (resourceReader.buffer[resourceReader.index + 1] & 0xFF) << 16 | (resourceReader.buffer[resourceReader.index + 2] & 0xFF) << 8 | (resourceReader.buffer[resourceReader.index + 3] & 0xFF));
                resourceReader.index += 4;
                break;
            }
        }
        return value;
    }

    public static Cell obtainEntry(final int kind, final int key, final ObjectPool objectPool) {
        if (objectPool.type != 2) {
            return new Cell(getHeapBuffer(key, objectPool), kind, key & 0x3FF, objectPool);
        }
        Cell cell = null;
        final int index;
        if ((index = CodeUtil.indexOfRef(key, objectPool)) != -1) {
            objectPool.refCounts.samples[index] = (short) (objectPool.refCounts.samples[index] + 1);
            cell = (Cell) objectPool.items.elementAt(index);
        }

        if (cell == null) {
            final Cell created = new Cell(getHeapBuffer(key, ((GameScreen) CodeUtil.context.frame).eventA), kind, key & 0x3FF, objectPool);
            created.key = key;
            cell = created;
            objectPool.items.addElement(created);
            final ShortBuffer counts = objectPool.refCounts;
            int size = counts.length;
            int newSize = size + 1;
            ensureCapacity(newSize, counts);
            counts.samples[size] = 1;
            counts.length = newSize;
        }
        return cell;
    }

    private static int getDependencies(final int nodeId, final int[] ids) {
        int count = 0;
        switch (nodeId) {
            case 32769:
                count = 1;
                ids[0] = 65538;
                break;
            case 294921:
                count = 1;
                ids[0] = 1114146;
                break;
            case 458766:
                count = 1;
                ids[0] = 425997;
                // falls through: the shared dependencies follow
            case 327690:
            case 425997:
                ids[count++] = 1114146;
                ids[count++] = 1015839;
                ids[count++] = 1048608;
                ids[count++] = 65538;
                ids[count++] = 262152;
                ids[count++] = 229383;
                break;
            case 524304:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 294921;
                count = 4;
                ids[3] = 360459;
                break;
            case 557073:
            case 589842:
                count = 1;
                ids[0] = 524304;
                break;
            case 622611:
            case 655380:
            case 753687:
            case 819225:
            case 851994:
            case 884763:
            case 950301:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 1048608;
                ids[3] = 32769;
                ids[4] = 65538;
                count = 6;
                ids[5] = 262152;
                break;
            case 688149:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 1048608;
                ids[3] = 32769;
                ids[4] = 65538;
                ids[5] = 262152;
                count = 7;
                ids[6] = 229383;
                break;
            case 720918:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 1048608;
                ids[3] = 32769;
                ids[4] = 65538;
                ids[5] = 262152;
                count = 7;
                ids[6] = 491535;
                break;
            case 786456:
            case 983070:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 1048608;
                ids[3] = 32769;
                ids[4] = 65538;
                ids[5] = 262152;
                count = 7;
                ids[6] = 393228;
                break;
            case 917532:
                ids[0] = 1114146;
                ids[1] = 1015839;
                ids[2] = 1081377;
                count = 4;
                ids[3] = 65538;
                break;
            case 1114146:
                count = 1;
                ids[0] = 196614;
                break;
            default:
                break;
        }
        return count;
    }

    public static void openStream(final ByteString name, final byte mode, final int size, final ResourceReader resourceReader) {
        resourceReader.scratch = new byte[4];
        resourceReader.state = mode;
        resourceReader.position = -1;
        resourceReader.path = new ByteString(name);

        switch (resourceReader.state) {
            case 0: {
                if (resourceReader.position < 0) {
                    ByteString storeName = resourceReader.path;
                    int recordSize = 0;
                    RecordStore store = null;
                    try {
                        recordSize = (store = RecordStore.openRecordStore(storeName(storeName), true))
                                .getRecordSize(store.getNextRecordID() - 1);
                    } catch (Exception ex) {}
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Exception ex) {}
                    if (recordSize > 0) {
                        resourceReader.position = recordSize;
                    }
                }
                resourceReader.capacity = resourceReader.position;
                if (resourceReader.capacity > 0) {
                    resourceReader.buffer = new byte[resourceReader.capacity];
                }
                boolean valid = false;
                if (resourceReader.buffer != null) {
                    resourceReader.buffer = accessRecordStore(resourceReader.path, (byte[]) null, 0, false);
                    if (resourceReader.buffer != null) {
                        resourceReader.capacity = resourceReader.buffer.length;
                        resourceReader.position = resourceReader.capacity;
                        resourceReader.length = resourceReader.capacity;
                        resourceReader.index = 4;
                        if (resourceReader.position > 4) {
                            // the record starts with a checksum over the rest
                            final int computed = (int) crc32(resourceReader.buffer, resourceReader.length - 4);
                            resourceReader.index = 0;
                            final int stored = readInt2(resourceReader);
                            resourceReader.index = 4;
                            valid = computed == stored;
                        }
                    }
                }
                resourceReader.valid = valid;
                return;
            }
            case 1:
            case 2:
                resourceReader.capacity = size + 4;
                resourceReader.buffer = new byte[resourceReader.capacity];
                resourceReader.position = 4;
                resourceReader.index = 4;
                resourceReader.length = 4;
                resourceReader.valid = true;
                break;
            default:
                break;
        }
    }

    public static void fitListHeight(final MenuScreen2 menu) {
        final Drawable viewport = menu.dialog.viewport;
        final short rowHeight = panelAt(0, menu.dialog).height;
        int available;
        if (hasFooter(menu)) {
            available = menu.dialog.height - menu.footer.height;
        }
        else {
            available = menu.dialog.height;
        }
        int total = 0;
        for (int i = 0; i < menu.dialog.count; ++i) {
            if ((total += rowHeight) > available) {
                final int visible = total - rowHeight;
                if (visible >= (rowHeight << 1) - menu.header.height) {
                    setSize(viewport.width, (short) visible, viewport);
                    break;
                }
                setSize(viewport.width, rowHeight, viewport);
                break;
            }
            else {
                if (i == menu.dialog.count - 1) {
                    setSize(viewport.width, (short) (rowHeight * menu.dialog.count), viewport);
                    break;
                }
                continue;
            }
        }
        CodeUtil.invalidate(menu.dialog);
    }

    public static void getScrollDelta(final short[] array, final Drawable drawable, final boolean toEnd, final ContainerSprite containerSprite) {
        int deltaX = 0;
        int deltaY = 0;
        int offsetX = 0;
        int offsetY = 0;
        ContainerSprite parent;
        for (parent = drawable.parent; parent != null && parent != containerSprite; parent = parent.parent) {
            offsetX += parent.posX - parent.offsetX;
            offsetY += parent.posY - parent.offsetY;
        }
        if (parent == null) {
            array[0] = 0;
            array[1] = 0;
            return;
        }
        int left = offsetX + drawable.posX - containerSprite.offsetX;
        int top = offsetY + drawable.posY - containerSprite.offsetY;
        int right = left + drawable.width - containerSprite.width;
        int bottom = top + drawable.height - containerSprite.height;
        boolean wider;
        if (drawable.width > containerSprite.width) {
            wider = true;
        }
        else {
            wider = false;
        }
        boolean taller;
        if (drawable.height > containerSprite.height) {
            taller = true;
        }
        else {
            taller = false;
        }
        if (wider) {
            if (!toEnd) {
                right = left;
            }
            deltaX = right;
        }
        else {
            if (left < 0) {
                deltaX = left;
            }
            if (right > 0) {
                deltaX = right;
            }
        }
        if (taller) {
            if (toEnd) {
                deltaY = bottom;
            }
            else {
                deltaY = top;
            }
        }
        else {
            if (top < 0) {
                deltaY = top;
            }
            if (bottom > 0) {
                deltaY = bottom;
            }
        }
        array[0] = (short) deltaX;
        array[1] = (short) deltaY;
    }

    public static void reset(final PlayerCharacter playerCharacter) {
        playerCharacter.maxLength = 255;
        playerCharacter.caretWidth = -1;
        // The multi-tap characters, key by key as keyRanges cuts them (PlayerCharacter.accepts):
        // '#' itself, none for '*' (the case toggle), a space for '0', then for keys 1-9 the
        // letters of the label TextEntryScreen shows on each, lower case, and the key's digit.
        playerCharacter.keyChars = new ByteString("# 01abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9");
        playerCharacter.keyRanges[2] = 1;
        playerCharacter.keyRanges[3] = 2;
        playerCharacter.keyRanges[4] = 4;
        playerCharacter.keyRanges[5] = 8;
        playerCharacter.keyRanges[6] = 12;
        playerCharacter.keyRanges[7] = 16;
        playerCharacter.keyRanges[8] = 20;
        playerCharacter.keyRanges[9] = 24;
        playerCharacter.keyRanges[10] = 29;
        playerCharacter.keyRanges[11] = 33;
        playerCharacter.keyRanges[1] = 1;
        playerCharacter.keyRanges[0] = 0;
        playerCharacter.keyRanges[12] = 38;
    }

    /**
     * Every field is null-checked, so this also works on a state that was never initialised. The
     * owner handle is released before its reference is dropped.
     */
    public static void clearState(ObjectState objectState) {
        objectState.extra = null;
        if (objectState.store != null) {
            clearChildren(objectState.store);
            objectState.store = null;
        }
        if (objectState.second != null) {
            SpriteData spriteData = objectState.second;
            for (int i = 0; i < 2; i++) {
                if (spriteData.children[i] != null) {
                    SpriteData child = spriteData.children[i];
                    short type = child.type;
                    if (type == 2 || type == 3) {
                        child.stack = null;
                        child.opcodes = null;
                        child.operands = null;
                        child.slotValues = null;
                        if (child.frames != null) {
                            for (int j = 0; j < 5; j++) {
                                if (child.frames[j] != null) {
                                    child.frames[j] = null;
                                }
                            }
                            child.frames = null;
                        }
                    }
                    spriteData.children[i] = null;
                }
            }
            spriteData.children = null;
            objectState.second = null;
        }
        objectState.scriptStack = null;
        objectState.store = null;
        ClassRef classRef = null;
        if (objectState.link != null) {
            if (objectState.link.playScreen != null) {
                // The node is loaded only when the link has a view. It stays loaded through
                // resetLink and the builder reset and is released at the end.
                classRef = loadNode(524304, (short) 19, 0, CodeUtil.getLibrary());
            }
            resetLink(objectState.link);
            objectState.link = null;
        }
        if (objectState.builder != null) {
            ActionBuilder actionBuilder = objectState.builder;
            actionBuilder.header = null;
            actionBuilder.body = null;
            actionBuilder.caption = null;
            actionBuilder.summary = null;
            actionBuilder.count = -1;
            actionBuilder.locked = false;
            detach(actionBuilder);
            actionBuilder.footer = null;
        }
        objectState.builder = null;
        if (classRef != null) {
            releaseHandle(classRef);
        }
        objectState.stage = null;
    }

    /**
     * Clears first, so calling init again releases the previous handle and children before new
     * ones are made.
     */
    public static void initState(ObjectState objectState) {
        clearState(objectState);
        objectState.link = new ButtonLink();
        objectState.scriptStack = new short[5];
        objectState.stackDepth = 0;
        objectState.second = new SpriteData(5);
        SpriteData spriteData = objectState.second;
        spriteData.children = new SpriteData[2];
        SpriteData firstChild = new SpriteData(1);
        spriteData.children[0] = firstChild;
        SpriteData secondChild = new SpriteData(3);
        getStoryState().first = secondChild;
        spriteData.children[1] = secondChild;
        for (int i = 0; i < 2; i++) {
            SpriteData child = spriteData.children[i];
            short type = child.type;
            if (type == 2 || type == 3) {
                child.currentIndex = -1;
                child.startValue = 28666;
                // An existing table of exactly 4096 entries is kept; any other size is replaced.
                if (child.stack == null || 4096 != child.stackSize) {
                    child.stack = null;
                    child.stack = new short[4096];
                }
                child.stackSize = 4096;
                child.frames = null;
                // Five frames, matching the five slots clearState walks.
                child.frames = new ByteString[5];
            }
        }
        spriteData.parent = spriteData.children[0];
        objectState.store = new CodeUtil(2500, 75);
        initTables(objectState.store);
        objectState.builder = new ActionBuilder();
    }

    public static void moveCursor(int step, ButtonPanel buttonPanel) {
        if (buttonPanel.kind != 3) {
            updateCursorPosition(step, buttonPanel);
        } else if (buttonPanel.limit > 0) {
            updateCursorPosition(step, buttonPanel);
        } else {
            int start;
            int index = start = buttonPanel.cursor;
            int count = buttonPanel.count;
            boolean wrap = (buttonPanel.flags & 2) != 0;
            boolean skipDisabled = (buttonPanel.flags & 1) != 0;
            // Custom stepping for mode 3 panels with no limit. Bit 2 of flags allows wrapping and
            // bit 1 skips disabled items. Without bit 1 the loop runs once.
            do {
                int next = index += step;
                // Out-of-range indices jump to the other end instead of wrapping by modulo, so a
                // step larger than 1 lands on 0 or count-1.
                if (index < 0) {
                    index = count - 1;
                }
                if (index >= count) {
                    index = 0;
                }
                if (wrap) {
                    // With wrapping on, coming back to the start ends the search, so a panel with
                    // every item disabled cannot loop forever.
                    if (index == start) {
                        break;
                    }
                } else if (index != next) {
                    // the end was passed without wrapping: stay on the last reachable item
                    index = next - step;
                    if (skipDisabled && !((ButtonPanel) buttonPanel.items[index]).enabled) {
                        index = buttonPanel.cursor;
                    }
                    break;
                }
            } while (skipDisabled && !((ButtonPanel) buttonPanel.items[index]).enabled);
            if (buttonPanel.pending != buttonPanel.cursor) {
                buttonPanel.cursor = buttonPanel.pending;
            }
            CodeUtil.setSelection(index, true, buttonPanel);
        }
    }

    public static void refreshMenu(MenuScreen2 menu) {
        int offset;
        ConfigState state = CodeUtil.getTable();
        ConfigState current = menu.current;
        boolean reachable = false;
        // items holds four per page: page 2, column 1 reads items[9].
        ByteString entry = current.items[(current.pageIndex << 2) + menu.column];
        boolean hasEntry = entry != null;
        state.choiceAvailable = hasEntry;
        if (hasEntry) {
            assignText(encodeQuery(entry), state.staticInfo);
        }
        if (state.pageIndex != 0) {
            if (isResponseReady(state)) {
                if (state.mode == 2) {
                    reachable = false;
                } else {
                    reachable = state.choiceAvailable;
                }
            }
            // -40 when the entry is reachable, -34 on any page but 2, else 0. An offset of 0
            // creates no node.
            offset = reachable ? -40 : state.pageIndex != 2 ? -34 : 0;
        } else {
            offset = 0;
        }
        // choiceAvailable is only meaningful for the duration of this call.
        state.choiceAvailable = false;
        if (offset != 0) {
            ConfigState target = menu.current;
            createDialogPanel(target.items[target.pageIndex + menu.column], offset, menu);
        }
    }

    /**
     * The items array must have room for count + 1 entries. Rows from index on shift one place
     * down. Positions use i * rowHeight, so every row is taken to share the new item's height.
     * Example: index 1 with height 20 puts the new item at 20 and the old item 1 at 40.
     */
    public static void insertChild(ButtonPanel buttonPanel, Drawable drawable, int index) {
        setFlag(true, drawable);
        int i = buttonPanel.count++;
        short rowHeight = drawable.height;
        while (i > index) {
            buttonPanel.items[i] = buttonPanel.items[i - 1];
            setPosition((short) 0, (short) (i * rowHeight), buttonPanel.items[i]);
            i--;
        }
        setPosition((short) 0, (short) (index * rowHeight), drawable);
        buttonPanel.items[index] = drawable;
        CodeUtil.markDirty(buttonPanel);
    }

    public static void updateMenuItem(MenuScreen2 menu) {
        resetSoftKey(menu.resultStage.leftKey);
        // The tabs flag is cleared while the menu is rebuilt and set again at the end. column is
        // taken from the tabs cursor first because the calls below read it.
        setFlag(false, menu.tabs);
        menu.column = menu.tabs.cursor;
        if (isEmpty(menu)) {
            if (menu.container == null) {
                clearMenu(menu);
                menu.container = new ContainerSprite();
            }
            if (menu.subPanel == null) {
                menu.subPanel = new ButtonPanel(4);
            }
            releaseMenuList(menu);
            removeAllEntries(menu);
            layoutRowItems(menu);
            buildDialog(menu);
            refreshPanel(menu);
            refreshMenu(menu);
            buildRowViews(menu);
            CodeUtil.setActiveRow(menu.selection, menu);
            refreshSlots(menu);
            updateAdvance(menu);
            layoutMenu(menu);
            fitListHeight(menu);
        } else if (menu.current.flags[menu.column] == 1) {
            if (menu.container != null) {
                clearMenu(menu);
            }
            if (menu.subPanel != null) {
                releaseMenuList(menu);
                menu.subPanel = null;
            }
            CodeUtil.setActive(false, menu);
            removeAllEntries(menu);
            CodeUtil.resetSlot(menu);
            refreshSlots(menu);
            CodeUtil.setActive(true, menu);
            layoutMenu(menu);
        }
        setFlag(true, menu.tabs);
        invalidate(menu.dialog);
        updateCursor(menu);
    }

    /**
     * Action 0 is ignored, and 11 and 12 raise or lower the sound level by 51 on press only. Any
     * other action holds at most one action per slot group in heldKeys.
     */
    public static void handleAction(int action, boolean release, Screen screen) {
        switch (action) {
            case 0:
                return;
            case 11:
                if (!release) {
                    TableState sound = CodeUtil.getSoundSystem();
                    setLevelClamped((short) (sound.volume + 51), sound);
                    return;
                }
                return;
            case 12:
                if (!release) {
                    TableState sound = CodeUtil.getSoundSystem();
                    setLevelClamped((short) (sound.volume - 51), sound);
                    return;
                }
                return;
            default:
                int slotIndex = resolveIndex(action, screen);
                short group = screen.keyMap[slotIndex];
                short current = screen.heldKeys[group];
                Drawable target = screen.focus;
                if (release) {
                    // Releasing the action a group holds clears it and sends -121. Releasing some
                    // other action only matters in exclusive mode, where it releases whatever the
                    // group holds.
                    if (current == action) {
                        screen.heldKeys[group] = 0;
                        if (screen.heldKey == action) {
                            screen.heldKey = 0;
                        }
                        notifyChain(screen.focus, -121, slotIndex, screen.focus);
                        return;
                    } else if (screen.dirty) {
                        handleAction(current, true, screen);
                        return;
                    } else {
                        return;
                    }
                } else if (current != 0) {
                    // Outside group 0, pressing again on the slot already held does nothing.
                    if (group != 0 && resolveIndex(current, screen) == slotIndex) {
                        return;
                    }
                    handleAction(current, true, screen);
                    if (screen.dirty) {
                        return;
                    }
                    handleAction(action, false, screen);
                    return;
                } else {
                    screen.heldKeys[group] = (short) action;
                    screen.heldKey = action;
                    // repeatTimer starts at Integer.MAX_VALUE on every fresh press.
                    screen.repeatTimer = Integer.MAX_VALUE;
                    notifyChain(screen.focus, -120, slotIndex, screen.focus);
                    // -119 is sent only if the -120 notification left the same target in place.
                    if (screen.focus == target) {
                        notifyChain(screen.focus, -119, slotIndex, screen.focus);
                        return;
                    }
                    return;
                }
        }
    }

    public static void updateNode(PanelScreen panelScreen) {
        boolean showFooter;
        // When the content is taller than the header, the panel becomes header plus footer height
        // and the footer sits at its bottom. Example: header 100, footer 30 gives a panel of 130
        // with the footer at 100.
        if (CodeUtil.measureHeight(panelScreen) > panelScreen.titleNode.height) {
            // The footer counts only if both the footer and its row 0 are visible.
            if (getChildAt(0, panelScreen.buttonNode).visible && panelScreen.buttonNode.visible) {
                showFooter = true;
            } else {
                showFooter = false;
            }
            ButtonPanel buttonPanel = panelScreen.frame;
            short width = panelScreen.frame.width;
            short headerHeight = panelScreen.titleNode.height;
            short footerHeight;
            if (showFooter) {
                footerHeight = panelScreen.buttonNode.height;
            } else {
                footerHeight = 0;
            }
            setSize(width, (short) (headerHeight + footerHeight), buttonPanel);
            setPosition((short) 0, (short) (panelScreen.frame.height - panelScreen.buttonNode.height), panelScreen.buttonNode);
        }
        panelScreen.handleDrop(null, 5, 0);
        adjustTitleHeight(panelScreen.frame.height, panelScreen);
    }

    public static ByteString transformBytes(ByteString byteString) {
        ByteString openMark = new ByteString('\0');
        ByteString closeMark = new ByteString('\0');
        ByteString openTag = new ByteString('\0');
        ByteString closeTag = new ByteString('\0');
        assignText(new ByteString("<"), openTag);
        appendBytes(new ByteString("1").bytes, openTag);
        appendBytes(new ByteString(">").bytes, openTag);
        assignText(new ByteString("</>"), closeTag);
        assignText(new ByteString("`"), openMark);
        assignText(new ByteString("`"), closeMark);
        boolean done = false;
        // replaces every `text` span with a tagged, trimmed copy of its content
        while (!done) {
            int start = indexOfBytes(byteString.bytes, openMark.bytes, 0);
            int end = CodeUtil.indexOf(closeMark, start + 1, byteString);
            if (start != -1 && end != -1) {
                int contentStart = start + 1;
                int contentLength = end - contentStart;
                ByteString piece = substringBytes(contentStart, contentLength, byteString);
                ByteString copy = new ByteString(piece);
                trimBytes(copy);
                copyBytesCyclic(contentStart, copy, contentLength, byteString);
                // The closing mark is replaced before the opening one, so replacing at end does
                // not move start.
                copyBytesCyclic(end, closeTag, 1, byteString);
                copyBytesCyclic(start, openTag, 1, byteString);
            } else {
                done = true;
            }
        }
        return byteString;
    }

    /**
     * Wraps the first match of pattern at or after from in <1>...</>. With usePattern the inserted
     * text is the pattern's own bytes, otherwise the bytes found in byteString. The caller's
     * pattern is trimmed in place.
     */
    public static void wrapInTag(ByteString byteString, ByteString pattern, int from, boolean usePattern) {
        ByteString openTag = new ByteString('\0');
        ByteString closeTag = new ByteString('\0');
        assignText(new ByteString("<"), openTag);
        appendBytes(new ByteString("1").bytes, openTag);
        appendBytes(new ByteString(">").bytes, openTag);
        assignText(toByteString("</>"), closeTag);
        ByteString copy = new ByteString(byteString);
        trimBytes(copy);
        trimBytes(pattern);
        int position = CodeUtil.indexOf(pattern, from, copy);
        int length = lengthOfZeroTerminated(pattern.bytes);
        if (usePattern) {
            appendBytes(pattern.bytes, openTag);
        } else {
            appendBytes(substringBytes(position, length, byteString).bytes, openTag);
        }
        appendBytes(closeTag.bytes, openTag);
        copyBytesCyclic(position, openTag, length, byteString);
    }

    public static void attachSprite(ContainerSprite containerSprite, Tile tile, Pawn pawn) {
        pawn.effect = tile;
        setSpriteBounds(pawn.effect.badIcon, pawn.leftPanel);
        setSpriteBounds(pawn.effect.goodIcon, pawn.rightPanel);
        // Centres the side cards vertically. Example: height 100 and card height 40 give 30. The
        // right card sits 52 in from the right edge.
        short top = (short) ((pawn.height - pawn.leftPanel.height) / 2);
        setPosition((short) 0, top, pawn.leftPanel);
        setPosition((short) (pawn.width - 52), top, pawn.rightPanel);
        CodeUtil.attach(pawn, pawn.rightPanel);
        CodeUtil.attach(pawn, pawn.leftPanel);
        clearFlagsOf(pawn.leftPanel);
        clearFlagsOf(pawn.rightPanel);
        pawn.active = false;
        pawn.idleTimer = 0;
        setImage(pawn.spriteA, pawn.target);
        setPosition((short) 0, (short) 0, pawn.target);
        pawn.limit = 0;
        CodeUtil.attach(containerSprite, pawn);
        detach(pawn);
        invalidate(pawn);
    }

    /**
     * Only type 3 is handled. For type 3 the result is always true, whether or not a level was
     * set.
     */
    private static boolean processSpriteOp(byte mode, int level, SpriteData spriteData) {
        if (spriteData.type != 3) {
            return false;
        }
        switch (spriteData.style) {
            case 22:
            case 25:
            case 26:
            case 27:
            case 31:
                // The level is applied only while slot is -1.
                if (spriteData.slot == -1) {
                    CodeUtil.setLevelClamp((short) level, spriteData);
                    return true;
                }
                return true;
            case 23:
            case 24:
            case 32:
            case 33:
            case 34:
            case 35:
            case 38:
            case 40:
                if (spriteData.slot == -1) {
                    CodeUtil.setLevelClamp((short) -1, spriteData);
                    return true;
                }
                return true;
            case 29:
            case 36:
            case 49:
            case 50:
                // These styles take the level only in mode 5.
                if (mode != 5) {
                    return true;
                }
                CodeUtil.setLevelClamp((short) level, spriteData);
                return true;
            default:
                return true;
        }
    }

    /**
     * Action 4 with offset -53 is sent when there is something to act on, otherwise -1 with offset
     * 0.
     */
    public static void updateCursor(MenuScreen2 menu) {
        int action;
        int offset;
        if (isEmpty(menu)) {
            // A list holding a single disabled item counts as nothing to act on.
            if (menu.dialog.count != 1 || panelAt(0, menu.dialog).enabled) {
                action = 4;
                offset = -53;
            } else {
                action = -1;
                offset = 0;
            }
        } else if (panelAt(menu.dialog.cursor, menu.dialog).limit != 0) {
            action = 4;
            offset = -53;
        } else {
            action = -1;
            offset = 0;
        }
        CodeUtil.setValue(action, offset, menu.resultStage.leftKey);
    }

    /**
     * Page 0 does nothing. An empty or "NULL" MG_PRODUCTS property leaves the page unchanged, and
     * the page switches only if the loaded page has items.
     */
    public static void handleMoreGames(int page, ConfigState configState) {
        if (page != 0) {
            ByteString products = new ByteString(readAppProperty(toByteString("MG_PRODUCTS")));
            boolean available;
            if (lengthOfZeroTerminated(products.bytes) > 0 && !equalBytes(toByteString("NULL"), products)) {
                available = true;
            } else {
                available = false;
            }
            if (available) {
                CodeUtil.setHeader(getStringFromHeader(readResource("hdr")));
                CodeUtil.setDirty(0);
                clearTables();
                ConfigState moreGames = new ConfigState(2);
                parseConfig(getStringFromHeader(readResource("moregames")), moreGames);
                loadProducts(moreGames);
                boolean hasItems = moreGames.indices.length > 0;
                resetHeader();
                if (hasItems) {
                    configState.pageIndex = page;
                }
            }
        }
    }

    /**
     * Loads the offsets only once per spec, on the first call. The two int lines before the count
     * are read and discarded.
     */
    public static void ensureLoaded(SpriteSpec spriteSpec) {
        if (spriteSpec.bounds == null) {
            spriteSpec.bounds = new ResourceReader(spriteSpec.name);
            SpriteFrame spriteFrame = new SpriteFrame();
            spriteFrame.anchor = spriteSpec.bounds;
            readInt(spriteFrame.anchor);
            readInt(spriteFrame.anchor);
            short count = readPackedShort(spriteFrame);
            // One element more than count; the last one is not filled here. A negative count
            // throws.
            spriteSpec.indices = new int[count + 1];
            for (int i = 0; i < count; i++) {
                spriteSpec.indices[i] = readInt(spriteFrame.anchor);
            }
        }
    }

    /**
     * Lowercases A-Z, and moves 192-214 and 216-222 down to 224-246 and 248-254, as Latin-1 does.
     * 215 is left alone. Example: 65 becomes 97, 192 becomes 224.
     */
    public static void foldCase(ByteString byteString) {
        int length = lengthOfZeroTerminated(byteString.bytes);
        for (int i = 0; i < length; i++) {
            if (byteString.bytes[i] >= 65 && byteString.bytes[i] <= 90) {
                byteString.bytes[i] = (byte) ((byteString.bytes[i] - 65) + 97);
            } else if ((byteString.bytes[i] & 255) >= 192 && (byteString.bytes[i] & 255) <= 214) {
                byteString.bytes[i] = (byte) (((byteString.bytes[i] & 255) - 192) + 224);
            } else if ((byteString.bytes[i] & 255) >= 216 && (byteString.bytes[i] & 255) <= 222) {
                byteString.bytes[i] = (byte) (((byteString.bytes[i] & 255) - 216) + 248);
            }
        }
    }

    /**
     * primary picks entries 16 and 23, otherwise 17 and 24. Entries 0 and 3 get the same data.
     */
    public static void reloadSprites(boolean primary) {
        ClassRef classRef = loadNode(229383, (short) 19, 0, CodeUtil.getLibrary());
        SpriteFrame spriteFrame = classRef.table;
        byte[] data = (byte[]) CodeUtil.getResource(primary ? 16 : 17, spriteFrame);
        writeSpriteData(data, (ImageResource) CodeUtil.getResource(0, spriteFrame));
        writeSpriteData(data, (ImageResource) CodeUtil.getResource(3, spriteFrame));
        writeSpriteData((byte[]) CodeUtil.getResource(primary ? 23 : 24, spriteFrame), (ImageResource) CodeUtil.getResource(22, spriteFrame));
        releaseHandle(classRef);
    }

    /**
     * Appends, then bubble-sorts by priority. Only strictly greater priorities swap, so an entry
     * goes after existing entries of equal priority. A single entry skips the inner loop.
     */
    public static void insertSorted(CacheEntry cacheEntry, GameState gameState) {
        gameState.listeners.addElement(cacheEntry);
        int size = gameState.listeners.size();
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 1; i < size; i++) {
                CacheEntry previous = (CacheEntry) gameState.listeners.elementAt(i - 1);
                CacheEntry next = (CacheEntry) gameState.listeners.elementAt(i);
                if (previous.startScript > next.startScript) {
                    gameState.listeners.removeElementAt(i);
                    gameState.listeners.insertElementAt(next, i - 1);
                    swapped = true;
                }
            }
        }
    }

    /**
     * States 3, 2 and 0 choose icons 2, 1 and 0; any other state uses the default frame and leaves
     * the icon as it is. icon may be null.
     */
    public static void applyFrame(Sprite sprite, short state, Sprite icon, Pawn pawn) {
        if (state == 3) {
            if (icon != null) {
                setOwner(pickPalette(2), icon);
            }
            setFrameImage(pawn.iconB, sprite);
        } else if (state == 2) {
            if (icon != null) {
                setOwner(pickPalette(1), icon);
            }
            setFrameImage(pawn.iconA, sprite);
        } else if (state == 0) {
            if (icon != null) {
                setOwner(pickPalette(0), icon);
            }
            setFrameImage(pawn.spriteA, sprite);
        } else {
            setFrameImage(pawn.spriteB, sprite);
        }
    }

    public static void syncChild(ButtonPanel buttonPanel, int index) {
        ButtonPanel child = null;
        short kind = buttonPanel.kind;
        // child is looked up only for kind -10, and every later use checks kind first.
        if (kind == -10) {
            child = (ButtonPanel) getChildAt(index, buttonPanel);
        }
        if (buttonPanel.enabled) {
            if (buttonPanel.selected) {
                if (kind != -10 || !child.enabled) {
                    return;
                }
                updateState(child);
                return;
            }
            if (kind == -10 && child.enabled) {
                child.scrollState = 0;
                detach(child);
                deactivate(child);
            }
        }
    }

    /**
     * The read order must match the stream: four shorts, then a flag byte whose bit 1 sets visible
     * and bit 2 focusable.
     */
    public static void readBounds(SpriteFrame spriteFrame, Drawable drawable) {
        drawable.posX = readPackedShort(spriteFrame);
        drawable.posY = readPackedShort(spriteFrame);
        drawable.width = readPackedShort(spriteFrame);
        drawable.height = readPackedShort(spriteFrame);
        byte flags = readByte(spriteFrame.anchor);
        drawable.visible = (flags & 1) != 0;
        drawable.enabled = (flags & 2) != 0;
    }

    private static int charFlags(byte b) {
        int code = b & 255;
        if (b == 0) {
            return 14;
        }
        // b is compared signed here, so -83 matches the unsigned byte 173.
        if (b == 32 || b == 29 || b == -83 || b == 9) {
            return 14;
        }
        if (b == 13 || b == 10 || b == 13) {
            return 30;
        }
        if (b == 31) {
            return 32;
        }
        if (b == 13) {
            return 30;
        }
        // digits, latin letters and accented letters get their own classes
        return (code > 47 && code <= 57) ? 1156 : ((code <= 64 || code > 90) && (code <= 96 || code > 122) && (code <= 191 || code > 255)) ? 2180 : 644;
    }

    /**
     * Each old dispatcher, object state and handle is released before its replacement is made.
     */
    public static void resetScene(GameScreen gameScreen) {
        clearSlots(gameScreen.resources.pool);
        gameScreen.resources.savedLevel = 0;
        if (gameScreen.chapters != null) {
            GameState dispatcher = gameScreen.chapters;
            if (dispatcher.cursor != null) {
                releaseHandle(dispatcher.cursor);
                dispatcher.cursor = null;
            }
            gameScreen.chapters = null;
        }
        GameState newDispatcher = new GameState();
        gameScreen.chapters = newDispatcher;
        if (gameScreen.storyState != null) {
            clearState(gameScreen.storyState);
            gameScreen.storyState = null;
        }
        gameScreen.storyState = new ObjectState();
        if (gameScreen.mixer != null) {
            clearChildren(gameScreen.mixer);
            gameScreen.mixer = null;
        }
        gameScreen.mixer = new CodeUtil(500, 30);
        initTables(gameScreen.mixer);
        gameScreen.restart();
    }

    public static void clearList(ListScreen listScreen) {
        if (listScreen.slideTracks != null) {
            if (CodeUtil.contains(listScreen.slideTracks, CodeUtil.context.frame.ticker)) {
                detach(listScreen.slideTracks);
            }
            ActorGroup group = listScreen.slideTracks;
            group.elapsed = 0;
            group.dirty = true;
            for (int i = 0; i < listScreen.slideTracks.children.size(); i++) {
                PathSmoother pathSmoother = (PathSmoother) listScreen.slideTracks.children.elementAt(i);
                listScreen.slideTracks.removeChild(pathSmoother);
            }
            listScreen.slideTracks = null;
        }
    }

    /**
     * Does nothing if the state is unchanged, so the entry joins or leaves the ticker once per
     * change.
     */
    public static void setActiveState(boolean active, PlayerCharacter playerCharacter) {
        if (active == playerCharacter.active) {
            return;
        }
        playerCharacter.active = active;
        playerCharacter.cooldown = 0;
        playerCharacter.caretIndex = lengthOfZeroTerminated(playerCharacter.enteredText.bytes);
        updateScroll(0, playerCharacter);
        if (playerCharacter.caretSprite != null) {
            playerCharacter.timer = 800;
            setActive(active, playerCharacter.caretSprite);
        }
        if (playerCharacter.active) {
            refreshPlayer(playerCharacter);
            CodeUtil.notifyChange(playerCharacter);
        } else {
            CodeUtil.detach(playerCharacter);
        }
        if (!active) {
            setFlag(false, playerCharacter.textSprite);
        }
    }

    public static void purgeEntries(ObjectPool cellCache) {
        // Walks backwards so removing an element does not shift the indices still to visit.
        // buffer.samples is indexed in step with items.
        for (int index = cellCache.items.size() - 1; index >= 0; index--) {
            if (cellCache.refCounts.samples[index] <= 0) {
                Cell cell = (Cell) cellCache.items.elementAt(index);
                if (cell != null) {
                    releaseCell(cell);
                    cell.pool = null;
                }
                cellCache.items.removeElementAt(index);
                clearEntry(index, cellCache.refCounts);
            }
        }
        System.gc();
    }

    public static void readPathHeader(SpriteFrame spriteFrame, PathSmoother pathSmoother) {
        pathSmoother.target = (InputHandler) readValue((byte) 0, true, spriteFrame);
        pathSmoother.easingType = readInt(spriteFrame.anchor);
        boolean forward = readByte(spriteFrame.anchor) != 0;
        // Direction 0 means forward. Progress resets only when the direction actually changes.
        if (forward != (pathSmoother.state == 0)) {
            pathSmoother.state = (byte) (!forward ? 1 : 0);
            pathSmoother.started = 0;
        }
    }

    /**
     * Builds the standard reflected CRC-32 table; 3988292384 is the polynomial and 4294967295 the
     * all-ones start and final mask. Values are kept in a long so they stay non-negative, which
     * lets >> act as an unsigned shift.
     */
    private static long crc32(byte[] data, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((1 & value) != 0) {
                    value = 3988292384L ^ (value >> 1);
                } else {
                    value >>= 1;
                }
            }
            table[i] = value;
        }
        long crc = 4294967295L;
        // the checksum covers the bytes after a 4-byte header
        for (int i = 4; i < length + 4; i++) {
            // The byte is sign-extended before the XOR, but the & 255 keeps the table index in
            // 0..255.
            crc = table[((int) (crc ^ data[i])) & 255] ^ (crc >> 8);
        }
        return crc ^ 4294967295L;
    }

    public static ButtonPanel createTextSprite(ByteString byteString, int index, ImageResource imageResource, MenuScreen2 menu) {
        ButtonPanel node = createDialogPanel(byteString, index, menu);
        node.kind = 5;
        Sprite sprite = new Sprite(2);
        setImage(imageResource, sprite);
        setSize(imageResource.imageWidth, imageResource.imageHeight, sprite);
        CodeUtil.attach(node, sprite);
        return node;
    }

    /**
     * Takes the first null slot. The caller must leave one free: if none is null, slot equals size
     * and setElementAt throws. Each slot owns two shorts in bounds, so slot 3 writes bounds[6]
     * and bounds[7].
     */
    public static void addChildAt(InputHandler inputHandler, int offset, SegmentTrack segmentTrack) {
        int slot = 0;
        Vector slots = segmentTrack.children;
        while (slot < slots.size() && ((InputHandler) slots.elementAt(slot)) != null) {
            slot++;
        }
        slots.setElementAt(inputHandler, slot);
        segmentTrack.bounds[slot << 1] = 0;
        segmentTrack.bounds[(slot << 1) + 1] = (short) offset;
    }

    public static void clearGroup(ActorGroup actorGroup) {
        if (actorGroup != null) {
            actorGroup.elapsed = 0;
            actorGroup.dirty = true;
            detach(actorGroup);
            int size = actorGroup.children.size();
            for (int i = 0; i < size; i++) {
                PathSmoother pathSmoother = (PathSmoother) actorGroup.children.elementAt(i);
                if (pathSmoother != null) {
                    actorGroup.removeChild(pathSmoother);
                }
            }
        }
    }

    /**
     * Stream layout: width, height, width*height pixel bytes, palette size, palette bytes.
     */
    private static ImageResource readImage(ResourceReader resourceReader) {
        short width = (short) readInt(resourceReader);
        short height = (short) readInt(resourceReader);
        int pixelCount = width * height;
        byte[] pixels = new byte[pixelCount];
        readBytes(pixels, 0, pixelCount, resourceReader);
        int paletteSize = readInt(resourceReader);
        byte[] palette = new byte[paletteSize];
        readBytes(palette, 0, paletteSize, resourceReader);
        return CodeUtil.createImage(pixels, palette, width, height, packColor(255, 0, 255));
    }

    public static void releasePanel(byte phase, LevelPanel panel) {
        // Phase 3 hides only the entries past the visible count, working back from the end. Phase
        // 4 hides every entry, last first. Content is released in every phase.
        if (phase == 3) {
            int total = symmetricLevel(panel.selected);
            int hiddenCount = total - symmetricLevel(panel.lastState);
            for (int i = 0; i < hiddenCount; i++) {
                setActive(false, entryAt(total - i - 1, panel));
            }
        } else if (phase == 4) {
            int total = symmetricLevel(panel.selected);
            for (int i = 0; i < total; i++) {
                setActive(false, entryAt(total - i - 1, panel));
            }
        }
        clearGroup(panel.cellTrack);
        panel.cellTrack = null;
        detach(panel);
    }

    private static boolean realizePlayer(SoundClip clip) {
        try {
            TableState lock = CodeUtil.getSoundSystem();
            synchronized (lock) {
                // Creation and realize run under the sound lock so they do not interleave with
                // other player calls on the same lock.
                clip.player = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.name);
                clip.player.realize();
            }
        } catch (Throwable th) {
            if (clip.player != null) {
                clip.player.close();
            }
            clip.player = null;
        }
        if (clip.player != null) {
            return true;
        }
        return false;
    }

    public static short[] boundsOf(PathSmoother path) {
        int[] values = path.out;
        if (path.mode != 0) {
            return CodeUtil.makeRect((short) (values[0] + values[4]), (short) (values[1] + values[5]), (short) (values[2] + values[6]), (short) (values[3] + values[7]));
        }
        return CodeUtil.makeRect((short) values[0], (short) values[1], (short) values[2], (short) values[3]);
    }

    public static ButtonPanel createDialogPanel(ByteString text, int value, DialogScreen2 dialog) {
        ButtonPanel menu = new ButtonPanel(2);
        // The style comes from the dialog, and the menu is attached before text and links are set.
        menu.style = (byte) dialog.getBorderWidth();
        // Flag 2: a touch on the dialog links this button (tryLinkCell).
        menu.flags |= 2;
        CodeUtil.attach(dialog.header, menu);
        setEnabledFlag(true, menu);
        initButton(menu, text, value);
        insertChild(dialog.dialog, menu, dialog.dialog.count);
        return menu;
    }

    public static ByteString resolveText(int index, SpriteData data) {
        ObjectState state = getStoryState();
        ByteString text = textFor(index, data);
        CodeUtil codes = state.store;
        short max;
        // Code 100 in group 0 holds the pair count. Pair i lives at 100+2i (name) and 101+2i
        // (value), so i = 2 reads 104 and 105. A null text skips substitution but still goes to
        // transformBytes.
        if (text != null && (max = CodeUtil.getCode((short) 0, (short) 100, codes)) > 0) {
            for (int i = 0; i < max; i++) {
                short nameId = (short) (100 + (i << 1));
                short valueId = (short) (nameId + 1);
                ByteString name = lookupText((short) 0, nameId, codes);
                ByteString value = lookupText((short) 0, valueId, codes);
                // A pair with no name is skipped, while a null value is still passed to
                // replaceAll.
                if (name != null) {
                    replaceAll(name, value, text);
                }
            }
        }
        return transformBytes(text);
    }

    public static void setupPawn(int skin, short remainingTime, short frame, Pawn player) {
        player.tickCounter = skin;
        player.remaining = remainingTime;
        player.active = true;
        CodeUtil.setFrame(frame, player.target);
        // Skin picks how many buttons are shown: 1 shows button A, 2 adds B, 3 or more shows all
        // three, and 0 or less shows none.
        if (skin > 0) {
            setActive(true, player.buttonA2);
        }
        if (skin >= 2) {
            setActive(true, player.buttonB2);
        }
        if (skin >= 3) {
            setActive(true, player.buttonC);
        }
        setSize((short) player.pulse, (short) player.capacity, player);
        setActive(true, player);
    }

    private static void releaseMenuList(MenuScreen2 menu) {
        // A running text box is stopped and put back at its start before it and its text are
        // detached.
        if (isScrolling(menu.subPanel)) {
            menu.subPanel.scrollState = 0;
            detach(menu.subPanel);
            deactivate(menu.subPanel);
        }
        CodeUtil.attach((ContainerSprite) null, menu.subPanel);
        if (countItems(menu.subPanel) > 0) {
            CodeUtil.attach((ContainerSprite) null, (Sprite) getChildAt(0, menu.subPanel));
        }
    }

    public static void copyEntries(CodeUtil source, short id, CodeUtil target) {
        // Copies happen only when the source has text under 4004. Then 4003 and the 42 codes 4005
        // to 4046 follow; 4047 is excluded by the loop bound.
        ByteString text = lookupText(id, (short) 4004, source);
        if (text != null) {
            putText(id, (short) 4004, text, target);
            putCode(id, (short) 4003, CodeUtil.getCode(id, (short) 4003, source), target);
            for (short code = 4005; code < 4047; code = (short) (code + 1)) {
                putCode(id, code, CodeUtil.getCode(id, code, source), target);
            }
        }
    }

    public static void resizeItems(int items, ButtonPanel menu) {
        menu.capacity = items;
        Drawable[] tmpItems = new Drawable[menu.capacity];
        int minCount = menu.capacity < menu.count ? menu.capacity : menu.count;
        for (int i = 0; i < minCount; i = (short) (i + 1)) {
            tmpItems[i] = menu.items[i];
        }
        menu.items = tmpItems;
    }

    public static void setSlot(LinkNode item, int index, SlotTable table) {
        switch (table.mode) {
            case 2:
                table.slots.setElementAt(item, index);
                return;
            default:
                table.slots.setElementAt(item, index);
                return;
        }
    }

    public static boolean exceedsView(ButtonPanel menu, int count) {
        // True once the scroll passes contentLength minus (viewSize minus count). Content 500,
        // view 200 and count 20 give a limit of 320.
        if (CodeUtil.scrollOffset(menu) > (short) (contentLength(menu) - (viewSize(menu) - count))) {
            return true;
        }
        return false;
    }

    public static void addLayerLabel(short layer, ByteString text, TextEntryScreen screen) {
        ImageResource image = screen.getFont(2);
        ContainerSprite deck = screen.keypad.slots[layer];
        Sprite sprite = createSprite(text, image, deck, true, (byte) 1, (short) (deck.width - widthForCode(layer)));
        setPosition((short) ((layer == 0 || layer == 3 || layer == 6) ? widthForCode(layer) : 0), (short) lineHeightFor(layer), sprite);
    }

    public static ImageResource loadIcon(int index) {
        ClassRef ref = loadNode(1114146, (short) 19, 0, CodeUtil.getLibrary());
        SpriteFrame frame = ref.table;
        // Index 1 selects resource 12 and every other index selects 11.
        ImageResource image = (ImageResource) CodeUtil.getResource(index == 0 ? 11 : index == 1 ? 12 : 11, frame);
        releaseHandle(ref);
        return image;
    }

    public static boolean hasReachedBarrier(Pawn pawn) {
        boolean barrier = false;
        for (int i = 0; i < lengthOfZeroTerminated(pawn.handler.pattern.bytes); i++) {
            if (pawn.itemsA[i].track.elapsed <= pawn.handler.width) {
                barrier = true;
            }
        }
        return barrier;
    }

    public static void setItemVisible(boolean show, boolean playVisible, boolean remove, ButtonPanel menu) {
        if (menu.vertical) {
            if (show != menu.shown) {
                menu.shown = show;
                notifyChain(menu, -127, show ? 1 : 0, menu);
            }
            if (show && playVisible) {
                notifyChain(menu, -124, remove ? 1 : 0, menu);
            }
        }
    }

    /**
     * Ring buffer dequeue that returns -1 when empty. The vacated slot is reset to -1, and head
     * wraps by capacity: with capacity 4, head 3 becomes 0. Capacity must be above zero.
     */
    public static int dequeue(IndexQueue queue) {
        int index = -1;
        if (queue.size != 0) {
            queue.size--;
            index = queue.slots[queue.head];
            queue.slots[queue.head] = -1;
            queue.head = (queue.head + 1) % queue.capacity;
        }
        return index;
    }

    public static CacheEntry currentEntry(GameState cache) {
        int i = indexOfItem(cache.currentSlot, cache);
        return (CacheEntry) cache.listeners.elementAt(i);
    }

    private static void layoutMenu(MenuScreen2 menu) {
        deactivate(menu.dialog);
        setPosition((short) 0, menu.getContentTop(), menu.dialog);
        setSize(menu.dialog.width, (short) (menu.screenBounds.height - menu.getContentTop()), menu.dialog);
    }

    public static void refreshClips(ClipSource clips) {
        if (clips.active) {
            clips.elapsed = 0;
            detach(clips);
            for (int i = 0; i < clips.rowCount; i++) {
                CodeUtil.setText(new ByteString(clips.lines[(clips.page * clips.rowCount) + i]), clips.rowSprites[i]);
            }
        }
    }

    // Shows the real character at the end of the text, or masks it with '*'.
    public static void maskLastChar(boolean reveal, Sprite sprite) {
        if (sprite.masked && sprite.frameIndex > 0) {
            sprite.buffer.bytes[sprite.frameIndex - 1] = reveal ? sprite.plainText.bytes[sprite.frameIndex - 1] : 42;
        }
    }

    public static void startClock(GameMidlet midlet) {
        long now = System.currentTimeMillis();
        // Minus one marks an unset start time, so only the first call records it.
        if (midlet.pausedAt == -1L) {
            midlet.pausedAt = now;
        }
        // The command is sent only when none of the four blocking flags is set.
        if (!(midlet.paused || midlet.destroyed || midlet.backgrounded || midlet.resumePending)) {
            recordEvent((short) 5, (short) 0, (short) 0, midlet);
        }
    }

    public static String toJavaString(ByteString text) {
        int i = 0;
        char[] chars = new char[lengthOfZeroTerminated(text.bytes)];
        for (int c = 0; c < chars.length; c++) {
            // Masking with 255 reads bytes as 0 to 255 instead of negative chars, so byte -1
            // becomes char 255.
            chars[c] = (char) (text.bytes[i++] & 255);
        }
        return new String(chars);
    }

    public static void markFrameDirty(FrameInfo frame) {
        if (frame.mode == 2 && frame.active) {
            CodeUtil.context.frame.dirty = true;
        }
    }

    private static void closePlayer(SoundClip clip) {
        if (clip.player != null) {
            TableState lock = CodeUtil.getSoundSystem();
            synchronized (lock) {
                // The clip is detached before closing. A failing close is ignored, and the field
                // is cleared either way, so a later call sees no player.
                CodeUtil.detachClip(clip, CodeUtil.getSoundSystem().channels);
                try {
                    clip.player.close();
                } catch (Exception e) {
                }
                clip.player = null;
            }
        }
    }

    private static void releaseTarget(ProgressAnimator animator) {
        if (animator.autoRun && animator.target != null) {
            Drawable target = animator.target;
            if ((target instanceof ButtonPanel) && isReachable(((ButtonPanel) target).kind, (short) 2)) {
                CodeUtil.showPanel(false, (ButtonPanel) animator.target);
            }
            notifyChain(null, -115, 0, animator.target);
            animator.target = null;
        }
    }

    public static short[] createBuffer(short count) {
        // Length is 3n+8 shorts: ((4n+1)>>1) is 2n for n ≥ 0, so n = 4 gives 8 + 12 = 20. The
        // first eight shorts are a header and the rest follows it; n must not be negative.
        short[] newBuffer = new short[((count << 1 << 1) + 1 >> 1) + (count + 8)];
        newBuffer[0] = count;
        newBuffer[2] = 2;
        newBuffer[3] = 0;
        newBuffer[4] = 0;
        newBuffer[1] = 2;
        newBuffer[5] = 1;
        newBuffer[6] = 0;
        newBuffer[7] = -1;
        return newBuffer;
    }

    public static void shuffle(IndexQueue queue) {
        for (int i = 0; i < queue.size; i++) {
            int swap = randomBelow(queue.size - 1);
            int temp = queue.slots[i];
            queue.slots[i] = queue.slots[swap];
            queue.slots[swap] = temp;
        }
    }

    public static void flushTable(TableState table) {
        TableState lock = CodeUtil.getSoundSystem();
        synchronized (lock) {
            int q = 0;
            while (q <= 0) {
                CodeUtil.closePlayer(table.tracks[0]);
                q++;
            }
        }
    }

    public static void disposeSelection(SelectionPanel selection) {
        detach(selection);
        // The first child's image is cleared only when the list holds more than two children.
        if (countItems(selection.hitArea) > 2) {
            Sprite sprite = (Sprite) getChildAt(0, selection.hitArea);
            CodeUtil.attach((ContainerSprite) null, sprite);
            setFrameImage(null, sprite);
        }
        freeAll(selection.hitArea);
        CodeUtil.attach((ContainerSprite) null, selection.hitArea);
        selection.hitArea = null;
        selection.firstSlot = null;
        selection.secondSlot = null;
    }

    public static void releaseClips(ClipSource clips) {
        if (clips.lines != null) {
            clips.lines = null;
        }
        if (clips.rowSprites != null) {
            for (int i = 0; i < clips.rowCount; i++) {
                if (clips.rowSprites[i] != null) {
                    CodeUtil.attach((ContainerSprite) null, clips.rowSprites[i]);
                    clips.rowSprites[i] = null;
                }
            }
            clips.rowSprites = null;
        }
    }

    public static ImageResource loadDefaultImage() {
        ClassRef ref = loadNode(393228, (short) 19, 0, CodeUtil.getLibrary());
        ImageResource image = (ImageResource) CodeUtil.getResource(0, ref.table);
        releaseHandle(ref);
        return image;
    }

    public static void setBytes(byte[] source, int offset, int length, ByteString text) {
        // When source is already this text's array nothing is copied, even with a non-zero offset
        // or shorter length.
        if (text.bytes != source) {
            text.bytes = null;
            // One extra byte holds the trailing zero written below, so length 5 allocates 6.
            text.bytes = new byte[(length + 1)];
            System.arraycopy(source, offset, text.bytes, 0, length);
            text.bytes[text.bytes.length - 1] = 0;
        }
    }

    public static ResourceReader createReader(int mode) {
        ByteString key = null;
        // Only mode 0 gets a key; every other mode creates an element with a null key.
        if (mode == 0) {
            key = new ByteString('\0');
            appendBytes(new ByteString("default").bytes, key);
        }
        return new ResourceReader(key);
    }

    public static Element obtain(int kind, int begin, int end, ItemPool pool) {
        return createElement(kind, begin, end, 0, pool);
    }

    private static void readStrings(ByteString text, ResourceReader reader) {
        int iterations = readInt(reader);
        for (int i = 0; i < iterations; i++) {
            ByteString property = singleByte(CodeUtil.readByte(reader));
            appendBytes(property.bytes, text);
        }
    }

    public static void applyTutorialText(ByteString text, TutorialStage stage) {
        ActionBuilder tool = stage.stageController;
        tool.kind = 4;
        assignText(text, tool.header);
        // The tool is finished unless its scene is in state 4, in which case the target is bound
        // to that scene.
        if (tool.current == null || ((BaseScene) tool.current).openState != 4) {
            finishAction(tool);
        } else {
            CodeUtil.bindScene(tool.header, (ActionScreen) tool.current);
        }
    }

    public static void setImage(ImageResource image, Sprite sprite) {
        // Setting the same image does nothing. A null image is stored but triggers no refresh.
        if (sprite.image != image) {
            sprite.image = image;
            // Text paints from overlay and frame sprites from fill; a frame sprite takes its frame's size.
            if (sprite.type == 3) {
                sprite.font = image;
            } else if (sprite.type != 2) {
                sprite.frameSheet = image;
                if (image != null && image.frames != null && !sprite.sizeLocked && !sprite.autoSize) {
                    setSize(image.frames[(sprite.frameIndex << 3) + 6], image.frames[(sprite.frameIndex << 3) + 7], sprite);
                }
            } else if (image != null) {
                setFrameImage(image, sprite);
            }
            if (sprite.image != null) {
                breakLines(sprite);
                CodeUtil.invalidate(sprite);
                if (sprite.images != null) {
                    sprite.images[0] = sprite.image;
                }
            }
        }
    }

    public static void disposeLayers(TextEntryScreen screen) {
        if (screen.keypad != null) {
            // Detaches the first child of each of the 9 layers before the deck is released.
            for (int i = 0; i < 9; i++) {
                CodeUtil.attach((ContainerSprite) null, (Sprite) getChildAt(0, screen.keypad.slots[(short) i]));
            }
            disposePawn(screen.keypad);
            screen.keypad = null;
        }
    }

    public static boolean isScreenSize(int width, int height) {
        int[] sizes = CodeUtil.gfx.screenSize;
        if (sizes[0] == width && sizes[1] == height) {
            return true;
        }
        return false;
    }

    public static ByteString toByteString(String line) {
        byte[] byteArray = new byte[line.length()];
        for (int i = 0; i < line.length(); i++) {
            // Each char keeps only its low 8 bits, so only chars 0 to 255 survive a round trip
            // through toJavaString.
            byteArray[i] = (byte) line.charAt(i);
        }
        ByteString text = new ByteString('\0');
        setBytes(byteArray, 0, byteArray.length, text);
        return text;
    }

    public static void putCode(short src, short dst, short code, CodeUtil table) {
        // Key packs src in the high 16 bits and dst in the low, so src 1 and dst 4004 give 65536 +
        // 4004 = 69540.
        storeCode((src << 16) + dst, code, table.codes);
    }

    public static int playerState(SoundClip clip) {
        int state = 0;
        TableState lock = CodeUtil.getSoundSystem();
        synchronized (lock) {
            if (clip.player != null) {
                state = clip.player.getState();
            }
        }
        return state;
    }

    public static short sceneHeight(BaseScene scene) {
        return (short) (getChildAt(0, scene.framePanel).height + getChildAt(6, scene.framePanel).height);
    }

    public static void clearPanel(ButtonPanel menu) {
        int layer = 2;
        while (layer >= 0) {
            Drawable child = getChildAt(layer, menu);
            // Child 2 must be a ButtonPanel, since the cast fails otherwise. Its count and handler
            // are reset before it is detached.
            if (layer == 2) {
                ButtonPanel labelBox = (ButtonPanel) child;
                labelBox.count = 0;
                detach(labelBox);
            }
            CodeUtil.attach((ContainerSprite) null, child);
            layer--;
        }
    }

    private static int readHeader(ResourceReader element) {
        byte[] data = new byte[4];
        CodeUtil.read(data, 0, 4, element.stream);
        ResourceReader reader = new ResourceReader();
        setSource(data, reader);
        return readInt(reader);
    }

    public static void setFrameImage(ImageResource res, Sprite sprite) {
        sprite.image = res;
        // Only images on sprites with neither a locked size nor auto size resize the sprite to the
        // image.
        if (sprite.image != null && !sprite.sizeLocked && !sprite.autoSize) {
            setSize(sprite.image.imageWidth, sprite.image.imageHeight, sprite);
        }
    }

    public static int popState(GameState cache) {
        cache.dirty = false;
        // Depth must be above zero; there is no underflow check.
        cache.currentSlot--;
        return cache.slots[cache.currentSlot];
    }

    public static boolean hasChannel(ConfigState dispatcher) {
        if (CodeUtil.indexOf(4, dispatcher.indices) != -1) {
            return true;
        }
        return false;
    }

    public static int widthForGrade(byte grade) {
        switch (grade) {
            case 0:
                return 273;
            case 1:
                return 228;
            case 2:
                return 230;
            case 3:
                return 273;
            case 4:
                return 230;
            case 5:
                return 273;
            default:
                // Grades outside 0 to 5 give width 0.
                return 0;
        }
    }

    public static void retreatPawn(Pawn pawn) {
        advanceScroll(-pawn.capacity, (short) -1, pawn);
        clearFlagsOf(pawn.rightPanel);
    }

    private static byte lookupFlag(LookupTable table) {
        // Kind 2 always gives 0; other kinds read header[3].
        return table.typeId == 2 ? 0 : table.header[3];
    }

    public static void scrollToPage(CardStack strip) {
        // Every page is taken to be as wide as page 0. Width 240 and index 2 put the strip at
        // -480.
        setPosition((short) ((-strip.stacks[0].width) * strip.selectedIndex), (short) 0, strip.strip);
    }

    public static void finishAction(ActionBuilder action) {
        action.locked = true;
        // A scene that already closed (lifecycle 4) is not waited for: the builder's guard would never
        // find it again.
        if (action.current != null && !isDisposable(action.current)) {
            // With a scene present, completion stays false and the scene is halted at phase 3
            // instead.
            action.locked = false;
            BaseScene scene = (BaseScene) action.current;
            scene.startClosing();
            scene.openState = 3;
        }
        closeAction(action);
    }

    private static short contentLength(ButtonPanel panel) {
        if (panel.vertical) {
            return CodeUtil.contentHeight(panel);
        }
        return contentWidth(panel);
    }

    public static short absoluteX(Drawable node) {
        ContainerSprite parent = node.parent;
        // Sums offsets up the chain and subtracts each parent's scroll. A node at x 3 in a root
        // parent at x 10 scrolled by 4 sits at 9.
        return parent == null ? node.posX : (short) ((absoluteX(parent) + node.posX) - parent.offsetX);
    }

    private static ResourceReader elementAt(int index, DataRef ref) {
        ResourceReader cached = ref.cache[index];
        // Elements are created on first access and cached per index.
        return cached != null ? cached : (ref.cache[index] = createReader(ref.type));
    }

    public static short[] copyPair(short[] part) {
        short[] pair = new short[2];
        pair[0] = part[0];
        pair[1] = part[1];
        return pair;
    }

    private static Sprite buildSprite(ByteString text, ImageResource image, ContainerSprite deck, boolean wrap, byte alignment, short width, short height) {
        Sprite sprite = new Sprite(3);
        CodeUtil.initSprite(sprite, text, image, deck, wrap, alignment, width, height);
        return sprite;
    }

    public static void writeByte(byte value, ResourceReader reader) {
        int pos = reader.position;
        // The modified flag is set only when a byte actually changes, so rewriting equal data
        // leaves the reader unmodified. The position advances in both cases.
        if (reader.buffer[pos] != value) {
            reader.buffer[pos] = value;
            reader.dirty = true;
        }
        reader.position = pos + 1;
    }

    private static void setSource(byte[] source, ResourceReader reader) {
        reader.buffer = source;
        reader.position = 0;
    }

    public static void closeSession(GameSession gameSession) {
        CodeUtil.stopClip(gameSession.music);
        assignClip(null, gameSession.music);
    }

    private static void releaseLinked(Cell cell) {
        if (cell.next != null) {
            Cell linked = cell.next;
            if (linked != null) {
                releaseEntry(linked, linked.pool);
            }
            cell.next = null;
        }
    }

    private static int readInto(byte[] data, int length, ResourceReader element) {
        return CodeUtil.read(data, 0, length, element.stream);
    }

    public static int heightOf(ImageResource image) {
        return image.fontTable.header[1];
    }

    /**
     * Anchor 0 gives 0, anchor 1 centres and any other value aligns to the end. With total 100 and
     * size 30 these give 0, 35 and 70. If size exceeds total the result is negative, and the shift
     * rounds down: -5 becomes -3.
     */
    public static short alignOffset(byte anchor, short total, short size) {
        short x = 0;
        if (anchor != 0) {
            x = (short) (total - size);
            if (anchor == 1) {
                x = (short) (x >> 1);
            }
        }
        return x;
    }

    public static boolean containsNode(Drawable node, SaveSlot slot) {
        if (slot.listeners.items.indexOf(node) >= 0) {
            return true;
        }
        return false;
    }

    public static short randomUpTo(short max) {
        if (max == 0) {
            return 0;
        }
        // For a non-negative random value this gives 0 to max inclusive; max 5 takes the value
        // mod 6. Zero is handled above, so no modulo by 1 is needed there.
        return (short) ((nextRandom(true) % (max + 1)) + 0);
    }

    public static void drawChildren(Camera camera, ContainerSprite parent) {
        for (Drawable child = parent.firstChild; child != null; child = child.owner) {
            if (child.visible) {
                child.paint(camera);
            }
        }
    }

    public static ResourceReader openReader(AssetLoader ref) {
        return setTableEntry(2, 0, ref.bundles[0]);
    }

    public static short popShort(SpriteData data) {
        // Top must be above zero; there is no underflow check.
        short value = data.stack[data.top - 1];
        data.top--;
        return value;
    }

    public static boolean isBeforeStart(ButtonPanel menu) {
        if (CodeUtil.scrollOffset(menu) < 0) {
            return true;
        }
        return false;
    }

    public static void resetImage(ImageResource image) {
        image.rawBytes = null;
        image.frames = new short[2];
    }

    // Follows the parent chain until node 3 is reached or the chain ends at -1.
    public static boolean reachesThree(short node) {
        short current = node;
        short[] parents = CodeUtil.kindParents;
        // The parent chain must reach 3 or -1. A cycle without either never ends.
        while (current != 3) {
            if (current == -1) {
                return false;
            }
            current = parents[current];
        }
        return true;
    }

    public static void setStageValue(int id, int value, BaseStage stage) {
        CodeUtil.setValue(id, value, stage.rightKey);
    }

    public static void moveTo(short[] pos, Drawable node) {
        setPosition(pos[0], pos[1], node);
    }

    public static void alignToByte(Buffer buffer) {
        // Drops the bits of a partial byte and rounds the count down to a multiple of 8. With
        // bitCount 13, five bits are shifted out and bitCount becomes 8.
        buffer.bits >>= buffer.bitCount & 7;
        buffer.bitCount &= -8;
    }

    public static ByteString[] newByteStrings(int elementCount) {
        ByteString[] res = new ByteString[elementCount];
        int i = 0;
        while (i < elementCount) {
            res[i] = new ByteString('\0');
            i++;
        }
        return res;
    }

    public static void initTables(CodeUtil table) {
        table.codes = new SlotTable(table.codeCapacity, 1);
        table.texts = new SlotTable(table.textCapacity, 2);
    }

    public static void resetPawn(Pawn pawn) {
        pawn.active = false;
        setActive(true, getChildAt(1 + (pawn.level - 1), pawn));
        detach(pawn);
    }

    public static int measureChar(byte ch, boolean isFirst, boolean isLast, boolean bold, ImageResource image) {
        return CodeUtil.charWidth(image.glyphSheet, ch, isFirst, isLast, bold, image.fontTable);
    }

    private static short viewSize(ButtonPanel panel) {
        return panel.vertical ? panel.viewport.height : panel.viewport.width;
    }

    public static boolean hasFlag(int flag, BaseStage stage) {
        return (stage.flags & flag) != 0;
    }

    public static void setSize(short width, short height, Drawable node) {
        // Invalidating both before and after the change marks the old and the new area for
        // repaint.
        CodeUtil.invalidate(node);
        node.width = width;
        node.height = height;
        node.onEnter();
        CodeUtil.invalidate(node);
    }

    public static void setPosition(short x, short y, Drawable node) {
        // Invalidating both before and after the move marks the old and the new area for repaint.
        CodeUtil.invalidate(node);
        node.posX = x;
        node.posY = y;
        node.onEnter();
        CodeUtil.invalidate(node);
    }

    private static void advanceTo(int id, Ring ring) {
        // Steps at least once before checking. It stops on the first node with the id or when no
        // current node is left.
        do {
            stepRing(ring);
        } while (CodeUtil.currentNode(ring) != null && CodeUtil.currentNode(ring).id != id);
    }

    private static boolean isActiveFrame(SpriteFrame frame) {
        // States 0 and 6 count as inactive; 6 is the finished state checked below.
        return !(frame.mode == 6 || frame.mode == 0);
    }

    public static short countFor(short id, ObjectState state) {
        return CodeUtil.getCode(id, (short) 4003, state.store);
    }

    public static void setLinkValue(int value, Link link) {
        // Notifies only on a real change and only while the link is attached.
        if (link.value != value) {
            link.value = value;
            if (link.isAttached()) {
                CodeUtil.invalidate(link);
            }
        }
    }

    public static Sprite createSprite(ByteString text, ImageResource image, ContainerSprite deck, boolean wrap, byte alignment, short width) {
        return buildSprite(text, image, deck, wrap, alignment, width, (short) -1);
    }

    public static short frameValue(int index, ImageResource image) {
        // Each frame uses 8 shorts and this reads field 6 of it, so index 2 reads element 22.
        return image.frames[6 + (index << 3)];
    }

    public static ButtonPanel panelAt(int index, ButtonPanel panel) {
        return (ButtonPanel) panel.items[index];
    }

    public static void restartScene(BaseScene scene) {
        scene.openState = 1;
        scene.animTime = 0;
        scene.moving = false;
        notifyChange(scene);
        scene.onEnter2();
    }

    private static boolean hasBits(int data, int flag) {
        return (data & flag) != 0;
    }

    public static boolean isFinishedFrame(SpriteFrame frame) {
        return frame.mode == 6;
    }

    public static void setScreenValue(int index, int value, Screen screen) {
        resetCounts(screen);
        screen.keyMap[index] = (short) value;
    }

    /**
     * The current holder must be a GameScreen, or this cast throws.
     */
    public static GameState getWorld() {
        return ((GameScreen) CodeUtil.context.frame).world;
    }

    /**
     * The id is set before binding. active is cleared only after bindButton returns, so an
     * exception leaves it set.
     */
    public static void setAndLoad(ByteString bytes, short id, ActionButton button) {
        button.id = id;
        bindButton(bytes, button);
        button.active = false;
    }

    /**
     * Puts a new text into an open message box as its setup lays out its own: the text clip takes
     * the text and its rows, the panel its height, and the clip types it out again.
     */
    public static void bindButton(ByteString text, ActionButton button) {
        ClipSource clip = button.textClip;
        bindScene(text, button);
        short lines = layoutRows(button.isCloseable(), button.getCursorX(), 1, clip);
        setPosition((short) 0, button.getContentTop(), clip);
        adjustTitleHeight(lines, button);
        setActive(true, clip);
        clip.active = true;
        clip.elapsed = 0;
        notifyChange(clip);
    }

    public static ObjectState getStoryState() {
        return ((GameScreen) CodeUtil.context.frame).storyState;
    }

    /**
     * Codes mirror around the middle: 0 and 7 give 4, down to 3 and 4 giving 1. Any other code
     * gives 0.
     */
    public static int symmetricLevel(int type) {
        switch (type) {
        case 0:
        case 7: return 4;
        case 1:
        case 6:  return 3;
        case 2:
        case 5: return 2;
        case 3:
        case 4: return 1;
        }
        return 0;
    }

    /**
     * Each value starts with a short marker: 0 means the value follows inline, 1 means null, and
     * any larger marker is a back-reference to an earlier read value at index marker - 2.
     */
    public static Object readValue(byte dataType, boolean kindEncoded, SpriteFrame frame) {
        short marker;
        Object result;
        if ((marker = readPackedShort(frame)) == 0) {
            byte type = dataType;
            // When the kind is encoded, the type byte from the stream replaces dataType.
            if (kindEncoded) {
                type = readByte(frame.anchor);
            }
            // the slot is reserved before nested reads take their own
            int slot = frame.top;
            frame.top = slot + 1;
            Object[] values = frame.values;
            switch (type) {
            case 2: {
                result = new Byte(readByte(frame.anchor));
                break;
            }
            case 3: {
                result = new Short(readPackedShort(frame));
                break;
            }
            case 5: {
                result = new Integer(readInt(frame.anchor));
                break;
            }
            case 1: {
                boolean isSet;
                if (readByte(frame.anchor) != 0) {
                    isSet = true;
                } else {
                    isSet = false;
                }
                result = new Boolean(isSet);
                break;
            }
            case 51: {
                LookupTable table;
                // Fields are read only when the new table's typeId is not 2. Otherwise no bytes
                // are consumed and the slot holds null.
                if ((table = new LookupTable()).typeId != 2) {
                    table.entries = (short[]) readValue((byte) 52, false, frame);
                    table.index = new short[readInt(frame.anchor)];
                    byte[] header = new byte[17];
                    CodeUtil.readBytes(header, 0, 17, frame.anchor);
                    table.header = header;
                    // The extra arrays are present only when the first header byte is above 3.
                    if (table.header[0] > 3) {
                        table.extraCount = readPackedShort(frame);
                        // With a count of zero or less, nothing is allocated, the loop does not
                        // run, and extra keeps its initial value.
                        if (table.extraCount > 0) {
                            table.extra = new int[table.extraCount][];
                        }
                        for (int i = 0; i < table.extraCount; i++) {
                            table.extra[i] = (int[]) readValue((byte) 111, false, frame);
                        }
                    }
                    result = table;
                    break;
                }
                result = null;
                break;
            }
            case 52: {
                int length;
                // The count is in 8-short records, so a count of 3 reads 24 shorts.
                short[] shorts = new short[length = readPackedShort(frame) << 3];
                for (int i = 0; i < length; i++) {
                    shorts[i] = readPackedShort(frame);
                }
                result = shorts;
                break;
            }
            case 89: {
                short length;
                short[] shorts = new short[length = readPackedShort(frame)];
                for (int i = 0; i < length; i++) {
                    shorts[i] = readPackedShort(frame);
                }
                result = shorts;
                break;
            }
            case 111: {
                short length;
                // A kerning pair, {key, adjustment}: a count, then that many ints.
                int[] ints = new int[length = readPackedShort(frame)];
                for (int i = 0; i < length; i++) {
                    ints[i] = readInt(frame.anchor);
                }
                result = ints;
                break;
            }
            case 33: {
                int length;
                // A count of 2 reads 2 * 3 + 4 = 10 bytes.
                byte[] bytes = new byte[length = readPackedShort(frame) * 3 + 4];
                CodeUtil.readBytes(bytes, 0, length, frame.anchor);
                result = bytes;
                break;
            }
            case 35: {
                ByteString text = new ByteString('\0');
                short length = readPackedShort(frame);
                text.bytes = null;
                byte[] bytes = new byte[length];
                CodeUtil.readBytes(bytes, 0, length, frame.anchor);
                text.bytes = bytes;
                result = text;
                break;
            }
            case 91: {
                ImageResource image;
                result = (image = new ImageResource(1));
                deserialize(frame, image);
                break;
            }
            case 37: {
                ImageResource image;
                result = (image = new ImageResource(2));
                deserialize(frame, image);
                break;
            }
            case 43: {
                ImageResource image;
                result = (image = new ImageResource(4));
                deserialize(frame, image);
                break;
            }
            case 36: {
                ImageResource image;
                result = (image = new ImageResource(3));
                image.fontTable = (LookupTable) readValue((byte) 112, true, frame);
                image.sheet = (ImageResource) readValue((byte) 37, true, frame);
                image.glyphSheet = image.sheet;
                LookupTable table;
                if ((table = image.fontTable) instanceof LookupTable) {
                    short typeId = table.typeId;
                    short[] parents = CodeUtil.kindParents;
                    // walk up the type hierarchy until type 1 or the root is reached
                    while (typeId != 1 && typeId != -1) {
                        typeId = parents[typeId];
                    }
                    if (typeId == 1) {
                        // From here the header and the table share one entries array, so a change
                        // through either one shows in both.
                        image.sheet.frames = image.fontTable.entries;
                        short[] entries = image.sheet.frames;
                        int count = image.sheet.frames.length >> 3;
                        LookupTable lookup;
                        // The index is built only once: when index[1] is already non-zero, it is
                        // kept as read. Keys are the low byte of field 7 in each 8-short record.
                        // The first and last records supply min and max, so records must be in key
                        // order.
                        if ((lookup = image.fontTable).index[1] == 0) {
                            int min = entries[7] & 0xff;
                            int max = entries[(count - 1 << 3) + 7] & 0xff;
                            short[] index = lookup.index;
                            // Index layout is [min, span, record-per-key...], with -1 for absent
                            // keys. Keys 65, 66 and 68 give min 65 and span 4, and slots 2..5
                            // become 0, 1, -1, 2. The index array must hold at least span + 2
                            // entries.
                            for (int i = min; i <= max; i++) {
                                index[i + 2 - min] = -1;
                            }
                            for (int i = 0; i < count; i++) {
                                index[2 + (entries[(i << 3) + 7] & 0xff) - min] = (short) i;
                            }
                            index[0] = (short) min;
                            index[1] = (short) (max - min + 1);
                        }
                    }
                }
                image.thirdLayer = (Drawable) readValue((byte) 67, true, frame);
                image.firstLayer = (Drawable) readValue((byte) 67, true, frame);
                // The kind and align bytes follow only when the preceding drawable is non-null, so
                // these reads must stay inside the check. The same holds for the second layer.
                if (image.firstLayer != null) {
                    image.secondLayerY = readByte(frame.anchor);
                    image.thirdLayerY = readByte(frame.anchor);
                }
                image.secondLayer = (Drawable) readValue((byte) 67, true, frame);
                if (image.secondLayer != null) {
                    image.secondLayerHeight = readByte(frame.anchor);
                    image.thirdLayerHeight = readByte(frame.anchor);
                }
                break;
            }
            case 76: {
                Sprite sprite;
                result = (sprite = new Sprite(1));
                loadSpriteData(frame, sprite);
                break;
            }
            case 90: {
                Sprite sprite;
                result = (sprite = new Sprite(0));
                loadSpriteData(frame, sprite);
                break;
            }
            case 53: {
                Sprite sprite;
                result = (sprite = new Sprite(2));
                loadSpriteData(frame, sprite);
                break;
            }
            case 71: {
                Sprite sprite;
                result = (sprite = new Sprite(3));
                loadSpriteData(frame, sprite);
                break;
            }
            case 88: {
                PathSmoother path;
                // Both modes read the path; mode 1 also reads a trailing short array.
                if ((path = new PathSmoother()).mode != 1) {
                    readPathHeader(frame, path);
                } else {
                    readPathHeader(frame, path);
                    path.table = (short[]) readValue((byte) 89, false, frame);
                }
                result = path;
                break;
            }
            case 96: {
                ButtonPanel panel;
                (panel = new ButtonPanel(3)).onBind(frame);
                result = panel;
                break;
            }
            case 97: {
                ButtonPanel panel;
                (panel = new ButtonPanel(2)).onBind(frame);
                result = panel;
                break;
            }
            case 68: {
                ContainerSprite container;
                (container = new ContainerSprite()).onBind(frame);
                result = container;
                break;
            }
            case 85: {
                ActorGroup group;
                (group = new ActorGroup()).onBind(frame);
                result = group;
                break;
            }
            case 83: {
                SoundClip sound = new SoundClip(2);
                String contentType;
                // The format code picks a MIME type. Unlisted codes map to "Undefined", and the
                // clip bytes are still read.
                switch (readInt(frame.anchor)) {
                case 0: {
                    contentType = "audio/x-wav";
                    break;
                }
                case 1: {
                    contentType = "audio/midi";
                    break;
                }
                case 10: {
                    contentType = "audio/amr";
                    break;
                }
                case 3: {
                    contentType = "audio/vnd.qcelp";
                    break;
                }
                case 8: {
                    contentType = "audio/mpeg";
                    break;
                }
                case 4: {
                    contentType = "audio/aac";
                    break;
                }
                case 6: {
                    contentType = "application/x-smaf";
                    break;
                }
                case 7: {
                    contentType = "text/x-imelody";
                    break;
                }
                case 2: {
                    contentType = "Undefined";
                    break;
                }
                case 5: {
                    contentType = "audio/x-tone-seq";
                    break;
                }
                case 9: {
                    contentType = "Undefined";
                    break;
                }
                case 11: {
                    contentType = "Undefined";
                    break;
                }
                case 12: {
                    contentType = "Undefined";
                    break;
                }
                default: {
                    contentType = "Undefined";
                    break;
                }
                }
                sound.child = new SoundClip(0);
                sound.child.name = contentType;
                SoundClip clip = sound.child;
                int length;
                byte[] byteArray = new byte[length = readInt(frame.anchor)];
                CodeUtil.readBytes(byteArray, 0, length, frame.anchor);
                clip.data = byteArray;
                result = sound;
                break;
            }
            default: {
                result = null;
                break;
            }
            }
            // The slot is filled only after every nested read has finished, so a reference to this
            // slot made during those reads finds whatever the slot held before.
            values[slot] = result;
        } else {
            if (marker != 1) {
                short index = (short) (marker - 2);
                int count = frame.childCount;
                for (int i = 0; i < count; i++) {
                    SpriteFrame child;
                    if ((child = frame.children[i]) != null) {
                        // Back-reference indices cover each non-null child's slots in turn, then
                        // this frame's own values. With children holding 3 and 5 slots, marker 9
                        // gives index 7, which resolves to the second child's slot 4.
                        if (index < child.top) {
                            return child.values[index];
                        }
                        index -= child.top;
                    }
                }
                // An index past the children that is not below frame.top yields null rather than
                // an exception.
                if (index < frame.top) {
                    return frame.values[index];
                }
            }
            result = null;
        }
        return result;
    }

    public static boolean executeOpcode(int event, ResourceRef resref) {
        boolean handled = true;
        RecordBuffer list = resref.resource;
        if (event == -78) {
            BaseStage stage;
            if ((stage = CodeUtil.getStage(list)) != null) {
                stage.pause();
            }
        } else if (event == -79) {
            BaseStage stage;
            if ((stage = CodeUtil.getStage(list)) != null) {
                stage.resume();
            }
        } else if (event == -88) {
            BaseStage stage;
            // When the top stage has kind 24, the stage is neither paused nor followed by -45.
            if ((stage = CodeUtil.getStage(list)) != null && stage.id != 24) {
                if (stage != null) {
                    stage.pause();
                }
                pushOpcode(createStage(-45, resref), resref);
            }
        } else if (event == -89) {
            RecordBuffer records = resref.resource;
            popLast(records);
            BaseStage stage;
            if ((stage = CodeUtil.getStage(records)) != null) {
                activateStage(stage, resref);
            }
        } else {
            handled = false;
        }
        boolean processed = handled;
        if (!handled) {
            processed = true;
            RecordBuffer records = resref.resource;
            switch (event) {
            case -87: {
                RecordBuffer buffer = resref.resource;
                popLast(buffer);
                BaseStage stage;
                if ((stage = CodeUtil.getStage(buffer)) != null) {
                    activateStage(stage, resref);
                }
                break;
            }
            case -86: {
                int[] kinds;
                (kinds = new int[4])[0] = -16;
                kinds[1] = -3;
                kinds[2] = -14;
                kinds[3] = 0;
                // The list ends at the 0 sentinel. Stages go straight into the array rather than
                // through pushOpcode, and -45 is added only when checkStarted() is false.
                for (int i = 0; kinds[i] != 0; i++) {
                    BaseStage stage;
                    if ((stage = createStage(kinds[i], resref)) != null) {
                        RecordBuffer target;
                        (target = resref.resource).records[target.count++] = stage;
                    }
                }
                if (!CodeUtil.checkStarted()) {
                    RecordBuffer target = resref.resource;
                    BaseStage stage = createStage(-45, resref);
                    target.records[target.count++] = stage;
                }
                activateStage(CodeUtil.getStage(resref.resource), resref);
                break;
            }
            case -85:
                popToStage(0, records);
                pushOpcode(createStage(-18, resref), resref);
                break;
            case -84:
                popToStage(0, records);
                pushOpcode(createStage(-16, resref), resref);
                break;
            case -83: {
                BaseStage stage;
                if ((stage = CodeUtil.getStage(resref.resource)) != null) {
                    activateStage(stage, resref);
                }
                break;
            }
            case -74: {
                RecordBuffer buffer = resref.resource;
                popLast(buffer);
                BaseStage stage;
                if ((stage = CodeUtil.getStage(buffer)) != null) {
                    activateStage(stage, resref);
                }
                break;
            }
            case -60:
                popToStage(0, records);
                break;
            case -43:
                // This expects the list to hold a stage, since the kind is read without a null
                // check. A kind-25 stage is popped before the new one is pushed.
                if (CodeUtil.getStage(resref.resource).id == 25) {
                    popLast(resref.resource);
                }
                pushOpcode(createStage(event, resref), resref);
                break;
            case -42:
            case -41: {
                ConfigState config = ((GameScreen) CodeUtil.context.frame).hud;
                ByteString url = new ByteString(config.staticInfo);
                // Only -42 appends the parameter. The base URL is copied first so the config value
                // stays unchanged.
                if (event == -42) {
                    concatBytes(config.wapInfo, url);
                }
                clearPendingEvents();
                boolean launched;
                if (lengthOfZeroTerminated(url.bytes) == 0) {
                    launched = false;
                } else {
                    String address = toJavaString(url);
                    MIDlet midlet = CodeUtil.midlet;
                    launched = false;
                    String enabled;
                    boolean allowed;
                    // The browser is opened only when the property text is exactly "1". A null
                    // result leaves launching off.
                    if ((enabled = toJavaString(readAppProperty(toByteString("Browser-Launch-Enabled")))) != null && enabled.equals("1")) {
                        allowed = true;
                    } else {
                        allowed = false;
                    }
                    if (allowed) {
                        try {
                            midlet.platformRequest(address);
                            launched = true;
                        } catch (Throwable e) {
                            // a failed launch falls back to event -43 below
                        }
                    }
                }
                // A refused or failed launch runs -43. Pending events are then cleared a second
                // time and -73 runs in every case.
                if (!launched) {
                    executeOpcode(-43, resref);
                } else {
                    clearPendingEvents();
                    executeOpcode(-73, resref);
                }
                break;
            }
            case 20:
                resetScene((GameScreen) CodeUtil.context.frame);
                pushOpcode(createStage(22, resref), resref);
                break;
            case 21: {
                GameScreen gameScreen = (GameScreen) CodeUtil.context.frame;
                setFlagDirty(false, getSaveStore().bundles[0].entries[2]);
                gameScreen.onPause();
                pushOpcode(createStage(23, resref), resref);
                break;
            }
            case 37:
                popToStage(0, records);
                pushOpcode(createStage(36, resref), resref);
                break;
            case 39:
                popToStage(12, records);
                activateStage(CodeUtil.getStage(records), resref);
                break;
            case 50:
                popLast(records);
                executeOpcode(-74, resref);
                break;
            case 53:
                popToStage(0, records);
                pushOpcode(createStage(32, resref), resref);
                break;
            case 56:
                popToStage(57, records);
                activateStage(CodeUtil.getStage(records), resref);
                break;
            case 57:
                popToStage(14, records);
                activateStage(CodeUtil.getStage(records), resref);
                break;
            default: {
                BaseStage stage;
                // Any event for which createStage returns a stage is pushed here. The events in
                // the last switch below are reached only when createStage returns null for them.
                if ((stage = createStage(event, resref)) != null) {
                    pushOpcode(stage, resref);
                    break;
                }
                processed = false;
                break;
            }
            }
        }
        if (!processed) {
            GameScreen gameScreen = (GameScreen) CodeUtil.context.frame;
            ObjectState objectState = getStoryState();
            AssetLoader profile = getSaveStore();
            Options resources = ((GameScreen) CodeUtil.context.frame).resources;
            boolean known = true;
            switch (event) {
            case -93:
                if (profile.bundles[0].entries[2].enabled) {
                    if (isCurrent(currentEntry(((GameScreen) CodeUtil.context.frame).chapters).startScript, objectState)) {
                        executeOpcode(-29, resref);
                        break;
                    }
                    executeOpcode(19, resref);
                    break;
                }
                executeOpcode(-80, resref);
                break;
            case -82:
                resetScene(gameScreen);
                executeOpcode(-74, resref);
                break;
            case -81:
                // The level is saved and committed before the restart through -85 reads it back.
                CodeUtil.saveLevel(objectState.chapter, gameScreen.resources);
                CodeUtil.commit(0);
                objectState.visible = true;
                executeOpcode(-85, resref);
                break;
            case -80: {
                setFlagDirty(false, profile.bundles[0].entries[2]);
                syncRecordStore(1, profile.bundles[0]);
                CacheEntry checkpoint = currentEntry(gameScreen.chapters);
                CodeUtil.commit(0);
                objectState.savedChapter = checkpoint.startScript;
                objectState.chapter = checkpoint.startScript;
                objectState.visible = false;
                executeOpcode(-85, resref);
                break;
            }
            case -77: {
                AssetLoader current = getSaveStore();
                CodeUtil.resetEntry(0, current);
                CodeUtil.resetEntry(1, current);
                CodeUtil.resetEntry(3, current);
                BaseStage activeStage;
                ButtonLink target;
                // The active stage moves to state 1 only when there is no target (no link, or a
                // link with no play screen yet), or when the target entity's state is non-zero.
                if ((activeStage = resref.owner.activeTask) != null && ((target = getStoryState().link) == null || target.playScreen == null
                        || target.playScreen.state != 0)) {
                    activeStage.setState(1);
                }
                break;
            }
            case -73:
                popToStage(0, gameScreen.view.resource);
                gameScreen.onPause();
                CodeUtil.exit();
                break;
            case -72:
                resources.mode = 2;
                break;
            case -71:
                resources.mode = 1;
                break;
            case -70:
                resources.mode = 0;
                break;
            case -62:
                ((GameScreen) CodeUtil.context.frame).resources.enabled = false;
                break;
            case -61:
                ((GameScreen) CodeUtil.context.frame).resources.enabled = true;
                break;
            default:
                known = false;
                break;
            }
            processed = known;
        }
        return processed;
    }

    public static void breakLines(Sprite sprite) {
        if (!sprite.flipY) {
            sprite.count = 1;
            CodeUtil.invalidate(true, sprite);
            return;
        }
        short width = sprite.width;
        ImageResource overlay = sprite.font;
        // A sprite with data but no data source is left unchanged.
        if (sprite.runFonts != null && sprite.images == null) {
            return;
        }
        if (width != 0 && overlay != null) {
            DataBuffer lineWidths = new DataBuffer();
            ByteString buffer = sprite.buffer;
            short lineCount = 1;
            // 4: no break yet, 3..1: weaker break candidates, 0: forced break
            int breakLevel = 4;
            short breakIndex = -1;
            int currentWidth = 0;
            int breakWidth = 0;
            boolean nlAfterCr = false;
            short trimCount = 0;
            CodeUtil.ensureLines(lineWidths, 2);
            setRowValue(lineWidths, 0, 0);
            short pos = 0;
            // The text is zero-terminated. Empty text produces one empty line.
            byte ch = buffer.bytes[0];
            ImageResource font = getAt((short) 0, sprite);
            int flags = charFlags(ch);
            if (ch == 0) {
                setSlot(lineWidths, 0, 0);
                setRowValue(lineWidths, 1, 1);
                lineCount = 2;
            }
            while (ch != 0) {
                byte prev = ch;
                int prevFlags = flags;
                flags = charFlags(ch = buffer.bytes[pos + 1]);
                ImageResource prevFont = font;
                font = getAt((short) (pos + 1), sprite);
                boolean fits = true;
                int widthWith;
                // Fit is tested with the character's line-end width. An exact fit counts only when
                // the next character carries flag 8.
                if ((widthWith = currentWidth + glyphWidth(prev, currentWidth == 0, true, prevFont)) > width) {
                    fits = false;
                } else if (widthWith == width) {
                    fits = hasBits(flags, 8);
                }
                // The running width advances by the mid-line width, not the line-end width used in
                // the test above.
                currentWidth += glyphWidth(prev, currentWidth == 0, false, prevFont);
                boolean conditionMet = false;
                // In a CR LF pair, the CR is deferred so that the break on LF trims both
                // characters.
                if (prev == 13 && ch == 10) {
                    nlAfterCr = true;
                } else {
                    if (hasBits(prevFlags, 16)) {
                        short skip = (short) ((nlAfterCr ? 1 : 0) + 1);
                        // Forced breaks directly after one another add up their trimmed counts, so
                        // a run of break characters is all removed from the line end.
                        if (breakLevel == 1 && breakIndex == pos - skip) {
                            trimCount += skip;
                        } else {
                            trimCount = skip;
                        }
                        breakLevel = 0;
                        conditionMet = true;
                    } else if (breakLevel > 0 && hasBits(prevFlags, 8)) {
                        // a soft hyphen only breaks where the line still fits
                        if (prev != -83 || fits) {
                            int skip = 1;
                            if (prev == -83) {
                                skip = 0;
                            }
                            // Adjacent breakable characters add up their trimmed counts as well. A
                            // soft hyphen trims nothing, so it stays visible at the line end.
                            if (breakLevel == 1 && breakIndex == pos - 1) {
                                trimCount += skip;
                            } else {
                                trimCount = (short) skip;
                            }
                            breakLevel = 1;
                            conditionMet = true;
                        }
                    } else if (breakLevel >= 3 && hasBits(prevFlags, 32)) {
                        breakLevel = 3;
                        trimCount = 1;
                        conditionMet = true;
                    }
                    if (fits) {
                        // A break between a flag-4 character and a flag-2 character trims nothing.
                        if (breakLevel >= 2 && hasBits(prevFlags, 4) && hasBits(flags, 2)) {
                            breakLevel = 2;
                            trimCount = 0;
                            conditionMet = true;
                        }
                        // The end of the text always forces a final break.
                        if (breakLevel != 0 && ch == 0) {
                            breakLevel = 0;
                            if (!conditionMet) {
                                trimCount = 0;
                            }
                            conditionMet = true;
                        }
                    } else if (breakLevel == 4) {
                        breakIndex = (short) (pos - 1);
                        breakWidth = currentWidth - glyphWidth(prev, currentWidth == 0, false, prevFont);
                    }
                    if (conditionMet) {
                        breakIndex = pos;
                        breakWidth = currentWidth;
                    }
                    // Scanning resumes after the break point, so characters past a candidate that
                    // were already measured are measured again on the next line.
                    if (breakLevel == 0 || !fits) {
                        pos = breakIndex;
                        byte last = buffer.bytes[breakIndex];
                        ImageResource lastFont = getAt(breakIndex, sprite);
                        // This walks back trimCount characters. A line ending "ab  " with trimCount 2
                        // ends its width and break index at "b".
                        while (pos - trimCount < breakIndex) {
                            // remove width of trimmed chars
                            breakWidth -= glyphWidth(last, breakWidth == 0, false, lastFont);
                            if (--breakIndex >= 0) {
                                last = buffer.bytes[breakIndex];
                                lastFont = getAt(breakIndex, sprite);
                            }
                        }
                        // The last kept character is re-measured in its line-end form, except when
                        // it is the line's first character.
                        if (breakIndex > CodeUtil.lineStart(lineWidths, lineCount - 1)) {
                            int trimmed = breakWidth - glyphWidth(last, breakWidth == 0, false, lastFont);
                            breakWidth = trimmed + glyphWidth(last, trimmed == 0, true, lastFont);
                        }
                        CodeUtil.ensureLines(lineWidths, lineCount + 1);
                        // Each line takes three ints: start, break index, then width at offset 2.
                        lineWidths.values[(lineCount - 1) * 3 + 2] = breakWidth;
                        setSlot(lineWidths, lineCount - 1, breakIndex);
                        setRowValue(lineWidths, lineCount, pos + 1);
                        lineCount++;
                        ch = buffer.bytes[pos + 1];
                        font = getAt((short) (pos + 1), sprite);
                        flags = charFlags(ch);
                        breakIndex = -1;
                        currentWidth = 0;
                        nlAfterCr = false;
                        breakLevel = 4;
                        trimCount = 0;
                    }
                }
                pos++;
            }
            // A closing start and a -1 break are appended so the last line has an end. The result
            // holds lineCount - 1 lines.
            CodeUtil.ensureLines(lineWidths, lineCount + 1);
            setRowValue(lineWidths, lineCount, pos);
            setSlot(lineWidths, lineCount, -1);
            int lastLine = lineCount - 1;
            final int[] lineSpans = new int[lastLine + 1];
            for (int line = 0; line <= lastLine; line++) {
                // Start and end share one int. Start 10 and end 25 pack to 0x0019000A.
                lineSpans[line] = lineSpans[line] & ~0xffff | (short) CodeUtil.lineStart(lineWidths, line); // char start
                lineSpans[line] = lineSpans[line] & 0xffff | lineWidths.values[line * 3 + 1] << 16; // char end
            }
            // Only lines before the last get a width entry.
            final short[] widths = new short[lastLine];
            for (int line = 0; line < lastLine; line++) {
                widths[line] = (short) lineWidths.values[line * 3 + 2]; // line width
            }
            sprite.frameTimes = lineSpans;
            sprite.colors = widths;
            sprite.layoutWidth = width;
            sprite.count = (short) lastLine;
            // For 3 lines of height 12 with padding 2, the height is 34. Padding comes from the
            // overlay header only when the sprite has no data.
            int height = lastLine * getWidth(sprite);
            byte padding;
            if (sprite.runFonts != null) {
                padding = 0;
            } else {
                padding = sprite.font.fontTable.header[2];
            }
            setSize(width, (short) (height - padding), sprite);
        }
    }

	public static void buildGameScreen(MenuScreen2 menu) {
		short listHeight;
		setSize((short) 288, listHeight = (short) (menu.height - 13 - 39), menu.header);
		CodeUtil.attach(menu.dialog, menu.header);
		menu.header.clipToParent = true;
		menu.dialog.viewport = menu.header;
		setPosition((short) 25, (short) 13, menu.dialog);
		setSize((short) 288, (short) (listHeight - 26), menu.dialog);
		resizeItems(menu.count, menu.dialog);
		menu.dialog.flags |= 2;
		menu.dialog.scrolling = false;
		setSize((short) 338, (short) 40, menu.footer);
		CodeUtil.attach(menu.dialog, menu.footer);
		buildSlots(menu.footer, false, 9, 9, 7, 8);
		CodeUtil.attach(menu.dialog, menu.bufD);
		for (int i = 0; i < menu.count; i++) {
			ByteString label;
			if (menu.current.flags[i] == 1) {
				ConfigState data = menu.current;
				ByteString[] names = data.items;
				// Five slots per page, so names are indexed by page * 5 + slot.
				int index = data.pageIndex * 5 + i;
				label = new ByteString(names[index]);
			} else {
				label = new ByteString(loadString(1048608, 29));
			}
			ButtonPanel list = menu.dialog;
			ByteString text = new ByteString(label);
			ImageResource font = menu.getFont(0);
			int textWidth = measureText(text, font);
			ButtonPanel item = new ButtonPanel(2);
			// The item gets text width plus 46, capped at list width minus 50. Capped items centre
			// their text, and others inset it by 23.
			int itemWidth = textWidth + 46;
			int maxWidth = menu.dialog.width - 50;
			if (itemWidth > maxWidth) {
				itemWidth = maxWidth;
			}
			Drawable textNode = buildSprite(text, font, null, false, (byte) 1, (short) textWidth,
					(short) (heightOf(font) - getVersion(font)));
			short width = (short) itemWidth;
			short textHeight;
			int itemHeight;
			// This always picks textHeight + 12 unless the height is negative.
			if ((textHeight = textNode.height) > (itemHeight = 12 + textNode.height)) {
				itemHeight = textHeight;
			}
			setSize(width, (short) itemHeight, item);
			item.style = 8;
			CodeUtil.attach(menu.header, item);
			setEnabledFlag(true, item);
			item.anchor = menu.bufD;
			buildNineSlice(item, loadSprite(1), (short) 0, (short) 0, item.width, item.height);
			CodeUtil.attach(item, textNode);
			int textX = 23;
			if (itemWidth == maxWidth) {
				textX = (itemWidth - textNode.width) / 2;
			}
			setPosition((short) textX, (short) ((item.height - textNode.height) / 2), textNode);
			insertChild(list, item, list.count);
		}
		// The count is set explicitly after all items are added.
		menu.dialog.count = menu.count;
		CodeUtil.attach(menu.dialog, menu.pageDots);
		setSize(menu.dialog.width, (short) 24, menu.pageDots);
		ContainerSprite indicator = menu.pageDots;
		Drawable firstItem = panelAt(0, menu.dialog);
		setPosition((short) 0,
				(short) (makePair(firstItem.posX, firstItem.posY)[1] + panelAt(0, menu.dialog).height),
				indicator);
		// 页码圆点居中排列，间距 19
		int dotX = (menu.pageDots.width - 19 * menu.count) / 2;
		// The first dot uses frame 0 and the rest frame 1. With width 288 and 5 dots, the row
		// starts at x 96.
		for (int i = 0; i < menu.count; i++) {
			Sprite dot = new Sprite(0);
			setImage(loadDefaultImage(), dot);
			int frame;
			if (i == 0) {
				frame = 0;
			} else {
				frame = 1;
			}
			CodeUtil.setFrame(frame, dot);
			setPosition((short) dotX, (short) 0, dot);
			CodeUtil.attach(menu.pageDots, dot);
			dotX += 19;
		}
		setPosition((short) 0, getBottomEdge(menu.pageDots), menu.bufD);
		CodeUtil.attach(menu.screenBounds, menu.dialog);
		setActive(false, menu.dialog);
		// Focus is set only when the list has items.
		if (menu.dialog.count > 0) {
			CodeUtil.layoutPanel(menu.dialog, menu.defaultFocus);
		}
	}

	public static void layoutMenu(ItemListScreen screen) {
		int headerY = screen.getContentTop() + 11;
		int y = 1;
		setPosition((short) 0, (short) headerY, screen.headerNode);
		setPosition((short) 0, (short) 0, screen.bodyNode);
		setPosition((short) 12, (short) 0, screen.scrollBar2);
		for (int i = 0; i < screen.itemCount; i++) {
			Sprite background = (Sprite) getChildAt(0, screen.slots[i]);
			short[] color;
			if (screen.selectedIndex == i) {
				if (screen.mode == 2) {
					color = makeShortTriple(250, 235, 242);
				} else {
					color = makeShortTriple(231, 235, 241);
				}
			} else {
				color = makeShortTriple(255, 250, 242);
			}
			CodeUtil.setColor(color, background);
			Sprite label = (Sprite) getChildAt(1, screen.slots[i]);
			int fontIndex;
			if (screen.selectedIndex == i) {
				fontIndex = 4;
			} else {
				fontIndex = 2;
			}
			ImageResource font;
			setImage(font = screen.getFont(fontIndex), label);
			setPosition((short) 12, (short) y, screen.slots[i]);
			if (screen.upperPanel != null && screen.selectedIndex == i) {
				setActive(true, screen.upperPanel);
				Drawable text = getChildAt(1, screen.slots[screen.selectedIndex]);
				Sprite cursor = screen.upperPanel;
				setPosition((short) 0, (short) (text.posY + CodeUtil.absoluteY(screen.slots[i])
						- CodeUtil.absoluteY(screen.screenBounds)
						- (screen.upperPanel.height - (heightOf(font) - getVersion(font) - 1)) / 2), cursor);
			}
			// Slots stack with a 1-pixel gap, starting at y 1.
			y += screen.slots[i].height + 1;
		}
		setSize(screen.screenBounds.width, (short) y, screen.bodyNode);
		Sprite scrollBar = screen.scrollBar2;
		short[] barColor;
		if (screen.mode == 2) {
			barColor = makeShortTriple(231, 200, 207);
		} else {
			barColor = makeShortTriple(190, 210, 243);
		}
		CodeUtil.setColor(barColor, scrollBar);
		setSize((short) 321, (short) y, screen.scrollBar2);
		short extraHeight;
		if (screen.list == null) {
			extraHeight = 0;
		} else {
			extraHeight = screen.list.height;
		}
		int topSpace = extraHeight + 13 + 2;
		short backHeight = screen.titlePlate.height;
		short lowerHeight;
		if (screen.lowerPanel.visible) {
			lowerHeight = screen.lowerPanel.height;
		} else {
			lowerHeight = 0;
		}
		short reserved;
		// 列表超出屏幕时缩短可视区域，并滚动到选中项
		if ((reserved = (short) (topSpace - (backHeight - lowerHeight))) + screen.getPanelY() + y + 48 + 13 > screen.height - 39 + 26) {
			y = screen.height - reserved - screen.getPanelY() - 48 - 26;
			int selectedBottom;
			if ((selectedBottom = screen.slots[screen.selectedIndex].posY + screen.slots[screen.selectedIndex].height) > y) {
				// The body scrolls up just far enough for the selected slot's bottom to meet the
				// visible edge.
				setPosition((short) 0, (short) (screen.bodyNode.posY - (selectedBottom - y)), screen.bodyNode);
				ImageResource font = screen.getFont(4);
				Drawable text = getChildAt(1, screen.slots[screen.selectedIndex]);
				Sprite cursor = screen.upperPanel;
				setPosition((short) 0,
						(short) (text.posY + CodeUtil.absoluteY(screen.slots[screen.selectedIndex])
								- CodeUtil.absoluteY(screen.screenBounds)
								- (screen.upperPanel.height - (heightOf(font) - getVersion(font) - 1)) / 2),
						cursor);
			}
		}
		setSize(screen.screenBounds.width, (short) y, screen.headerNode);
		for (int i = 0; i < screen.itemCount; i++) {
			Sprite label = (Sprite) getChildAt(1, screen.slots[i]);
			// A label stays visible only when its slot, inset 16 at the top and 33 at the bottom,
			// lies fully inside the header height.
			int top = screen.slots[i].posY + screen.bodyNode.posY + 16;
			int bottom = top + screen.slots[i].height - 33;
			boolean visible;
			if (top >= 0 && bottom <= screen.headerNode.height) {
				visible = true;
			} else {
				visible = false;
			}
			setActive(visible, label);
		}
		layoutItemScreen(screen);
	}

	/**
	 * Returns true if the action was handled here, or otherwise if processSpriteOp accepts it with the
	 * original arg. Action 2 is always marked handled, even when the active node is finished or
	 * locked.
	 */
	public static boolean processState(byte action, int arg, ObjectState state) {
		SpriteData root = state.second;
		boolean handled = false;
		switch (action) {
			case 2: {
				SpriteData current;
				boolean finished;
				if ((current = root.parent).type == 1) {
					finished = false;
				} else {
					// Type 1 nodes never count as finished here. For other types, kinds 5, 3, 6
					// and 9 are end states.
					finished = current.kind == 5 || current.kind == 3 || current.kind == 6 || current.kind == 9;
				}
				if (!finished && !root.locked) {
					SpriteData node;
					short type;
					boolean advanced;
					if ((type = (node = root.parent).type) != 2) {
						if (type != 3) {
							advanced = false;
							switch (node.kind) {
								case 0:
									CodeUtil.setActive(true, ((GameScreen) CodeUtil.context.frame).view.owner.display);
									advanced = dispatchToState((byte) 2, -1, getStoryState());
									break;
								case 1:
									if (hasCellPayload(getStoryState().extra)) {
										advanced = dispatchToState((byte) 3, -1, getStoryState());
									}
									break;
								case 2: {
									ObjectState currentState = getStoryState();
									if (currentState.done != currentState.total) {
										CodeUtil.setActive(false, ((GameScreen) CodeUtil.context.frame).view.owner.display);
									}
									advanced = true;
									break;
								}
								default:
									break;
							}
						} else {
							boolean result;
							switch (node.kind) {
								case 4: {
									SpriteFrame frame;
									CodeUtil.selectTab(2, frame = getCurrentFrame());
									layoutPanel((ButtonPanel) frame.slots[0], 1);
									ClassRef ref = loadNode(1081377, (short) 19, 0, CodeUtil.getLibrary());
									assignText((ByteString) CodeUtil.getResource(0, ref.table), getStoryState().title);
									node.pending = 5;
									releaseHandle(ref);
									CodeUtil.setActive(false, ((GameScreen) CodeUtil.context.frame).view.owner.display);
									result = true;
									break;
								}
								default:
									result = CodeUtil.advance(node);
									break;
							}
							advanced = result;
						}
					} else {
						advanced = CodeUtil.advance(node);
					}
					if (advanced) {
						byte next;
						if (node.type == 1) {
							next = CodeUtil.stepSingle(node);
						} else {
							next = CodeUtil.stepMulti(node);
						}
						node.kind = next;
					}
					// The wrap kind is 3 for type 1 nodes and 8 for all others. A wrapped node
					// restarts at kind 0, and control passes to the sibling.
					boolean wrapped;
					if (node.type == 1) {
						wrapped = node.kind == 3;
					} else {
						wrapped = node.kind == 8;
					}
					if (wrapped) {
						node.kind = 0;
					}
					if (wrapped) {
						int nextIndex = -1;
						// Only sides 0 and 1 map to a child. Each one hands control to the other.
						switch (typeCode(root.parent)) {
							case 0:
								nextIndex = 1;
								break;
							case 1:
								nextIndex = 0;
								break;
							default:
								break;
						}
						root.parent = root.children[nextIndex];
					}
				}
				handled = true;
				break;
			}
			case 3:
				handled = processSpriteOp(action, arg, root.parent);
				break;
			case 4: {
				SpriteData node;
				if ((node = root.parent).type != 3) {
					handled = processSpriteOp(action, -1, node);
					break;
				}
				handled = processSpriteOp(action, -1, node);
				break;
			}
			default:
				break;
		}
		return handled || processSpriteOp(action, arg, root.parent);
	}

	public static void layoutChoiceDialog(BaseScene scene, ButtonPanel left, ButtonPanel right, SelectionPanel panel) {
		panel.ownerScene = scene;
		invalidate(panel);
		CodeUtil.attach(panel, panel.hitArea);
		ClassRef ref = loadNode(229383, (short) 19, 0, CodeUtil.getLibrary());
		ImageResource titleImage = (ImageResource) CodeUtil.getResource(22, ref.table);
		releaseHandle(ref);
		Sprite title = new Sprite(2);
		setImage(titleImage, title);
		CodeUtil.attach(panel.hitArea, title);
		setSize((short) 360, title.height, panel);
		setSize(panel.width, panel.height, panel.hitArea);
		// The panel is anchored to the bottom of a 640-high screen.
		setPosition((short) 0, (short) (640 - panel.height), panel);
		ContainerSprite area = panel.hitArea;
		DelegateLayer leftLayer = new DelegateLayer(left);
		CodeUtil.attach(area, leftLayer);
		DelegateLayer rightLayer = new DelegateLayer(right);
		CodeUtil.attach(area, rightLayer);
		Sprite leftIcon = new Sprite(0);
		Sprite rightIcon = new Sprite(0);
		ClassRef iconRef = loadNode(229383, (short) 19, 0, CodeUtil.getLibrary());
		SpriteFrame icons = iconRef.table;
		setImage((ImageResource) CodeUtil.getResource(1, icons), leftIcon);
		CodeUtil.setFrame(0, leftIcon);
		setImage((ImageResource) CodeUtil.getResource(4, icons), rightIcon);
		CodeUtil.setFrame(0, rightIcon);
		attachChild(leftLayer, leftIcon, 0, 16);
		attachChild(rightLayer, rightIcon, 0, 16);
		releaseHandle(iconRef);
		// Indices 1 and 2 rely on the order of the children: the title went in first, then the
		// left layer, then the right layer.
		panel.firstSlot = (DelegateLayer) getChildAt(1, panel.hitArea);
		panel.secondSlot = (DelegateLayer) getChildAt(2, panel.hitArea);
		setPosition((short) ((panel.width - title.width) / 2), (short) 0, title);
		// Each button is centred a quarter of the title width away from the panel centre. With
		// width 360, title 200 and button 40, the buttons sit at x 110 and 210.
		setPosition((short) ((panel.width - title.width / 2 - panel.firstSlot.width) / 2),
				(short) ((panel.height - panel.firstSlot.height) / 2), panel.firstSlot);
		setPosition((short) ((panel.width + title.width / 2 - panel.secondSlot.width) / 2),
				(short) ((panel.height - panel.secondSlot.height) / 2), panel.secondSlot);
		setActive(true, panel.firstSlot);
		setActive(true, panel.secondSlot);
		panel.handleDrop(null, 5, 0);
	}

	/** 添加滑动效果 */
	public static void setupSlideMotion(Drawable from, int distance, int direction, ButtonPanel to) {
		short width = from.width;
		short height = from.height;
		to.startX = from.posX;
		to.startY = from.posY;
		to.orientation = (byte) direction;
		to.scale = 1000;
		to.spacing = distance;
		to.looping = false;
		// A distance of 0 would divide by zero. With a distance of 100 this gives 11 steps.
		to.steps = 1024 / to.spacing + 1;
		to.stepsLeft = to.steps;
		to.clipToParent = true;
		to.content = from;
		short contentWidth = to.content.width;
		short contentHeight = to.content.height;
		short contentX;
		short contentY;
		if (to.orientation == 0 || to.orientation == 2) {
			contentX = absoluteX(to.content);
			short toX = absoluteX(to);
			// looping is set false just above, so pinned is always false here and autoScroll is never
			// changed.
			to.pinned = to.looping && contentWidth + contentX <= to.width + toX;
			to.scrolling = contentWidth + contentX > to.width + toX || to.looping;
		} else {
			contentY = CodeUtil.absoluteY(to.content);
			short toY = CodeUtil.absoluteY(to);
			to.pinned = to.looping && contentHeight - contentY <= to.height - toY;
			to.scrolling = contentHeight - contentY > to.height - toY || to.looping;
		}

		if (to.pinned) {
			to.autoScroll = false;
		}

		// This is the distance covered over the duration in 1/1024 units. With distance 100 and
		// duration 1000 it is 97, so for direction 0 the start shift is -(width + 97).
		int travel = to.spacing * to.scale / 1024;
		if (direction == 0) {
			to.offsetX = (short) -(width + travel);
		} else if (direction == 1) {
			to.offsetY = (short) -(height + travel);
		}

		if (to.scrolling) {
			if (to.orientation == 0) {
				setPosition(to.content.posX, to.content.posY, to.content);
			} else if (to.orientation == 2 || to.orientation == 3) {
				setPosition(to.content.posX, to.startY, to.content);
			} else if (to.orientation == 1) {
				setPosition(to.content.posX, to.content.posY, to.content);
			}
		} else {
			setPosition(to.startX, to.startY, to.content);
		}
	}

	/**
	 * Fills the target rectangle by repeating a tile that is tileWidth by tileHeight. Only the
	 * inner area (innerWidth by innerHeight, starting marginX/marginY into the tile) is drawn from
	 * the source at srcX/srcY. A zero tile size would make the modulo below throw.
	 */
	public static void drawTiled(ImageResource image, short tileWidth, short tileHeight, short marginX, short marginY,
			short srcX, short srcY, short innerWidth, short innerHeight, short x, short y, short width, short height,
			int flags, Camera context) {
		// Bits 0x70000 select mirroring: 0x30000 flips both axes, 0x20000 only X, 0x10000 only Y.
		boolean flipX = (flags & 0x70000) == 196608 || (flags & 0x70000) == 131072;
		boolean flipY = (flags & 0x70000) == 196608 || (flags & 0x70000) == 65536;
		short originX = context.offsetX;
		short originY = context.offsetY;
		short left = (short) (x + originX);
		short top = (short) (y + originY);
		int clipRight = context.clipX + context.clipWidth;
		int right = left + width;
		int clipBottom = context.clipY + context.clipHeight;
		int bottom = top + height;
		// 与裁剪区域求交
		if (context.clipX > left) {
			left = context.clipX;
		}
		if (context.clipY > top) {
			top = context.clipY;
		}
		if (clipRight < right) {
			right = clipRight;
		}
		if (clipBottom < bottom) {
			bottom = clipBottom;
		}
		short visibleWidth = (short) (right - left);
		short visibleHeight = (short) (bottom - top);
		// An empty intersection with the clip draws nothing and leaves context.insideClip untouched.
		if (visibleWidth > 0 && visibleHeight > 0) {
			int startX = left - originX;
			int endX = startX + visibleWidth;
			int rowY = top - originY;
			int endY = rowY + visibleHeight;
			int rowStep;
			for (; rowY < endY; rowY += rowStep) {
				// rowY never starts above y after clipping, so this offset is never negative. Each
				// step runs to the next tile edge or to the end: with tileHeight 20, y 0 and rowY
				// 35, the offset is 15 and the step is 5, so the next row starts at 40.
				int tileOffsetY = (rowY - y) % tileHeight;
				int rowEnd;
				if (tileHeight < (rowEnd = endY - rowY + tileOffsetY)) {
					rowEnd = tileHeight;
				}
				rowStep = rowEnd - tileOffsetY;
				int destOffsetY;
				// A row that starts inside the top margin is pushed down to where the inner area
				// begins. Once past the margin, the source is skipped forward by the same amount
				// instead.
				if ((destOffsetY = marginY - tileOffsetY) < 0) {
					destOffsetY = 0;
				}
				int srcOffsetY;
				if ((srcOffsetY = tileOffsetY - marginY) < 0) {
					srcOffsetY = 0;
				}
				int srcEndY;
				if (innerHeight < (srcEndY = rowEnd - marginY)) {
					srcEndY = innerHeight;
				}
				int rowHeight;
				if ((rowHeight = srcEndY - srcOffsetY) < 0) {
					rowHeight = 0;
				}
				// When mirrored, the source is read from the opposite end of the inner area,
				// keeping the same height.
				if (flipY) {
					srcOffsetY = innerHeight - srcEndY;
				}
				int colStep;
				for (int colX = startX; colX < endX; colX += colStep) {
					int tileOffsetX = (colX - x) % tileWidth;
					int colEnd;
					if (tileWidth < (colEnd = endX - colX + tileOffsetX)) {
						colEnd = tileWidth;
					}
					colStep = colEnd - tileOffsetX;
					int destOffsetX;
					if ((destOffsetX = marginX - tileOffsetX) < 0) {
						destOffsetX = 0;
					}
					int srcOffsetX;
					if ((srcOffsetX = tileOffsetX - marginX) < 0) {
						srcOffsetX = 0;
					}
					int srcEndX;
					if (innerWidth < (srcEndX = colEnd - marginX)) {
						srcEndX = innerWidth;
					}
					int colWidth;
					if ((colWidth = srcEndX - srcOffsetX) < 0) {
						colWidth = 0;
					}
					if (flipX) {
						srcOffsetX = innerWidth - srcEndX;
					}
					context.insideClip = true;
					draw(image, (short) (colX + destOffsetX), (short) (rowY + destOffsetY),
							(short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) colWidth,
							(short) rowHeight, flags, context);
				}
			}
			context.insideClip = false;
		}
	}

	/**
	 * Saves when mode is nonzero and loads otherwise, and returns true either way. The file holds
	 * the header mark, the version, then for each entry an int flag (1 or 0) followed by its
	 * buffer. The entry count is not stored, so loading assumes the queue has the same size it
	 * had when saved.
	 */
	public static boolean syncRecordStore(int mode, IndexQueue queue) {
		if (mode != 0) {
			int i = 0;
			boolean anyDirty;
			while (true) {
				if (i >= queue.capacity) {
					anyDirty = false;
					break;
				}
				if (queue.entries[i].dirty) {
					anyDirty = true;
					break;
				}
				i++;
			}
			// Nothing is written unless at least one entry is dirty. An unchanged queue keeps its
			// stored version.
			if (anyDirty) {
				int bufferSize = CodeUtil.getBufferSize(queue);
				ResourceReader writer = new ResourceReader(queue.origin, (byte) 1, bufferSize, 0);
				// 文件头标记
				CodeUtil.writeInt(-535590024, writer);
				int version;
				// The version goes up before it is written, so each save stores a number one
				// higher than the last save or load.
				queue.version = version = queue.version + 1;
				CodeUtil.writeInt(version, writer);
				for (int j = 0; j < queue.capacity; j++) {
					ResourceReader entry;
					(entry = queue.entries[j]).state = 1;
					entry.position = 0;
					int enabled;
					if (entry.enabled) {
						enabled = 1;
					} else {
						enabled = 0;
					}
					CodeUtil.writeInt(enabled, writer);
					CodeUtil.writeBytes(entry.buffer, 0, entry.capacity, writer);
					entry.dirty = false;
				}
				closeReader(writer);
			}
			return true;
		}
		ByteString name = queue.origin;
		RecordStore store = null;
		boolean exists = true;
		// The store is opened without creating it, only to test that it exists. Failing to open or
		// close it counts as missing, and the queue is left untouched.
		try {
			store = RecordStore.openRecordStore(storeName(name), false);
		} catch (Exception e) {
			exists = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			exists = false;
		}
		if (exists) {
			int bufferSize = CodeUtil.getBufferSize(queue);
			ResourceReader reader = new ResourceReader(queue.origin, (byte) 0, bufferSize, 0);
			// This runs before the header is checked, so it also happens when the data turns out
			// to be invalid.
			resetQueue(queue);
			boolean valid;
			switch (reader.format) {
				case 0:
					valid = reader.valid;
					break;
				case 3:
					valid = reader.stream != null;
					break;
				case 4:
					if (reader.stream == null) {
						valid = false;
					} else if (reader.chunked && !reader.atEnd) {
						valid = false;
					} else {
						valid = true;
					}
					break;
				default:
					valid = true;
					break;
			}
			// The read order must mirror the write order above, and the header mark must equal the
			// one written on save.
			if (valid && readInt(reader) == -535590024) {
				queue.version = readInt(reader);
				for (int j = 0; j < queue.capacity; j++) {
					ResourceReader entry;
					(entry = queue.entries[j]).state = 0;
					entry.position = 0;
					boolean enabled;
					if (readInt(reader) == 1) {
						enabled = true;
					} else {
						enabled = false;
					}
					setFlagDirty(enabled, entry);
					readBytes(entry.buffer, 0, entry.capacity, reader);
					entry.dirty = false;
				}
			}
			closeReader(reader);
		}
		return true;
	}

	/**
	 * This is a nine-slice layout. Frames 0–2 form the top row, 3/8/4 the middle and 5–7 the
	 * bottom. Only frames 1, 6 and 8 stretch horizontally, to middleWidth.
	 */
	public static void buildNineSlice(ContainerSprite container, ImageResource image, short x, short y, short width, short height) {
		short middleWidth = (short) (width - frameValue(3, image) - frameValue(4, image) - x * 2);
		short middleHeight = (short) (height - frameHeight(0, image) - frameHeight(5, image) - y);
		short pieceX = x;
		short rowY = 0;

		for (int i = 0; i < 3; i++) {
			Sprite sprite = new Sprite(0);
			setImage(image, sprite);
			if (i == 1) {
				sprite.flipX = true;
				setSize(middleWidth, sprite.height, sprite);
			}
			setPosition(pieceX, y, sprite);
			CodeUtil.setFrame(i, sprite);
			CodeUtil.attach(container, sprite);
			// The middle row starts under the last top piece drawn, so all top frames are expected
			// to share one height.
			rowY = (short) (y + sprite.height);
			pieceX = (short) (sprite.width + pieceX);
		}

		short columnX = x;
		for (int i = 0; i < 3; i++) {
			int frame;
			if (i == 0) {
				frame = 3;
			} else if (i == 1) {
				frame = 8;
			} else {
				frame = 4;
			}
			Sprite sprite = new Sprite(0);
			setImage(image, sprite);
			setPosition(columnX, rowY, sprite);
			CodeUtil.setFrame(frame, sprite);
			CodeUtil.attach(container, sprite);
			short pieceWidth = sprite.width;
			if (frame == 8) {
				CodeUtil.stretchBoth(sprite);
				pieceWidth = middleWidth;
			} else {
				sprite.flipY = true;
			}
			setSize(pieceWidth, middleHeight, sprite);
			columnX = (short) (sprite.width + columnX);
		}

		short bottomX = x;
		short bottomY = (short) (height - frameHeight(5, image));
		for (int i = 5; i < 8; i++) {
			Sprite sprite = new Sprite(0);
			setImage(image, sprite);
			if (i == 6) {
				sprite.flipX = true;
				setSize(middleWidth, sprite.height, sprite);
			}
			setPosition(bottomX, bottomY, sprite);
			CodeUtil.setFrame(i, sprite);
			CodeUtil.attach(container, sprite);
			bottomX = (short) (sprite.width + bottomX);
		}

		setSize(width, height, container);
	}

    public static boolean dispatchToState(byte opcode, int arg, ObjectState state)
    {
        boolean retval = false;
        switch (opcode) {

        case 0:
            pushShort(state.chapter, state);
            retval = true;
            break;

        case 1:
            pushShort((short) arg, state);
            retval = true;
            break;

        case 2:
            // flags is used as a stack depth over cells. It is decremented before reading, so it
            // must be above 0.
            state.stackDepth--;
            state.scene = state.scriptStack[state.stackDepth];
            // The cell loaded here in state.extra is what case 3 opens, so case 2 has to run first.
            state.extra = obtainEntry(2, state.scene, ((GameScreen) CodeUtil.context.frame).eventA);
            processBlock(state.extra);
            clearTables();
            retval = true;
            break;

        case 3: {
            ResourceReader reader = getBuffer(state.extra);
            SpriteData script = state.first;
            // Script header: 4 bytes are skipped, then a version byte. Version 2 and above has one
            // extra value to skip before the four counts.
            seekStream(4, reader);

            byte[] version = new byte[1];
            readBytes(version, 0, 1, reader);
            // Newer formats carry one extra value before the header
            if (version[0] >= 2) {
                skipValue(reader);
            }
            skipValue(reader);

            script.argCount = readShort(reader);
            script.localCount = readShort(reader);
            script.constCount = readShort(reader);
            script.codeLength = readShort(reader);
            script.slotCount = (short) (script.argCount + script.localCount + script.constCount);
            script.opcodes = null;
            script.operands = null;
            script.slotValues = null;
            script.opcodes = new byte[script.codeLength];
            script.operands = new short[script.codeLength];
            // slotValues stays null when all three counts are zero. The fill loops below then run zero
            // times.
            if (script.slotCount > 0) {
                script.slotValues = new short[script.slotCount];
            }

            for (int i = 0; i < script.argCount; i++) {
                script.slotValues[i] = readShort(reader);
            }
            // Local slots are left unset; constants follow them
            int end = script.argCount + script.localCount + script.constCount;
            for (int i = script.argCount + script.localCount; i < end; i++) {
                script.slotValues[i] = readShort(reader);
            }

            for (int i = 0; i < script.codeLength; i++) {
                byte[] opcodeBuf = new byte[1];
                readBytes(opcodeBuf, 0, 1, reader);
                byte op = opcodeBuf[0];
                int operandKind;
                switch (op) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 28:
                    case 33:
                    case 34:
                    case 36:
                    case 37:
                    case 38:
                    case 50:
                    case 51:
                    case 62:
                    case 63:
                    case 66:
                    case 67:
                    case 70:
                    case 72:
                    case 74:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 90:
                    case 91:
                    case 95:
                    case 96:
                    case 97:
                    case 98:
                        operandKind = 0;
                        break;
                    case 1:
                    case 25:
                    case 26:
                    case 27:
                    case 30:
                    case 31:
                    case 32:
                    case 35:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 64:
                    case 65:
                    case 92:
                        operandKind = 1;
                        break;
                    // An opcode outside both lists is still stored. Like kind 0, it consumes no
                    // operand bytes and leaves operands[i] at 0.
                    default:
                        operandKind = -1;
                        break;
                }
                script.opcodes[i] = op;
                // Opcodes of kind 1 carry a short operand
                if (operandKind == 1) {
                    script.operands[i] = readShort(reader);
                }
            }

            script.pc = 0;
            script.top = 0;
            script.frameBase = 0;
            script.returnIndex = -1;

            Cell cell;
            // The cell is released and state.extra cleared, so a later case 3 cannot read it again
            // without a new case 2.
            if ((cell = state.extra) != null) {
                releaseEntry(cell, cell.pool);
            }
            state.extra = null;
            retval = true;
            break;
        }

        default:
            break;
        }
        return retval;
    }

    public static void setupPanel(byte mode, LevelPanel panel) {
        panel.mode = mode;

        int level = symmetricLevel(panel.selected);
        int spend = symmetricLevel(panel.lastState);
        int earn;

        // Mode 0 only spends and mode 1 only earns. Mode 0 uses the selected level when there is a
        // selection, otherwise the last state's level. Any other mode sets earn from the selection
        // and keeps spend from the last state.
        if (mode == 0) {
            earn = 0;
            if (panel.selected != -1) {
                spend = level;
            }
        } else if (mode == 1) {
            earn = spend;
            spend = 0;
        } else {
            earn = level;
        }

        int[] tempData = new int[2];
        Drawable root = panel.model;
        short itemWidth = getPrimitiveType(panel.lastState, panel).frames[2];
        // h = 4*(itemWidth+2) + 14; with itemWidth = 10 that is 62, and maxWidth = 62 - (10+4) - 12 = 36.
        short h = (short) (((itemWidth + 2) << 2) + 12 + 2);

        short arrowW = 2;
        short arrowH = 12;

        short x1 = panel.width;
        short maxWidth = (short) (h - (arrowW + itemWidth + arrowW) - arrowH);
        short maxSize = x1;

        if (earn != 0) {
            // Each extra level moves the start left by one item plus gap. With earn 3 and itemWidth 10:
            // 36 - 2*12 = 12.
            x1 = (short) (maxWidth - (earn - 1) * (itemWidth + arrowW));
        }

        if (spend != 0) {
            maxSize = (short) (maxWidth - (spend - 1) * (itemWidth + arrowW));
        }

        short w = 0;
        if (panel.mode == 0) {
            // The middle keyframes hold 90% of the target, using integer division: 36 becomes 36 -
            // 3 = 33. In other modes w stays 0.
            w = (short) (maxSize - (maxSize * 10) / 100);
        } else if (panel.mode == 1) {
            w = (short) (x1 - (x1 * 10) / 100);
        }

        short endTime = (short) tableValue(panel.mode);

        // Four keyframes, at times 0, 55, 95 and endTime. Keyframe 0 starts at x1, keyframes 1 and
        // 2 hold w, and keyframe 3 ends at maxSize.
        short[] keyframes = createBuffer((short) (5 - 1));
        tempData[0] = x1;
        tempData[1] = root.posY;
        CodeUtil.setKeyframe(0, 0, tempData, keyframes);
        tempData[0] = w;
        CodeUtil.setKeyframe(1, 55, tempData, keyframes);
        CodeUtil.setKeyframe(2, 95, tempData, keyframes);
        tempData[0] = maxSize;
        CodeUtil.setKeyframe(3, endTime, tempData, keyframes);
        keyframes[5] = 1;

        PathSmoother scroll = new PathSmoother();
        setOwnerState(panel.model, scroll.easingType, scroll);
        updateScroll(1, scroll);
        scroll.table = keyframes;

        panel.scrollTrack = new ActorGroup();
        panel.scrollTrack.addChild(scroll);
        panel.scrollTrack.elapsed = 0;
        notifyChange(panel.scrollTrack);
        panel.scrollTrack.paused = false;

        notifyChange(panel);
    }


    public static void parseConfig(byte data[], ConfigState config) {

        // Layout: byte 0 is not read, byte 1 is the item count, then each label is a length byte
        // followed by that many bytes. Lengths are signed bytes, so only 0..127 fit.
        int nextOffset = 2;
        byte itemCount = data[nextOffset - 1];
        config.labels  = new String[itemCount];
        config.shortsA = new short[itemCount];
        config.shortsB = new short[itemCount];
        config.codes   = new short[itemCount];

        for (int i=0; i<itemCount; i++)
        {
            byte size = data[nextOffset++];
            config.labels[i] = new String(data, nextOffset, size);
            nextOffset += size;
        }

        // Three parallel tables of shorts, one after the other
        for (int i=0; i<itemCount; i++)
        {
            config.shortsA[i] = CodeUtil.bytesToShort(data, nextOffset);
            config.shortsB[i] = CodeUtil.bytesToShort(data, nextOffset + 2 * itemCount);
            config.codes  [i] = CodeUtil.bytesToShort(data, nextOffset + 4 * itemCount);
            nextOffset += 2;
        }

        // Skips tables B and codes. With 3 items the three tables take 18 bytes: 6 from the loop
        // and 12 here.
        nextOffset += 4 * itemCount;

        // One flag short is read per entry of tabs, so flags must already exist with at least
        // tabs.length entries.
        for (int i=0; i<config.tabs.length; i++)
        {
            config.flags[i] = CodeUtil.bytesToShort(data, nextOffset);
            nextOffset += 2;
        }

        byte groupCount = data[nextOffset++];
        config.grid       = new short[groupCount][];
        config.gridBackup = new short[groupCount][];

        // Grid pairs are stored item-major: for every item, one pair of shorts per group. A pair
        // with either value -1 is skipped.
        for (int x = 0; x < itemCount; ++x)
        {
            for (int y = 0; y < groupCount; ++y)
            {
                short firstValue  = CodeUtil.bytesToShort(data, nextOffset);
                short secondValue = CodeUtil.bytesToShort(data, nextOffset + 2);

                nextOffset += 4;
                if (firstValue == -1 || secondValue == -1)
                    continue;

                // A group row is created only on its first valid pair and is pre-filled with -1. A
                // group with no valid pair keeps a null row.
                if (config.grid[y] == null)
                {
                    config.grid      [y] = new short[itemCount];
                    config.gridBackup[y] = new short[itemCount];

                    for (int z = 0; z < itemCount; ++z)
                    {
                        config.grid      [y][z] = -1;
                        config.gridBackup[y][z] = -1;
                    }
                }

                config.grid      [y][x] = firstValue;
                config.gridBackup[y][x] = secondValue;
            }
        }

        groupCount = data[nextOffset++];

        config.rowFlags = new short[groupCount];
        config.maskGrid = new short[groupCount][];
        config.textGrid = new String[groupCount][];

        for (int groupIx = 0; groupIx < groupCount; groupIx++)
        {
            // itemCount is reused here as the per-group entry count. The first-section count is no
            // longer needed after this point.
            itemCount = data[nextOffset++];
            config.rowFlags[groupIx] = CodeUtil.bytesToShort(data, nextOffset);

            nextOffset += 2;

            config.maskGrid[groupIx] = new short[itemCount];
            config.textGrid[groupIx] = new String[itemCount];

            for (int entryIx = 0; entryIx < itemCount; entryIx++)
            {
                config.maskGrid[groupIx][entryIx] = CodeUtil.bytesToShort(data, nextOffset);
                nextOffset += 2;
                byte stringLength = data[nextOffset++];
                config.textGrid[groupIx][entryIx] = new String(data, nextOffset, stringLength);
                nextOffset += stringLength;
            }
        }
    }

    private static BaseStage createStage(int id, ResourceRef ref)
    {
        BaseStage retval = null;
        switch (id)
        {
        case -27: retval = new MessageBox(28, -73, -74, 2); break;
        case -29: retval = new MessageBox(29, -81, 21, 3); break;
        case -46: retval = new MessageBox(32, 20, -74, 5); break;
        case -3: retval = new MenuScreen(); break;
        case 22: retval = new FormPanel(48, 2, 5, -74, 4, 0, -1); break;
        case 23: retval = new FormPanel(50, 2, 6, -80, 4, 0, -1); break;
        case 36: retval = new ToggleMenuScreen(); break;
        case 41: retval = new FormPanel(54, 2, 14, -74, 4, 0, -1); break;
        case 42: retval = new FormPanel(54, 2, 13, -74, 4, 0, -1); break;
        case 18: {
            short selectedId = (short) ((GameScreen) CodeUtil.context.frame).chapters.currentSlot;
            ByteString title = null;
            // The title is built only when something is selected; otherwise the box gets a null
            // title.
            if (selectedId != -1) {
                GameState list = ((GameScreen) CodeUtil.context.frame).chapters;
                int index = indexOfItem(selectedId, list);
                title = new ByteString(((CacheEntry) list.listeners.elementAt(index)).title);
            }
            retval = new MessageBox(30, 884763, -81, -84, 4, 0, title);
            break;
        }
        case -15: retval = new ScreenLayer(4, 655380); break;
        case -23: retval = new LevelScene(16); break;
        case -24: retval = new LevelScene(19); break;
        case -14: retval = new DialogScreen(); break;
        case -18: retval = new TutorialStage(); break;
        case -43: retval = new FormPanel(44, 8, 12, -74, -1, -74, 0); break;
        case -45: retval = new LevelScreen(); break;
        case 19: retval = new MessageBox(31, 21, -74, 6); break;
        case -25: retval = new InfoScreen(); break;
        case 40: retval = new ShopScreen(); break;
        case -16: retval = new ListScreen(); break;
        }

        // Ids not listed above are handed to createOpcode.
        if (retval == null) {
            retval = createOpcode(id, ref);
        }
        return retval;
    }

    public static void layoutPanelView(int direction, PanelView pv) {

        Drawable panelBG = pv.screenBounds;

        // An editable panel slides between the anchor's left edge and a point one header width off
        // to the left. Otherwise it moves between the anchor's right edge minus the header width
        // and pv.width.
        short x0 = pv.editable ?
            panelBG.posX : (short) (panelBG.posX + panelBG.width - pv.list.width);

        short x1 =
            pv.editable ? (short) (-(pv.list == null ? 0 : pv.list.width))
                        : pv.width;

        int[] tempData = new int[2];
        pv.indices = createBuffer((short) 2);
        pv.indices[5] = 1;

        // direction == 0 plays from x1 to x0, and any other direction plays the reverse, over keyframes at 0 and
        // 136.
        tempData[0] = (direction == 0 ? x1 : x0);
        tempData[1] = pv.measureWidth();
        CodeUtil.setKeyframe(0, 0, tempData, pv.indices);
        tempData[0] = (direction == 0 ? x0 : x1);
        tempData[1] = pv.measureWidth();
        CodeUtil.setKeyframe(1, 136, tempData, pv.indices);

        pv.slidePath = new PathSmoother();
        setOwnerState(pv.list, pv.slidePath.easingType, pv.slidePath);

        pv.slidePath.table = pv.indices;
        updateScroll(1, pv.slidePath);

        pv.actors = new ActorGroup();
        pv.actors.addChild(pv.slidePath);
        pv.actors.paused = false;
        notifyChange(pv.actors);
    }

    public static void layoutItemScreen(ItemListScreen screen)
    {
        boolean showLeft  = true;
        boolean showRight = true;

        // Arrows are hidden at either end of the list; a single item hides both. Hidden buttons
        // also get frame 2.
        if (screen.selectedIndex == 0)
        {
            showLeft = false;
        }

        if (screen.selectedIndex == screen.itemCount - 1)
        {
            showRight = false;
        }

        Drawable root = screen.leftButton.parent;
        setPosition(root.posX, (short) (screen.screenBounds.height - root.height), root);
        setPosition((short) (root.width / 2 - screen.leftButton.width), (short) (root.height - screen.leftButton.height), screen.leftButton);
        setPosition((short) (root.width / 2), (short) (root.height - screen.rightButton.height), screen.rightButton);

        CodeUtil.setFrame(showLeft ? 0 : 2, (Sprite) getChildAt(0, screen.leftButton));
        CodeUtil.setFrame(showRight ? 0 : 2, (Sprite) getChildAt(0, screen.rightButton));

        setActive(showLeft, screen.leftButton);
        setActive(showRight, screen.rightButton);
    }

    public static void buildDialog(MenuScreen2 menu) {

        Sprite sprite = new Sprite(3);
        ConfigState data = menu.current;
        ByteString[] names = data.items;

        // items holds two entries per mode; column picks within the pair, and subItem always
        // comes from the first pair.
        ByteString item = names[(data.mode << 1) + menu.column];
        ByteString subItem = names[0 + menu.column];

        // Title text is "<item> - <subItem>"
        ByteString title = new ByteString((char) 0);
        concatBytes(item, title);
        appendBytes(toByteString(" - ").bytes, title);
        appendBytes(subItem.bytes, title);

        CodeUtil.setText(title, sprite);
        CodeUtil.setMultiline(false, sprite);

        ImageResource font = menu.getFont(2);
        setImage(font, sprite);
        setSize((short) measureText(getTileImage(sprite), font), (short) heightOf(font), sprite);

        CodeUtil.attach(menu.buttons, sprite);
        CodeUtil.attach(menu.panelSprite, menu.buttons);
        setPosition((short) 0, menu.bufD.height, menu.buttons);

        setSize(menu.panelSprite.width, getWidth(sprite), menu.buttons);

        setupSlideMotion(sprite, 50, 0, menu.buttons);

        resetScrollState(menu.buttons);
    }

    public static void populateSlots(Pawn pawn)
    {
        Pawn board = getStoryState().link.playScreen.tray;

        // Items that already exist are placed in the slot named by their own slotIndex. The loop
        // runs up to the length of the word.
        for (int i = 0; i < lengthOfZeroTerminated(pawn.handler.pattern.bytes); ++i)
        {
            ShopItemSprite item = pawn.itemsA[i];
            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toByteString("?").bytes, placeholder);
            CodeUtil.setText(placeholder, item);
            short id = item.slotIndex;

            ContainerSprite home = board.slots[id];
            setPosition(computeOffsets(item, id)[0], item.posY, item);
            setPosition(item.posX, computeOffsets(item, id)[1], item);
            CodeUtil.attach(home, item);
        }

        // Fill the remaining slots with empty items
        for (int i = 0; i < 9 - lengthOfZeroTerminated(pawn.handler.pattern.bytes); ++i)
        {
            int index = -1;

            // Each pass takes the first slot with no children. This relies on addChild below
            // filling it, so the next pass finds a different one.
            for (int j = 0; j < 9; ++j)
            {
                if (countItems(board.slots[j]) == 0)
                {
                    index = j;
                    break;
                }
            }

            short slot = (short) index;
            ShopItemSprite item = new ShopItemSprite(loadIcon(0), toByteString("X"), slot);

            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toByteString("?").bytes, placeholder);
            CodeUtil.setText(placeholder, item);

            ContainerSprite target = board.slots[slot];
            setPosition(computeOffsets(item, slot)[0], item.posY, item);
            setPosition(item.posX, computeOffsets(item, slot)[1], item);
            CodeUtil.attach(target, item);

            pawn.itemsB[i] = item;
        }
    }

    public static void seekStream(int offset, ResourceReader resource)
    {
        int bufferSize;
        int chunkSize;
        switch (resource.format)
        {
            case 5:
                // Format 5 does no stream work and only stores the requested offset in position.
                resource.position = offset;
                return;
            case 4:
            {
                bufferSize = resource.length;
                chunkSize = resource.chunkSize;
                int chunkIndex;
                int chunkOffset;

                if (offset >= bufferSize)
                {
                    chunkIndex = (bufferSize - 1) / chunkSize;
                    chunkOffset = bufferSize - (chunkIndex * chunkSize);
                }
                else
                {
                    chunkIndex = offset / chunkSize;
                    chunkOffset = offset % chunkSize;
                }

                // Reopen the chunk unless we can skip forward within it
                if (chunkIndex != resource.index || chunkOffset < resource.position)
                {
                    (resource.index) = chunkIndex;
                    closeStream(resource);
                    CodeUtil.openChunk(resource.index, resource);
                }
                else
                {
                    chunkOffset -= resource.position;
                }

                {
                    int i = 0;
                    int step = -1;
                    try
                    {
                        while (i < chunkOffset && step != 0)
                        {
                            step = (int)(resource.stream.skip(chunkOffset - i));
                            i += step;
                        }
                    }
                    catch (Exception e)
                    {
                        resource.state = 1;
                        e.printStackTrace();
                        throw new OutOfMemoryError();
                    }
                    (resource.position) += i;
                }
                return;
            }
            default:
            {
                bufferSize = resource.length;
                chunkSize = resource.chunkSize;
                int chunkIndex;
                int chunkOffset;

                if (offset >= bufferSize)
                {
                    chunkIndex = (bufferSize - 1) / chunkSize;
                    chunkOffset = bufferSize - (chunkIndex * chunkSize);
                }
                else
                {
                    // For the default format, a chunk covers chunkSize bytes. An offset at or past
                    // bufferSize is clamped to the end of the last chunk. With bufferSize 100 and
                    // chunkSize 32 that is chunkIndex = 99/32 = 3, chunkOffset = 100 - 96 = 4; offset 70 gives chunkIndex = 2,
                    // chunkOffset = 6.
                    chunkIndex = offset / chunkSize;
                    chunkOffset = offset % chunkSize;
                }

                // The chunk is reopened when the target is in another chunk or lies behind the
                // current position, since the input can only move forward. Otherwise only the gap
                // from position is skipped.
                if (chunkIndex != resource.index || chunkOffset < resource.position)
                {
                    (resource.index) = chunkIndex;
                    closeStream(resource);
                    CodeUtil.openChunk(resource.index, resource);
                }
                else
                {
                    chunkOffset -= resource.position;
                }

                {
                    int i = 0;
                    int step = -1;
                    try
                    {
                        // step starts at -1 so the loop runs at least once. It stops when skip
                        // returns 0, so position grows only by the bytes actually skipped. A
                        // short skip leaves the position before the target.
                        while (i < chunkOffset && step != 0)
                        {
                            step = (int)(resource.stream.skip(chunkOffset - i));
                            i += step;
                        }
                    }
                    catch (Exception e)
                    {
                        resource.state = 1;
                        e.printStackTrace();
                    }
                    (resource.position) += i;
                }
            }
        }
    }

    public static int findIndexForTime(int timeMs, short[] anim)
    {
        int lower;
        int index = 0;
        int actualIndex = -1;

        // Try the cached index and its successor before searching
        if (anim[7] != -1)
        {
            lower  = anim[7];
            index  = (lower < (anim[0] - 1) ? (lower + 1) : 0);
            int cachedIndex = anim[7];

            if ((anim[cachedIndex + 8] << anim[4]) <= timeMs && (index == 0 || (anim[index + 8] << anim[4]) > timeMs))
            {
                return anim[7];
            }

            lower = (index < (anim[0] - 1) ? (index + 1) : 0);

            if ((anim[index + 8] << anim[4]) <= timeMs && (lower == 0 || (anim[lower + 8] << anim[4]) > timeMs))
            {
                actualIndex = index;
                anim[7] = (short)actualIndex;
                return actualIndex;
            }
        }

        // The search keeps lower as the highest key known to be at or before timeMs and probes
        // mid. lower moves up by at least one per step, so the loop ends. With key times 0, 10,
        // 20 (shift 0) and timeMs 15, the result is 1.
        int mid = anim[0] >> 1;
        int upper  = anim[0] - 1;

        lower = 0;
        while (upper != lower)
        {
            int midTime = (anim[mid + 8] << anim[4]);
            if (midTime < timeMs)
            {
                lower = mid;
                int half = ((upper - mid) >> 1);
                mid += half <= 0 ? 1 : half;
            }
            else if (midTime > timeMs)
            {
                upper  = mid - 1;
                mid = upper - ((upper - lower) >> 1);
            }
            else
            {
                anim[7] = (short)mid;
                return mid;
            }
        }

        // A time before the first key clears the cache. It retries once with anim[6] when that is
        // nonzero and differs from timeMs, and otherwise returns -1.
        if (lower == 0 && ((anim[8] << anim[4]) > timeMs))
        {
            anim[7] = -1;
            return ((anim[6] != 0 && anim[6] != timeMs) ?
                            findIndexForTime(anim[6], anim) : -1);
        }

        anim[7] = (short)lower;
        return                                lower;
    }

    public static void initDialogEntry(
        BaseStage game, ContainerSprite source, ByteString text, ByteString label,
        int target, Lever entry)
    {
        entry.resultStage = game;
        CodeUtil.attach(source, entry);
        entry.target = target;

        if (!CodeUtil.isEmpty(text))
        {
            entry.active = true;
            entry.onTextSet(text);
        }

        resizeItems(1, entry.dialog);

        // Adds the wrapping caption line only when entry.dialog does not already hold exactly one
        // child.
        if (entry.dialog.count != 1)
        {
            Sprite line = new Sprite(3);
            setImage(entry.getFont(2), line);
            CodeUtil.setMultiline(true, line);
            if (line.state != 1)
            {
                line.state = 1;
                CodeUtil.invalidate(line);
            }
            insertChild(entry.dialog, line, 0);
        }

        Sprite firstLine = (Sprite)(entry.dialog.items)[0];
        ByteString caption = new ByteString(label);
        toUpperCase(caption);
        // The width is set before the text so wrapping uses it. The height is set after, so
        // count reflects the wrapped text.
        setSize((short)(entry.getPanelWidth() - 50), (short)0, firstLine);
        CodeUtil.setText(caption, firstLine);
        setSize(firstLine.width, (short)(heightOf(firstLine.font) * firstLine.count), firstLine);
    }

    public static void setupPanelText(ButtonPanel panel, ByteString text)
    {
        ContainerSprite content = (ContainerSprite)getChildAt(0, panel);
        ContainerSprite arrows  = (ContainerSprite)getChildAt(1, panel);

        ButtonPanel upArrow   = (ButtonPanel)getChildAt(0, arrows);
        ButtonPanel downArrow = (ButtonPanel)getChildAt(1, arrows);

        // Arrows start hidden and zero-sized; the overflow case only repositions them. Their
        // height is read first, as the space the overflow case keeps for them.
        short arrowsHeight = arrows.height;
        setActive(false, arrows);
        setSize((short)0, (short)0, arrows);

        short panelWidth  = panel.width;
        short panelHeight = panel.height;
        int height = panelHeight;

        panel.nextArrow = downArrow;
        panel.prevArrow = upArrow;
        panel.content   = content;

        Sprite textSprite = (Sprite)(panel.items)[0];
        CodeUtil.attach(content, textSprite);

        if (text != null)
        {
            setSize(panelWidth, (short)height, textSprite);
            CodeUtil.setText(new ByteString(text), textSprite);
        }

        // When the text overflows, shrink the content to whole lines and show the arrows below it
        short lineHeight = getWidth(textSprite);
        if (textSprite.height > height)
        {
            height = lineHeight * ((height - arrowsHeight) / lineHeight);
            setPosition(arrows.posX, (short)(panelHeight - arrowsHeight), arrows);
        }

        setSize(panelWidth, (short)height, content);
        CodeUtil.updateScrollArrows(panel);
    }

    // Maps a raw key code to the game's key index, falling back to the canvas game action
    public static int mapKeyCode(int keyCode)
    {
        if (keyCode == -9996) {
            return 1;
        }

        if (keyCode == -9997) {
            return  2;
        }
        if (keyCode == -9998) {
            return  3;
        }

        if (keyCode == -9999) {
            return   4;
        }

        if (keyCode == 99999) {
            return  9;
        }

        if (keyCode == 99999) {
            return 10;
        }


        if (keyCode == Canvas.KEY_STAR) {
            return     16;
        }

        if (keyCode == Canvas.KEY_POUND) {
            return      15;
        }


        if (keyCode == 9999) {
            return 7;
        }

        // The soft keys, left and right.
        if (keyCode == -6) {
            return 13;
        }

        if (keyCode == -7) {
            return 14;
        }

        if (keyCode == -10) {
            return    0;
        }

        if (keyCode == 99999) {
            return     0;
        }

        if (keyCode == 99999) {
            return    0;
        }

        if (keyCode == 99999) {
            return 0;
        }

        if (keyCode == 99999) {
            return    0;
        }

        if (keyCode == 99999) {
            return 0;
        }

        // MIDP digit keys '0'..'9' (48..57) map to 17..26, '*' (42) to 16 and '#' (35) to 15.
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            return      (17 + keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
        case 0:     return 0;
        case Canvas.KEY_STAR:     return 16;
        case Canvas.KEY_POUND:      return 15;

        }


        int ret = 0;


        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            ret = (17 + keyCode - Canvas.KEY_NUM0);
        } else {
                switch (keyCode) {
                // Key code 8 maps to 10 only on this path.
                case 8:     ret = 10; break;
                case Canvas.KEY_STAR:     ret = 16; break;
                case Canvas.KEY_POUND:      ret = 15; break;
                default:      ret =  0;
                }
        }

        if (ret != 0)     {
                return ret;
        }

        // Falls back to the canvas game action. getGameAction throws for key codes it does not
        // know; that is caught and yields 0.
        try {
            switch (((Canvas) CodeUtil.view).getGameAction(keyCode)) {
            case Canvas.LEFT:  ret = 3; break;
            case Canvas.RIGHT: ret = 4; break;
            case Canvas.UP:    ret = 1; break;
            case Canvas.DOWN:  ret = 2; break;
            case Canvas.FIRE:  ret = 7; break;
            }
        } catch(Exception e) {}
        return ret;
    }

   public static void applyLayout(ContainerSprite sprite, Sprite image, ContainerSprite parent, boolean setChild) {
      short[] range = CodeUtil.gfx.rect;
      CodeUtil.setBounds(range, sprite);
      CodeUtil.setBounds(range, image);
      if(setChild) {
         CodeUtil.attach(sprite, image);
      } else {
         CodeUtil.attach((ContainerSprite)null, image);
      }

      short imageHeight = (short)(range[3] - parent.height);
      CodeUtil.setPosition((short)0, imageHeight, parent);
      CodeUtil.setSize(range[2], parent.height, parent);
      if(sprite.firstChild != sprite.lastChild) {
         CodeUtil.attach(sprite, parent);
         CodeUtil.invalidate(parent);
      }

      Drawable arrow = CodeUtil.getChildAt(1, parent);
      CodeUtil.setPosition((short)(parent.width - arrow.width), arrow.posY, arrow);
      arrow = CodeUtil.getChildAt(3, parent);
      CodeUtil.setPosition((short)(parent.width - arrow.width), arrow.posY, arrow);
   }

   public static void refreshChoice(MenuScreen2 screen) {
      ConfigState rules = CodeUtil.getTable();
      ConfigState choices = screen.current;
      ByteString choice = choices.items[choices.pageIndex * 3 + screen.column];
      boolean hasChoice = choice != null;
      rules.choiceAvailable = hasChoice;
      if(hasChoice) {
         ByteString url = CodeUtil.encodeQuery(choice);
         CodeUtil.assignText(url, rules.staticInfo);
      }

      boolean requestPending = rules.pageIndex != 0;
      boolean responseReady = requestPending && CodeUtil.isResponseReady(rules);
      int cmd = 0;
      if(responseReady) {
         boolean loaded = rules.choiceAvailable;
         if(rules.mode == 2) {
            loaded = false;
         }

         if(loaded) {
            cmd = -39;
         }
      }

      rules.choiceAvailable = false;
      if(cmd != 0) {
         ByteString url = new ByteString(CodeUtil.loadString(0x100020, 4));
         CodeUtil.createDialogPanel(url, cmd, screen);
      }

   }

   public static ByteString encodeQuery(ByteString data) {
      ConfigState rules = CodeUtil.getTable();
      ByteString querySep = new ByteString(CodeUtil.toByteString("&"));
      ByteString equal = new ByteString(CodeUtil.toByteString("="));
      if(CodeUtil.indexOfByte((byte)63, 0, data) < 0) {
         ByteString string = CodeUtil.toByteString("?");
         CodeUtil.appendBytes(string.bytes, data);
      } else {
         CodeUtil.appendBytes(querySep.bytes, data);
      }

      CodeUtil.appendBytes(CodeUtil.toByteString("ctx").bytes, data);
      CodeUtil.appendBytes(equal.bytes, data);
      CodeUtil.appendBytes(rules.wapStaticInfo.bytes, data);
      CodeUtil.appendBytes(querySep.bytes, data);
      CodeUtil.appendBytes(CodeUtil.toByteString("lng").bytes, data);
      CodeUtil.appendBytes(equal.bytes, data);
      CodeUtil.appendBytes(CodeUtil.toByteString(CodeUtil.languageNames[CodeUtil.language]).bytes, data);
      return data;
   }

   public static void updateScrollEdges(ButtonPanel sprite) {
      if(sprite.nextArrow != null) {
         boolean autoHide = (sprite.flags & 2) != 0;
         if(!autoHide) {
            int scroll = sprite.scrollIndex;
            int last = sprite.count - 1;
            int firstEdge = -1;
            int lastEdge = -1;

            for(int i = 0; i < sprite.count; ++i) {
               if(firstEdge == -1 && ((ButtonPanel)sprite.items[i]).highlighted) {
                  firstEdge = i;
               }

               if(lastEdge == -1 && ((ButtonPanel)sprite.items[last - i]).highlighted) {
                  lastEdge = last - i;
               }

               // stop once both edges are found
               if((firstEdge | lastEdge) != -1) {
                  break;
               }
            }

            CodeUtil.setHighlight(scroll < lastEdge, sprite.nextArrow);
            CodeUtil.setHighlight(scroll > firstEdge, sprite.prevArrow);
         } else {
            CodeUtil.setHighlight(true, sprite.nextArrow);
            CodeUtil.setHighlight(true, sprite.prevArrow);
         }
      }

   }

   private static void assignClip(SoundClip track, SoundClip clip) {
      TableState lock = CodeUtil.getSoundSystem();
      synchronized(lock) {
         if(clip.next != null) {
            if(CodeUtil.isPlaying(clip) || CodeUtil.isMusic(clip) && !((GameScreen) CodeUtil.context.frame).soundSession.running) {
               CodeUtil.stopClip(clip.next);
            }

            if(clip.child == track && clip.next.player != null) {
               return;
            }

            if(CodeUtil.playerState(clip.next) != Player.PREFETCHED && clip.next.player != null) {
               CodeUtil.closePlayer(clip.next);
            }
         }

         clip.child = track;
         clip.position = 0;
         if(clip.child != null) {
            SoundClip shared = track.child;
            clip.next = shared;
            if(shared.player == null) {
               CodeUtil.realizePlayer(shared);
            }

            CodeUtil.setLoopCount(clip.looping, clip);
         } else {
            clip.next = null;
         }
      }
   }

   public static void animateMoveTo(short x, short y, Pawn pawn) {
      short currentX = pawn.posX;
      short currentY = pawn.posY;
      int diffX = currentX - x;
      diffX = diffX < 0?-diffX:diffX;
      int diffY = currentY - y;
      diffY = diffY < 0?-diffY:diffY;
      int dirX = currentX > x?-1:1;
      int dirY = currentY > y?-1:1;
      // path from the current position over the halfway and three-quarter points to (x, y)
      int[] point = new int[]{currentX, currentY};
      CodeUtil.setKeyframe(0, 0, point, pawn.frames);
      int halfX = diffX / 2;
      int midX = halfX * dirX + currentX;
      int halfY = diffY / 2;
      int midY = currentY + halfY * dirY;
      point[0] = midX;
      point[1] = midY;
      CodeUtil.setKeyframe(1, 250, point, pawn.frames);
      point[0] = halfX / 2 * dirX + midX;
      point[1] = midY + halfY / 2 * dirY;
      CodeUtil.setKeyframe(2, 500, point, pawn.frames);
      point[0] = x;
      point[1] = y;
      CodeUtil.setKeyframe(3, 1000, point, pawn.frames);
      CodeUtil.clearGroup(pawn.state);
      CodeUtil.addChildAt(pawn.animation, 1000, pawn.state);
      CodeUtil.notifyChange(pawn.state);
   }

   private static void releaseCellByKind(Cell cell) {
      switch(cell.kind) {
      case 4:
         if(cell.dependency != null) {
            if(cell.dependency != null) {
               CodeUtil.releaseEntry(cell.dependency, cell.dependency.pool);
            }

            cell.dependency = null;
         }

         if(cell.palette != null) {
            if(cell.palette != null && cell.palette != null) {
               CodeUtil.releaseCell(cell.palette);
               cell.palette.pool = null;
            }

            cell.palette = null;
         }
         break;
      case 5:
         if(cell.dependency != null) {
            if(cell.dependency != null) {
               CodeUtil.releaseEntry(cell.dependency, cell.dependency.pool);
            }

            cell.dependency = null;
         }
         break;
      case 6:
      case 7:
         CodeUtil.releaseLinked(cell);
         break;
      default:
         if(cell.dependency != null) {
            if(cell.dependency != null) {
               CodeUtil.releaseEntry(cell.dependency, cell.dependency.pool);
            }

            cell.dependency = null;
         }
      }

   }

   private static void animateDrop(Pawn pawn) {
      if(CodeUtil.contains(pawn.state, CodeUtil.context.frame.ticker)) {
         pawn.state.elapsed = 0;
      }

      CodeUtil.clearGroup(pawn.state);
      short absX = CodeUtil.absoluteX(pawn);
      short absY = CodeUtil.absoluteY(pawn);
      pawn.chain = pawn.parent;
      CodeUtil.attach(CodeUtil.getStoryState().link.playScreen.queue, pawn);
      CodeUtil.setPosition(absX, absY, pawn);
      int[] point = new int[]{pawn.posX, -45};
      CodeUtil.setKeyframe(0, 0, point, pawn.frames);
      point[1] = point[1] + ((absY << 1) / 3);
      CodeUtil.setKeyframe(1, 133, point, pawn.frames);
      point[1] = point[1] + (absY * 3 / 4);
      CodeUtil.setKeyframe(2, 266, point, pawn.frames);
      point[1] = pawn.posY;
      CodeUtil.setKeyframe(3, 400, point, pawn.frames);
      CodeUtil.setKeyframe(4, 400, point, pawn.frames);
      CodeUtil.setKeyframe(5, 400, point, pawn.frames);
      CodeUtil.addChildAt(pawn.animation, 400, pawn.state);
      CodeUtil.notifyChange(pawn.state);
      CodeUtil.notifyChange(pawn);
   }

   public static void syncSelectionState(SelectionScene screen) {
      if(screen.savedOption0 != screen.optionIndex[0]) {
         screen.savedOption0 = screen.optionIndex[0];
         CodeUtil.setActive(screen.savedOption0 == 1, ((GameScreen)CodeUtil.context.frame).soundSession);
         if(screen.savedOption0 == 1) {
            CodeUtil.playSoundEvent(0, ((GameScreen)CodeUtil.context.frame).soundSession);
            screen.needsReload = true;
         }
      }

      if(screen.savedOption1 != screen.optionIndex[1]) {
         screen.savedOption1 = screen.optionIndex[1];
         ((GameScreen)CodeUtil.context.frame).resources.valueA = screen.savedOption1;
      }

      if(screen.savedOption2 != screen.optionIndex[2]) {
         screen.savedOption2 = screen.optionIndex[2];
         ((GameScreen)CodeUtil.context.frame).resources.valueB = screen.savedOption2;
      }

   }

   public static void resetButtonLink(int reward, ButtonLink link) {
      if(CodeUtil.findEntry(35, ((GameScreen)CodeUtil.context.frame).elementPool) != null || CodeUtil.findEntry(36, ((GameScreen)CodeUtil.context.frame).elementPool) != null) {
         link.playScreen.close();
         link.playScreen.markDone();
         // A done element leaves the pool, as at every other markDone (createElement's eviction,
         // TutorialStage.onExit): left there, updateObjects would activate and build it again.
         ItemPool pool = ((GameScreen)CodeUtil.context.frame).elementPool;
         for(int i = 0; i < pool.capacity; ++i) {
            if(pool.slots[i] == link.playScreen) {
               pool.slots[i] = null;
            }
         }
         link.playScreen = null;
         TutorialStage player = CodeUtil.getStoryState().stage;
         ActionBuilder controller = player.stageController;
         controller.current = null;
         controller.previous = null;
         controller.lastIndex = -1;
         controller.locked = false;
         CodeUtil.setValue(-1, -1, player.leftKey);
         CodeUtil.setValue(2, -22, player.rightKey);
         CodeUtil.processState((byte)5, reward, CodeUtil.getStoryState());
         link.entries = null;
         link.tiles = null;
         link.entryCount = 0;
         link.tileCount = 0;
      }

      CodeUtil.detach(link);
      link.state = 3;
      CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
   }

   public static void restartPuzzle(PuzzleLevel puzzle) {
      CodeUtil.resetTimer(puzzle.timer);
      ++puzzle.step;
      // Past the last round (the rounds are 0 to count - 1) one is drawn at random.
      if(puzzle.step >= puzzle.count) {
         puzzle.step = CodeUtil.randomBelow(puzzle.count - 1);
      }

      puzzle.stageTimer = 0;
      puzzle.cooldownTimer = 0;
      puzzle.elapsedTicks = 0;
      puzzle.tray.selected = -1;
      if(puzzle.hasTutorial()) {
         TutorialStage player = CodeUtil.getStoryState().stage;
         ActionBuilder controller = player.stageController;
         controller.current = null;
         controller.previous = null;
         controller.lastIndex = -1;
         controller.locked = false;
         player.state = 1;
         puzzle.tutorialStep = 1;
         puzzle.overlay.setup(puzzle, puzzle.tutorialText1);
         puzzle.overlay.mode = 82;
      } else {
         CodeUtil.attachSprite(puzzle.pieceA, puzzle.levelConfigs[puzzle.step], puzzle.tallyCard);
         CodeUtil.notifyChange(puzzle.tallyCard);
         puzzle.tutorialStep = 10;
      }

      puzzle.state = 2;
   }

   public static boolean hasCellPayload(Cell cell) {
      boolean hasPayload = false;
      switch(cell.kind) {
      case 2:
         hasPayload = cell.data != null && cell.loaded == cell.size;
         break;
      case 3:
         hasPayload = cell.image != null && cell.data != null;
         break;
      case 4:
         hasPayload = cell.image != null;
         break;
      case 5:
         hasPayload = cell.data != null;
         break;
      default:
         hasPayload = cell.image != null;
      }

      return hasPayload;
   }

   public static void updateDirection(int direction, ButtonPanel sprite) {
      if(CodeUtil.isReachable(sprite.kind, (short) 2)) {
         int setPos = 0;
         if(sprite.pinned) {
            setPos = 1;
            CodeUtil.detach(sprite);
         } else {
            CodeUtil.updateState(sprite);
         }

         int align = direction != 12?1:0;
         Drawable anchor = sprite.parent;
         short maxWidth;
         if(direction == 1) {
            maxWidth = sprite.width;
         } else {
            maxWidth = anchor.width;
         }

         short x;
         if(direction == 1) {
            x = sprite.posX;
         } else {
            x = 0;
         }

         CodeUtil.layoutItem(sprite, x, sprite.posY, maxWidth, align, setPos);
         CodeUtil.setHighlight(false, (ButtonPanel)CodeUtil.getChildAt(3, sprite));
      }
   }

   private static void releaseEntry(Cell cell, ObjectPool pool) {
      if(pool.type != 2) {
         if(cell != null) {
            CodeUtil.releaseCell(cell);
            cell.pool = null;
         }

      } else {
         int refIndex = CodeUtil.indexOfRef(cell.key, pool);
         if(refIndex != -1) {
            pool.refCounts.samples[refIndex] = (short)(pool.refCounts.samples[refIndex] - 1);
         } else {
            if(cell != null) {
               CodeUtil.releaseCell(cell);
               cell.pool = null;
            }

         }
      }
   }

   public static void adjustTitleHeight(short extra, BaseScene scene) {
      int needed = scene.getContentTop() + scene.getPadX() + extra;
      int height = CodeUtil.sceneHeight(scene);
      if(needed > height) {
         height = needed;
      }

      int itemHeight = scene.panelHeight;
      if(height > itemHeight) {
         itemHeight = height;
      }

      scene.panelHeight = (short)itemHeight;
      ContainerSprite bounds = scene.screenBounds;
      CodeUtil.setSize(scene.getPanelWidth(), (short)(scene.panelHeight * 110 / 100), bounds);
      bounds = scene.screenBounds;
      CodeUtil.setPosition((short)((scene.width - scene.screenBounds.width) / 2), (short)(scene.getPanelY() - scene.panelHeight * 10 / 200), bounds);
   }

   private static void readRecords(ResourceReader reader, CodeUtil util) {
      for(int i = 0; i < util.codeCapacity; ++i) {
         int slot = CodeUtil.readInt(reader);
         short code = CodeUtil.readShort(reader);
         if(slot != -1) {
            CodeUtil.setValue(slot, code, util.codes);
         }
      }

      for(int i = 0; i < util.textCapacity; ++i) {
         int slot = CodeUtil.readInt(reader);
         int length = CodeUtil.readInt(reader);
         ByteString tmp = new ByteString('\u0000');
         CodeUtil.readStrings(tmp, reader);
         ByteString value = new ByteString(CodeUtil.substringBytes(0, length, tmp));
         ByteString copy = new ByteString(value);
         if(slot != -1) {
            CodeUtil.appendEntryData(slot, copy, util.texts);
         }
      }

   }

   public static void updateScrollArrows(ButtonPanel sprite) {
      if(sprite.nextArrow != null && sprite.count > 0) {
         short[] scrollState = new short[2];
         ContainerSprite viewport = sprite.viewport;
         CodeUtil.getScrollDelta(scrollState, sprite.items[0], false, viewport);
         CodeUtil.setHighlight(scrollState[1] < 0, sprite.prevArrow);
         viewport = sprite.viewport;
         CodeUtil.getScrollDelta(scrollState, sprite.items[sprite.count - 1], true, viewport);
         CodeUtil.setHighlight(scrollState[1] > 0, sprite.nextArrow);
      }

   }

   private static void copyBytesCyclic(int start, ByteString source, int length, ByteString dest) {
      int sourceLen = CodeUtil.lengthOfZeroTerminated(source.bytes);
      int i;
      if(sourceLen < length) {
         for(i = 0; i < sourceLen; ++i) {
            dest.bytes[start + i] = source.bytes[i];
         }

         start += sourceLen;
         length -= sourceLen;
         CodeUtil.shiftLeft(start, length, dest);
      } else {
         for(i = 0; i < length; ++i) {
            dest.bytes[start + i] = source.bytes[i];
         }

         for(i = length; i < sourceLen; ++i) {
            CodeUtil.insertByte(start + i, source.bytes[i], dest);
         }
      }

   }

   public static void setHighlight(boolean highlighted, ButtonPanel sprite) {
      if(highlighted != sprite.highlighted) {
         if(!highlighted) {
            if(sprite.looping) {
               CodeUtil.setLoop(false, sprite);
               CodeUtil.notifyChain(sprite, -125, 3, sprite);
            }

            CodeUtil.setItemVisible(false, false, true, sprite);
         }

         sprite.highlighted = highlighted;
         CodeUtil.notifyChain(sprite, -126, highlighted?1:0, sprite);
         if(!sprite.highlighted && CodeUtil.containsNode(CodeUtil.context.frame.focus, sprite)) {
            CodeUtil.resetFocus(CodeUtil.context.frame);
         }
      }

   }

   private static void closeReader(ResourceReader reader) {
      int length;
      switch(reader.format) {
      case 0:
         if(reader.state != 0) {
            // writeByte moves only position: the record ends where the writing stopped.
            if(reader.position > reader.length) {
               reader.length = reader.position;
            }
            length = (int)CodeUtil.crc32(reader.buffer, reader.length - 4);
            reader.position = 0;
            CodeUtil.writeInt(length, reader);
            CodeUtil.accessRecordStore(reader.path, reader.buffer, reader.length, true);
         }

         reader.buffer = null;
         reader.path = null;
         break;
      case 3:
         CodeUtil.closeStream(reader);
         break;
      case 4:
         if(reader.state == 0) {
            reader.index = -1;
            reader.blockSize = -1;
            reader.position = -1;
            CodeUtil.closeStream(reader);
         }
      }

   }

   public static int measureItems(DialogScreen2 dialog) {
      short width = 0;
      short availWidth = (short)(dialog.screenBounds.width - 50);

      // Only buttons are laid out here; a caption line among the items keeps its own layout.
      for(int i = 0; i < dialog.dialog.count; ++i) {
         if (dialog.dialog.items[i] instanceof ButtonPanel) {
            ButtonPanel item = (ButtonPanel)dialog.dialog.items[i];
            width = CodeUtil.layoutItem(item, item.posX, width, availWidth, dialog.getBorderWidth(), 0);
         }
      }

      return width;
   }

   public static void refreshTutorialLayer(boolean visible, BaseStage stage) {
      SpriteFrame group = stage.resources.table;
      Sprite header = (Sprite)CodeUtil.getResource(6, group);
      ContainerSprite scratch = (ContainerSprite)CodeUtil.getResource(1, group);
      stage.container.clipToParent = visible;
      Drawable panel = stage.container;
      short[] coords = CodeUtil.gfx.rect;

      do {
         CodeUtil.setBounds(coords, panel);
         panel = panel.parent;
      } while(panel != null);

      CodeUtil.applyLayout(stage.container, header, scratch, visible);
   }

   public static void resetScrollState(ButtonPanel sprite) {
      sprite.autoScroll = !sprite.pinned;
      sprite.dirty = true;
      sprite.scrollIndex = 0;
      sprite.scrollDelta = 0;
      int padding = sprite.spacing * sprite.scale / 1024;
      if(sprite.orientation == 0) {
         sprite.offsetX = (short) -(sprite.content.width + padding);
      } else if(sprite.orientation == 1) {
         sprite.offsetY = (short) -(sprite.content.height + padding);
      }

      CodeUtil.invalidate(sprite);
   }

   // Variable-length value of up to three bytes; the low bit of each byte marks that another follows.
   public static short readPackedShort(SpriteFrame frame) {
      byte flags = CodeUtil.readByte(frame.anchor);
      int value = flags >> 1;
      if((flags & 1) != 0) {
         byte next = CodeUtil.readByte(frame.anchor);
         value = value & 127 | next << 6 & -128;
         if((next & 1) != 0) {
            byte last = CodeUtil.readByte(frame.anchor);
            value = value & 16383 | last << 13 & -16384;
         }
      }

      return (short)value;
   }

   public static void releaseCell(Cell cell) {
      switch(cell.kind) {
      case 2:
         CodeUtil.setSource((byte[])null, cell.reader);
         cell.data = null;
         cell.data = null;
         cell.loaded = -1;
         break;
      case 3:
         CodeUtil.releaseCellByKind(cell);
         cell.image = null;
         cell.data = null;
         cell.image = null;
         cell.data = null;
         break;
      case 4:
         CodeUtil.releaseCellByKind(cell);
         cell.image = null;
         break;
      case 5:
         CodeUtil.releaseCellByKind(cell);
         cell.data = null;
         break;
      default:
         CodeUtil.releaseCellByKind(cell);
         cell.image = null;
      }

   }

   public static void unpackBits(int source, int[] dest, int writePos, short[] stream) {
      short depth = stream[0];
      short mode = stream[2];
      short byteCount = stream[1];
      int read = 8 + depth;
      int total = CodeUtil.clampIndex(source, stream) * mode * byteCount;
      if(mode > 1) {
         total = (total >> 1) + read;
      }

      for(int i = 0; i < byteCount; ++i) {
         short value;
         if(mode == 2) {
            value = stream[total];
         } else {
            value = (byte)(stream[read + (total >> 1)] >> ((~total & 1) << 3));
         }

         ++total;
         dest[writePos + i] = value;
      }

   }

   public static void resetFrameInfo(FrameInfo frame) {
      switch(frame.mode) {
      case 0:
      case 1:
         frame.active = false;
         break;
      case 2:
         frame.active = false;
         ScriptedBehavior checkpoint = ((GameScreen)CodeUtil.context.frame).keyReplay;
         checkpoint.finished = false;
         checkpoint.stage = -1;
         CodeUtil.detach(checkpoint);
         break;
      case 6:
      case 7:
      case 8:
         break;
      default:
         frame.active = false;
      }

   }

   public static int indexOfBytes(byte[] buffer, byte[] target, int start) {
      if(target[0] == 0) {
         return 0;
      } else if(start != 0 && start >= CodeUtil.lengthOfZeroTerminated(buffer)) {
         return -1;
      } else {
         int i = 0;

         for(int matchStart = start; buffer[matchStart] != 0; ++matchStart) {
            if(buffer[matchStart] == target[i]) {
               start = matchStart;

               byte ch;
               while((ch = target[i++]) != 0) {
                  if(buffer[start++] != ch) {
                     i = 0;
                     break;
                  }
               }

               if(ch == 0) {
                  return matchStart;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Puts child in the panel, which takes the child's size. A scrolling box (kind 4) instead keeps
    * the size its caller gave it and clips child, its content, which ButtonPanel.onTick moves when
    * it overflows: direction is then the speed in pixels a second, stretch the axis (1 vertical).
    */
   public static void attachChild(ButtonPanel sprite, Drawable child, int direction, int stretch) {
      sprite.scrollAxis = (byte)stretch;
      sprite.scrollSpeed = (short)direction;
      CodeUtil.attach(sprite, child);
      CodeUtil.setHighlight(true, sprite);
      if (sprite.kind == 4) {
         sprite.content = child;
         sprite.clipToParent = true;
         return;
      }
      CodeUtil.setSize(child.width, child.height, sprite);
   }

   private static void loadSpriteData(SpriteFrame frame, Sprite sprite) {
      switch(sprite.type) {
      default:
         sprite.frameSheet = null;
         sprite.load(frame);
         sprite.frameSheet = (ImageResource)CodeUtil.readValue((byte)37, true, frame);
         sprite.frameTimes[0] = CodeUtil.readPackedShort(frame);
         CodeUtil.setFrame(sprite.frameTimes[0], sprite);
         break;
      case 1:
         CodeUtil.readBounds(frame, sprite);
         short[] colors = sprite.colors;
         colors[0] = (short)(CodeUtil.readByte(frame.anchor) & 255);
         colors[1] = (short)(CodeUtil.readByte(frame.anchor) & 255);
         colors[2] = (short)(CodeUtil.readByte(frame.anchor) & 255);
         break;
      case 2:
         sprite.load(frame);
         break;
      case 3:
         CodeUtil.readBounds(frame, sprite);
         sprite.buffer = null;
         sprite.buffer = (ByteString)CodeUtil.readValue((byte)35, false, frame);
         sprite.frameIndex = CodeUtil.lengthOfZeroTerminated(sprite.buffer.bytes);
         sprite.font = (ImageResource)CodeUtil.readValue((byte)36, false, frame);
         sprite.state = CodeUtil.readByte(frame.anchor);
         short len = CodeUtil.readPackedShort(frame);
         if(len > 1) {
            sprite.images = new ImageResource[len];
            sprite.images[0] = sprite.font;

            for(int i = 1; i < len; ++i) {
               sprite.images[i] = (ImageResource)CodeUtil.readValue((byte)36, false, frame);
            }

            CodeUtil.stretchBoth(sprite);
         }

         sprite.animated = CodeUtil.readByte(frame.anchor) != 0;
         if(sprite.animated) {
            CodeUtil.notifyChange(sprite);
         }

         CodeUtil.readPackedShort(frame);
         sprite.flipY = CodeUtil.readByte(frame.anchor) != 0;
         CodeUtil.breakLines(sprite);
      }

   }

   private static LinkNode getEntry(int index, SlotTable table) {
      return table.mode != 2?(LinkNode)table.slots.elementAt(index):(LinkNode)table.slots.elementAt(index);
   }

   private static void applyVolume(SoundClip clip) {
      try {
         TableState lock = CodeUtil.getSoundSystem();
         VolumeControl vc;
         synchronized(lock) {
            if(clip.next != null) {
               vc = (VolumeControl)((Controllable)clip.next.player).getControl("VolumeControl");
               if(vc != null) {
                  CodeUtil.getSoundSystem();
                  vc.setLevel(100 * clip.volume * CodeUtil.context.soundSystem.volume >> 16);
               }
            }

            return;
         }
      } catch (Exception e) {
         return;
      }
   }

   private static ImageResource pickPalette(int variant) {
      ClassRef group = CodeUtil.loadNode(1114146, (short)19, 0, CodeUtil.getLibrary());
      SpriteFrame asset = group.table;
      int resourceId = 0;
      switch(variant) {
      default:
        resourceId = 15;
        break;
      case 1:
        resourceId = 16;
        break;
      case 2:
        resourceId = 17;
        break;
      case 3:
        resourceId = 18;
      }

      ImageResource result = (ImageResource)CodeUtil.getResource(resourceId, asset);
      CodeUtil.releaseHandle(group);
      return result;
   }

    /**
     * Releases and clears the handles held by the linked slots of the two event slots.
     */
    public static void clearPendingEvents() {
        ShuffleTable[] slots = ((GameScreen) CodeUtil.context.frame).eventA.entries;
        for (int i = 0; i < 2; i++) {
            ShuffleTable linked;
            // Each non-null slot must have a non-null linked slot. The handle is nulled after
            // release so a later call does not release it again.
            if (slots[i] != null && (linked = slots[i].chain).loader != null) {
                closeReader(linked.loader);
                linked.loader = null;
            }
        }
    }

    /**
     * Replaces the screen's current drawable with the target of a new one,
     * computing the depth delta between old and new chains.
     *
     * @param target new drawable
     */
    public static void moveFocus(Drawable target) {
        Screen screen = CodeUtil.context.frame;
        Drawable newChain = target.asDrawable();
        Drawable oldChain = screen.focus;
        screen.focus = newChain;
        int newDepth = 0;
        Drawable newNode = newChain;
        // A do-while counts the node itself, so a lone node has depth 1. Both chains must be
        // non-null.
        do {
            newDepth++;
        } while ((newNode = newNode.parent) != null);
        int oldDepth = 0;
        Drawable oldNode = oldChain;
        do {
            oldDepth++;
        } while ((oldNode = oldNode.parent) != null);
        // The delta is positive when the new chain is deeper than the old one.
        CodeUtil.changeFocus(oldChain, newChain, newDepth - oldDepth);
    }

    /**
     * Writes or reads byte data to/from a named RecordStore.
     *
     * @param name text the store name is derived from
     * @param data data to write; ignored when reading
     * @param len  length to write (-1 = whole array)
     * @param write true=write, false=read
     * @return data written, the record read, or null if writing failed
     */
    public static byte[] accessRecordStore(ByteString name, byte[] data, final int len, boolean write) {
        String storeName = CodeUtil.storeName(name);
        RecordStore store = null;
        try {
            if (write) {
                try {
                    // Deleting the store first means the new store holds only the record added
                    // below. A missing store throws here, and that is ignored.
                    RecordStore.deleteRecordStore(storeName);
                } catch (Exception ignored) {
                }
            }
            // Creation is allowed only when writing. Reading a store that does not exist throws,
            // and the caller's data array is then returned unchanged.
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                int count = len;
                if (count == -1) {
                    count = data.length;
                }
                store.addRecord(data, 0, count);
            } else {
                // getNextRecordID() - 1 is the most recently assigned record id, which is the
                // single record added by a write.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            // Only a failed write reports failure as null. A failed read keeps the data argument.
            if (write) {
                data = null;
            }
        }
        // Closing happens in its own try, so a failure to close never discards the result.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Applies an action to the drawable itself and/or to every drawable
     * in the slot's target list.
     *
     * @param node drawable
     * @param property action code
     * @param value action value
     * @param mode 0=drawable and list, 1=list only, 2=drawable only
     * @param entry save slot holding the target list
     */
    public static void applyToLayers(Drawable node, byte property, int value, byte mode, SaveSlot entry) {
        // Mode 1 never touches the drawable itself. Any mode other than 0, 1 or 2 does nothing. In
        // modes 0 and 2 the drawable is acted on only when it is non-null and entry.enabled is set.
        if ((mode == 0 || mode == 2) && node != null && entry.enabled) {
            CodeUtil.notifyChain(node, property, value, node);
        }
        if (mode == 0 || mode == 1) {
            int i = 0;
            // The size is reread on every pass.
            while (i < entry.listeners.items.size()) {
                CodeUtil.notifyChain(node, property, value, (Drawable) entry.listeners.items.elementAt(i));
                ++i;
            }
        }
    }

    /**
     * Finds the topmost active child of panel that lies under its anchor,
     * or else the last child.
     *
     * @param panel container panel
     * @return the child found
     */
    public static Drawable findTopChild(ButtonPanel panel) {
        Drawable[] children = panel.items;
        int n = panel.count;
        // The walk goes from the last child down, so later children win. A child qualifies only if
        // it is active and the anchor lies on its parent chain.
        while (--n >= 0) {
            if (!children[n].visible || !containsNode(children[n].parent, panel.anchor)) continue;
            return children[n];
        }
        children = panel.items;
        // When no child qualifies, including when count is 0, children[0] is returned, so that
        // element must exist.
        n = panel.count > 0 ? panel.count - 1 : 0;
        return children[n];
    }

    /**
     * Removes all sprite slot entries from screen,
     * detaching their children and setting the slots to null.
     *
     * @param screen item list screen with sprite slots
     */
    public static void clearSpriteSlots(ItemListScreen screen) {
        int i = 0;
        // Exactly ten slots are scanned. The children are reparented from the last, so each
        // index still holds a child when it is reached.
        while (i < 10) {
            if (screen.slots[i] != null) {
                int k = CodeUtil.countItems(screen.slots[i]);
                while (k > 0) {
                    --k;
                    CodeUtil.attach((ContainerSprite) null, CodeUtil.getChildAt(k, screen.slots[i]));
                }
                // The children are reparented before the slot itself is.
                CodeUtil.attach((ContainerSprite) null, screen.slots[i]);
                screen.slots[i] = null;
            }
            ++i;
        }
        screen.itemCount = 0;
    }

    /**
     * Binary search for a combined key: packs a (high half) and b (low half)
     * into a 32-bit int and searches the first column of the entry table.
     *
     * @param a first key component
     * @param b second key component
     * @param table the lookup table
     * @return index or -1 if not found
     */
    private static int findIndexByKey(short a, short b, LookupTable table) {
        // The key packs a into the top 16 bits and b into the bottom 16, with b masked so its sign
        // cannot spill upward. For example, a=1 and b=2 give 65538. Column 0 of the entries must
        // be sorted ascending as signed ints, so any key with a negative a sorts before every key
        // with a non-negative a.
        int key = b & 65535 | a << 16 & -65536;
        int low = 0;
        int high = table.extraCount - 1;
        while (low <= high) {
            // The + binds tighter than >>, so this is the midpoint (low + high) / 2.
            int mid = low + high >> 1;
            int cmp = table.extra[mid][0];
            if (key == cmp) {
                return mid;
            }
            if (key < cmp) {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        return -1;
    }

    /**
     * Releases all links of screen and clears the link array.
     *
     * @param screen list holding the links
     */
    public static void releaseCellLinks(ItemListScreen2 screen) {
        if (screen.items != null) {
            int i = 0;
            while (i < screen.itemCount) {
                if (screen.items[i] != null) {
                    Cell link;
                    if ((link = screen.items[i]) != null && link != null) {
                        releaseEntry(link, link.pool);
                        link.pool = null;
                    }
                    screen.items[i] = null;
                }
                ++i;
            }
            screen.items = null;
        }
    }

    /**
     * Measures pixel width of text using the given font.
     *
     * @param text input text
     * @param font font
     * @return total pixel width
     */
    public static int measureText(ByteString text, ImageResource font) {
        // The text is measured only up to its zero terminator.
        return measureText(text, 0, CodeUtil.lengthOfZeroTerminated(text.bytes), true, true, font);
    }

    /**
     * Removes all entries from the menu screen's list, last first.
     *
     * @param menu menu screen
     */
    private static void removeAllEntries(MenuScreen2 menu) {
        int count;
        if ((count = menu.dialog.count) > 0) {
            int i = count - 1;
            while (i >= 0) {
                // The entry is fetched before its removal so clearPanel still gets it. Going from
                // the last index down keeps the lower indices valid while removing.
                ButtonPanel entry = CodeUtil.panelAt(i, menu.dialog);
                CodeUtil.removeAt(i, menu.dialog);
                CodeUtil.clearPanel(entry);
                i--;
            }
        }
    }

    /**
     * Updates stack up/down scroll buttons based on scroll position.
     *
     * @param stack CardStack
     */
    public static void updateScrollButtons(CardStack stack) {
        // With a single card, both buttons end up disabled.
        CodeUtil.setAllEnabled(stack.selectedIndex != 0, stack.leftButton);
        CodeUtil.setAllEnabled(stack.selectedIndex != stack.slotCount - 1, stack.rightButton);
    }

    /**
     * Attempts to enqueue value into queue. Returns false if full.
     *
     * @param value value to enqueue
     * @param queue queue
     * @return true if enqueued
     */
    public static boolean pushQueue(int value, IndexQueue queue) {
        if (queue.size == queue.capacity) {
            return false;
        }
        queue.size++;
        // The tail moves before the write, so it always points at the newest value. Capacity must
        // be greater than 0 for the modulo.
        queue.tail = (queue.tail + 1) % queue.capacity;
        queue.slots[queue.tail] = value;
        return true;
    }

    /**
     * Draws frame frameIndex of sprite image and returns the x position after it.
     *
     * @param image sprite resource
     * @param camera graphics
     * @param frameIndex frame index
     * @param x x position
     * @param y y position
     * @param shiftBack if true, shift back by the frame's leading offset first
     * @return x position following the frame
     */
    private static short stepSprite(ImageResource image, Camera camera, int frameIndex, short x, short y, boolean shiftBack) {
        // Each frame is 8 shorts wide. Slot 4 is the leading offset, slot 6 is the width and slot
        // 7 is passed to drawFrame after it.
        short width = image.frames[(frameIndex << 3) + 6];
        short offset = image.frames[(frameIndex << 3) + 4];
        if (shiftBack) {
            x = (short) (x - offset);
        }
        CodeUtil.drawFrame(frameIndex, camera, x, y, width, image.frames[(frameIndex << 3) + 7], false, false, false, false, image);
        // When shiftBack shifted x back, the offset cancels out and the result is the original x plus the
        // width. For example, x=10, offset 2 and width 8 draw at 8 and return 18; without shiftBack they
        // draw at 10 and return 20.
        return (short) (x + width + offset);
    }

    /**
     * Sets the enabled flag and, for tracked panels, adds the panel to
     * or removes it from the screen's ticker.
     *
     * @param enabled new enabled flag
     * @param panel panel to update
     */
    public static void setEnabledFlag(boolean enabled, ButtonPanel panel) {
        panel.enabled = enabled;
        if (panel.tracked) {
            if (enabled) {
                // Enabling a tracked panel restarts its scrollState at -350 before it is ticked again.
                panel.scrollState = -350;
                CodeUtil.context.frame.ticker.addChild(panel);
                return;
            }
            CodeUtil.context.frame.ticker.removeChild(panel);
        }
    }

    /**
     * Ensures the byte buffer can hold index index, growing it in blocks of 16
     * and copying the zero-terminated content.
     *
     * @param index required index
     * @param text text to update
     */
    public static void ensureByteCapacity(int index, ByteString text) {
        if (index + 1 > text.bytes.length) {
            byte[] oldBytes = text.bytes;
            // The + binds tighter than << and >>, so the new length is ((index + 1) / 16 + 1) * 16.
            // That is always a multiple of 16 and always greater than index. For example, index=20 gives
            // 32 and index=14 gives 16.
            text.bytes = new byte[(index + 1 >> 4) + 1 << 4];
            int pos = 0;
            while (true) {
                // The copy stops at the old zero terminator, so the old buffer must contain one.
                // The terminator is copied too, so the text stays terminated.
                text.bytes[pos] = oldBytes[pos];
                if (oldBytes[pos] == 0) break;
                ++pos;
            }
        }
    }

    /**
     * Maps key codes 18-26 to digits 0-8.
     *
     * @param key key code
     * @return digit, or -1 for any other key
     */
    public static short digitForKey(int key) {
        switch (key) {
            case 18:
                return 0;
            case 19:
                return 1;
            case 20:
                return 2;
            case 21:
                return 3;
            case 22:
                return 4;
            case 23:
                return 5;
            case 24:
                return 6;
            case 25:
                return 7;
            case 26:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Hides the game screen's overlay for a selected frame of kind 2.
     *
     * @param frame frame info
     */
    public static void hideOverlay(FrameInfo frame) {
        if (frame.mode != 2) {
            return;
        }
        if (frame.active) {
            ((GameScreen) CodeUtil.context.frame).view.owner.display.visible = false;
        }
    }

    /**
     * Loads a text entry from a resource.
     *
     * @param resource resource id
     * @param index entry index
     * @return the text
     */
    public static ByteString loadString(int resource, int index) {
        ClassRef ref = CodeUtil.loadNode(resource, (short) 19, 0, CodeUtil.getLibrary());
        ByteString text = (ByteString) CodeUtil.getResource(index, ref.table);
        CodeUtil.releaseHandle(ref);
        return text;
    }

    /**
     * Removes the element at index i, shifting the following ones down.
     *
     * @param i index to remove
     * @param list array list
     */
    public static void removeAt(int i, ButtonPanel list) {
        // Out-of-range indices are ignored. The item that was last is not cleared and stays beyond
        // count.
        if (i >= 0 && i < list.count) {
            if (list.count > 0) {
                list.count--;
            }
            for (; i < list.count; i++) {
                list.items[i] = list.items[i + 1];
            }
        }
    }

    /**
     * Keeps index within [0, params[0]). When params[6] is set the index wraps around,
     * otherwise it is clamped to the boundaries.
     *
     * @param index raw index
     * @param params list parameters
     * @return corrected index
     */
    public static int clampIndex(int index, short[] params) {
        int count = params[0];
        if (index < 0) {
            // Only one step of correction is applied. With 5 items and wrapping, -1 becomes 4 and
            // 5 becomes 0, but -3 also becomes 4. Without wrapping, -1 becomes 0 and 7 becomes 4.
            // An empty list turns any index of 0 or more into -1.
            index = (params[6] != 0) ? (count - 1) : 0;
        } else if (index >= count) {
            index = (params[6] != 0) ? 0 : (count - 1);
        }
        return index;
    }

    /**
     * Maps digits 0-8 to key codes 18-26.
     *
     * @param digit digit
     * @return key code, or 0 for any other value
     */
    public static int keyForDigit(short digit) {
        switch (digit) {
            case 0:
                return 18;
            case 1:
                return 19;
            case 2:
                return 20;
            case 3:
                return 21;
            case 4:
                return 22;
            case 5:
                return 23;
            case 6:
                return 24;
            case 7:
                return 25;
            case 8:
                return 26;
            default:
                return 0;
        }
    }

    /**
     * Sets the level, clamped to 0-255, and refreshes the first cell.
     *
     * @param level new level value
     * @param system table state
     */
    private static void setLevelClamped(short level, TableState system) {
        if (level > 255) {
            level = 255;
        }
        if (level < 0) {
            level = 0;
        }
        system.volume = level;
        system.lastVolume = system.volume;
        int i = 0;
        // This loop runs exactly once, for cell 0.
        while (i <= 0) {
            applyVolume(system.tracks[0]);
            ++i;
        }
    }

    /**
     * Returns true if panel has at least three children:
     * two ContainerSprites followed by a ButtonPanel of kind 4.
     *
     * @param panel container to validate
     * @return true if the layout matches
     */
    public static boolean isValidSpriteTriple(ButtonPanel panel) {
        if (CodeUtil.countItems(panel) < 3) return false;
        Drawable third;
        return CodeUtil.getChildAt(0, panel) instanceof ContainerSprite &&
                CodeUtil.getChildAt(1, panel) instanceof ContainerSprite &&
                (third = CodeUtil.getChildAt(2, panel)) instanceof ButtonPanel &&
                CodeUtil.isReachable(((ButtonPanel) third).kind, (short) 4);
    }

    public static void refreshPanel(ObjectState state) {
        ButtonLink link;
        CodeUtil.notifyChange((link = CodeUtil.getStoryState().link));
        PlayScreen screen;
        if (link.playScreen != null && (screen = link.playScreen).overlay != null && screen.overlay.showing) {
            CodeUtil.invalidate(screen.overlay);
        }
        state.builder.dirty = true;
    }

    /**
     * Looks up the value at index offset in buffer data.
     * Codes of 32762 and above refer to the user strings, which are
     * taken out of the buffer; other codes are resolved via resolveText.
     *
     * @param offset index offset
     * @param data buffer
     * @return lookup result
     */
    public static ByteString popValue(int offset, SpriteData data) {
        short code;
        // Codes 32762 to 32767 select user strings 0 to 5.
        if ((code = getShortFromQueue(offset, data)) >= 32762) {
            int slot;
            ByteString text = data.userStrings[slot = code - 32762];
            // The slot is cleared when it is taken, so popping the same code again yields null.
            data.userStrings[slot] = null;
            return text;
        }
        return CodeUtil.resolveText(code, data);
    }

    /**
     * Draws a converted copy of the text into the panel's label.
     *
     * @param text input text
     * @param scene screen
     */
    public static void drawTextWithOffset(ByteString text, BaseScene scene) {
        Sprite label = scene.titleSprite;
        ByteString upper = new ByteString(text);
        // The text is uppercased on a copy, so the caller's text is left unchanged.
        CodeUtil.toUpperCase(upper);
        ImageResource font = scene.getFont(0);
        // Reserving 50 pixels matches the 25-pixel x offset below, which leaves 25 pixels on each
        // side.
        short maxWidth = (short) (scene.getPanelWidth() - 50);
        CodeUtil.drawTextClipped(label, upper, font, label.parent, false, maxWidth);
        CodeUtil.setPosition((short) 25, (short) 31, label);
        CodeUtil.setActive(false, label);
    }

    /**
     * Updates visibility of the queue's panel if it is shown.
     *
     * @param visible new state
     * @param queue queue
     */
    public static void setVisibleIfHas(boolean visible, IndexQueue queue) {
        if (queue.owner != null && queue.owner.shown) {
            CodeUtil.setActive(visible, queue.owner);
        }
    }

    /**
     * Loads image data into an image resource of type 4.
     *
     * @param sourceData source data
     * @param resourceSprite image resource
     */
    public static void writeSpriteData(byte[] sourceData, ImageResource resourceSprite) {
        if (resourceSprite.format != 4) return;

        CodeUtil.loadImage(resourceSprite.rawBytes, sourceData, resourceSprite);
    }

    /**
     * Returns a copy of the first three elements of the array.
     *
     * @param a input array with at least 3 elements
     * @return new array of size 3
     */
    public static int[] copyTriple(int[] a) {
        int[] dst = new int[3];
        dst[0] = a[0];
        dst[1] = a[1];
        dst[2] = a[2];
        return dst;
    }

    /**
     * Checks if the sprite after the given token is on a different page than the pawn.
     *
     * @param token token index
     * @param pawn pawn
     * @return true if on a different page
     */
    public static boolean isDifferentPage(short token, Pawn pawn) {
        return ((Sprite) CodeUtil.getChildAt(token + 1, pawn)).image != pawn.spriteA;
    }

    /**
     * Returns true if point (px,py) lies within the rectangle.
     *
     * @param x rect x
     * @param y rect y
     * @param w rect width
     * @param h rect height
     * @param px point x
     * @param py point y
     * @return true if inside (closed interval)
     */
    public static boolean inRect(short x, short y, short w, short h, short px, short py) {
        // The sums are computed as int, so short coordinates cannot overflow here. For example,
        // x=10 and w=5 accept 10 through 14.
        return x <= px && px <= x + w - 1 && y <= py && py <= y + h - 1;
    }

    /**
     * Resets the third child of panel if its scrollState is set.
     *
     * @param panel panel
     */
    public static void resetChild(ButtonPanel panel) {
        ButtonPanel child;
        // scrollState is cleared before the handler is refreshed and the child is reparented.
        if (CodeUtil.isScrolling(child = (ButtonPanel) CodeUtil.getChildAt(2, panel))) {
            child.scrollState = 0;
            notifyChange(child);
            CodeUtil.resetScrollState(child);
        }
    }

    /**
     * Copies bytes from source to destination, stopping after a zero terminator.
     *
     * @param dst destination array
     * @param src source array
     * @param dstStart byte offset in destination
     * @param srcStart byte offset in source
     * @param count maximum bytes to copy
     */
    private static void copyNullTerminated(byte[] dst, byte[] src, final int dstStart, final int srcStart, final int count) {
        int i = 0;
        while (i < count) {
            dst[dstStart + i] = src[srcStart + i];
            // The terminator is copied before stopping. If none is found within count bytes, the
            // destination is left unterminated.
            if (src[srcStart + i] == 0) {
                break;
            }
            ++i;
        }
    }

    /**
     * Returns a substring from a ByteString object.
     * If a is at or past the end, an empty string is returned;
     * if length is negative or too large, the rest of the text is copied.
     *
     * @param a the position to start the substring
     * @param length the length to copy
     * @param text the ByteString to substring
     * @return a newly created ByteString object
     */
    public static ByteString substringBytes(int a, int length, ByteString text) {
        int max;
        // Starting at or past the terminator yields an empty string. For example, "HELLO" with a=5
        // gives "".
        if (a >= (max = CodeUtil.lengthOfZeroTerminated(text.bytes))) return new ByteString('\0');
        max -= a;
        // A negative or oversized length takes the rest of the text. For example, "HELLO" with a=1
        // and length=-1 gives "ELLO".
        if (length < 0 || length > max) {
            length = max;
        }
        return new ByteString(text, a, length);
    }

    /**
     * Appends the text table entry keyed by (a, b) to text.
     *
     * @param a high key half
     * @param b low key half
     * @param text target text
     * @param store owner of the text table
     */
    public static void appendTextFor(final short a, final short b, ByteString text, CodeUtil store) {
        // The b half is added sign-extended rather than masked. For example, a=1 and b=-1 give
        // 65535, not 0x1FFFF.
        appendEntryData((a << 16) + b, text, store.texts);
    }

    /**
     * Returns the reader at index index, setting its mode and resetting its position.
     *
     * @param index reader index
     * @param state new mode
     * @param queue queue holding the readers
     * @return the reader
     */
    public static ResourceReader setTableEntry(int index, int state, IndexQueue queue) {
        ResourceReader reader = queue.entries[index];
        reader.state = (byte) state;
        reader.position = 0;
        return reader;
    }

    /**
     * Returns the ClassRef stored in slot index & 0x7FFF.
     *
     * @param index slot index (bit 15 masked off)
     * @param state reference table
     * @return ClassRef reference
     */
    private static ClassRef getItemAt(int index, GameState state) {
        // Bit 15 is ignored, so 0x8003 and 3 both select slot 3.
        return state.sprites[index & Short.MAX_VALUE];
    }

    /**
     * Returns true if the first item is less tall than the second.
     *
     * @param screen panel
     * @return true if first is smaller
     */
    private static boolean isHeaderShorter(ItemListScreen screen) {
        return screen.headerNode.height < screen.bodyNode.height;
    }

    /**
     * Appends the text of entry key of the table to text.
     *
     * @param key  entry key
     * @param text target string
     * @param table table
     */
    private static void appendEntryData(int key, ByteString text, SlotTable table) {
        concatBytes(text, findEntry(key, true, table).data);
    }

    /**
     * Writes a short as two bytes (high byte first, then low byte).
     *
     * @param value value to encode
     * @param writer writer
     */
    public static void writeShortPair(short value, ResourceReader writer) {
        // The high byte goes first. For example, 0x1234 writes 0x12 and then 0x34.
        CodeUtil.writeByte((byte) (value >> 8), writer);
        CodeUtil.writeByte((byte) value, writer);
    }

    /**
     * Deactivates the slot, applies action -114 to its first layer and clears it.
     *
     * @param slot slot to clear
     */
    public static void clearAll(SaveSlot slot) {
        slot.inputEnabled = false;
        int i = 0;
        // This loop runs exactly once, for layer 0. (-1, -1) packs to -16.
        while (i <= 0) {
            CodeUtil.applyToLayers(slot.targets[0], (byte) -114, CodeUtil.packPair((short) -1, (short) -1), (byte) 0, slot);
            slot.targets[0] = null;
            ++i;
        }
    }

    /**
     * Returns true if the object state is not busy, the stage is ready
     * and its anchor drawable is visible.
     *
     * @param stage tutorial stage
     * @return true if the stage can be interacted with
     */
    public static boolean canInteract(TutorialStage stage) {
        if (!CodeUtil.getStoryState().visible
                && stage.isReady()) {
            if (stage.mainPanel != null && CodeUtil.isInFrame(stage.mainPanel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the table value for a code: 220 for 0-1, 175 for 2-5, else 0.
     *
     * @param code code
     * @return table value
     */
    public static int tableValue(byte code) {
        switch (code) {
            case 0:
                return 220;
            case 1:
                return 220;
            case 2:
                return 175;
            case 3:
                return 175;
            case 4:
                return 175;
            case 5:
                return 175;
            default:
                return 0;
        }
    }

    /**
     * Advances the pawn's cursor by 1, then returns the script byte at it.
     *
     * @param pawn pawn
     * @return signed byte
     */
    public static byte readNextByte(Pawn pawn) {
        ByteString code = pawn.handler.pattern;
        short position;
        // The cursor is advanced before the read, so the byte returned is the one the cursor now
        // points at.
        pawn.selected = position = (short) (pawn.selected + 1);
        return code.bytes[position];
    }

    /**
     * Removes all children from panel, last first.
     *
     * @param panel container
     */
    public static void removeAllChildren(ButtonPanel panel) {
        for (int i = panel.count - 1; i >= 0; i--) {
            CodeUtil.removeAt(i, panel);
        }
    }

    /**
     * Compares the last state against the selection.
     * Returns 0 if nothing is selected (-1) or both are equal.
     *
     * @param panel level panel
     * @return -1, 0, or 1
     */
    public static int compareNumbers(LevelPanel panel) {
        // Because -1 marks no selection, a selection of exactly -1 always compares as equal.
        if (panel.selected != -1) {
            if (panel.lastState < panel.selected) {
                return -1;
            }
            if (panel.lastState > panel.selected) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Disables all readers of the queue.
     *
     * @param queue queue
     */
    private static void resetQueue(IndexQueue queue) {
        int i = 0;
        while (i < queue.capacity) {
            CodeUtil.setFlagDirty(false, queue.entries[i]);
            ++i;
        }
    }

    /**
     * Sets scrollState from the selected/focused flags and notifies the ticker,
     * or resets it when not selected.
     *
     * @param panel panel
     */
    public static void updateState(ButtonPanel panel) {
        if (panel.selected) {
            if (panel.focused) {
                panel.scrollState = 1;
            } else {
                panel.scrollState = 2;
            }
            CodeUtil.notifyChange(panel);
        } else {
            panel.scrollState = 0;
        }
    }

    /**
     * Sets position and size, invalidating the area before and after.
     *
     * @param x x pos
     * @param y y pos
     * @param width width
     * @param height height
     * @param node node
     */
    public static void setBounds(short x, short y, short width, short height, Drawable node) {
        // The area is invalidated before and after the change, so both the old and the new bounds
        // are repainted.
        CodeUtil.invalidate(node);
        node.posX = x;
        node.posY = y;
        node.width = width;
        node.height = height;
        node.onEnter();
        CodeUtil.invalidate(node);
    }

    /**
     * Returns true if key corresponds to digit 0-8 (keys 18-26).
     *
     * @param key input key event
     * @return true if digit key
     */
    public static boolean isDigitKey(int key) {
        // This accepts exactly the keys that digitForKey maps to a digit.
        return (key == 18 || key == 19 || key == 20 ||
                key == 21 || key == 22 || key == 23 ||
                key == 24 || key == 25 || key == 26);
    }

    /**
     * Moves sprite by (dx, dy) and invalidates it.
     *
     * @param dx x offset
     * @param dy y offset
     * @param sprite sprite node to move
     */
    public static void moveBy(short dx, short dy, ContainerSprite sprite) {
        sprite.offsetX += dx;
        sprite.offsetY += dy;
        CodeUtil.invalidate(sprite);
    }

    /**
     * Returns 1 for resources of type 3, else 0.
     *
     * @param data resource
     * @return type byte
     */
    public static byte typeCode(SpriteData data) {
        if (data.type != 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Sets the enabled flag, marking the reader dirty if it changed.
     *
     * @param enabled new flag value
     * @param reader resource reader
     */
    public static void setFlagDirty(boolean enabled, ResourceReader reader) {
        // Dirty is sticky. It becomes true on a change and never becomes false here.
        reader.dirty = reader.enabled != enabled || reader.dirty;
        reader.enabled = enabled;
    }

    /**
     * Sets the first value of row rowIndex (rows are three values wide).
     *
     * @param buffer buffer
     * @param rowIndex row index
     * @param value new value
     */
    private static void setRowValue(DataBuffer buffer, int rowIndex, int value) {
        // Row rowIndex starts at rowIndex * 3. For example, row 2 is written at index 6.
        buffer.values[rowIndex * 3] = value;
    }

    /**
     * Creates an image resource from the named resource, or null if it has no image.
     *
     * @param name resource name
     * @return ImageResource new sprite
     */
    public static ImageResource loadImageResource(String name) {
        ImageResource image = null;
        // A null name returns null without reading anything.
        if (name != null && (image = new ImageResource(readResource(name))).image == null) {
            image = null;
        }
        return image;
    }

    /**
     * Moves the drawable to the head of its parent's child list and invalidates it.
     *
     * @param node the drawable to move
     */
    public static void moveToFirst(Drawable node) {
        ContainerSprite parent;
        // With a single child, first equals last, so nothing is moved. Otherwise node is unlinked
        // and reinserted at the head, even if it was already first.
        if ((parent = node.parent).firstChild != parent.lastChild) {
            CodeUtil.unlink(node, parent);
            node.owner = parent.firstChild;
            parent.firstChild = node;
        }
        CodeUtil.invalidate(node);
    }

    /**
     * Updates the running flag of session, releasing its music clip when deactivated.
     *
     * @param running new active flag
     * @param session game session state
     */
    private static void setActive(boolean running, GameSession session) {
        session.running = running;
        if (!running) {
            CodeUtil.assignClip(null, session.music);
        }
    }

    /**
     * Returns true if episodeId is the episode the state belongs to (z, kept in save section 2) and save
     * section 2 holds a game.
     *
     * @param episodeId     episode start script id
     * @param state   ObjectState
     * @return true if the saved game is that episode's
     */
    public static boolean isCurrent(int episodeId, ObjectState state) {
        return episodeId == state.savedChapter && openReader(CodeUtil.getSaveStore()).enabled;
    }

    /**
     * Returns the (index+2)th child of the container, or null if out of range.
     *
     * @param index index
     * @param panel level panel holding the cells in its model
     * @return sprite or null
     */
    private static Sprite getTileImageAt(int index, LevelPanel panel) {
        Sprite cell = null;
        // The first two children are skipped, so index 0 maps to the third child.
        if (index + 2 < CodeUtil.countItems(panel.model)) {
            cell = (Sprite) CodeUtil.getChildAt(index + 2, panel.model);
        }
        return cell;
    }

    /**
     * Returns the width for a code:
     * 0 for -1, 32 for 0-2, 30 for 3-5, 34 for 6-8, else 0.
     *
     * @param item code
     * @return width value
     */
    private static int widthForCode(short item) {
        switch (item) {
            case -1:
                return 0;
            case 0:
            case 1:
            case 2:
                return 32;
            case 3:
            case 4:
            case 5:
                return 30;
            case 6:
            case 7:
            case 8:
                return 34;
            default:
                return 0;
        }
    }

    /**
     * Returns the third header byte of the resource.
     *
     * @param resourceSprite object
     * @return header byte
     */
    public static byte getVersion(ImageResource resourceSprite) {
        // The header must be at least 3 bytes long.
        return resourceSprite.fontTable.header[2];
    }

    /**
     * Returns true if the table for id is loaded and owned by id.
     *
     * @param id table id
     * @return true if present
     */
    public static boolean hasTable(int id) {
        byte slot = CodeUtil.entrySlots[id];
        // Table slots are shared between ids, so the owner check tells whether the slot currently
        // holds this id.
        if (CodeUtil.slotOffsets[slot] != null && CodeUtil.slotEntry[slot] == id) {
            return true;
        }
        return false;
    }

    /**
     * Makes host the owner of selection and links the two children of host's second child.
     *
     * @param host panel
     * @param selection view to link
     */
    public static void setupLink(ButtonPanel host, SelectionPanel selection) {
        selection.host = host;
        ContainerSprite group;
        layoutChoiceDialog(null, (ButtonPanel) CodeUtil.getChildAt(0, group = (ContainerSprite) CodeUtil.getChildAt(1, host)),
                (ButtonPanel) CodeUtil.getChildAt(1, group), selection);
    }

    /**
     * Returns true if i is 6, 10, 14 or in 15-26.
     *
     * @param i selection index
     * @return true if valid
     */
    public static boolean isInRange(int i) {
        return i == 14 || i == 10 || i == 6 || (i >= 15 && i < 27);
    }

    /**
     * Returns the line height for a code: 25 for 0 and 2, 17 for 3 and 5, 4 for 6 and 8, else 0.
     *
     * @param item code
     * @return line height in pixels
     */
    private static int lineHeightFor(short item) {
        // Codes 1, 4 and 7 fall through to 0.
        switch (item) {
            case 0:
                return 25;
            case 2:
                return 25;
            case 3:
                return 17;
            case 5:
                return 17;
            case 6:
                return 4;
            case 8:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the code at offset offset relative to the current frame.
     *
     * @param offset offset
     * @param data sprite data
     * @return short value
     */
    public static short getShortFromQueue(int offset, SpriteData data) {
        // The offset is relative to the frame base and shifted down by one. For example, top 10,
        // frameBase 4 and offset=1 read stack[6].
        return data.stack[(data.top - data.frameBase) + offset - 1];
    }

    /**
     * Finds the segment index i for coordinate y.
     *
     * @param y y coordinate
     * @param sprite sprite with segment boundaries
     * @return segment index
     */
    public static int findSegment(short y, Sprite sprite) {
        int i = 0;
        // Boundaries must be ascending, and one of them after index 0 must be greater than y, or
        // the walk runs off the array. sizes[0] is never compared. For example, {0, 10, 20, 30}
        // with y=15 gives 1.
        while (y >= sprite.runStarts[i + 1]) {
            ++i;
        }
        return i;
    }

    /**
     * Sets position from a {x, y} array.
     *
     * @param pos {x, y}
     * @param node node
     */
    public static void setPositionFromArray(short[] pos, Drawable node) {
        CodeUtil.setPosition(pos[0], pos[1], node);
    }

    /**
     * Returns a random int in [0, max] (0 when max is 0).
     *
     * @param max maximum value (inclusive)
     * @return random integer
     */
    public static int randomBelow(int max) {
        if (max == 0) return 0;
        // The result is nextRandom(false) modulo max + 1. For example, max=3 gives 0 to 3 for
        // non-negative draws.
        return CodeUtil.nextRandom(false) % (max + 1);
    }

    /**
     * Creates a copy of base and copies the bytes of text into it.
     *
     * @param text  first string
     * @param base second string
     * @return new string
     */
    public static ByteString appendToCopy(ByteString text, ByteString base) {
        byte[] a = text.bytes;
        text = new ByteString(base.bytes);
        CodeUtil.appendBytes(a, text);
        return text;
    }

    /**
     * Finds the previous sibling of child within the container's child list.
     *
     * @param child child
     * @param parent parent container
     * @return previous sibling or null if child is first
     */
    public static Drawable findPrevious(Drawable child, ContainerSprite parent) {
        Drawable previous;
        Drawable node;
        // If child is not in the list, the walk runs to the end and the last child is returned. Null
        // is returned for the first child and for an empty list.
        for (previous = null, node = parent.firstChild; node != null && child != node; node = node.owner) {
            previous = node;
        }
        return previous;
    }

    /**
     * Returns {a, b} as short array.
     *
     * @param a first
     * @param b second
     * @return array of size 2
     */
    public static short[] makePair(short a, short b) {
        short[] pair = new short[2];
        pair[0] = a;
        pair[1] = b;
        return pair;
    }

    /**
     * Draws text into a sprite with the given font.
     *
     * @param sprite target sprite
     * @param text text
     * @param font font
     * @param dst container
     * @param invert flag passed through
     * @param segOffset width value passed through
     */
    public static void drawTextClipped(Sprite sprite, ByteString text, ImageResource font, ContainerSprite dst, boolean invert, short segOffset) {
        CodeUtil.initSprite(sprite, text, font, dst, invert, (byte) 1, segOffset, (short) -1);
    }

    /**
     * Returns true if the joiner's state is 2 or 3.
     *
     * @param link joiner
     * @return true if in state 2 or 3
     */
    public static boolean isEmptyLinked(ButtonLink link) {
        // The states are the same as those tested by isActiveTask.
        return link.state == 2 || link.state == 3;
    }

    /**
     * Dispatches action -128 with the flag as 0 or 1.
     *
     * @param value flag value
     * @param target target drawable
     */
    public static void setFlag(boolean value, Drawable target) {
        CodeUtil.notifyChain(target, -128, value ? 1 : 0, target);
    }

    /**
     * Returns true if target is node or one of its ancestors.
     *
     * @param node starting node
     * @param target node to search for
     * @return true if found in the parent chain
     */
    public static boolean containsNode(Drawable node, Drawable target) {
        while (node != null) {
            if (node == target) {
                return true;
            }
            node = node.parent;
        }
        return false;
    }

    /**
     * Packs two shorts as {@code (int) first << 18 | (int) second << 4}.
     *
     * @param first first component
     * @param second second component
     * @return packed int
     */
    public static int packPair(short first, short second) {
        // Both halves are sign-extended before OR-ing, so a negative second sets every bit above bit 4
        // and hides first. For example, (1, 2) gives 262176 and (-1, -1) gives -16.
        return first << 18 | second << 4;
    }

    /**
     * Consumes count bits from the bit buffer.
     *
     * @param count bit count
     * @param buffer buffer
     */
    public static void shiftBuffer(int count, Buffer buffer) {
        // The unsigned shift fills with zeros. The value of count must not exceed bitCount.
        buffer.bits >>>= count;
        buffer.bitCount -= count;
    }

    /**
     * Returns true if state is 2 or 3.
     *
     * @param element element
     * @return true if in state 2 or 3
     */
    public static boolean isActiveTask(Element element) {
        return element.lifecycle == 2 || element.lifecycle == 3;
    }

    /**
     * Returns the index-th child of the container.
     *
     * @param index child index
     * @param parent container
     * @return the child
     */
    public static Drawable getChildAt(int index, ContainerSprite parent) {
        // The value of index must be below the child count, or the walk dereferences null.
        Drawable child = parent.firstChild;
        int i = 0;
        while (i < index) {
            child = child.owner;
            ++i;
        }
        return child;
    }

    /**
     * Returns true if ref is not null and valid.
     *
     * @param ref object to check
     * @return true if valid
     */
    public static boolean isValidItem(ClassRef ref) {
        return ref != null && CodeUtil.isLoaded(ref);
    }

    /**
     * Returns true if the tween's contents have any items.
     *
     * @param tween tween
     */
    public static boolean hasItems(Tween tween) {
        return 0 < CodeUtil.countItems(tween.target);
    }

    /**
     * Returns the number of bytes remaining, including buffered bits.
     *
     * @param buffer buffer
     * @return bytes remaining
     */
    public static int remainingBytes(Buffer buffer) {
        // Only whole buffered bytes count, so 13 buffered bits add 1.
        return buffer.limit - buffer.offset + (buffer.bitCount >> 3);
    }

    /**
     * Recomputes the element's value from its base value.
     *
     * @param n first parameter
     * @param n2 second parameter
     * @param n3 third parameter
     * @param element element
     */
    public static void setTaskField(int n, int n2, int n3, Element element) {
        element.key = packInt(element.getKind(), n, n2, n3);
    }

    public static int resolveIndex(int index, Screen screen) {
        // A remap entry of 0 means no remap, so no index can be redirected to 0.
        if (screen.keyMap[index] != 0) {
            index = screen.keyMap[index];
        }
        return index;
    }

    /**
     * Adds the handler to the screen's ticker.
     *
     * @param handler handler
     */
    public static void notifyChange(InputHandler handler) {
        CodeUtil.context.frame.ticker.addChild(handler);
    }

    /**
     * Returns the sprite's alternate text if enabled, else its normal text.
     */
    public static ByteString getTileImage(Sprite sprite) {
        if (sprite.masked) {
            return sprite.plainText;
        }
        return sprite.buffer;
    }

    /**
     * Returns true if the panel's scrollState is not 0.
     *
     * @param panel panel to check
     * @return true if non-zero
     */
    public static boolean isScrolling(ButtonPanel panel) {
        return panel.scrollState != 0;
    }

    /**
     * Returns the last row covered by the drawable: posY + height - 1.
     *
     * @param node drawable
     * @return coordinate
     */
    public static short getBottomEdge(Drawable node) {
        // For example, posY 10 and height 5 give 14.
        return (short) (node.posY + node.height - 1);
    }

    /**
     * Returns the game screen's recipes, indexed by action id.
     *
     * @return recipes
     */
    public static FrameInfo[] getRecipes() {
        return ((GameScreen) CodeUtil.context.frame).recipes;
    }

    /**
     * Returns the index of the first zero byte in a byte array.
     *
     * @param bytes bytes
     * @return length (index of 0 terminator)
     */
    public static int lengthOfZeroTerminated(byte[] bytes) {
        int i = 0;
        // The array must contain a 0 byte, or the scan runs past its end.
        while (bytes[i] != 0) {
            ++i;
        }
        return i;
    }

    /**
     * Returns the game screen's asset loader.
     *
     * @return loader
     */
    public static AssetLoader getSaveStore() {
        return ((GameScreen) CodeUtil.context.frame).saveStore;
    }

    public static void assignText(ByteString source, ByteString target) {
        setBytes(source.bytes, 0, lengthOfZeroTerminated(source.bytes), target);
    }

    public static void setNumber(int value, ByteString text) {
        String digits = Integer.toString(value);
        byte[] bytes = new byte[digits.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) digits.charAt(i);
        }
        setBytes(bytes, 0, bytes.length, text);
    }

    public static short[] makeRect(short x, short y, short width, short height) {
        return new short[]{x, y, width, height};
    }

    public static int[] createView(int width, int height, int depth) {
        return new int[]{width, height, depth};
    }

    public static void setupDisplay(int[] spec) {
        CodeUtil.gfx = new Camera(spec);
    }

    public static void setClip(short x, short y, short width, short height, Camera camera) {
        camera.clipX = (short) (x + camera.offsetX);
        camera.clipY = (short) (y + camera.offsetY);
        camera.clipWidth = width;
        camera.clipHeight = height;
        camera.graphics.setClip(camera.clipX, camera.clipY, width, height);
    }

    public static void attach(ContainerSprite parent, Drawable child) {
        // A child joins at the end of its parent's list, so it is painted last; owner links each
        // child to the next one.
        if (child.parent != null) {
            unlink(child, child.parent);
        }
        child.parent = parent;
        if (parent != null) {
            child.owner = null;
            if (parent.lastChild != null) {
                parent.lastChild.owner = child;
            } else {
                parent.firstChild = child;
            }
            parent.lastChild = child;
            CodeUtil.invalidate(child);
        }
    }

    public static void invalidate(Drawable node) {
        GameView view = CodeUtil.view;
        if (view == null || node == null) {
            return;
        }
        // The node's rectangle in screen coordinates joins the region the next renderView paints.
        int x = node.posX;
        int y = node.posY;
        for (ContainerSprite p = node.parent; p != null; p = p.parent) {
            x += p.posX - p.offsetX;
            y += p.posY - p.offsetY;
        }
        int right = x + node.width;
        int bottom = y + node.height;
        if (view.regionW > 0 && view.regionH > 0) {
            x = Math.min(x, view.regionX);
            y = Math.min(y, view.regionY);
            right = Math.max(right, view.regionX + view.regionW);
            bottom = Math.max(bottom, view.regionY + view.regionH);
        }
        view.regionX = (short) x;
        view.regionY = (short) y;
        view.regionW = (short) (right - x);
        view.regionH = (short) (bottom - y);
    }

    public static void activateScreen(Screen screen) {
        invalidate(screen);
    }

    public static void renderView(GameView view) {
        Camera camera = view.renderer;
        if (view.regionW > 0 && view.regionH > 0) {
            // Any change repaints the whole screen on black: a moved or removed drawable leaves
            // nothing behind.
            camera.offsetX = 0;
            camera.offsetY = 0;
            setClip((short) 0, (short) 0, (short) view.getWidth(), (short) view.getHeight(), camera);
            camera.graphics.setColor(0);
            camera.graphics.fillRect(0, 0, view.getWidth(), view.getHeight());
            CodeUtil.context.frame.paint(camera);
            view.flushGraphics();
            view.regionW = 0;
            view.regionH = 0;
        }
        CodeUtil.dirty = false;
    }

    /**
     * The key focus goes back to the top stage, which took it when it began (BaseStage.begin), so
     * the stage's keys reach it again when an element that held the focus closes (the screen itself
     * hands keys to no one); before any stage has begun, to the screen.
     */
    public static void resetFocus(Screen screen) {
        BaseStage stage = getStage(((GameScreen) screen).view.resource);
        if (stage != null && stage.state == 5) {
            moveFocus(stage);
        } else {
            screen.focus = screen;
        }
    }

    public static void setText(ByteString text, Sprite sprite) {
        assignText(text, sprite.buffer);
        readRuns(sprite);
        sprite.frameIndex = lengthOfZeroTerminated(sprite.buffer.bytes);
        breakLines(sprite);
        CodeUtil.invalidate(sprite);
    }

    /**
     * Takes the tags out of a text sprite's text: "<n>" starts a run in font n and "</>" goes back
     * to font 0. A sprite with fonts (images) keeps a tagged text's runs: sizes holds where each
     * starts, then an end past the text, and data its font. A sprite with one font keeps none.
     */
    private static void readRuns(Sprite sprite) {
        byte[] bytes = sprite.buffer.bytes;
        int length = lengthOfZeroTerminated(bytes);
        short[] starts = new short[length + 2];
        byte[] fonts = new byte[length + 2];
        int runs = 1;
        int out = 0;
        boolean tagged = false;
        for (int in = 0; in < length; ) {
            int end = in + 1;
            int font = 0;
            if (bytes[in] == '<' && end < length && bytes[end] == '/') {
                end++;
            } else if (bytes[in] == '<') {
                while (end < length && bytes[end] >= '0' && bytes[end] <= '9') {
                    font = font * 10 + bytes[end++] - '0';
                }
            }
            if (end > in + 1 && end < length && bytes[end] == '>') {
                // An empty run takes the new font; otherwise a new run starts here.
                if (starts[runs - 1] < out) {
                    starts[runs++] = (short) out;
                }
                fonts[runs - 1] = (byte) font;
                tagged = true;
                in = end + 1;
            } else {
                bytes[out++] = bytes[in++];
            }
        }
        if (out < bytes.length) {
            bytes[out] = 0;
        }
        if (!tagged || sprite.images == null) {
            sprite.runStarts = null;
            sprite.runFonts = null;
            return;
        }
        starts[runs] = Short.MAX_VALUE;
        sprite.runStarts = new short[runs + 1];
        System.arraycopy(starts, 0, sprite.runStarts, 0, runs + 1);
        sprite.runFonts = new byte[runs];
        System.arraycopy(fonts, 0, sprite.runFonts, 0, runs);
    }

    /**
     * Keeps a one-line text's width in colors[0], where paint aligns it from: each run measured in
     * its own font. The sprite is invalidated either way.
     */
    public static void invalidate(boolean measure, Sprite sprite) {
        if (measure && sprite.font != null) {
            ByteString text = sprite.buffer;
            int end = lengthOfZeroTerminated(text.bytes);
            int width = 0;
            if (sprite.runFonts == null) {
                width = measureText(text, 0, end, true, true, sprite.font);
            } else {
                int from = 0;
                for (int run = 0; from < end; run++) {
                    int to = Math.min(sprite.runStarts[run + 1], end);
                    if (to > from) {
                        width += measureText(text, from, to - from, to >= end, from == 0, sprite.images[sprite.runFonts[run]]);
                        from = to;
                    }
                }
            }
            sprite.colors[0] = (short) width;
        }
        CodeUtil.invalidate(sprite);
    }

    public static void setFrame(int frame, Sprite sprite) {
        if (sprite.frameIndex != frame) {
            sprite.frameIndex = frame;
            CodeUtil.invalidate(sprite);
        }
    }

    public static void setColor(short[] rgb, Sprite sprite) {
        short[] colors = sprite.colors;
        colors[0] = rgb[0];
        colors[1] = rgb[1];
        colors[2] = rgb[2];
        CodeUtil.invalidate(sprite);
    }

    public static GameState getLibrary() {
        return ((GameScreen) CodeUtil.context.frame).library;
    }

    public static boolean isLoaded(ClassRef ref) {
        return isFinishedFrame(ref.table);
    }

    public static void bindHandler(ButtonLink link) {
        link.state = 2;
    }

    /**
     * Sets a stage soft key: label is the label index (-1 shows none), command the event the key
     * sends (-1, the confirm, as with label 4); only (-1, -1) turns the key off.
     */
    public static void setValue(int label, int command, ButtonPanel key) {
        key.style = (byte) label;
        key.id = (short) command;
        key.enabled = label != -1 || command != -1;
    }

    public static void openChunk(int chunk, ResourceReader reader) {
        reader.stream = System.out.getClass().getResourceAsStream(toJavaString(reader.path) + chunk);
        reader.position = 0;
    }

    /**
     * The object a loaded frame exports at index.
     */
    public static Object getResource(int index, SpriteFrame frame) {
        return frame.slots[index];
    }

    public static TableState getSoundSystem() {
        if (CodeUtil.context.soundSystem == null) {
            new TableState();
        }
        return CodeUtil.context.soundSystem;
    }

    public static void applySettings(TableState system) {
        synchronized (system) {
            SoundClip[] clips = system.channels.clips;
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] != null && clips[i].player != null) {
                    VolumeControl control = (VolumeControl) clips[i].player.getControl("VolumeControl");
                    if (control != null) {
                        control.setMute(system.muted);
                    }
                }
            }
        }
    }

    public static void trimBytes(ByteString text) {
        byte[] bytes = text.bytes;
        int end = lengthOfZeroTerminated(bytes);
        int start = 0;
        while (start < end && (bytes[start] & 0xff) <= 32) {
            start++;
        }
        while (end > start && (bytes[end - 1] & 0xff) <= 32) {
            end--;
        }
        System.arraycopy(bytes, start, bytes, 0, end - start);
        bytes[end - start] = 0;
    }

    public static boolean contains(InputHandler child, ActorGroup group) {
        return group.children.indexOf(child) >= 0;
    }

    public static void readBytes(final byte[] target, final int offset, final int length, final ResourceReader resourceReader) {
        for (int i = 0; i < length; ++i) {
            target[offset + i] = readByte(resourceReader);
        }
    }

    public static void exit() {
        try {
            CodeUtil.midlet.destroyApp(true);
        } catch (Exception e) {
        }
        CodeUtil.midlet.notifyDestroyed();
    }

    public static void attachFrame(SpriteFrame frame) {
        // The frame's entry in the library starts at the offset of its group.
        SpriteSpec library = frame.texture;
        ensureLoaded(library);
        frame.anchor = library.bounds;
        seekStream(library.indices[frame.flags], library.bounds);
    }

    public static boolean loadFrame(SpriteFrame frame) {
        // A frame waits until every frame it depends on has finished.
        for (int i = 0; i < frame.childCount; i++) {
            if (!isFinishedFrame(frame.children[i])) {
                return false;
            }
        }
        // The entry starts with the number of value slots it fills (nested values included), then
        // the number of values it exports, which follow as typed values.
        frame.values = new Object[readPackedShort(frame)];
        frame.top = 0;
        int count = readPackedShort(frame);
        frame.slots = new Object[count];
        for (int i = 0; i < count; i++) {
            frame.slots[i] = readValue((byte) 0, true, frame);
        }
        frame.mode = 6;
        return true;
    }

    public static short bytesToShort(final byte[] array, final int offset) {
        return (short) ((array[offset] & 0xFF) << 8 | (array[offset + 1] & 0xFF));
    }

    /**
     * Sets a text sprite's alignment (0 start, 1 centre, 2 end); only a change invalidates it.
     */
    public static void setAlignment(int align, Sprite sprite) {
        if (sprite.state != align) {
            sprite.state = (byte) align;
            CodeUtil.invalidate(sprite);
        }
    }

    /**
     * Index of pattern in text at or after from, or -1.
     */
    public static int indexOf(ByteString pattern, int from, ByteString text) {
        return indexOfBytes(text.bytes, pattern.bytes, from);
    }

    /**
     * The linked (kind 32) screen for the pair, put on the builder's overlay layer below the
     * elements it builds. It replaces the one open: one linked view stands at a time.
     */
    public static SplitScreen createLinked(short id, short type, ActionBuilder builder) {
        closeLinked(((GameScreen) CodeUtil.context.frame).elementPool);
        SplitScreen screen = (SplitScreen) createElement(32, 0, id, type, ((GameScreen) CodeUtil.context.frame).elementPool);
        attach(builder.overlay, screen);
        return screen;
    }

    /**
     * Closes the open linked (kind 32) screen, if there is one.
     */
    public static void closeLinked(ItemPool pool) {
        Element view = findEntry(32, pool);
        if (view != null) {
            view.close();
        }
    }

    /**
     * The code stored under (a, b), or -1 when there is none.
     */
    public static short getCode(short a, short b, CodeUtil store) {
        LinkNode node = findEntry((a << 16) + b, false, store.codes);
        if (node == null) {
            return -1;
        }
        return node.code;
    }

    /**
     * Returns cell sprite number index of the panel's model. Children 0 and 1 are the arrows, so cells
     * start at child 2.
     */
    public static Sprite entryAt(int index, LevelPanel panel) {
        return (Sprite) getChildAt(index + 2, panel.model);
    }

    /**
     * A closed element (state 4) is off screen but keeps what it loaded, so the pool may revive
     * or drop it.
     */
    public static boolean isDisposable(Element element) {
        return element.lifecycle == 4;
    }

    /**
     * Moves the element at index behind the other pooled elements, shifting the later ones down,
     * so eviction reaches the least recently used first. Returns the element's new index.
     */
    public static int promote(int index, ItemPool pool) {
        Element element = pool.slots[index];
        int last = index;
        while (last < pool.capacity - 1 && pool.slots[last + 1] != null) {
            pool.slots[last] = pool.slots[last + 1];
            last++;
        }
        pool.slots[last] = element;
        return last;
    }

    /**
     * Closes the gaps left by dropped elements, keeping the order of the rest.
     */
    public static void compact(ItemPool pool) {
        int next = 0;
        for (int i = 0; i < pool.capacity; i++) {
            if (pool.slots[i] != null) {
                Element element = pool.slots[i];
                pool.slots[i] = null;
                pool.slots[next++] = element;
            }
        }
    }

    /**
     * Detaches the pawn's item sprites and drops both arrays.
     */
    public static void clearItems(Pawn pawn) {
        for (int i = 0; i < pawn.itemsA.length; i++) {
            if (pawn.itemsA[i] != null) {
                CodeUtil.attach((ContainerSprite) null, pawn.itemsA[i]);
                pawn.itemsA[i] = null;
            }
        }
        for (int i = 0; i < pawn.itemsB.length; i++) {
            if (pawn.itemsB[i] != null) {
                CodeUtil.attach((ContainerSprite) null, pawn.itemsB[i]);
                pawn.itemsB[i] = null;
            }
        }
        pawn.itemsA = null;
        pawn.itemsB = null;
    }

    /**
     * The glyph code a text byte is drawn with; 0 means nothing is drawn. A soft hyphen shows as
     * '-' only when it ends the run, and line breaks and the -1 filler have no glyph.
     */
    public static byte glyphCode(byte b, boolean last) {
        if (b == (byte) 0xad) {
            return last ? (byte) '-' : 0;
        }
        if (b == 10 || b == 13 || b == -1) {
            return 0;
        }
        return b;
    }

    /**
     * The glyph record of a code, through the index [min, span, record...]. 255 means the font has
     * no glyph for it.
     */
    public static int glyphIndex(byte code, LookupTable table) {
        short[] index = table.index;
        int slot = (code & 0xff) - index[0];
        if (slot < 0 || slot >= index[1]) {
            return 255;
        }
        short record = index[slot + 2];
        return record < 0 ? 255 : record;
    }

    /**
     * Draws glyph record idx of the sheet with its top-left at (x, y) and returns x advanced by
     * the glyph's width (record field 6). The first glyph of a run drops its left bearing (field
     * 4), so the run starts flush at x.
     */
    public static short drawGlyph(ImageResource sheet, Camera camera, int idx, short x, short y, boolean first) {
        short bearing = sheet.frames[(idx << 3) + 4];
        if (first) {
            x -= bearing;
        }
        drawFrame(idx, camera, x, y, (short) 0, (short) 0, false, false, false, false, sheet);
        return (short) (x + sheet.frames[(idx << 3) + 6]);
    }

    /**
     * Width of one character: its advance (field 6), less its left bearing when it opens the run,
     * and only up to the right edge of its ink (bearing + width) when it ends the run.
     */
    public static int charWidth(ImageResource sheet, byte b, boolean isFirst, boolean isLast, boolean bold, LookupTable font) {
        byte code = glyphCode(b, isLast);
        if (code == 0) {
            return 0;
        }
        int idx = glyphIndex(code, font);
        if (idx == 255) {
            return 0;
        }
        short[] records = sheet.frames;
        int p = idx << 3;
        int left = isFirst ? records[p + 4] : 0;
        int right = isLast ? records[p + 4] + records[p + 2] : records[p + 6];
        return right - left;
    }

    /**
     * Distance from the top of a line to the baseline: line height (header 1) less descent
     * (header 2).
     */
    public static int baselineOf(LookupTable table) {
        return table.header[1] - table.header[2];
    }

    public static short absoluteY(Drawable node) {
        ContainerSprite parent = node.parent;
        // The vertical twin of absoluteX: offsets up the chain, less each parent's scroll.
        return parent == null ? node.posY : (short) ((absoluteY(parent) + node.posY) - parent.offsetY);
    }

    public static void addRecipe(int id, int[] keys, int count, int loop, FrameInfo recipe) {
        // A recipe is a key sequence with an action id (its place in GameScreen.recipes; 26, the
        // constructor's value, is none). index keeps the mode that resetFrameInfo and the others
        // switch on.
        recipe.actionId = id;
        recipe.keys = keys;
        recipe.keyCount = count;
        recipe.loop = loop != 0;
        recipe.matchedCount = 0;
    }

    /**
     * Matches a typed key against every key sequence: a key that continues a sequence advances it,
     * any other starts it again (counting the key when it begins the sequence). A completed sequence
     * turns its entry on (enableSprite), which its readers test and resetFrameInfo clears.
     */
    public static void matchRecipes(int key) {
        FrameInfo[] recipes = getRecipes();
        for (int i = 0; i < recipes.length; i++) {
            FrameInfo recipe = recipes[i];
            if (recipe == null) {
                continue;
            }
            if (recipe.keys[recipe.matchedCount] != key) {
                recipe.matchedCount = 0;
            }
            if (recipe.keys[recipe.matchedCount] == key && ++recipe.matchedCount == recipe.keyCount) {
                recipe.matchedCount = 0;
                enableSprite(recipe);
            }
        }
    }

    public static boolean checkStarted() {
        // Play needs the portrait layout; a landscape display blocks it.
        GameView view = CodeUtil.view;
        return view == null || view.getWidth() < view.getHeight();
    }

    public static void setLanguage(int languageIndex) {
        CodeUtil.language = (byte) languageIndex;
    }

    public static void setActive(boolean immediate, GameState context) {
        context.dirty = immediate;
    }

    public static String getProperty(String name) {
        return toJavaString(readAppProperty(toByteString(name)));
    }

    public static void applyMode(int mode, ConfigState config) {
        config.mode = mode;
    }

    public static BaseStage getStage(RecordBuffer stack) {
        return stack.count > 0 ? stack.records[stack.count - 1] : null;
    }

    public static boolean isViewReady(ResourceRef view) {
        return getStage(view.resource) != null;
    }

    /**
     * Puts a stopped scroll box back at its start.
     */
    public static void deactivate(ButtonPanel panel) {
        panel.scrollIndex = 0;
        panel.scrollDelta = 0;
        panel.offsetX = 0;
        panel.offsetY = 0;
        CodeUtil.invalidate(panel);
    }

    /**
     * Takes a choice panel off the ticker and drops its slots, host and pending hold.
     */
    public static void releaseSelection(SelectionPanel panel) {
        CodeUtil.detach(panel);
        panel.holdTicks = -1;
        panel.activeSide = -1;
        panel.firstSlot = null;
        panel.secondSlot = null;
        panel.host = null;
        panel.ownerScene = null;
    }

    /**
     * Switches touch input on or off through the touch slot's active flag.
     */
    public static void setInputEnabled(boolean enabled) {
        CodeUtil.getSaveSlot().inputEnabled = enabled;
    }

    public static void setPlaying(boolean playing, SoundClip clip) {
        synchronized (CodeUtil.getSoundSystem()) {
            clip.playing = playing;
        }
    }

    /**
     * Stops the clip's player; a player that fails to stop is left as it is.
     */
    public static void stopClip(SoundClip clip) {
        synchronized (CodeUtil.getSoundSystem()) {
            if (clip.player != null) {
                try {
                    clip.player.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Frees the channel the clip holds, if any.
     */
    public static void detachClip(SoundClip clip, CardHand table) {
        synchronized (table) {
            for (int i = 0; i < table.clips.length; i++) {
                if (table.clips[i] == clip) {
                    table.clips[i] = null;
                    table.stamps[i] = 0;
                }
            }
        }
    }

    public static void setUpdated(boolean updated, GameState world) {
        world.dirty = updated;
    }

    /**
     * Bits 16 to 18 of the flags are the MIDP transform (0 none, 1 vertical flip, 2 mirror, 3
     * half turn, 4 to 7 the four that swap the axes), so 1, 3, 5 and 7 run the source y backwards.
     */
    public static boolean isVerticalFlip(int flags) {
        return (flags & 0x10000) != 0;
    }

    /**
     * Draws the source region at (sx, sy) of the texture to the screen rectangle at (x, y). w and
     * h are the size on screen, so a transform that swaps the axes reads an h by w region.
     */
    public static void drawRegion(ImageResource tex, short x, short y, int sx, int sy, short w, short h, int flags, Camera cam) {
        int transform = flags >> 16 & 7;
        boolean swap = transform >= 4;
        cam.graphics.drawRegion(tex.image, sx, sy, swap ? h : w, swap ? w : h, transform, x, y,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Draws a region of a stretched frame: with flag 0x80000 the region repeats across the sprite's
     * width (spriteWidth), with 0x100000 down its height (spriteHeight), from its offset in the frame.
     */
    public static void repeatRegion(ImageResource tex, short offsetX, short offsetY, short srcX, short srcY,
            short width, short height, short x, short y, short spriteWidth, short spriteHeight, int flags, Camera cam) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int spanW = (flags & 0x80000) != 0 ? spriteWidth : width;
        int spanH = (flags & 0x100000) != 0 ? spriteHeight : height;
        for (int dy = 0; dy < spanH; dy += height) {
            for (int dx = 0; dx < spanW; dx += width) {
                draw(tex, (short) (x + offsetX + dx), (short) (y + offsetY + dy), srcX, srcY, (short) Math.min(width, spanW - dx),
                        (short) Math.min(height, spanH - dy), flags, cam);
            }
        }
    }

    /**
     * Sets the bounds from a {x, y, width, height} rectangle.
     */
    public static void setBounds(short[] rect, Drawable node) {
        setBounds(rect[0], rect[1], rect[2], rect[3], node);
    }

    /**
     * A stage that finished entering while another waited: the finished one starts leaving and
     * the waiting one becomes the active stage, which runs once the leaving one is released.
     */
    public static void pushQueue(BaseStage next, BaseStage finished, ScriptedBehavior runner) {
        runner.pendingTask = finished;
        runner.activeTask = next;
    }

    /**
     * True while the stage runner has a stage entering, leaving or waiting.
     */
    public static boolean isRunnerBusy(ScriptedBehavior runner) {
        return runner.activeTask != null || runner.pendingTask != null || runner.queuedTask != null;
    }

    /**
     * True when the stage is the top of the stage stack.
     */
    public static boolean isTopStage(BaseStage stage) {
        return getStage(((GameScreen) CodeUtil.context.frame).view.resource) == stage;
    }

    public static void ensureLines(DataBuffer buffer, int lines) {
        int needed = lines * 3;
        if (buffer.values == null || buffer.values.length < needed) {
            int size = buffer.capacity;
            while (size < needed) {
                size <<= 1;
            }
            int[] grown = new int[size];
            if (buffer.values != null) {
                System.arraycopy(buffer.values, 0, grown, 0, buffer.values.length);
            }
            buffer.values = grown;
            buffer.capacity = size;
        }
    }

    public static int lineStart(DataBuffer buffer, int line) {
        return buffer.values[line * 3];
    }

    public static String decodeKey(String key) {
        return key;
    }

    /**
     * Stores value at index, growing the list as needed; the length covers the highest index
     * written.
     */
    public static void putChar(short index, short value, ShortBuffer list)
    {
        ensureCapacity(index + 1, list);
        list.samples[index] = value;
        if(list.length <= index)
        {
            list.length = index + 1;
        }
    }

    private static LinkNode bucketHead(int bucket, SlotTable table)
    {
        return (LinkNode)table.slots.elementAt(bucket);
    }

    public static void addEntry(CacheEntry entry, GameState state) {
        state.listeners.addElement(entry);
    }

    /**
     * The index of the list item whose id is id, or -1.
     */
    public static int indexOf(ButtonPanel panel, int id) {
        for (int i = 0; i < panel.count; i++) {
            if (((ButtonPanel) panel.items[i]).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Restarts a group from elapsed 0 and puts it back on the ticker. A negative scale then plays
     * it backwards, since paths wrap negative times.
     */
    public static void rewind(ActorGroup group) {
        group.elapsed = 0;
        CodeUtil.notifyChange(group);
    }

    /**
     * The button list a frame exports at index; index -1 takes the first one.
     */
    public static ButtonPanel getButtonList(int index, SpriteFrame frame) {
        if (index >= 0) {
            return (ButtonPanel) frame.slots[index];
        }
        for (int i = 0; i < frame.slots.length; i++) {
            if (frame.slots[i] instanceof ButtonPanel) {
                return (ButtonPanel) frame.slots[i];
            }
        }
        return null;
    }

    /**
     * Moves a list's pending cursor to index; with commit the cursor itself moves too, otherwise
     * moveCursor takes it over on the next step.
     */
    public static void setSelection(int index, boolean commit, ButtonPanel panel) {
        panel.pending = index;
        if (commit) {
            panel.cursor = index;
        }
        CodeUtil.invalidate(panel);
    }

    /**
     * True when no pooled element is left to load: each one is shown (state 2 or 3) or closed.
     */
    public static boolean isIdle(ItemPool pool) {
        for (int i = 0; i < pool.capacity; i++) {
            Element element = pool.slots[i];
            if (element != null && !isActiveTask(element) && !isDisposable(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the script's game link off the ticker while the stage is paused; restoreLink puts it
     * back.
     */
    public static void detachRenderer(ObjectState state) {
        if (state.link != null) {
            detach(state.link);
        }
    }

    public static void restoreLink(ButtonLink link) {
        notifyChange(link);
    }

    /**
     * Turns line wrapping of a text sprite on or off; only a change invalidates it.
     */
    public static void setMultiline(boolean wrap, Sprite sprite) {
        if (sprite.flipY != wrap) {
            sprite.flipY = wrap;
            CodeUtil.invalidate(sprite);
        }
    }

	/**
	 * Grows text so it can hold length bytes and a terminator; the bytes already held are kept.
	 */
	public static void ensureCapacity(int length, ByteString text)
	{
		if(text.bytes.length > length)
			return;
		byte grown[] = new byte[length + 1];
		System.arraycopy(text.bytes, 0, grown, 0, text.bytes.length);
		text.bytes = grown;
	}

	/**
	 * The node a state holds for a resource id; ids keep the slot in their low 15 bits.
	 */
	public static ClassRef findNode(int id, GameState state)
	{
		return state.sprites[id & 0x7fff];
	}

    /**
     * True while the handler is on the current screen's ticker.
     */
    public static boolean isRunning(InputHandler handler) {
        return handler != null && contains(handler, CodeUtil.context.frame.ticker);
    }

    /**
     * Blanks the rows of the clip before it types out its next page.
     */
    public static void rewind(ClipSource clip) {
        for (int i = 0; i < clip.rowCount; i++) {
            setText(new ByteString(""), clip.rowSprites[i]);
        }
    }

    /**
     * Gives the clip its text and box width; the first indentCount rows of each page take the
     * indent that layoutRows is given. The text is laid out by layoutRows.
     */
    public static void setCursorText(ByteString text, short width, int indentCount, ClipSource clip) {
        assignText(text, clip.text);
        clip.boxWidth = width;
        clip.indentCount = indentCount;
        clip.page = 0;
        clip.lastPage = 0;
    }

    /**
     * 1 when the selector's new state (lastState) lies above the one it showed before (selected),
     * -1 when below, 0 when there is no earlier state or it is the same.
     */
    public static int compareState(LevelPanel panel) {
        if (panel.selected == -1 || panel.selected == panel.lastState) {
            return 0;
        }
        return panel.lastState > panel.selected ? 1 : -1;
    }

    /**
     * The time the cell track of a selector mode lasts: the last key time of the track that
     * applyMode gives that mode (uiFrames entries 30 to 32, as LevelPanel.frameData).
     */
    public static int cellTrackDuration(byte mode) {
        int index = 0;
        if (mode == 1) {
            index = 1;
        } else if (mode == 3 || mode == 4) {
            index = 2;
        }
        short[] track = (short[]) getResource(30 + index, CodeUtil.uiFrames);
        return track[8 + track[0] - 1] << track[4];
    }

    /**
     * Height of a frame of an image: entry 7 of the frame's eight in the frame table.
     */
    public static short frameHeight(int index, ImageResource image) {
        return image.frames[(index << 3) + 7];
    }

    /**
     * Sets key index of a track made by createBuffer: its time, shifted by the track's time shift,
     * and its track[1] values.
     */
    public static void setKeyframe(int index, int time, int[] values, short[] track) {
        track[8 + index] = (short) (time >> track[4]);
        int count = track[1];
        for (int i = 0; i < count; i++) {
            track[8 + track[0] + index * count + i] = (short) values[i];
        }
    }

    /**
     * Child index of the portrait sprite that shows the part stored under key (4005 + 2 * slot).
     * Slots 4 to 7 and 9 to 12 share their children with the slots before them.
     */
    public static short codeIndex(short key) {
        int slot = (key - 4005) >> 1;
        if (slot > 12) {
            return (short) (slot - 8);
        }
        if (slot > 3) {
            return (short) (slot - 4);
        }
        return (short) slot;
    }

    /**
     * Removes one count from the buffer, moving the later ones down.
     */
    public static void clearEntry(int index, ShortBuffer buffer) {
        System.arraycopy(buffer.samples, index + 1, buffer.samples, index, buffer.length - index - 1);
        buffer.length--;
    }

    /**
     * Releases the two cells of a split screen.
     */
    public static void releaseCellLinks(SplitScreen screen) {
        if (screen.topCell != null) {
            releaseCell(screen.topCell);
            screen.topCell.pool = null;
            screen.topCell = null;
        }
        if (screen.bottomCell != null) {
            releaseCell(screen.bottomCell);
            screen.bottomCell.pool = null;
            screen.bottomCell = null;
        }
    }

    /**
     * Shows the entered text on the entry's text sprite.
     */
    public static void refreshPlayer(PlayerCharacter entry) {
        setText(entry.enteredText, entry.textSprite);
    }

    /**
     * Sets upper case for the next characters of the entry.
     */
    public static void setToggle(boolean upper, PlayerCharacter entry) {
        entry.upperCase = upper;
    }

    /**
     * Inserts one byte at index, moving the rest of the text (and its terminator) up by one.
     */
    public static void insertByte(int index, byte value, ByteString text) {
        int length = lengthOfZeroTerminated(text.bytes);
        ensureByteCapacity(length + 1, text);
        for (int i = length + 1; i > index; i--) {
            text.bytes[i] = text.bytes[i - 1];
        }
        text.bytes[index] = value;
    }

    /**
     * Turns a key table entry on again; resetFrameInfo turns it off.
     */
    public static void enableSprite(FrameInfo frame) {
        frame.active = true;
    }

	/**
	 * Sizes, counts and offsets of a table pack are big-endian ints.
	 */
	private static int readSize(ShuffleTable table)
	{
		return readInt(table.loader);
	}

	/**
	 * Reads length bytes of the pack into buffer and returns how many were read.
	 */
	private static int readTableBytes(byte buffer[], int length, ShuffleTable table)
	{
		readBytes(buffer, 0, length, table.loader);
		return length;
	}

    /**
     * Makes sprite a text sprite under parent with the given font, alignment (0 start, 1 centre,
     * 2 end), width and height. wrap breaks the text into lines at the width; a height below 0
     * takes the height of the lines.
     */
    public static void initSprite(Sprite sprite, ByteString text, ImageResource font, ContainerSprite parent, boolean wrap, byte align, short width, short height) {
        attach(parent, sprite);
        sprite.flipY = wrap;
        setBounds(sprite.posX, sprite.posY, width, height < 0 ? 0 : height, sprite);
        setImage(font, sprite);
        sprite.state = align;
        setText(text, sprite);
        if (height < 0) {
            setSize(width, (short) (sprite.count * heightOf(font)), sprite);
        }
    }

    public static void setAllEnabled(boolean enabled, ButtonPanel panel) {
        for (int i = 0; i < panel.count; i++) {
            panel.items[i].enabled = enabled;
        }
    }

    /**
     * The height the items of a panel screen's frame need, stacked.
     */
    public static int measureHeight(PanelScreen screen) {
        ButtonPanel frame = screen.frame;
        int height = 0;
        for (int i = 0; i < frame.count; i++) {
            height += frame.items[i].height;
        }
        return height;
    }

    /**
     * Ends a held press on a choice panel, so no more repeats are sent.
     */
    public static void dismiss(SelectionPanel panel) {
        panel.holdTicks = -1;
        panel.activeSide = -1;
    }

    /**
     * Shows slot index of a tray at rest (its idle image) or pressed.
     */
    public static void showSlot(short index, boolean up, Pawn tray) {
        setImage(up ? tray.spriteA : tray.spriteB, (Sprite) getChildAt(index + 1, tray));
    }

    /**
     * A scene is idle while it is neither opening, open nor closing.
     */
    public static boolean isOverlayDone(BaseScene scene) {
        return scene.openState != 1 && scene.openState != 2 && scene.openState != 3;
    }

    /**
     * A scene is ready once it has opened and takes commands.
     */
    public static boolean isOverlayReady(BaseScene scene) {
        return scene.openState == 2;
    }

    /**
     * Shows the letter an item stands for in place of its "?" mask.
     */
    public static void flashItem(ShopItemSprite item) {
        CodeUtil.setText(singleByte(item.letter), item);
    }

    /**
     * Index of b in text at or after from, before the terminator, or -1.
     */
    public static int indexOfByte(byte b, int from, ByteString text) {
        int length = lengthOfZeroTerminated(text.bytes);
        for (int i = from; i < length; i++) {
            if (text.bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks every slot of a tray as taken, so no key picks one until the tray is cleared.
     */
    public static void lockSlots(Pawn tray) {
        for (int i = 0; i < 9; i++) {
            tray.enabled2[i] = true;
        }
    }

    /**
     * Empties the nine slots of a tray and shows each one free and at rest.
     */
    public static void clearSlots(Pawn tray) {
        for (int i = 0; i < 9; i++) {
            while (countItems(tray.slots[i]) > 0) {
                CodeUtil.attach((ContainerSprite) null, getChildAt(0, tray.slots[i]));
            }
            tray.enabled2[i] = false;
            showSlot((short) i, true, tray);
        }
        tray.selected = -1;
    }

    /**
     * Ends a tile's run early: it turns to frame 17 and hides, as after a finished run.
     */
    public static void fadeOut(Pawn tile) {
        tile.active = true;
        tile.idleTimer = 0;
        if (!contains(tile, CodeUtil.context.frame.ticker)) {
            notifyChange(tile);
        }
    }

    /**
     * Deals a tile that shows at once: tier cards, shape and icon as a dealt tile, with no delay
     * and no run, so its first tick shows the result.
     */
    public static void setupCard(int tier, short shape, short icon, Pawn card) {
        card.tickCounter = tier;
        card.selected = shape;
        card.slot = icon;
        card.level = 0;
        card.limit = 0;
        card.remaining = 0;
        card.active = false;
        notifyChange(card);
    }

    /**
     * Sends the card's marker back to the start over 750 ms, showing iconA until the card settles.
     */
    public static void resetTally(Pawn card) {
        card.idleTimer = 0;
        card.selected = 3;
        setImage(card.iconA, card.target);
        int[] point = new int[2];
        int x = card.target.posX;
        point[0] = x;
        point[1] = 0;
        setKeyframe(0, 0, point, card.frames);
        point[0] = x / 2;
        setKeyframe(1, 250, point, card.frames);
        point[0] = x / 4;
        setKeyframe(2, 500, point, card.frames);
        point[0] = 0;
        setKeyframe(3, 750, point, card.frames);
        setKeyframe(4, 750, point, card.frames);
        clearGroup(card.state);
        addChildAt(card.animation, 750, card.state);
        card.state.elapsed = 0;
        if (!contains(card.state, CodeUtil.context.frame.ticker)) {
            notifyChange(card.state);
        }
        notifyChange(card);
    }

    /**
     * Gives a text sprite its fonts: font 0 for plain text, the others for marked runs.
     */
    public static void setImages(ImageResource[] fonts, short count, Sprite sprite) {
        ImageResource[] images = new ImageResource[count];
        for (int i = 0; i < count; i++) {
            images[i] = fonts[i];
        }
        sprite.images = images;
        sprite.font = images[0];
        CodeUtil.invalidate(sprite);
    }

    public static ImageResource createImage(byte[] pixels, byte[] palette, short width, short height, int key) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int index = (pixels[i] & 0xFF) * 3;
            int color = (palette[index] & 0xFF) << 16 | (palette[index + 1] & 0xFF) << 8 | (palette[index + 2] & 0xFF);
            // The key colour is transparent; every other colour is opaque.
            rgb[i] = color == key ? 0 : 0xFF000000 | color;
        }
        ImageResource image = new ImageResource(1);
        image.image = Image.createRGBImage(rgb, width, height, true);
        image.imageWidth = width;
        image.imageHeight = height;
        return image;
    }

    public static int packColor(int red, int green, int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    public static void deriveImage(ImageResource source, byte[] palette, ImageResource image) {
        // The source keeps its rebuilt PNG bytes; a copy gets the new palette, so the source
        // image is left as it was.
        byte[] data = new byte[source.rawBytes.length];
        System.arraycopy(source.rawBytes, 0, data, 0, data.length);
        loadImage(data, palette, image);
    }

    /**
     * The episode entry whose slotIndex is id, or null.
     */
    public static CacheEntry getEntry(int id, GameState state) {
        for (int i = 0; i < state.listeners.size(); i++) {
            CacheEntry entry = (CacheEntry) state.listeners.elementAt(i);
            if (entry.slotIndex == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Shows a button pressed or released: child 0 is its normal look and child 1 its pressed
     * look, as layoutItem builds them. A button without both looks is left as it is.
     */
    public static void showPanel(boolean pressed, ButtonPanel button) {
        if (CodeUtil.countItems(button) >= 2) {
            CodeUtil.setActive(!pressed, CodeUtil.getChildAt(0, button));
            CodeUtil.setActive(pressed, CodeUtil.getChildAt(1, button));
        }
    }

    public static ByteString lookupText(short a, short b, CodeUtil store) {
        LinkNode node = findEntry((a << 16) + b, false, store.texts);
        if (node == null) {
            return null;
        }
        return node.data;
    }

    public static void putText(short a, short b, ByteString text, CodeUtil store) {
        assignText(text, findEntry((a << 16) + b, true, store.texts).data);
    }

    public static void storeCode(int key, short code, SlotTable table) {
        findEntry(key, true, table).code = code;
    }

    /**
     * Gives a frame sprite the frame table it draws its frames from.
     */
    public static void setOverlay(ImageResource frames, Sprite sprite) {
        if (sprite.frameSheet != frames) {
            sprite.frameSheet = frames;
            CodeUtil.invalidate(sprite);
        }
    }

    /**
     * Pushes a value on the state's cell stack; flags is the stack depth (dispatchToState 0/1).
     */
    public static void pushShort(short value, ObjectState state) {
        state.scriptStack[state.stackDepth] = value;
        state.stackDepth++;
    }

    /**
     * Skips one short value of a script header.
     */
    public static void skipValue(ResourceReader reader) {
        readShort(reader);
    }

    /**
     * The size a save of the queue takes: header mark and version, then per entry its flag and
     * its whole buffer.
     */
    public static int getBufferSize(IndexQueue queue) {
        int size = 8;
        for (int i = 0; i < queue.capacity; i++) {
            size += 4 + queue.entries[i].capacity;
        }
        return size;
    }

    public static void writeInt(int value, ResourceReader writer) {
        writeShortPair((short) (value >> 16), writer);
        writeShortPair((short) value, writer);
    }

    public static void writeBytes(byte[] source, int offset, int length, ResourceReader writer) {
        for (int i = 0; i < length; i++) {
            writeByte(source[offset + i], writer);
        }
    }

    public static String storeName(ByteString name) {
        return toJavaString(name);
    }

    /**
     * Music is the clip that loops.
     */
    public static boolean isMusic(SoundClip clip) {
        return clip.looping;
    }

    /**
     * The index of the cell with this key in a shared (type 2) pool, or -1.
     */
    public static int indexOfRef(int key, ObjectPool pool) {
        for (int i = 0; i < pool.items.size(); i++) {
            if (((Cell) pool.items.elementAt(i)).key == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the selection from one parent chain to another. depth is the new chain's length minus
     * the old one's: the deeper chain is walked up first, then both together until they meet, the
     * old nodes losing the selection and the new ones gaining it.
     */
    public static void changeFocus(Drawable from, Drawable to, int depth) {
        while (depth < 0) {
            from.onSelect(false);
            from = from.parent;
            depth++;
        }
        while (depth > 0) {
            to.onSelect(true);
            to = to.parent;
            depth--;
        }
        while (from != to) {
            from.onSelect(false);
            to.onSelect(true);
            from = from.parent;
            to = to.parent;
        }
    }

    public static void stretchBoth(Sprite sprite) {
        sprite.flipX = true;
        sprite.flipY = true;
    }

    public static short scrollOffset(ButtonPanel panel) {
        return panel.vertical ? panel.viewport.offsetY : panel.viewport.offsetX;
    }

    public static void scrollBy(ButtonPanel panel, short delta) {
        if (panel.vertical) {
            moveBy((short) 0, delta, panel.viewport);
        } else {
            moveBy(delta, (short) 0, panel.viewport);
        }
    }

    public static short contentHeight(ButtonPanel panel) {
        // The content extends to the lowest bottom edge among the viewport's children.
        int bottom = 0;
        for (Drawable child = panel.viewport.firstChild; child != null; child = child.owner) {
            if (child.posY + child.height > bottom) {
                bottom = child.posY + child.height;
            }
        }
        return (short) bottom;
    }

    public static short contentWidth(ButtonPanel panel) {
        int right = 0;
        for (Drawable child = panel.viewport.firstChild; child != null; child = child.owner) {
            if (child.posX + child.width > right) {
                right = child.posX + child.width;
            }
        }
        return (short) right;
    }

    public static void scrollIntoView(Drawable drawable, boolean forward, ContainerSprite container) {
        short[] delta = new short[2];
        getScrollDelta(delta, drawable, forward, container);
        moveBy(delta[0], delta[1], container);
    }

    /**
     * Sets a path's direction as readPathHeader does: non-zero plays forward. Progress restarts
     * only when the direction changes.
     */
    public static void setDirection(int direction, PathSmoother path) {
        boolean forward = direction != 0;
        if (forward != (path.state == 0)) {
            path.state = (byte) (!forward ? 1 : 0);
            path.started = 0;
        }
    }

    public static void setAutoSize(boolean autoSize, Sprite sprite) {
        if (sprite.autoSize != autoSize) {
            sprite.autoSize = autoSize;
            CodeUtil.invalidate(sprite);
        }
    }

    /**
     * True when the slot image (child index + 1) does not show its rest image (restImage), that is,
     * the slot is pressed.
     */
    public static boolean isSlotPressed(short index, Building building) {
        return ((Sprite) CodeUtil.getChildAt(index + 1, building)).image != building.restImage;
    }

    /**
     * Shows slot index of a building's grid at rest (its idle image) or pressed.
     */
    public static void showSlot(short index, boolean up, Building grid) {
        setImage(up ? grid.restImage : grid.altImage, (Sprite) getChildAt(index + 1, grid));
    }

    /**
     * Marks every slot of a grid as taken, so no key picks one until the grid is cleared.
     */
    public static void closeHud(Building grid) {
        for (int i = 0; i < 9; i++) {
            grid.slotsFree[i] = true;
        }
    }

    /**
     * Empties the nine slots of a grid and shows each one free and at rest.
     */
    public static void resetHud(Building grid) {
        for (int i = 0; i < 9; i++) {
            while (countItems(grid.occupants[i]) > 0) {
                CodeUtil.attach((ContainerSprite) null, getChildAt(0, grid.occupants[i]));
            }
            grid.slotsFree[i] = false;
            showSlot((short) i, true, grid);
        }
        grid.pendingTarget = -1;
    }

    /**
     * Ends a track's run early: it turns to frame 17 and hides, as after a finished run.
     */
    public static void stopTrack(Building track) {
        track.active = true;
        track.timer = 0;
        if (!contains(track, CodeUtil.context.frame.ticker)) {
            notifyChange(track);
        }
    }

    /**
     * Deals a track that shows at once: tier cards, shape and icon as a dealt track, with no delay
     * and no run, so its first tick shows the result.
     */
    public static void configure(int tier, short shape, short icon, Building track) {
        track.progressTicks = tier;
        track.pendingTarget = shape;
        track.icon = icon;
        track.lastProgress = 0;
        track.cost = 0;
        track.progress = 0;
        track.active = false;
        notifyChange(track);
    }

    /**
     * Sends the lead's marker back to the start over 750 ms, showing baseType until it settles.
     */
    public static void resetTally(Building lead) {
        lead.timer = 0;
        lead.pendingTarget = 3;
        setImage(lead.baseType, lead.target);
        int[] point = new int[2];
        int x = lead.target.posX;
        point[0] = x;
        point[1] = 0;
        setKeyframe(0, 0, point, lead.keyframes);
        point[0] = x / 2;
        setKeyframe(1, 250, point, lead.keyframes);
        point[0] = x / 4;
        setKeyframe(2, 500, point, lead.keyframes);
        point[0] = 0;
        setKeyframe(3, 750, point, lead.keyframes);
        setKeyframe(4, 750, point, lead.keyframes);
        clearGroup(lead.queue);
        lead.queue.addChild(lead.animation);
        lead.queue.elapsed = 0;
        if (!contains(lead.queue, CodeUtil.context.frame.ticker)) {
            notifyChange(lead.queue);
        }
        notifyChange(lead);
    }

    /**
     * Takes a letter board down: it leaves its parent and its word view starts closing.
     */
    public static void hideBoard(Building board) {
        CodeUtil.attach((ContainerSprite) null, board);
        if (board.wordView != null) {
            BaseScene wordView = board.wordView;
            wordView.startClosing();
            wordView.openState = 3;
            board.wordView = null;
        }
    }

    public static boolean contains(InputHandler child, ElementGroup group) {
        return group.children.indexOf(child) >= 0;
    }

    public static void setLoop(boolean looping, ButtonPanel panel) {
        panel.looping = looping;
    }

    public static void markDirty(ButtonPanel panel) {
        panel.dirty = true;
        CodeUtil.invalidate(panel);
    }

    /**
     * Takes a building apart by kind: its parts, motion and links are dropped and it leaves its
     * parent.
     */
    public static void closeBuilding(Building building) {
        switch (building.kind) {
            case 1: {
                CodeUtil.detach(building);
                if (containsNode(building, getSaveSlot())) {
                    getSaveSlot().listeners.items.removeElement(building);
                }

                ClassRef ref = loadNode(360459, (short) 19, 0, CodeUtil.getLibrary());
                ContainerSprite target = (ContainerSprite) CodeUtil.getResource(0, ref.table);
                // Children move one at a time as child 0 until the building holds none, so the loop
                // ends only if each attach takes that child out of the building.
                while (countItems(building) > 0) {
                    CodeUtil.attach(target, getChildAt(0, building));
                }

                // The ref is released only after every child has moved into its element.
                releaseHandle(ref);
                CodeUtil.attach((ContainerSprite) null, building);
                building.occupants = null;
                building.slotsFree = null;
                break;
            }
            case 2: {
                if (building.tierMark1 != null) {
                    CodeUtil.attach((ContainerSprite) null, building.tierMark1);
                    building.tierMark1 = null;
                }
                if (building.tierMark2 != null) {
                    CodeUtil.attach((ContainerSprite) null, building.tierMark2);
                    building.tierMark2 = null;
                }
                if (building.tierMark3 != null) {
                    CodeUtil.attach((ContainerSprite) null, building.tierMark3);
                    building.tierMark3 = null;
                }
                if (building.target != null) {
                    CodeUtil.attach((ContainerSprite) null, building.target);
                    building.target = null;
                }

                // The motion is stopped before its endpoints are dropped and the change is
                // reported.
                if (building.queue != null) {
                    CodeUtil.clearGroup(building.queue);
                    if (building.animation != null) {
                        building.animation = null;
                    }
                    if (building.keyframes != null) {
                        building.keyframes = null;
                    }
                    detach(building.queue);
                    building.queue = null;
                }

                CodeUtil.attach((ContainerSprite) null, building);
                detach(building);
                break;
            }
            case 3: {
                // Children are disposed recursively first, so their parts come off before this
                // building's own.
                if (building.leftCard != null) {
                    closeBuilding(building.leftCard);
                    building.leftCard = null;
                }
                if (building.rightCard != null) {
                    closeBuilding(building.rightCard);
                    building.rightCard = null;
                }

                if (building.tierMark1 != null) {
                    CodeUtil.attach((ContainerSprite) null, building.tierMark1);
                    building.tierMark1 = null;
                }

                if (building.owner != null) {
                    CodeUtil.attach((ContainerSprite) null, building.owner);
                    // Only the holder's first child is detached.
                    if (countItems(building.owner) > 0) {
                        CodeUtil.attach((ContainerSprite) null, getChildAt(0, building.owner));
                    }
                    building.owner = null;
                }

                if (building.queue != null) {
                    CodeUtil.clearGroup(building.queue);
                    if (building.animation != null) {
                        building.animation = null;
                    }
                    if (building.keyframes != null) {
                        building.keyframes = null;
                    }
                    detach(building.queue);
                    building.queue = null;
                }

                CodeUtil.attach((ContainerSprite) null, building);
                detach(building);
                break;
            }
            case 4: {
                if (building.queue != null) {
                    CodeUtil.clearGroup(building.queue);
                    if (building.animation != null) {
                        building.animation = null;
                    }
                    if (building.keyframes != null) {
                        building.keyframes = null;
                    }
                    detach(building.queue);
                    building.queue = null;
                }

                CodeUtil.attach((ContainerSprite) null, building);
                break;
            }
            case 6: {
                // The scene is cancelled only while screen child 6 exists, but the reference is
                // dropped either way.
                if (getChildAt(6, CodeUtil.context.frame) != null && building.wordView != null) {
                    building.wordView.startClosing();
                }
                building.wordView = null;

                // Items are cleared only when both arrays and the entry are all set.
                if (building.letterItems != null && building.spareItems != null && building.order != null) {
                    clearItems(building);
                }
                if (building.label != null) {
                    building.label = null;
                }

                CodeUtil.attach((ContainerSprite) null, building);
                break;
            }
            // Kind 5 and any unlisted kind end here. Children go to element 0 of the building's own
            // spec before that spec is released.
            default: {
                ContainerSprite target = (ContainerSprite) CodeUtil.getResource(0, building.spec.table);
                while (countItems(building) > 0) {
                    CodeUtil.attach(target, getChildAt(0, building));
                }
                CodeUtil.attach((ContainerSprite) null, building);
                building.active = false;
                releaseHandle(building.spec);
                detach(building);
                break;
            }
        }
    }

    public static void clearItems(Building building) {
        for (int i = 0; i < building.letterItems.length; i++) {
            if (building.letterItems[i] != null) {
                CodeUtil.attach((ContainerSprite) null, building.letterItems[i]);
                building.letterItems[i] = null;
            }
        }
        for (int i = 0; i < building.spareItems.length; i++) {
            if (building.spareItems[i] != null) {
                CodeUtil.attach((ContainerSprite) null, building.spareItems[i]);
                building.spareItems[i] = null;
            }
        }
        building.letterItems = null;
        building.spareItems = null;
    }

    /**
     * Puts a board's letter pieces back into their tray slots as "?" and fills the free slots with
     * empty pieces.
     */
    public static void finishBoard(Building board)
    {
        Pawn tray = getStoryState().link.playScreen.tray;

        // Items that already exist are placed in the slot named by their own slotIndex. The loop
        // runs up to the length of the word.
        for (int i = 0; i < lengthOfZeroTerminated(board.order.pattern.bytes); ++i)
        {
            ShopItemSprite item = board.letterItems[i];
            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toByteString("?").bytes, placeholder);
            CodeUtil.setText(placeholder, item);
            short id = item.slotIndex;

            ContainerSprite home = tray.slots[id];
            setPosition(computeOffsets(item, id)[0], item.posY, item);
            setPosition(item.posX, computeOffsets(item, id)[1], item);
            CodeUtil.attach(home, item);
        }

        // Fill the remaining slots with empty items
        for (int i = 0; i < 9 - lengthOfZeroTerminated(board.order.pattern.bytes); ++i)
        {
            int index = -1;

            // Each pass takes the first slot with no children. This relies on addChild below
            // filling it, so the next pass finds a different one.
            for (int j = 0; j < 9; ++j)
            {
                if (countItems(tray.slots[j]) == 0)
                {
                    index = j;
                    break;
                }
            }

            short slot = (short) index;
            ShopItemSprite item = new ShopItemSprite(loadIcon(0), toByteString("X"), slot);

            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toByteString("?").bytes, placeholder);
            CodeUtil.setText(placeholder, item);

            ContainerSprite freeSlot = tray.slots[slot];
            setPosition(computeOffsets(item, slot)[0], item.posY, item);
            setPosition(item.posX, computeOffsets(item, slot)[1], item);
            CodeUtil.attach(freeSlot, item);

            board.spareItems[i] = item;
        }
    }

    /**
     * Shows stage through the stage runner: while a stage is entering, the new one waits in the
     * queue; otherwise the shown stage starts leaving and the new one starts entering.
     */
    public static void activateStage(BaseStage stage, ResourceRef ref) {
        ScriptedBehavior runner = ref.owner;
        if (runner.activeTask != null) {
            runner.queuedTask = stage;
        } else {
            if (runner.pendingTask == null && runner.lastTask != stage) {
                runner.pendingTask = runner.lastTask;
            }
            runner.activeTask = stage;
        }
        CodeUtil.notifyChange(runner);
    }

    /**
     * Takes stages off the stack until the top one has this id; id 0 empties it.
     */
    public static void popToStage(int id, RecordBuffer stack) {
        while (stack.count > 0 && CodeUtil.getStage(stack).id != id) {
            popLast(stack);
        }
    }

	public static ImageResource loadImage(ResourceReader reader, byte palette[])
	{
		short width = (short)readInt(reader);
		short height = (short)readInt(reader);
		int pixelCount = width * height;
		byte pixels[] = new byte[pixelCount];
		readBytes(pixels, 0, pixelCount, reader);
		return createImage(pixels, palette, width, height, packColor(255, 0, 255));
	}

    public static void pushQueue(BaseStage next, BaseStage finished, Sequencer runner) {
        runner.closingCommand = finished;
        runner.primaryCommand = next;
    }

    public static boolean isRunnerBusy(Sequencer runner) {
        return runner.primaryCommand != null || runner.closingCommand != null || runner.queuedCommand != null;
    }

    /**
     * States 3, 2 and 0 choose icons 2, 1 and 0; any other state uses the default frame and leaves
     * the icon as it is. icon may be null.
     */
    public static void applyFrame(Sprite sprite, short state, Sprite icon, Building grid) {
        if (state == 3) {
            if (icon != null) {
                setOwner(pickPalette(2), icon);
            }
            setFrameImage(grid.upgradeType, sprite);
        } else if (state == 2) {
            if (icon != null) {
                setOwner(pickPalette(1), icon);
            }
            setFrameImage(grid.baseType, sprite);
        } else if (state == 0) {
            if (icon != null) {
                setOwner(pickPalette(0), icon);
            }
            setFrameImage(grid.restImage, sprite);
        } else {
            setFrameImage(grid.altImage, sprite);
        }
    }

    /**
     * Selects slot slotIndex of a grid. The slot's occupant is shifted 5 px down only when
     * withBadge is set and the slot image is restImage.
     */
    public static void setSlotState(short slotIndex, short withBadge, Building grid) {
        if (!isSlotPressed(slotIndex, grid)) {
            Sprite slotImage = (Sprite) getChildAt(slotIndex + 1, grid);
            grid.pendingTarget = slotIndex;
            if (countItems(grid.occupants[slotIndex]) > 0) {
                Drawable item = getChildAt(0, grid.occupants[slotIndex]);
                if (withBadge != 0 && slotImage.image == grid.restImage) {
                    showSlot(slotIndex, false, grid);
                    setPosition(item.posX, (short) (item.posY + 5), item);
                }
                if (item instanceof ShopItemSprite) {
                    applyFrame(slotImage, withBadge, (Sprite) item, grid);
                } else {
                    applyFrame(slotImage, withBadge, null, grid);
                }
            } else if (!grid.active) {
                showSlot(slotIndex, false, grid);
            }
        }
    }

    /**
     * Deselects slot slotIndex of a grid; only an animated deselect marks the slot in slotsFree.
     */
    public static void setSlotBase(short slotIndex, short animate, Building grid) {
        if (isSlotPressed(slotIndex, grid)) {
            Sprite slotImage = (Sprite) getChildAt(slotIndex + 1, grid);
            if (countItems(grid.occupants[slotIndex]) > 0) {
                if (animate != 0) {
                    grid.slotsFree[slotIndex] = true;
                }
                Drawable item = getChildAt(0, grid.occupants[slotIndex]);
                if (animate == 0 && slotImage.image != grid.restImage) {
                    showSlot(slotIndex, true, grid);
                    moveTo(computeOffsets(item, slotIndex), item);
                }
                if (item instanceof ShopItemSprite) {
                    applyFrame(slotImage, animate, (Sprite) item, grid);
                } else {
                    applyFrame(slotImage, animate, null, grid);
                }
            } else if (!grid.active) {
                showSlot(slotIndex, true, grid);
            }
        }
    }

    /**
     * The next step of a type-1 (loader) node: its steps run in order, and step 3 wraps.
     */
    public static byte stepSingle(SpriteData node) {
        return (byte) (node.kind + 1);
    }

    /**
     * The next step of a script node is the one its last step left pending.
     */
    public static byte stepMulti(SpriteData node) {
        return (byte) node.pending;
    }

    /**
     * Drops the clip the session plays from its sound lists, so none of them is held when a list
     * is released.
     */
    public static void resetSession(GameSession session) {
        assignClip(null, session.music);
    }

    /**
     * Fills the clock again from its limit, as a game start does.
     */
    public static void resetTimer(Pawn timer) {
        timer.capacity = timer.limit;
        timer.remaining = timer.limit;
        timer.stage = 9;
        timer.level = 9;
    }

	public static int indexOf(int value, int values[])
	{
		// No table (no product codes were loaded) holds no value.
		if(values == null)
			return -1;
		for(int i = 0; i < values.length; i++)
			if(values[i] == value)
				return i;

		return -1;
	}

    /**
     * The linked (kind 32) screen for the pair, put on the order's parent group below the
     * elements it builds.
     */
    public static SplitScreen createLinked(short id, short type, UnitOrder order) {
        SplitScreen screen = (SplitScreen) createElement(32, 0, id, type, ((GameScreen) CodeUtil.context.frame).elementPool);
        attach(order.parentGroup, screen);
        return screen;
    }

	public static void replaceAt(int pos, ByteString insert, int length, ByteString text)
	{
		ByteString tail = substringBytes(pos + length, -1, text);
		text.bytes[pos] = 0;
		appendBytes(insert.bytes, text);
		appendBytes(tail.bytes, text);
	}

    /**
     * Counts down a building's minutes:tens:seconds clock, borrowing like a real clock. It never
     * goes below 0:00.
     */
    public static void secondElapsed(Building clock) {
        clock.seconds--;
        if (clock.seconds < 0) {
            // When no higher digit remains, seconds stops at 0 instead of wrapping to 9.
            if (clock.tens <= 0 && clock.minutes <= 0) {
                clock.seconds = 0;
            } else {
                clock.seconds = 9;
            }
            clock.tens--;
            if (clock.tens < 0) {
                if (clock.minutes > 0) {
                    clock.tens = 5;
                } else {
                    clock.tens = 0;
                }
                clock.minutes--;
                if (clock.minutes < 0) {
                    clock.minutes = 0;
                }
            }
        }
        CodeUtil.setText(combineStrings(clock.minutes, clock.tens, clock.seconds), clock.target);
        // On reaching 0:00 the clock is marked done, detached, and children 1 and 2 are shown.
        if (clock.seconds <= 0 && clock.tens <= 0 && clock.minutes <= 0) {
            clock.done = true;
            detach(clock);
            setActive(true, getChildAt(1, clock));
            setActive(true, getChildAt(2, clock));
            CodeUtil.setText(combineStrings(0, 0, 0), clock.target);
        }
    }

    /**
     * Gives a side card of the tally its pulse by capacity box (52 by 45) and the icon it shows.
     */
    public static void setSpriteBounds(short icon, Pawn card) {
        setSize((short) card.pulse, (short) card.capacity, card);
        card.slot = icon;
    }

    /**
     * Puts a side card of the tally at rest with its icon showing. Selection 3 freezes its run,
     * so a hop leaves it as it was.
     */
    public static void clearFlagsOf(Pawn card) {
        card.selected = 3;
        card.active = false;
        card.idleTimer = 0;
        setFrame(card.slot, card.target);
        setActive(true, card.target);
    }

    /**
     * Folds the tally's left card away on a step back: it leaves selection 3, turns to frame 17
     * and hides, as a tile does in fadeOut.
     */
    public static void activate(Pawn card) {
        card.selected = 0;
        fadeOut(card);
    }

    /**
     * Puts option index of a choice list under the list body: a button that sends event 4 when
     * touched and released, holding a colour background (child 0) and the wrapped option text
     * (child 1). layoutMenu colours, fonts and stacks the options; the value an option hands the
     * script is its index.
     */
    public static void setOption(ByteString text, int index, ItemListScreen screen) {
        ButtonPanel slot = new ButtonPanel(2);
        slot.id = 4;
        // A touch picks only a drawable that is not enabled (Drawable.pickAt).
        slot.enabled = false;
        short width = (short) (screen.getPanelWidth() - 2 * screen.getPadX());
        Sprite background = new Sprite(1);
        attach(slot, background);
        Sprite label = new Sprite(3);
        initSprite(label, text, screen.getFont(2), slot, true, (byte) 0, width, (short) -1);
        setSize(width, label.height, background);
        setSize(width, label.height, slot);
        attach(screen.bodyNode, slot);
        screen.slots[index] = slot;
        screen.slotValues[index] = (short) index;
        screen.itemCount = index + 1;
    }

    public static void activate(Building card) {
        card.pendingTarget = 0;
        stopTrack(card);
    }

    public static void clearFlagsOf(Building card) {
        card.pendingTarget = 3;
        card.active = false;
        card.timer = 0;
        setFrame(card.icon, card.target);
        setActive(true, card.target);
    }

    public static void setSpriteBounds(short icon, Building card) {
        setSize((short) card.stage, (short) card.speed, card);
        card.icon = icon;
    }

  public static void setStep(int delta, short selectionId, Building building) {
    clearGroup(building.queue);
    short startX = building.target.posX;
    int range = building.owner.width - building.target.width;
    int stepWidth = range / building.tile.steps;
    // timer stays between 0 and tile.steps. Below 0 it is clamped and the left panel takes
    // over. Reaching tile.steps wraps it to 0 and commits selectionId.
    building.timer += delta;
    if (building.timer < 0) {
      delta -= -building.timer * stepWidth;
      building.timer = 0;
      activate(building.leftCard);
      building.pendingTarget = 1;
    } else if (building.timer >= building.tile.steps) {
      building.timer = 0;
      building.active = true;
      CodeUtil.clearFlagsOf(building.leftCard);
      CodeUtil.clearFlagsOf(building.rightCard);
      CodeUtil.getStage(((GameScreen) CodeUtil.context.frame).view.resource).setResult(selectionId);
      building.pendingTarget = 2;
    } else if (delta > 0) {
      Building panel = building.rightCard;
      if (CodeUtil.contains(panel.queue, CodeUtil.context.frame.ticker))
        panel.queue.elapsed = 0; 
      CodeUtil.clearGroup(panel.queue);
      // Screen coordinates are read before the panel is moved to the stage layer, so setPosition
      // keeps it where it was on screen.
      short screenX = absoluteX(panel);
      short screenY = CodeUtil.absoluteY(panel);
      panel.owner = panel.parent;
      CodeUtil.attach(CodeUtil.getStoryState().link.playScreen, panel);
      setPosition(screenX, screenY, panel);
      int[] point = new int[2];
      point[0] = panel.posX;
      point[1] = panel.posY;
      CodeUtil.setKeyframe(0, 0, point, panel.keyframes);
      // The right panel hops: y goes 30 up, then 15 more, back 15, then home, and the last key
      // holds until 400.
      point[1] = point[1] - 30;
      CodeUtil.setKeyframe(1, 80, point, panel.keyframes);
      point[1] = point[1] - 15;
      CodeUtil.setKeyframe(2, 160, point, panel.keyframes);
      point[1] = point[1] + 15;
      CodeUtil.setKeyframe(3, 240, point, panel.keyframes);
      point[1] = panel.posY;
      CodeUtil.setKeyframe(4, 320, point, panel.keyframes);
      CodeUtil.setKeyframe(5, 400, point, panel.keyframes);
      addChildAt(panel.animation, 400, (SegmentTrack) panel.queue);
      notifyChange(panel.queue);
      notifyChange(panel);
      building.pendingTarget = 2;
    } else {
      activate(building.leftCard);
      building.pendingTarget = 1;
    } 
    // fixed-point pixel offset for the step delta
    int shift = -(-(int) (((long) (int) ((long) ((int) (((long) (delta * 100 << 2) << 2) / (building.tile.steps << 2)) >> 2
        << 2) * (range << 2) >> 2) << 2) / 400L) >> 2 << 2) >> 2;
    // The shift offset above works out to about delta * range / tile.steps pixels, rounded through
    // multiples of 4. For example, delta 1, steps 4 and range 200 give 50, and steps 3 give 66. It
    // is computed after the branches, so it includes the change made to delta when timer went
    // below 0.
    if (building.pendingTarget == 2) {
      setImage(building.restImage, building.target);
    } else if (building.pendingTarget == 1) {
      setImage(building.altImage, building.target);
    } 
    short currentX = building.target.posX;
    // k follows the selected side, not the sign of shift.
    int k = (building.pendingTarget == 1) ? -1 : 1;
    int targetX = currentX + shift;
    int maxX = building.owner.width - building.target.width;
    if (targetX < 0) {
      targetX = 0;
    } else if (targetX > maxX) {
      targetX = maxX;
    } 
    int distance = currentX - targetX;
    if (distance < 0)
      distance = -distance; 
    int[] keyPoint = new int[2];
    keyPoint[0] = currentX;
    keyPoint[1] = 0;
    CodeUtil.setKeyframe(0, 0, keyPoint, building.keyframes);
    // Each key halves the distance still left toward targetX, in direction k. Going from 100 to 150 with
    // k 1 gives keys 100, 125, 137 and 150.
    int midX = currentX + distance * k / 2;
    keyPoint[0] = midX;
    distance = midX - targetX;
    if (distance < 0)
      distance = -distance; 
    CodeUtil.setKeyframe(1, 250, keyPoint, building.keyframes);
    keyPoint[0] = midX + distance * k / 2;
    CodeUtil.setKeyframe(2, 500, keyPoint, building.keyframes);
    keyPoint[0] = targetX;
    CodeUtil.setKeyframe(3, 750, keyPoint, building.keyframes);
    // A second key at the same time 750 sends a strip that reached the limit maxX back to 0.
    if (keyPoint[0] >= maxX)
      keyPoint[0] = 0; 
    CodeUtil.setKeyframe(4, 750, keyPoint, building.keyframes);
    addChildAt(building.animation, 750, (SegmentTrack) building.queue);
    notifyChange(building.queue);
    // cost keeps the x read just after the earlier slide is stopped, before this step's animation.
    building.cost = startX;
    notifyChange(building);
  }

    public static void setupLead(ContainerSprite parent, Tile tile, Building building) {
        building.tile = tile;
        setSpriteBounds(building.tile.badIcon, building.leftCard);
        setSpriteBounds(building.tile.goodIcon, building.rightCard);
        // Centres the side cards vertically. Example: height 100 and card height 40 give 30. The
        // right card sits 52 in from the right edge.
        short top = (short) ((building.height - building.leftCard.height) / 2);
        setPosition((short) 0, top, building.leftCard);
        setPosition((short) (building.width - 52), top, building.rightCard);
        CodeUtil.attach(building, building.rightCard);
        CodeUtil.attach(building, building.leftCard);
        clearFlagsOf(building.leftCard);
        clearFlagsOf(building.rightCard);
        building.active = false;
        building.timer = 0;
        setImage(building.restImage, building.target);
        setPosition((short) 0, (short) 0, building.target);
        building.cost = 0;
        CodeUtil.attach(parent, building);
        detach(building);
        invalidate(building);
    }

    /**
     * Moves a building from where it is to (x, y) over 1000 ms, slowing down as it arrives.
     */
    public static void moveTo(short x, short y, Building building) {
        short currentX = building.posX;
        short currentY = building.posY;
        int diffX = currentX - x;
        diffX = diffX < 0 ? -diffX : diffX;
        int diffY = currentY - y;
        diffY = diffY < 0 ? -diffY : diffY;
        int dirX = currentX > x ? -1 : 1;
        int dirY = currentY > y ? -1 : 1;
        // path from the current position over the halfway and three-quarter points to (x, y)
        int[] point = new int[]{currentX, currentY};
        CodeUtil.setKeyframe(0, 0, point, building.keyframes);
        int halfX = diffX / 2;
        int midX = halfX * dirX + currentX;
        int halfY = diffY / 2;
        int midY = currentY + halfY * dirY;
        point[0] = midX;
        point[1] = midY;
        CodeUtil.setKeyframe(1, 250, point, building.keyframes);
        point[0] = halfX / 2 * dirX + midX;
        point[1] = midY + halfY / 2 * dirY;
        CodeUtil.setKeyframe(2, 500, point, building.keyframes);
        point[0] = x;
        point[1] = y;
        CodeUtil.setKeyframe(3, 1000, point, building.keyframes);
        CodeUtil.clearGroup(building.queue);
        building.queue.addChild(building.animation);
        CodeUtil.notifyChange(building.queue);
    }

    /**
     * Writes save section n from the live state into its reader, in the order runLoadStep reads
     * it back. The values runLoadStep reads and drops are written as 0.
     */
    public static void resetEntry(int n, AssetLoader loader) {
        IndexQueue queue = loader.bundles[0];
        ResourceReader writer = setTableEntry(n, 1, queue);
        switch (n) {
            case 0: {
                Options block = ((GameScreen) CodeUtil.context.frame).resources;
                writeByte((byte) (getHeap().running ? 1 : 0), writer);
                writeShortPair((short) 0, writer);
                writeByte((byte) 0, writer);
                writeByte((byte) 0, writer);
                writeShortPair((short) 0, writer);
                writeShortPair((short) 0, writer);
                writeByte((byte) 0, writer);
                writeByte((byte) block.valueA, writer);
                writeInt(0, writer);
                writeInt(0, writer);
                writeInt(0, writer);
                writeByte((byte) block.valueB, writer);
                writeByte((byte) (block.tileTutorialSeen ? 1 : 0), writer);
                writeByte((byte) (block.letterTutorialSeen ? 1 : 0), writer);
                break;
            }
            case 1: {
                SlotTable pool = ((GameScreen) CodeUtil.context.frame).resources.pool;
                int written = 0;
                for (int b = 0; b < pool.capacity; b++) {
                    for (LinkNode node = bucketHead(b, pool); node != null && written < 100; node = node.next) {
                        writeInt(node.id, writer);
                        writeShortPair(node.code, writer);
                        written++;
                    }
                }
                // The section always holds 100 records; index -1 marks an empty one.
                for (; written < 100; written++) {
                    writeInt(-1, writer);
                    writeShortPair((short) 0, writer);
                }
                break;
            }
            case 2: {
                ObjectState state = getStoryState();
                writeShortPair(state.chapter, writer);
                writeShortPair(state.scene, writer);
                writeShortPair(state.savedChapter, writer);
                for (int i = 0; i < 5; i++) {
                    writeShortPair(state.scriptStack[i], writer);
                }
                writeShortPair(state.stackDepth, writer);
                writeRecords(writer, state.store);
                break;
            }
            case 3:
                writeRecords(writer, ((GameScreen) CodeUtil.context.frame).mixer);
                break;
        }
        setFlagDirty(true, writer);
    }

    /**
     * The mirror of readRecords: offsetX number records, then offsetY text records, unused ones
     * with index -1. A text takes a 30-byte field: the section sizes (4260 for 500 + 30 records,
     * 18168 for 18 bytes and 2500 + 75 records) leave 42 bytes per text record.
     */
    private static void writeRecords(ResourceReader writer, CodeUtil util) {
        SlotTable values = util.codes;
        int written = 0;
        for (int b = 0; b < values.capacity; b++) {
            for (LinkNode node = bucketHead(b, values); node != null && written < util.codeCapacity; node = node.next) {
                writeInt(node.id, writer);
                writeShortPair(node.code, writer);
                written++;
            }
        }
        for (; written < util.codeCapacity; written++) {
            writeInt(-1, writer);
            writeShortPair((short) 0, writer);
        }
        SlotTable texts = util.texts;
        written = 0;
        for (int b = 0; b < texts.capacity; b++) {
            for (LinkNode node = bucketHead(b, texts); node != null && written < util.textCapacity; node = node.next) {
                int length = lengthOfZeroTerminated(node.data.bytes);
                if (length > 30) {
                    length = 30;
                }
                writeInt(node.id, writer);
                writeInt(length, writer);
                writeInt(30, writer);
                writeBytes(node.data.bytes, 0, length, writer);
                for (int i = length; i < 30; i++) {
                    writeByte((byte) 0, writer);
                }
                written++;
            }
        }
        for (; written < util.textCapacity; written++) {
            writeInt(-1, writer);
            writeInt(0, writer);
            writeInt(30, writer);
            for (int i = 0; i < 30; i++) {
                writeByte((byte) 0, writer);
            }
        }
    }

    /**
     * Writes save section n and then the save store.
     */
    public static void commit(int n) {
        AssetLoader loader;
        resetEntry(n, loader = getSaveStore());
        syncRecordStore(1, loader.bundles[0]);
    }

    public static void saveLevel(short level, Options progress) {
        progress.savedLevel = level;
    }

    /**
     * Adds the settings row for item to the scene, as layoutRows lays it out. Items 0 to 2 are
     * stepped rows (0 is the scene's on/off flag, 1 and 2 the two resource values); item 3 is the
     * wide button row. A stepped row's arrows send 65 + 2 * row (back) and 66 + 2 * row (forward).
     * The row's texts are the settings stage's (entry 31), from 17 + 4 * item: a stepped row's
     * label and then its values, the button row's one text.
     */
    public static void addSettingsRow(int item, SelectionScene scene) {
        int row = countItems(scene.root);
        int textIndex = 17 + 4 * item;
        ButtonPanel rowView = new ButtonPanel(2);
        scene.rowViews[row] = rowView;
        scene.rowItem[row] = item;
        if (item == 3) {
            scene.rowState[row] = 2;
            rowView.id = -46;
        } else {
            scene.rowState[row] = 0;
            // Each row holds three texts, so a stepped value has at most three steps.
            scene.optionCount[row] = item == 0 ? 2 : 3;
            ContainerSprite header = new ContainerSprite();
            buildSlots(header, true, 6, 6, 0, 0);
            ButtonPanel back = (ButtonPanel) getChildAt(0, header);
            back.id = (short) (65 + row * 2);
            ButtonPanel forward = (ButtonPanel) getChildAt(1, header);
            forward.id = (short) (66 + row * 2);
            setSize((short) 0, back.height, header);
            CodeUtil.attach(rowView, header);
        }
        CodeUtil.attach(rowView, new ContainerSprite());
        CodeUtil.attach(rowView, new ContainerSprite());
        if (item != 3) {
            Sprite label = new Sprite(3);
            setImage(loadIcon(0), label);
            setText(loadString(1015839, textIndex++), label);
            CodeUtil.attach(rowView, label);
        }
        for (int i = 0; i < (item == 3 ? 1 : scene.optionCount[row]); i++) {
            scene.cells[row][i] = new ByteString(loadString(1015839, textIndex + i));
        }
        CodeUtil.attach(rowView, new Sprite(3));
        CodeUtil.attach(scene.root, rowView);
    }

    /**
     * Sets the pose a portrait (kind 31) shows; a new portrait has none (-1).
     */
    public static void applyStyle(int pose, ItemListScreen2 portrait) {
        portrait.pose = pose;
    }

    /**
     * True when the text has no characters before its zero terminator.
     */
    public static boolean isEmpty(ByteString text) {
        return lengthOfZeroTerminated(text.bytes) == 0;
    }

    /**
     * The footer counts only when both the footer and its first button are visible.
     */
    public static boolean hasFooter(DialogScreen2 dialog) {
        return getChildAt(0, dialog.footer).visible && dialog.footer.visible;
    }

    /**
     * The resource bytes are used as stored: nothing is decoded here, as with decodeKey.
     */
    public static byte[] getStringFromHeader(byte[] data) {
        return data;
    }

    /**
     * Puts stage on top of the stack.
     */
    public static void storeEntry(BaseStage stage, RecordBuffer stack) {
        stack.records[stack.count++] = stage;
    }

    /**
     * Moves the walk on to the next node of the chain.
     */
    public static void stepRing(Ring ring) {
        ring.current = ring.current.next;
    }

    public static LinkNode currentNode(Ring ring) {
        return ring.current;
    }

    /**
     * Reads up to length bytes into data at offset. Returns the count read, or -1 at the end of the
     * stream or on a read error.
     */
    public static int read(byte[] data, int offset, int length, InputStream stream) {
        try {
            return stream.read(data, offset, length);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Puts the built-by-kind handler on the ticker; its next tick builds the screen and takes it
     * off again.
     */
    public static void closeAction(ActionBuilder action) {
        notifyChange(action);
    }

    /**
     * Gives a page that is prepared but not yet open (openState 4) the text a new page would have
     * shown, the way its setup lays it out.
     */
    public static void bindScene(ByteString text, ActionScreen scene) {
        setCursorText(text, scene.getPanelWidth(), 1, scene.textClip);
    }

    /**
     * Stores value as the text that resolveText puts in place of name. Pair i lives at 100+2i
     * (name) and 101+2i (value) of group 0, and code 100 holds the pair count; a pair already
     * holding name gets the new value, otherwise a pair is added.
     */
    public static void setText(ByteString name, ByteString value, CodeUtil store) {
        short count = CodeUtil.getCode((short) 0, (short) 100, store);
        if (count < 0) {
            count = 0;
        }
        int i = 0;
        while (i < count) {
            ByteString stored = lookupText((short) 0, (short) (100 + (i << 1)), store);
            if (stored != null && equalBytes(stored, name)) {
                break;
            }
            i++;
        }
        putText((short) 0, (short) (100 + (i << 1)), name, store);
        putText((short) 0, (short) (101 + (i << 1)), value, store);
        if (i == count) {
            putCode((short) 0, (short) 100, (short) (count + 1), store);
        }
    }

    public static GameState getInputMode() {
        return ((GameScreen) CodeUtil.context.frame).inputMode;
    }

    /**
     * Runs the script node from node.pc until an instruction waits or the script ends, and tells
     * whether the step ended, leaving the next step in node.pending (stepMulti): 3 waits for an
     * element's value, 6 for an element to close, 8 ends the script (the loader then loads the
     * next id on the stack) and 4 is the built-in chapter end. Instructions are indexed by number
     * (the loader stores opcodes in data and short operands in operands).
     */
    public static boolean advance(SpriteData node) {
        ObjectState state = getStoryState();
        CodeUtil store = state.store;
        ActionBuilder builder = state.builder;
        while (node.pc < node.codeLength) {
            int op = node.opcodes[node.pc];
            short operand = node.operands[node.pc];
            node.pc++;
            switch (op) {
                case 0:
                    return endScript(node, state);
                case 1:
                    node.stack[node.top++] = operand;
                    break;
                case 3: {
                    short number = popShort(node);
                    short value = getCode(popShort(node), number, store);
                    node.stack[node.top++] = value;
                    break;
                }
                case 4: {
                    short value = popShort(node);
                    short number = popShort(node);
                    putCode(popShort(node), number, value, store);
                    break;
                }
                case 5: {
                    ByteString text = popText(node);
                    short number = popShort(node);
                    putText(popShort(node), number, text, store);
                    break;
                }
                case 10: {
                    short b = popShort(node);
                    short equal = (short) (popShort(node) == b ? 1 : 0);
                    node.stack[node.top++] = equal;
                    break;
                }
                case 30:
                    node.pc = operand;
                    break;
                case 42:
                    // The script to run after this one (the loader's opcode 1).
                    dispatchToState((byte) 1, operand, state);
                    break;
                case 41:
                    if (popShort(node) == 0) {
                        node.pc = operand;
                    }
                    break;
                case 43:
                    setBuilderNumber(operand, popShort(node), builder);
                    break;
                case 44: {
                    ByteString text = popText(node);
                    setBuilderText(operand, text, builder);
                    break;
                }
                case 37: {
                    // A round of the mini-game PLAY has built (ActionBuilder 35/36 sized
                    // link.entries / link.tiles by itemCount). The last one hands the rounds to
                    // the game, as resetLink does for an active link.
                    ButtonLink link = state.link;
                    if (link.playScreen instanceof PuzzleLevel) {
                        // The tile pick's round: 13 values in Tile's order, the first pushed first.
                        int[] values = new int[13];
                        for (int i = 12; i >= 0; i--) {
                            values[i] = popShort(node);
                        }
                        link.tiles[link.tileCount++] = new Tile(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12]);
                        if (link.tileCount == link.tiles.length) {
                            link.active = true;
                            ((PuzzleLevel) link.playScreen).levelConfigs = link.tiles;
                        }
                        break;
                    }
                    // The letter pick's round: text, pattern, x, y, width, height.
                    short height = popShort(node);
                    short width = popShort(node);
                    short y = popShort(node);
                    short x = popShort(node);
                    ByteString pattern = popText(node);
                    ByteString text = popText(node);
                    link.entries[link.entryCount++] = new TextEntry(text, pattern, x, y, width, height);
                    if (link.entryCount == link.entries.length) {
                        link.active = true;
                        ((CombatUnit) link.playScreen).entries = link.entries;
                    }
                    break;
                }
                case 38:
                    // Waits for the mini-game's result (resetButtonLink's action 5 carries 0-2),
                    // which is pushed.
                    return waitAt(36, 3, node);
                case 25:
                case 32:
                case 36:
                    // Shows an element and waits: 25 for its value, 32 for its close, 36 (kind
                    // popped) for the build to be acknowledged (action 5: the counter, the linked
                    // view and the mini-games post it).
                    builder.kind = op == 36 ? popShort(node) : operand;
                    finishAction(builder);
                    return waitAt(op, op == 25 ? 3 : 6, node);
                default:
                    break;
            }
        }
        return endScript(node, state);
    }

    /** Pops a text (a text number or a user string's code) off the node's stack. */
    private static ByteString popText(SpriteData node) {
        ByteString text = popValue(0, node);
        node.top--;
        return text;
    }

    /** Waits at opcode op (the wake rule in processSpriteOp): kind 3 for a value, 6 for any answer. */
    private static boolean waitAt(int op, int kind, SpriteData node) {
        node.style = op;
        node.slot = -1;
        node.pending = kind;
        return true;
    }

    /**
     * Ends the running script. With a next script on the stack the progress is saved there
     * (section 2: the stack and the variables), so a continue starts that script, and the loader
     * takes it; without one the chapter ends (the built-in step 4).
     */
    private static boolean endScript(SpriteData node, ObjectState state) {
        if (state.stackDepth > 0) {
            commit(2);
            node.pending = 8;
        } else {
            node.pending = 4;
        }
        return true;
    }

    /** Builder number field fieldId: index, col, count, depth, row, linkId, linkType, itemCount, duration, offset, entryCount, then sizes[fieldId - 11]. */
    private static void setBuilderNumber(int fieldId, short value, ActionBuilder builder) {
        switch (fieldId) {
            case 0: builder.index = value; break;
            case 1: builder.col = value; break;
            case 2: builder.count = value; break;
            case 3: builder.depth = value; break;
            case 4: builder.row = value; break;
            case 5: builder.linkId = value; break;
            case 6: builder.linkType = value; break;
            case 7: builder.itemCount = value; break;
            case 8: builder.duration = value; break;
            case 9: builder.offset = value; break;
            case 10: builder.entryCount = value; break;
            default: builder.itemIds[fieldId - 11] = value; break;
        }
    }

    /** Builder text field fieldId: header, body, footer, caption, summary, right, left. */
    private static void setBuilderText(int fieldId, ByteString text, ActionBuilder builder) {
        switch (fieldId) {
            case 0: builder.header = text; break;
            case 1: builder.body = text; break;
            case 2: builder.footer = text; break;
            case 3: builder.caption = text; break;
            case 4: builder.summary = text; break;
            case 5: builder.right = text; break;
            default: builder.left = text; break;
        }
    }

    /**
     * Hands the value a finished screen reports (or -1) to the script node waiting at opcode
     * node.style (processSpriteOp applies it only while slot is still -1). A node waiting for a
     * close (kind 6) runs on; one waiting for a value (kind 3) runs on once a value comes, which
     * it finds on its stack.
     */
    public static void setLevelClamp(short value, SpriteData node) {
        node.slot = value;
        if (node.kind == 6 || node.kind == 3 && value != -1) {
            if (node.kind == 3) {
                node.stack[node.top++] = value;
            }
            node.kind = 0;
        }
    }

    /**
     * The script text with number index: a fresh copy of the game stage's text entry 33, export
     * index (resolveText edits what it gets in place).
     */
    public static ByteString textFor(int index, SpriteData node) {
        return new ByteString(loadString(1081377, index));
    }

    public static SpriteFrame getCurrentFrame() {
        return getStage(((GameScreen) CodeUtil.context.frame).view.resource).resources.table;
    }

    public static void selectTab(int index, SpriteFrame frame) {
        setSelection(index, true, (ButtonPanel) getResource(0, frame));
    }

    private static ButtonPanel buttonFor(int command, int key, Dialog dialog) {
        // The soft key of the dialog's stage: 0 is the left one, any other value the right one.
        return key == 0 ? dialog.resultStage.leftKey : dialog.resultStage.rightKey;
    }

    private static void applyLabel(ButtonPanel row, ByteString text, short step) {
        // A group-1 row slides its label sideways when the text is wider than the row.
        Sprite label = (Sprite) getChildAt(0, row);
        setText(text, label);
        setupSlideMotion(label, step, 0, row);
    }

    private static void applyGroup(byte group, ButtonPanel row) {
        row.groupId = group;
        notifyChange(row);
    }

    public static void releasePanel(TutorialStage stage) {
        setValue(-1, -1, stage.leftKey);
        setValue(-1, -1, stage.rightKey);
    }

    public static void appendChar(byte c, PlayerCharacter keypad) {
        // The keypad's character table is filled in call order; currentChar reads it by index.
        appendByte(c, keypad.keyChars);
    }

    public static void appendCharAlt(byte c, PlayerCharacter keypad) {
        appendChar(c, keypad);
    }

    private static void appendByte(byte c, ByteString text) {
        appendBytes(new byte[]{c, 0}, text);
    }

    public static void layoutTexts(ByteString first, ByteString second, DetailScreen screen) {
        // The message's two texts are its two option rows; a later call only renews their labels.
        // The rows step the total by +1 and -2, the steps commitSelection shows.
        ByteString[] texts = {first, second};
        for (int i = 0; i < 2; i++) {
            if (screen.slots[i] == null) {
                setOption(texts[i], i, screen);
                screen.slotValues[i] = (short) (i == 0 ? 1 : -2);
            } else {
                setText(texts[i], (Sprite) getChildAt(1, screen.slots[i]));
            }
        }
    }

    /**
     * The soft key gets the "nothing to act on" value while the menu is rebuilt; updateCursor
     * sets its final value at the end.
     */
    public static void resetSoftKey(ButtonPanel key) {
        setValue(-1, 0, key);
    }

    /**
     * Puts the row container (image row and text box) into the list's content node.
     */
    public static void layoutRowItems(MenuScreen2 menu) {
        CodeUtil.attach(menu.header, menu.container);
    }

    public static void refreshPanel(MenuScreen2 menu) {
        CodeUtil.invalidate(menu.container);
    }

    public static void setActiveRow(int row, MenuScreen2 menu) {
        setSelection(row, true, menu.dialog);
    }

    /**
     * The page dot of the current column takes frame 0 and the others frame 1, as buildGameScreen
     * first draws them.
     */
    public static void refreshSlots(MenuScreen2 menu) {
        for (int i = 0; i < countItems(menu.pageDots); i++) {
            CodeUtil.setFrame(i == menu.column ? 0 : 1, (Sprite) getChildAt(i, menu.pageDots));
        }
    }

    public static void updateAdvance(MenuScreen2 menu) {
        updateScrollEdges(menu.tabs);
    }

    public static void resetSlot(MenuScreen2 menu) {
        menu.selection = 0;
    }

    /**
     * True when the settings table lists any product, the test handleMoreGames makes before it
     * switches the page.
     */
    public static boolean isResponseReady(ConfigState config) {
        return config.indices.length > 0;
    }

    /**
     * Keeps the header that the more-games resources are read with; nothing decodes with it.
     */
    public static void setHeader(byte[] data) {
        CodeUtil.header = data;
    }

    public static void setDirty(int value) {
        CodeUtil.dirty = value != 0;
    }

    public static void resetHeader() {
        CodeUtil.header = null;
    }

    /**
     * Rows 0 to total - 1 show and carry the numbers from level up. Rows already made (a
     * message's text rows, see layoutTexts) keep their label.
     */
    public static void configure(int total, short level, Toggle toggle) {
        for (int i = 0; i < total; i++) {
            if (toggle.slots[i] == null) {
                setOption(new ByteString(level + i), i, toggle);
            }
            toggle.slotValues[i] = (short) (level + i);
        }
    }

    /**
     * Builds an order's kind-10 choice list under its container: the title, then total options
     * stepping up from level.
     */
    public static void buildChoiceList(ByteString title, int total, short level, UnitOrder order) {
        Toggle counter = (Toggle) createElement(10, 327690, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
        attach(order.container, counter);
        short selfId = getCode((short) 0, (short) 2003, getStoryState().store);
        counter.mode = countFor(selfId, getStoryState());
        counter.editable = true;
        counter.onTextSet(title);
        layoutPanelItem(selfId, 0, counter);
        configure(total, level, counter);
    }
}
