import java.util.Vector;

public final class CodeUtil {
    public int offsetX;
    public int offsetY;
    public SlotTable first;
    public SlotTable secondaryBuffer;

    /**
     * Every field is null-checked, so this also works on a state that was never initialised. The
     * owner handle is released before its reference is dropped.
     */
    public static void clearState(ObjectState objectState) {
        objectState.sprite = null;
        if (objectState.owner != null) {
            releaseHandle(objectState.owner);
            objectState.owner = null;
        }
        if (objectState.second != null) {
            SpriteData spriteData = objectState.second;
            for (int i = 0; i < 2; i++) {
                if (spriteData.children[i] != null) {
                    SpriteData child = spriteData.children[i];
                    short type = child.type;
                    if (type == 2 || type == 3) {
                        child.table = null;
                        child.data = null;
                        child.xOffsets = null;
                        child.yOffsets = null;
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
        objectState.cells = null;
        objectState.owner = null;
        ClassRef classRef = null;
        if (objectState.link != null) {
            if (objectState.link.view != null) {
                // The node is loaded only when the link has a view. It stays loaded through
                // clearEntities and the builder reset and is released at the end.
                classRef = loadNode(524304, (short) 19, 0, GameCore.getPageContext());
            }
            clearEntities(objectState.link);
            objectState.link = null;
        }
        if (objectState.builder != null) {
            ActionBuilder actionBuilder = objectState.builder;
            actionBuilder.headerText = null;
            actionBuilder.bodyText = null;
            actionBuilder.caption = null;
            actionBuilder.summary = null;
            actionBuilder.count = -1;
            actionBuilder.dirty = false;
            resetHandler((InputHandler) actionBuilder);
            actionBuilder.footerText = null;
        }
        objectState.builder = null;
        if (classRef != null) {
            releaseClassRef(classRef);
        }
        objectState.bank = null;
    }

    /**
     * Clears first, so calling init again releases the previous handle and children before new
     * ones are made.
     */
    public static void initState(ObjectState objectState) {
        clearState(objectState);
        objectState.link = new ButtonLink();
        objectState.cells = new short[5];
        objectState.flags = 0;
        objectState.second = new SpriteData(5);
        SpriteData spriteData = objectState.second;
        spriteData.children = new SpriteData[2];
        SpriteData firstChild = new SpriteData(1);
        spriteData.children[0] = firstChild;
        SpriteData secondChild = new SpriteData(3);
        getCurrentScreen().activeSprite = secondChild;
        spriteData.children[1] = secondChild;
        for (int i = 0; i < 2; i++) {
            SpriteData child = spriteData.children[i];
            short type = child.type;
            if (type == 2 || type == 3) {
                child.currentIndex = -1;
                child.startValue = 28666;
                // An existing table of exactly 4096 entries is kept; any other size is replaced.
                if (child.table == null || 4096 != child.tableSize) {
                    child.table = null;
                    child.table = new short[4096];
                }
                child.tableSize = 4096;
                child.frames = null;
                // Five frames, matching the five slots clearState walks.
                child.frames = new ByteString[5];
            }
        }
        spriteData.parent = spriteData.children[0];
        objectState.owner = new CodeUtil(2500, 75);
        prepareHandle(objectState.owner);
        objectState.builder = new ActionBuilder();
    }

    private static void moveCursor(int step, ButtonPanel buttonPanel) {
        if (buttonPanel.mode != 3) {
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
            GameCore.selectIndex(index, true, true, false, buttonPanel);
        }
    }

    public static void refreshMenu(MenuScreen2 menuScreen2) {
        int offset;
        ConfigState state = GameCore.getState();
        ConfigState current = menuScreen2.current;
        boolean reachable = false;
        // entries holds four per page: page 2, column 1 reads entries[9].
        ByteString entry = current.entries[(current.page << 2) + menuScreen2.column];
        boolean hasEntry = entry != null;
        state.hasEntry = hasEntry;
        if (hasEntry) {
            setSource(toDisplayText(entry), state.text);
        }
        if (state.page != 0) {
            if (isReachable(state)) {
                if (state.status == 2) {
                    reachable = false;
                } else {
                    reachable = state.hasEntry;
                }
            }
            // -40 when the entry is reachable, -34 on any page but 2, else 0. An offset of 0
            // creates no node.
            offset = reachable ? -40 : state.page != 2 ? -34 : 0;
        } else {
            offset = 0;
        }
        // hasEntry is only meaningful for the duration of this call.
        state.hasEntry = false;
        if (offset != 0) {
            ConfigState target = menuScreen2.current;
            createNode(target.entries[target.page + menuScreen2.column], offset, menuScreen2);
        }
    }

    /**
     * The items array must have room for count + 1 entries. Rows from index on shift one place
     * down. Positions use i * rowHeight, so every row is taken to share the new item's height.
     * Example: index 1 with height 20 puts the new item at 20 and the old item 1 at 40.
     */
    public static void insertChild(ButtonPanel buttonPanel, Drawable drawable, int index) {
        setFlag(true, drawable);
        int last = buttonPanel.count;
        buttonPanel.count++;
        int i = last;
        short rowHeight = drawable.height;
        while (i > index) {
            buttonPanel.items[i] = buttonPanel.items[i - 1];
            moveBy((short) 0, (short) (i * rowHeight), buttonPanel.items[i]);
            i--;
        }
        moveBy((short) 0, (short) (index * rowHeight), drawable);
        buttonPanel.items[index] = drawable;
        GameCore.markDirty(buttonPanel);
    }

    public static void updateMenuItem(MenuScreen2 menuScreen2) {
        setBoundsFromRow(menuScreen2.header);
        // The tabs flag is cleared while the menu is rebuilt and set again at the end. column is
        // taken from the tabs cursor first because the calls below read it.
        setFlag(false, (Drawable) menuScreen2.tabs);
        menuScreen2.column = menuScreen2.tabs.cursor;
        if (hasEntries(menuScreen2)) {
            if (menuScreen2.container == null) {
                clearWindow(menuScreen2);
                menuScreen2.container = new ContainerSprite();
            }
            if (menuScreen2.subPanel == null) {
                menuScreen2.subPanel = new ButtonPanel(4);
            }
            releaseCellLinks(menuScreen2);
            clearEntries(menuScreen2);
            layoutRowItems(menuScreen2);
            updateHintRow(menuScreen2);
            refreshPanel(menuScreen2);
            refreshMenu(menuScreen2);
            updateDetails(menuScreen2);
            GameCore.setActiveRow(menuScreen2.selection, menuScreen2);
            refreshSlots(menuScreen2);
            updateAdvance(menuScreen2);
            scrollRow(menuScreen2);
            layoutGroup(menuScreen2);
        } else if (menuScreen2.current.entryFlags[menuScreen2.column] == 1) {
            if (menuScreen2.container != null) {
                clearWindow(menuScreen2);
            }
            if (menuScreen2.subPanel != null) {
                releaseCellLinks(menuScreen2);
                menuScreen2.subPanel = null;
            }
            GameCore.setActive(false, menuScreen2);
            clearEntries(menuScreen2);
            GameCore.resetSlot(menuScreen2);
            refreshSlots(menuScreen2);
            GameCore.setVisible(menuScreen2);
            scrollRow(menuScreen2);
        }
        setFlag(true, (Drawable) menuScreen2.tabs);
        invalidate((Drawable) menuScreen2.list);
        updateCursor(menuScreen2);
    }

    /**
     * Action 0 is ignored, and 11 and 12 change the selection level by ±51 on press only. Any
     * other action holds at most one action per slot group in slotActions.
     */
    public static void handleAction(int action, boolean release, Screen screen) {
        switch (action) {
            case 0:
                return;
            case 11:
                if (!release) {
                    SelectionScene selectionScene = GameCore.game.selection;
                    setLevelClamped((short) (selectionScene.level + 51), selectionScene);
                    return;
                }
                return;
            case 12:
                if (!release) {
                    SelectionScene selectionScene2 = GameCore.game.selection;
                    setLevelClamped((short) (selectionScene2.level - 51), selectionScene2);
                    return;
                }
                return;
            default:
                int slotIndex = findSlot(action, screen);
                short group = screen.slotOf[slotIndex];
                short current = screen.slotActions[group];
                Drawable target = screen.target;
                if (release) {
                    // Releasing the action a group holds clears it and sends -121. Releasing some
                    // other action only matters in exclusive mode, where it releases whatever the
                    // group holds.
                    if (current == action) {
                        screen.slotActions[group] = 0;
                        if (screen.activeAction == action) {
                            screen.activeAction = 0;
                        }
                        notifyDelegate(screen.target, -121, slotIndex, screen.target);
                        return;
                    } else if (screen.exclusive) {
                        handleAction(current, true, screen);
                        return;
                    } else {
                        return;
                    }
                } else if (current != 0) {
                    // Outside group 0, pressing again on the slot already held does nothing.
                    if (group != 0 && findSlot(current, screen) == slotIndex) {
                        return;
                    }
                    handleAction(current, true, screen);
                    if (screen.exclusive) {
                        return;
                    }
                    handleAction(action, false, screen);
                    return;
                } else {
                    screen.slotActions[group] = (short) action;
                    screen.activeAction = action;
                    // holdTime starts at Integer.MAX_VALUE on every fresh press.
                    screen.holdTime = Integer.MAX_VALUE;
                    notifyDelegate(screen.target, -120, slotIndex, screen.target);
                    // -119 is sent only if the -120 notification left the same target in place.
                    if (screen.target == target) {
                        notifyDelegate(screen.target, -119, slotIndex, screen.target);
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
        if (GameCore.measureHeight(panelScreen) > panelScreen.header.height) {
            // The footer counts only if both the footer and its row 0 are visible.
            if (getRow(0, panelScreen.footer).visible && panelScreen.footer.visible) {
                showFooter = true;
            } else {
                showFooter = false;
            }
            ButtonPanel buttonPanel = panelScreen.panel;
            short width = panelScreen.panel.width;
            short headerHeight = panelScreen.header.height;
            short footerHeight;
            if (showFooter) {
                footerHeight = panelScreen.footer.height;
            } else {
                footerHeight = 0;
            }
            setBounds(width, (short) (headerHeight + footerHeight), buttonPanel);
            moveBy((short) 0, (short) (panelScreen.panel.height - panelScreen.footer.height), panelScreen.footer);
        }
        panelScreen.arrange(null, 5, 0);
        layoutPanel(panelScreen.panel.height, panelScreen);
    }

    public static ByteString transformBytes(ByteString byteString) {
        ByteString openMark = new ByteString('\0');
        ByteString closeMark = new ByteString('\0');
        ByteString openTag = new ByteString('\0');
        ByteString closeTag = new ByteString('\0');
        setSource(new ByteString("<"), openTag);
        writeChar(new ByteString("1").bytes, openTag);
        writeChar(new ByteString(">").bytes, openTag);
        setSource(new ByteString("</>"), closeTag);
        setSource(new ByteString("`"), openMark);
        setSource(new ByteString("`"), closeMark);
        boolean done = false;
        // replaces every `text` span with a tagged, trimmed copy of its content
        while (!done) {
            int start = indexOf(byteString.bytes, openMark.bytes, 0);
            int end = GameCore.findFrom(closeMark, start + 1, byteString);
            if (start != -1 && end != -1) {
                int contentStart = start + 1;
                int contentLength = end - contentStart;
                ByteString piece = subBytes(contentStart, contentLength, byteString);
                ByteString copy = new ByteString(piece);
                trimBytes(copy);
                insertPiece(contentStart, copy, contentLength, byteString);
                // The closing mark is replaced before the opening one, so replacing at end does
                // not move start.
                insertPiece(end, closeTag, 1, byteString);
                insertPiece(start, openTag, 1, byteString);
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
    public static void copyPattern(ByteString byteString, ByteString pattern, int from, boolean usePattern) {
        ByteString openTag = new ByteString('\0');
        ByteString closeTag = new ByteString('\0');
        setSource(new ByteString("<"), openTag);
        writeChar(new ByteString("1").bytes, openTag);
        writeChar(new ByteString(">").bytes, openTag);
        setSource(fromString("</>"), closeTag);
        ByteString copy = new ByteString(byteString);
        trimBytes(copy);
        trimBytes(pattern);
        int position = GameCore.findFrom(pattern, from, copy);
        int length = lengthOf(pattern.bytes);
        if (usePattern) {
            writeChar(pattern.bytes, openTag);
        } else {
            writeChar(subBytes(position, length, byteString).bytes, openTag);
        }
        writeChar(closeTag.bytes, openTag);
        insertPiece(position, openTag, length, byteString);
    }

    public static void attachSprite(ContainerSprite containerSprite, Tile tile, Pawn pawn) {
        pawn.tile = tile;
        setSpriteBounds(pawn.tile.leftImage, pawn.leftArrow);
        setSpriteBounds(pawn.tile.rightImage, pawn.rightArrow);
        // Centres the arrows vertically. Example: height 100 and arrow height 40 give 30. The
        // right arrow sits 52 in from the right edge.
        short top = (short) ((pawn.height - pawn.leftArrow.height) / 2);
        moveBy((short) 0, top, pawn.leftArrow);
        moveBy((short) (pawn.width - 52), top, pawn.rightArrow);
        GameCore.attach((ContainerSprite) pawn, (Drawable) pawn.rightArrow);
        GameCore.attach((ContainerSprite) pawn, (Drawable) pawn.leftArrow);
        clearFlagsOf(pawn.leftArrow);
        clearFlagsOf(pawn.rightArrow);
        pawn.highlighted = false;
        pawn.offset = 0;
        setOwnerPair(pawn.idleFrame, pawn.content);
        moveBy((short) 0, (short) 0, pawn.content);
        pawn.scroll = 0;
        GameCore.attach(containerSprite, (Drawable) pawn);
        resetHandler((InputHandler) pawn);
        updateRowFrame(pawn);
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
                    GameCore.setLevelClamp((short) level, spriteData);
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
                    GameCore.setLevelClamp((short) -1, spriteData);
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
                GameCore.setLevelClamp((short) level, spriteData);
                return true;
            default:
                return true;
        }
    }

    /**
     * Action 4 with offset -53 is sent when there is something to act on, otherwise -1 with offset
     * 0.
     */
    public static void updateCursor(MenuScreen2 menuScreen2) {
        int action;
        int offset;
        if (hasEntries(menuScreen2)) {
            // A list holding a single disabled item counts as nothing to act on.
            if (menuScreen2.list.count != 1 || itemAt(0, menuScreen2.list).enabled) {
                action = 4;
                offset = -53;
            } else {
                action = -1;
                offset = 0;
            }
        } else if (itemAt(menuScreen2.list.cursor, menuScreen2.list).limit != 0) {
            action = 4;
            offset = -53;
        } else {
            action = -1;
            offset = 0;
        }
        GameCore.sendAction(action, offset, menuScreen2.header);
    }

    /**
     * Page 0 does nothing. An empty or "NULL" MG_PRODUCTS property leaves the page unchanged, and
     * the page switches only if the loaded page has items.
     */
    public static void handleMoreGames(int page, ConfigState configState) {
        if (page != 0) {
            ByteString products = new ByteString(readAppProperty(fromString("MG_PRODUCTS")));
            boolean available;
            if (lengthOf(products.bytes) > 0 && !equalBytes(fromString("NULL"), products)) {
                available = true;
            } else {
                available = false;
            }
            if (available) {
                GameCore.start(getStringFromHeader(readResource(fromString("hdr"))));
                GameCore.setDirty(0);
                clearScreen(12);
                ConfigState moreGames = new ConfigState(2);
                loadPageFrom(getStringFromHeader(readResource(fromString("moregames"))), moreGames);
                loadConfig(moreGames);
                boolean hasItems = moreGames.items.length > 0;
                resetHeader();
                if (hasItems) {
                    configState.page = page;
                }
            }
        }
    }

    /**
     * Loads the offsets only once per spec, on the first call. The two int lines before the count
     * are read and discarded.
     */
    public static void ensureLoaded(SpriteSpec spriteSpec) {
        if (spriteSpec.reader == null) {
            spriteSpec.reader = new ResourceReader(spriteSpec.source);
            SpriteFrame spriteFrame = new SpriteFrame();
            spriteFrame.reader = spriteSpec.reader;
            readIntLine(spriteFrame.reader);
            readIntLine(spriteFrame.reader);
            short count = readShort(spriteFrame);
            // One element more than count; the last one is not filled here. A negative count
            // throws.
            spriteSpec.offsets = new int[count + 1];
            for (int i = 0; i < count; i++) {
                int value = readIntLine(spriteFrame.reader);
                spriteSpec.offsets[i] = value;
            }
        }
    }

    /**
     * Lowercases A-Z, and moves 192-214 and 216-222 down to 224-246 and 248-254, as Latin-1 does.
     * 215 is left alone. Example: 65 becomes 97, 192 becomes 224.
     */
    public static void foldCase(ByteString byteString) {
        int length = lengthOf(byteString.bytes);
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
        ClassRef classRef = loadNode(229383, (short) 19, 0, GameCore.getPageContext());
        SpriteFrame spriteFrame = classRef.frame;
        byte[] data = (byte[]) GameCore.getTableEntry(primary ? 16 : 17, spriteFrame);
        writeSpriteData(data, (ImageResource) GameCore.getTableEntry(0, spriteFrame));
        writeSpriteData(data, (ImageResource) GameCore.getTableEntry(3, spriteFrame));
        writeSpriteData((byte[]) GameCore.getTableEntry(primary ? 23 : 24, spriteFrame), (ImageResource) GameCore.getTableEntry(22, spriteFrame));
        releaseClassRef(classRef);
    }

    /**
     * Appends, then bubble-sorts by priority. Only strictly greater priorities swap, so an entry
     * goes after existing entries of equal priority. A single entry skips the inner loop.
     */
    public static void insertSorted(CacheEntry cacheEntry, GameState gameState) {
        gameState.entries.addElement(cacheEntry);
        int size = gameState.entries.size();
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 1; i < size; i++) {
                CacheEntry previous = (CacheEntry) gameState.entries.elementAt(i - 1);
                CacheEntry next = (CacheEntry) gameState.entries.elementAt(i);
                if (previous.priority > next.priority) {
                    gameState.entries.removeElementAt(i);
                    gameState.entries.insertElementAt(next, i - 1);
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
                setOwner(getIcon(2), icon);
            }
            addSprite(pawn.pressFrame, sprite);
        } else if (state == 2) {
            if (icon != null) {
                setOwner(getIcon(1), icon);
            }
            addSprite(pawn.focusFrame, sprite);
        } else if (state == 0) {
            if (icon != null) {
                setOwner(getIcon(0), icon);
            }
            addSprite(pawn.idleFrame, sprite);
        } else {
            addSprite(pawn.defaultFrame, sprite);
        }
    }

    public static void syncChild(ButtonPanel buttonPanel, int index) {
        ButtonPanel child = null;
        byte kind = buttonPanel.kind;
        // child is looked up only for kind -10, and every later use checks kind first.
        if (kind == -10) {
            child = (ButtonPanel) getChildAt(index, (ContainerSprite) buttonPanel);
        }
        if (buttonPanel.enabled) {
            if (buttonPanel.active) {
                if (kind != -10 || !child.enabled) {
                    return;
                }
                collapse(child);
                return;
            }
            if (kind == -10 && child.enabled) {
                child.count = 0;
                resetHandler((InputHandler) child);
                updateAll(child);
            }
        }
    }

    /**
     * The read order must match the stream: four shorts, then a flag byte whose bit 1 sets visible
     * and bit 2 focusable.
     */
    public static void readBounds(SpriteFrame spriteFrame, Drawable drawable) {
        drawable.posX = readShort(spriteFrame);
        drawable.posY = readShort(spriteFrame);
        drawable.width = readShort(spriteFrame);
        drawable.height = readShort(spriteFrame);
        byte flags = readByte(spriteFrame.reader);
        drawable.visible = (flags & 1) != 0;
        drawable.focusable = (flags & 2) != 0;
    }

    private static int charWidth(byte b) {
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
    private static void resetScene(GameScreen gameScreen) {
        clearTable(gameScreen.tables.rows[0]);
        gameScreen.progress.value = 0;
        if (gameScreen.dispatcher != null) {
            Dispatcher dispatcher = gameScreen.dispatcher;
            if (dispatcher.handle != null) {
                releaseHandle(dispatcher.handle);
                dispatcher.handle = null;
            }
            gameScreen.dispatcher = null;
        }
        Dispatcher newDispatcher = new Dispatcher();
        gameScreen.dispatcher = newDispatcher;
        if (gameScreen.objects != null) {
            clearState(gameScreen.objects);
            gameScreen.objects = null;
        }
        gameScreen.objects = new ObjectState();
        if (gameScreen.handle != null) {
            releaseHandle(gameScreen.handle);
            gameScreen.handle = null;
        }
        gameScreen.handle = new CodeUtil(500, 30);
        prepareHandle(gameScreen.handle);
        gameScreen.restart();
    }

    public static void clearList(ListScreen listScreen) {
        if (listScreen.group != null) {
            if (GameCore.isAttached((InputHandler) listScreen.group)) {
                resetHandler((InputHandler) listScreen.group);
            }
            ActorGroup group = listScreen.group;
            group.count = 0;
            group.dirty = true;
            for (int i = 0; i < listScreen.group.members.size(); i++) {
                PathSmoother pathSmoother = (PathSmoother) listScreen.group.members.elementAt(i);
                listScreen.group.remove(pathSmoother);
            }
            listScreen.group = null;
        }
    }

    /**
     * Does nothing if the state is unchanged, so registration with the world happens once per
     * change.
     */
    public static void setActiveState(boolean active, PlayerCharacter playerCharacter) {
        if (active == playerCharacter.active) {
            return;
        }
        playerCharacter.active = active;
        playerCharacter.frame = 0;
        playerCharacter.length = getRowCount(playerCharacter.route.points);
        setTimer(0, playerCharacter);
        if (playerCharacter.partner != null) {
            playerCharacter.delay = 800;
            setActive(active, playerCharacter.partner);
        }
        if (playerCharacter.active) {
            activateSprite(playerCharacter);
            GameCore.game.world.actors.register(playerCharacter);
        } else {
            GameCore.game.world.actors.unregister(playerCharacter);
        }
        if (!active) {
            setFlag(false, playerCharacter.marker);
        }
    }

    public static void purgeEntries(CellCache cellCache) {
        // Walks backwards so removing an element does not shift the indices still to visit.
        // refs.counts is indexed in step with cells.
        for (int index = cellCache.cells.size() - 1; index >= 0; index--) {
            if (cellCache.refs.counts[index] <= 0) {
                Cell cell = (Cell) cellCache.cells.elementAt(index);
                if (cell != null) {
                    releaseCell(cell);
                    cell.owner = null;
                }
                cellCache.cells.removeElementAt(index);
                clearEntry(index, cellCache.refs);
            }
        }
        System.gc();
    }

    public static void readPathHeader(SpriteFrame spriteFrame, PathSmoother pathSmoother) {
        pathSmoother.handler = (InputHandler) readTyped((byte) 0, true, spriteFrame);
        pathSmoother.length = readIntLine(spriteFrame.reader);
        boolean forward = readByte(spriteFrame.reader) != 0;
        // Direction 0 means forward. Progress resets only when the direction actually changes.
        if (forward != (pathSmoother.direction == 0)) {
            pathSmoother.direction = (byte) (!forward ? 1 : 0);
            pathSmoother.progress = 0;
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

    public static ButtonPanel createTextSprite(ByteString byteString, int index, ImageResource imageResource, MenuScreen2 menuScreen2) {
        ButtonPanel node = createNode(byteString, index, menuScreen2);
        node.kind = 5;
        Sprite sprite = new Sprite(2);
        setImage(imageResource, sprite);
        setOwnerFromImage(imageResource.width, imageResource.height, sprite);
        GameCore.attach(node, sprite);
        return node;
    }

    /**
     * Takes the first null slot. The caller must leave one free: if none is null, slot equals size
     * and setElementAt throws. Each slot owns two shorts in offsets, so slot 3 writes offsets[6]
     * and offsets[7].
     */
    public static void addChildAt(InputHandler inputHandler, int offset, SegmentTrack segmentTrack) {
        int slot = 0;
        Vector slots = segmentTrack.slots;
        while (slot < slots.size() && ((InputHandler) slots.elementAt(slot)) != null) {
            slot++;
        }
        slots.setElementAt(inputHandler, slot);
        segmentTrack.offsets[slot << 1] = (short) 0;
        segmentTrack.offsets[(slot << 1) + 1] = (short) offset;
    }

    public static void clearGroup(ActorGroup actorGroup) {
        if (actorGroup != null) {
            actorGroup.count = 0;
            actorGroup.dirty = true;
            resetHandler((InputHandler) actorGroup);
            int size = actorGroup.members.size();
            for (int i = 0; i < size; i++) {
                PathSmoother pathSmoother = (PathSmoother) actorGroup.members.elementAt(i);
                if (pathSmoother != null) {
                    actorGroup.remove(pathSmoother);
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
        readPixels(pixels, pixelCount, resourceReader);
        int paletteSize = readInt(resourceReader);
        byte[] palette = new byte[paletteSize];
        readPixels(palette, paletteSize, resourceReader);
        return GameCore.createImage(pixels, palette, width, height, packColor(255, 0, 255));
    }
}
