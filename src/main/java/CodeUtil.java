import javax.microedition.lcdui.Display;

/**
 * Static helpers for level panels, element pools, pawns, text drawing, input events and loading.
 * An instance holds an x/y offset and two SlotTables, and load step 3 passes one to drawTable.
 */
public final class CodeUtil {
    public int offsetX;
    public int offsetY;
    public SlotTable first;
    public SlotTable secondaryBuffer;

    public CodeUtil(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static void applyMode(byte mode, LevelPanel panel) {
        panel.mode = mode;

        int leftCount = symmetricLevel(panel.selected);
        int rightCount = symmetricLevel(panel.lastState);

        // The old group is cleared before a new empty one replaces it.
        if (panel.rightBox != null) {
            clearLayer(panel.mode, panel);
        }

        panel.rightBox = new ActorGroup();

        switch (mode) {
            case 0: {
                // Mode 0 counts from selected when it is set (not -1), otherwise from lastState.
                int size = (panel.selected != -1) ? leftCount : rightCount;
                for (int i = 0; i < size; i++) {
                    Sprite sprite = createSprite(i, panel);
                    PathSmoother path = new PathSmoother();
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[0];
                    panel.rightBox.addChild(path);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < rightCount; i++) {
                    Sprite sprite = createSprite(i, panel);
                    PathSmoother path = new PathSmoother();
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[1];
                    panel.rightBox.addChild(path);
                }
                break;
            }
            case 2: {
                // Creates sprites from index rightCount - 1 down to leftCount. For rightCount 5
                // and leftCount 2 that gives 4, 3, 2, and nothing is created when rightCount <=
                // leftCount.
                for (int j = 0, size = rightCount - leftCount; j < size; j++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = createSprite(rightCount - j - 1, panel);
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[0];
                    panel.rightBox.addChild(path);
                }
                break;
            }
            case 3: {
                // Mirror of mode 2: from leftCount - 1 down to rightCount, using frameData[2].
                for (int k = 0, size = leftCount - rightCount; k < size; k++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = createSprite(leftCount - k - 1, panel);
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[2];
                    panel.rightBox.addChild(path);
                }
                break;
            }
            case 4: {
                for (int l = 0; l < leftCount; l++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = createSprite(leftCount - l - 1, panel);
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[2];
                    panel.rightBox.addChild(path);
                }
                break;
            }
            case 5: {
                for (int j = 0; j < rightCount; j++) {
                    PathSmoother path = new PathSmoother();
                    Sprite sprite = createSprite(rightCount - j - 1, panel);
                    // Each sprite is placed at lastState's lookup position before it is activated.
                    placeSprite(resolveLookup(panel.lastState, panel), sprite);
                    setActive(true, sprite);
                    initPath(sprite, path.phase, path);
                    setBlock(7, path);
                    path.table = panel.frameData[0];
                    panel.rightBox.addChild(path);
                }
                break;
            }
        }

        // The rebuilt group always starts at time 0 and inactive. Modes without a case leave it
        // empty.
        panel.rightBox.elapsed = 0;
        clearGroup(panel.rightBox);
        panel.rightBox.active = false;

        markDirty(panel);
    }

    /**
     * Returns the element whose key matches (kind, a, b, c), reusing a slot when possible. It
     * tries a matching slot that is expired or in state 0 or 1, then the first empty slot, then
     * evicts the first expired slot.
     */
    public static Element createElement(int kind, int a, int b, int c, ItemPool pool) {
        int key = lookupKey(kind, a, b, c);
        int reused = -1;

        for (int i = 0; i < pool.size; i++) {
            if (pool.slots[i] == null || key != pool.slots[i].key) {
                continue;
            }

            if (GameCore.isExpired(pool.slots[i])) {
                // promote may move the element, so it is read back through the returned index
                // rather than i.
                int index = GameCore.promote(i, pool);
                pool.slots[index].state = 5;
                pool.slots[index].changed = true;
                return pool.slots[index];
            }

            // A key match in any other state neither returns nor stops the scan, and later slots
            // are still checked.
            boolean active = pool.slots[i].state == 0 || pool.slots[i].state == 1;
            if (active) {
                int index = GameCore.promote(i, pool);
                pool.slots[index].setActive(true);
                return pool.slots[index];
            }
        }

        for (int i = 0; i < pool.size; i++) {
            if (pool.slots[i] == null) {
                reused = i;
                break;
            }
        }

        // No free slot: drop the first expired element and shift the rest down.
        if (reused == -1) {
            for (int j = 0; j < pool.size; j++) {
                if (GameCore.isExpired(pool.slots[j])) {
                    pool.slots[j].dispose();
                    pool.slots[j] = null;
                    pool.slots[j] = null;

                    int idx = j;
                    // Every later non-null slot moves down one place, and idx ends on the last
                    // slot moved, which is then cleared and reused. Example: [A, X expired, B, C]
                    // becomes [A, B, C, null] with reused = 3, so the new element lands at the
                    // end.
                    for (; j < pool.size - 1; j++) {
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

        return pool.slots[reused];
    }

    public static void disposePawn(Pawn pawn) {
        switch (pawn.kind) {
            case 1: {
                GameCore.release(pawn);
                if (isPlayerPresent(pawn, currentPlayer())) {
                    currentPlayer().team.members.removeElement(pawn);
                }

                ClassRef ref = makeClassRef(360459, (short) 19, 0, GameCore.currentContext());
                ContainerSprite target = (ContainerSprite) GameCore.elementAt(0, ref.handle);
                // Children move one at a time as child 0 until the pawn holds none, so the loop
                // ends only if each attach takes that child out of the pawn.
                while (countItems((ContainerSprite) pawn) > 0) {
                    GameCore.attach(target, childAt(0, pawn));
                }

                // The ref is released only after every child has moved into its element.
                releaseRef(ref);
                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                pawn.target = null;
                pawn.origin = null;
                break;
            }
            case 2: {
                if (pawn.overlay != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.overlay);
                    pawn.overlay = null;
                }
                if (pawn.badge != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.badge);
                    pawn.badge = null;
                }
                if (pawn.marker != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.marker);
                    pawn.marker = null;
                }
                if (pawn.caption != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.caption);
                    pawn.caption = null;
                }

                // The motion is stopped before its endpoints are dropped and the change is
                // reported.
                if (pawn.motion != null) {
                    GameCore.stopMotion(pawn.motion);
                    if (pawn.motionFrom != null) {
                        pawn.motionFrom = null;
                    }
                    if (pawn.motionTo != null) {
                        pawn.motionTo = null;
                    }
                    notifyChange(pawn.motion);
                    pawn.motion = null;
                }

                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                notifyChange(pawn);
                break;
            }
            case 3: {
                // Children are disposed recursively first, so their parts come off before this
                // pawn's own.
                if (pawn.leftChild != null) {
                    disposePawn(pawn.leftChild);
                    pawn.leftChild = null;
                }
                if (pawn.rightChild != null) {
                    disposePawn(pawn.rightChild);
                    pawn.rightChild = null;
                }

                if (pawn.overlay != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.overlay);
                    pawn.overlay = null;
                }

                if (pawn.holder != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) pawn.holder);
                    // Only the holder's first child is detached.
                    if (countItems(pawn.holder) > 0) {
                        GameCore.attach((ContainerSprite) null, childAt(0, pawn.holder));
                    }
                    pawn.holder = null;
                }

                if (pawn.motion != null) {
                    GameCore.stopMotion(pawn.motion);
                    if (pawn.motionFrom != null) {
                        pawn.motionFrom = null;
                    }
                    if (pawn.motionTo != null) {
                        pawn.motionTo = null;
                    }
                    notifyChange(pawn.motion);
                    pawn.motion = null;
                }

                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                notifyChange(pawn);
                break;
            }
            case 4: {
                if (pawn.motion != null) {
                    GameCore.stopMotion(pawn.motion);
                    if (pawn.motionFrom != null) {
                        pawn.motionFrom = null;
                    }
                    if (pawn.motionTo != null) {
                        pawn.motionTo = null;
                    }
                    notifyChange(pawn.motion);
                    pawn.motion = null;
                }

                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                break;
            }
            case 6: {
                // The scene is cancelled only while screen child 6 exists, but the reference is
                // dropped either way.
                if (childAt(6, ((GameScreen) GameCore.instance.screen).children) != null && pawn.scene != null) {
                    pawn.scene.cancel();
                }
                pawn.scene = null;

                // Items are cleared only when both arrays and the entry are all set.
                if (pawn.primaryItems != null && pawn.secondaryItems != null && pawn.entry != null) {
                    GameCore.clearItems(pawn);
                }
                if (pawn.text != null) {
                    pawn.text = null;
                }

                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                break;
            }
            // Kind 5 and any unlisted kind end here. Children go to element 0 of the pawn's own
            // ref before that ref is released.
            default: {
                ContainerSprite target = (ContainerSprite) GameCore.elementAt(0, pawn.ref.handle);
                while (countItems((ContainerSprite) pawn) > 0) {
                    GameCore.attach(target, childAt(0, pawn));
                }
                GameCore.attach((ContainerSprite) null, (Drawable) pawn);
                pawn.active = false;
                releaseRef(pawn.ref);
                notifyChange(pawn);
                break;
            }
        }
    }

    public static void advanceUnit(CombatUnit unit) {
        // A negative round means none has run yet, so nothing is detached or finished.
        if (unit.round >= 0) {
            Pawn pawn = unit.pawn;
            GameCore.attach((ContainerSprite) null, (Drawable) pawn);
            if (pawn.scene != null) {
                BaseScene scene = pawn.scene;
                scene.finish();
                scene.state = 3;
                pawn.scene = null;
            }
        }

        unit.round++;
        GameCore.release(unit.previous);

        int index = unit.round;
        // Past lastRound the index comes from wrapIndex instead of the round.
        if (unit.round > unit.lastRound) {
            index = wrapIndex(unit.lastRound);
        }

        TextEntry entry = unit.entries[index];
        int size = lookupSize(entry.layout.cells);
        // The two arrays share nine places: the layout's cells go to the primary array and the
        // rest to the secondary. A size above 9 gives a negative length and throws.
        ShopItemSprite[] itemsA = new ShopItemSprite[size];
        ShopItemSprite[] itemsB = new ShopItemSprite[9 - size];

        Drawable root = unit.view;
        Pawn dest = unit.pawn;
        // The previous items are cleared before the new arrays replace them.
        if (dest.primaryItems != null && dest.secondaryItems != null) {
            GameCore.clearItems(dest);
        }

        dest.entry = entry;
        dest.primaryItems = itemsA;
        dest.secondaryItems = itemsB;
        dest.cursor = 0;

        ByteString buffer = dest.text;
        assignText(encode("\0"), buffer);

        int s = lookupSize(dest.entry.layout.cells);
        setBounds((short) 0, (short) 0, root.width, root.height, dest);
        GameCore.attach(dest.holder, (Drawable) dest);

        int count = 0;
        IndexQueue mask = new IndexQueue(9);
        boolean flag = currentState().profile.options.isEnabled();

        // Queue indices 8..0; with the flag set, 7 is moved to just before 0.
        for (int i = 8; i >= 0; i--) {
            if (i == 7 && flag) {
                continue;
            }
            if (i == 0 && flag) {
                enqueueIndex(7, mask);
            }
            enqueueIndex(i, mask);
        }

        if (!flag) {
            clearQueue(mask);
        }

        // s equals size because dest.entry was just set to entry, so the indices stay inside
        // primaryItems. Each item gets its own copy of the path buffer, and secondaryItems stays
        // all null here.
        for (int i = 0; i < s; i++) {
            ByteString copyA = new ByteString(createPathBuffer(count, 1, dest.entry.layout));
            ByteString copyB = new ByteString(copyA);

            dest.primaryItems[count] = new ShopItemSprite(createEntry(0), copyB, (short) lengthOf(mask));
            count++;
        }

        unit.score = 0;
        unit.moves = 0;
        unit.combo = 0;
        unit.streak = 0;
        unit.errors = 0;
        unit.bonus = 0;
        unit.finished = false;
        // The layout needs at least one cell.
        unit.currentCell = entry.layout.cells[0];

        TutorialStage stage = currentState().tutorial;
        ActionBuilder actionBuilder = stage.actions;
        actionBuilder.target = null;
        actionBuilder.source = null;
        actionBuilder.index = -1;
        actionBuilder.pending = false;

        // Automatic units start their controller in phase 1. Other units wait in phase 8 on the
        // prompt, which shows the prepared title.
        if (unit.isAutomatic()) {
            unit.phase = 1;
            unit.controller.start(unit, unit.target);
        } else {
            unit.phase = 8;
            ByteString display = new ByteString(entry.title);
            prepareText(display, entry.layout, 0, true);
            unit.prompt.state = 5;
            unit.prompt.changed = true;
            unit.prompt.show(unit, display);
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
        if (image.underlay != null) {
            // The underlay height is params[1] - params[2] of the font metrics.
            setBounds(x, y, w, (short) (image.metrics.params[1] - image.metrics.params[2]), image.underlay);
            image.underlay.draw(camera);
        }

        LookupTable table = image.metrics;
        ImageResource head = image.glyphs;

        short cursorX = x;
        int remaining = length;

        if (length != 0) {
            if (length < 0) {
                remaining = lengthOfZeroTerminated(text.bytes) - start;
            }

            int pos = start;
            boolean first = true;

            // Fonts with more than three parameters carry kerning pairs.
            if (table.params[0] > 3) {
                byte cur = text.bytes[pos++];
                // mapChar gets a flag that is true only for the final character of the run.
                boolean atEnd = (remaining == 1);
                byte code = GameCore.mapChar(cur, atEnd);

                // Each glyph is drawn only once the next character is known, so the kerning offset
                // for the pair (prev, code) is added right after prev. The final character is
                // drawn after the loop. For "AV", A is drawn, the cursor moves by the A-V pair
                // offset, then V is drawn.
                while (remaining > 1) {
                    byte prev = code;
                    byte nextChar = text.bytes[pos++];
                    atEnd = (remaining == 2);
                    code = GameCore.mapChar(nextChar, atEnd);

                    if (prev != 0) {
                        int idx = GameCore.glyphIndex(prev, table);
                        // Index 255 means the character has no glyph. Nothing is drawn, the cursor
                        // does not move and no kerning offset is added.
                        if (idx != 255) {
                            cursorX = drawGlyph(head, camera, idx, cursorX, y, first);
                            first = false;

                            int width = findIndexByKey((short) prev, (short) code, table);
                            if (width != -1) {
                                cursorX += table.kernPairs[width][1];
                            }
                        }
                    }

                    remaining--;
                }

                if (code != 0) {
                    int idx = GameCore.glyphIndex(code, table);
                    if (idx != 255) {
                        drawGlyph(head, camera, idx, cursorX, y, first);
                    }
                }
            } else {
                do {
                    boolean last = (remaining == 1);
                    byte code = GameCore.mapChar(text.bytes[pos++], last);
                    if (code != 0) {
                        int idx = GameCore.glyphIndex(code, table);
                        if (idx != 255) {
                            cursorX = drawGlyph(head, camera, idx, cursorX, y, first);
                            first = false;
                        }
                    }
                } while (--remaining != 0);
            }
        }

        if (image.overlay != null) {
            setBounds(x, (short) (y + image.overlayOffset), w, (short) image.overlayHeight, image.overlay);
            image.overlay.draw(camera);
        }

        if (image.strike != null) {
            setBounds(x, (short) (y + image.strikeOffset), w, (short) image.strikeHeight, image.strike);
            image.strike.draw(camera);
        }
    }

    public static void recordEvent(short kind, short a, short b, shs11 midlet) {
        // While suspended or closing, only kind 6 gets through. Every other kind is dropped before
        // any side effect.
        if (midlet.suspended || midlet.closing) {
            if (kind != 6) {
                return;
            }
        }

        switch (kind) {
            case 5:
                // Kind 5 saves the current mute state in wasMuted before muting. It also discards
                // pending events under the same lock that guards the queue.
                midlet.suspended = true;
                GameCore.audio();
                midlet.wasMuted = GameCore.audio().muted;
                GameCore.audio();
                GameCore.audio();
                GameCore.audio().muted = true;
                applyAudio(GameCore.audio());
                // The settings state is created on first use.
                if (GameCore.instance.settings == null) {
                    GameCore.instance.settings = new GameState(6);
                }
                GameState state = GameCore.instance.settings;
                if (state.vibrationEnabled) {
                    // In MIDP, vibrate(0) switches the vibrator off.
                    Display.getDisplay(GameCore.instance.midlet).vibrate(0);
                    System.currentTimeMillis();
                }
                synchronized (midlet.events) {
                    midlet.eventCount = 0;
                }
                break;
            case 6:
                GameCore.audio();
                GameCore.audio();
                GameCore.audio().muted = false;
                break;
        }

        boolean allowed = true;
        synchronized (midlet.events) {
            switch (kind) {
                // Ordinary kinds stop at 6 queued events, and kinds 1 and 9 stop at 5. Kinds 5 and
                // 6 may fill up to 8, so they still fit when the queue is busy, and the events
                // array must hold at least 8 entries.
                case 1:
                case 9:
                    allowed = midlet.eventCount < 5;
                    break;
                case 5:
                case 6:
                    allowed = midlet.eventCount < 8;
                    break;
                default:
                    allowed = midlet.eventCount < 6;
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
                midlet.events[midlet.eventCount++] = value;
            }
        }
    }

    public static void runLoadStep(int step, AssetLoader loader) {
        IndexQueue queue = loader.queues[0];

        switch (step) {
            case 0: {
                DataBlock block = ((GameScreen) GameCore.instance.screen).progress;
                ResourceReader reader = openReader(0, 0, queue);
                // Fields are read in a fixed order, and unused values are still read to advance
                // the stream, so the order must match what was written. The two flags can only set
                // the block fields, never clear them.
                if (reader.available) {
                    boolean flagA = readBoolean(reader);
                    GameCore.readShort(reader);
                    readByte(reader);
                    readBoolean(reader);
                    GameCore.readShort(reader);
                    GameCore.readShort(reader);
                    readBoolean(reader);
                    byte valueA = readByte(reader);
                    readInt(reader);
                    readInt(reader);
                    readInt(reader);
                    byte valueB = readByte(reader);
                    boolean flagB = readBoolean(reader);
                    boolean flagC = readBoolean(reader);
                    if (flagB) {
                        block.unlocked = true;
                    }
                    if (flagC) {
                        block.completed = true;
                    }
                    GameSession session = currentSession();
                    block.stage = valueB;
                    applyFlag(flagA, session);
                    block.level = valueA;
                    return;
                }
                break;
            }
            case 1: {
                Dispatcher dispatcher = currentDispatcher();
                ResourceReader reader = openReader(1, 0, queue);
                if (reader.available) {
                    // Always exactly 100 records of int index plus short value. Index -1 marks an
                    // empty record and is skipped.
                    for (int i = 0; i < 100; i++) {
                        int index = readInt(reader);
                        short value = GameCore.readShort(reader);
                        if (index != -1) {
                            setValueAt(index, value, dispatcher.values);
                        }
                    }
                }
                break;
            }
            case 2: {
                ObjectState state = currentState();
                ResourceReader reader = openReader(2, 0, queue);
                if (reader.available) {
                    state.version = GameCore.readShort(reader);
                    state.total = GameCore.readShort(reader);
                    state.best = GameCore.readShort(reader);
                    for (int i = 0; i < 5; i++) {
                        state.slots[i] = GameCore.readShort(reader);
                    }
                    state.bonus = GameCore.readShort(reader);
                    readStream(reader, state.records);
                }
                // dirty is cleared even when nothing could be read.
                state.dirty = false;
                break;
            }
            case 3: {
                CodeUtil table = ((GameScreen) GameCore.instance.screen).layoutTable;
                drawTable(openReader(3, 0, queue), table);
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

        ImageResource image = sprite.fonts[sprite.fontIndex[index]];

        short drawX = (short) (x + computeXOffset(sprite.align, w, offset));
        boolean first = true;

        while (cursor < end) {
            // span is the number of characters left in the current run, measured from start and
            // clipped at end.
            int span = sprite.runStarts[pos + 1] - start;
            if (span > 0) {
                // shift lines this run's baseline up with the base font's baseline.
                int shift = baselineOf(sprite.baseFont.metrics) - baselineOf(image.metrics);
                if (cursor + span > end) {
                    span = end - cursor;
                }

                short width = (short) measureText(text, cursor, span, cursor + span >= end, first, image);
                short adjust = 0;

                if (!first) {
                    byte cur = text.bytes[cursor];
                    boolean lastChar = (cursor == end - 1);
                    LookupTable table = image.metrics;
                    ImageResource head = image.glyphs;

                    if (table.type != 2) {
                        short[] extra = head.glyphData;
                        int idx = GameCore.glyphIndex(GameCore.mapChar(cur, lastChar), table);
                        // glyphData holds eight shorts per glyph. Field 4 of the segment's first
                        // glyph trims the clip width, and the first segment and type-2 tables get
                        // no trim.
                        adjust = (idx == 255) ? 0 : extra[(idx << 3) + 4];
                    }
                }

                drawTextClipped(text, drawX, (short) (y + shift), width, (short) image.metrics.params[1], image, sprite.align, cursor, span, (short) (width - adjust), camera);
                drawX += width;
                first = false;
                cursor += span;
            }

            if (cursor >= end) {
                continue;
            }

            // The next run begins, and its start becomes the point its span is measured from.
            start = sprite.runStarts[++pos];
            image = sprite.fonts[sprite.fontIndex[pos]];
        }

        return pos;
    }

    public static void buildRowViews(MenuScreen2 screen) {
        DetailScreen2 state = screen.details;
        ImageResource[] rows = state.rowImages;
        int count = state.rowCount;

        // rowImages holds two banks of rowCount images. The first bank is always drawn, and the
        // second, at rowCount + selection, may be null.
        ImageResource row = rows[0 + screen.selection];
        short rowX = row.width;
        short rowY = row.height;

        GameCore.attach((ContainerSprite) screen.container, (Drawable) screen.rowView);
        // Centred in the frame width less 46: a 240-wide frame and a 100-wide row give x = 47.
        setLocation((short) ((screen.frame.width - 46 - rowX) / 2), (short) 0, screen.rowView);
        setSize(rowX, rowY, screen.rowView);
        setActive(true, screen.rowView);

        Sprite spriteA = new Sprite(2);
        DetailScreen2 state2 = screen.details;
        ImageResource[] rows2 = state2.rowImages;
        int count2 = state2.rowCount;

        addRowSprite(rows2[0 + screen.selection], spriteA);
        GameCore.attach(screen.rowView, spriteA);

        DetailScreen2 state3 = screen.details;
        ImageResource second = state3.rowImages[state3.rowCount + screen.selection];
        if (second != null) {
            Sprite spriteB = new Sprite(2);
            applyStyle(screen.details.rowStyles[screen.selection], screen.details.rowColors[screen.selection], spriteB);
            addRowSprite(second, spriteB);
            GameCore.attach(screen.rowView, spriteB);

            ContainerSprite container = spriteB.parent;
            // Relayout runs only when the container's revision differs from its layout revision.
            if (container.revision != container.layoutRevision) {
                linkRows(spriteB, container);
                GameCore.relayout(spriteB, container);
            }

            GameCore.refresh((Drawable) spriteB);
        }
    }

}
