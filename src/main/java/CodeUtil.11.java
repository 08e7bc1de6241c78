import javax.microedition.lcdui.Canvas;

// Static helpers for script loading, panel layout, config parsing, stream seeking and key mapping.
public final class CodeUtil {

    public int offsetX;
    public int offsetY;
    public LinkNode first;
    public LinkNode second;

    public static boolean processState(byte opcode, int v, ObjectState o)
    {
        boolean retval = false;
        switch (opcode) {

        case 0:
            pushShort(o.x, o);
            retval = true;
            break;

        case 1:
            pushShort((short) v, o);
            retval = true;
            break;

        case 2:
            // flags is used as a stack depth over cells. It is decremented before reading, so it
            // must be above 0.
            o.flags--;
            o.y = o.cells[o.flags];
            // The cell loaded here in o.extra is what case 3 opens, so case 2 has to run first.
            o.extra = lookupCell(2, o.y, ((GameScreen) Engine.gameHolder.current).resourceTable);
            loadCell(o.extra);
            flushState();
            retval = true;
            break;

        case 3: {
            ResourceReader reader = openReader(o.extra);
            Script script = o.script;
            // Script header: 4 bytes are skipped, then a version byte. Version 2 and above has one
            // extra value to skip before the four counts.
            seekStream(4, reader);

            byte[] version = new byte[1];
            readBytes(version, 1, reader);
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
            script.slots = null;
            script.opcodes = new byte[script.codeLength];
            script.operands = new short[script.codeLength];
            // slots stays null when all three counts are zero. The fill loops below then run zero
            // times.
            if (script.slotCount > 0) {
                script.slots = new short[script.slotCount];
            }

            for (int i = 0; i < script.argCount; i++) {
                script.slots[i] = readShort(reader);
            }
            // Local slots are left unset; constants follow them
            int end = script.argCount + script.localCount + script.constCount;
            for (int i = script.argCount + script.localCount; i < end; i++) {
                script.slots[i] = readShort(reader);
            }

            for (int i = 0; i < script.codeLength; i++) {
                byte[] opcodeBuf = new byte[1];
                readBytes(opcodeBuf, 1, reader);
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
            script.stackPointer = 0;
            script.framePointer = 0;
            script.returnIndex = -1;

            Cell cell;
            // The cell is released and o.extra cleared, so a later case 3 cannot read it again
            // without a new case 2.
            if ((cell = o.extra) != null) {
                releaseCell(cell, cell.handle);
            }
            o.extra = null;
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
        Widget root = panel.model;
        short iw = getEntry(panel.lastState, panel).sizes[2];
        // h = 4*(iw+2) + 14; with iw = 10 that is 62, and maxWidth = 62 - (10+4) - 12 = 36.
        short h = (short) (((iw + 2) << 2) + 12 + 2);

        short arrowW = 2;
        short arrowH = 12;

        short x1 = panel.width;
        short maxWidth = (short) (h - (arrowW + iw + arrowW) - arrowH);
        short maxSize = x1;

        if (earn != 0) {
            // Each extra level moves the start left by one item plus gap. With earn 3 and iw 10:
            // 36 - 2*12 = 12.
            x1 = (short) (maxWidth - (earn - 1) * (iw + arrowW));
        }

        if (spend != 0) {
            maxSize = (short) (maxWidth - (spend - 1) * (iw + arrowW));
        }

        short w = 0;
        if (panel.mode == 0) {
            // The middle keyframes hold 90% of the target, using integer division: 36 becomes 36 -
            // 3 = 33. In other modes w stays 0.
            w = (short) (maxSize - (maxSize * 10) / 100);
        } else if (panel.mode == 1) {
            w = (short) (x1 - (x1 * 10) / 100);
        }

        short endTime = (short) loadEntry(panel.mode);

        // Four keyframes, at times 0, 55, 95 and endTime. Keyframe 0 starts at x1, keyframes 1 and
        // 2 hold w, and keyframe 3 ends at maxSize.
        short[] lm = newTrack((short) (5 - 1));
        tempData[0] = x1;
        tempData[1] = root.posY;
        Engine.setKeyframe(0, 0, tempData, lm);
        tempData[0] = w;
        Engine.setKeyframe(1, 55, tempData, lm);
        Engine.setKeyframe(2, 95, tempData, lm);
        tempData[0] = maxSize;
        Engine.setKeyframe(3, endTime, tempData, lm);
        lm[5] = 1;

        PathSmoother scroll = new PathSmoother();
        bindPath(panel.model, scroll.phase, scroll);
        configurePath(1, scroll);
        scroll.table = lm;

        panel.leftBox = new ActorGroup();
        panel.leftBox.add(scroll);
        panel.leftBox.elapsed = 0;
        registerGroup(panel.leftBox);
        panel.leftBox.active = false;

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
            config.shortsA[i] = Engine.bytesToShort(data, nextOffset);
            config.shortsB[i] = Engine.bytesToShort(data, nextOffset + 2 * itemCount);
            config.codes  [i] = Engine.bytesToShort(data, nextOffset + 4 * itemCount);
            nextOffset += 2;
        }

        // Skips tables B and codes. With 3 items the three tables take 18 bytes: 6 from the loop
        // and 12 here.
        nextOffset += 4 * itemCount;

        // One flag short is read per entry of tabs, so flags must already exist with at least
        // tabs.length entries.
        for (int i=0; i<config.tabs.length; i++)
        {
            config.flags[i] = Engine.bytesToShort(data, nextOffset);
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
                short firstValue  = Engine.bytesToShort(data, nextOffset);
                short secondValue = Engine.bytesToShort(data, nextOffset + 2);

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
            config.rowFlags[groupIx] = Engine.bytesToShort(data, nextOffset);

            nextOffset += 2;

            config.maskGrid[groupIx] = new short[itemCount];
            config.textGrid[groupIx] = new String[itemCount];

            for (int ix2 = 0; ix2 < itemCount; ix2++)
            {
                config.maskGrid[groupIx][ix2] = Engine.bytesToShort(data, nextOffset);
                nextOffset += 2;
                byte stringLength = data[nextOffset++];
                config.textGrid[groupIx][ix2] = new String(data, nextOffset, stringLength);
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
            short selectedId = currentState().selectedId;
            ByteString title = null;
            // The title is built only when something is selected; otherwise the box gets a null
            // title.
            if (selectedId != -1) {
                EntryList list = ((GameScreen) Engine.gameHolder.current).entryList;
                int index = indexOfEntry(selectedId, list);
                title = new ByteString(((Entry) list.entries.elementAt(index)).label);
            }
            retval = new MessageBox(30, 884763, -81, -84, 4, 0, title);
            break;
        }
        case -15: retval = new Monster(4, 655380); break;
        case -23: retval = new LevelScene(16); break;
        case -24: retval = new LevelScene(19); break;
        case -14: retval = new AddOp(); break;
        case -18: retval = new TutorialStage(); break;
        case -43: retval = new FormPanel(44, 8, 12, 0, -1, -74, 0); break;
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

    public static void layoutPanelView(int f, PanelView pv) {

        Widget panelBG = pv.anchor;

        // An editable panel slides between the anchor's left edge and a point one header width off
        // to the left. Otherwise it moves between the anchor's right edge minus the header width
        // and pv.width.
        short x0 = pv.editable ?
            panelBG.posX : (short) (panelBG.posX + panelBG.width - pv.header.width);

        short x1 =
            pv.editable ? (short) (-(pv.header == null ? 0 : pv.header.width))
                        : pv.width;

        int[] tempData = new int[2];
        pv.tiles = newTrack((short) 2);
        pv.tiles[5] = 1;

        // f == 0 plays from x1 to x0, and any other f plays the reverse, over keyframes at 0 and
        // 136.
        tempData[0] = (f == 0 ? x1 : x0);
        tempData[1] = pv.measureWidth();
        Engine.setKeyframe(0, 0, tempData, pv.tiles);
        tempData[0] = (f == 0 ? x0 : x1);
        tempData[1] = pv.measureWidth();
        Engine.setKeyframe(1, 136, tempData, pv.tiles);

        pv.script = new PathSmoother();
        bindPath(pv.header, pv.script.phase, pv.script);

        pv.script.table = pv.tiles;
        configurePath(1, pv.script);

        pv.popup2 = new ActorGroup();
        pv.popup2.add(pv.script);
        pv.popup2.active = false;
        registerGroup(pv.popup2);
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

        Widget root = screen.leftButton.parent;
        setPosition(root.posX, (short) (screen.frame.height - root.height), root);
        setPosition((short) (root.width / 2 - screen.leftButton.width), (short) (root.height - screen.leftButton.height), screen.leftButton);
        setPosition((short) (root.width / 2), (short) (root.height - screen.rightButton.height), screen.rightButton);

        Engine.setFrame(showLeft ? 0 : 2, (Sprite) getChildAt(0, (ContainerSprite) screen.leftButton));
        Engine.setFrame(showRight ? 0 : 2, (Sprite) getChildAt(0, (ContainerSprite) screen.rightButton));

        setVisible(showLeft, screen.leftButton);
        setVisible(showRight, screen.rightButton);
    }

    public static void buildDialog(MenuScreen2 menuScreen2) {

        Sprite sprite = new Sprite(3);
        ConfigState data = menuScreen2.data2;
        ByteString[] sa = data.items;

        // items holds two entries per mode; index picks within the pair, and subItem always comes
        // from the first pair.
        ByteString item = sa[(data.mode << 1) + menuScreen2.index];
        ByteString subItem = sa[0 + menuScreen2.index];

        // Title text is "<item> - <subItem>"
        ByteString title = new ByteString((char) 0);
        appendText(item, title);
        appendBytes(toText(" - ").bytes, title);
        appendBytes(subItem.bytes, title);

        Engine.setText(title, sprite);
        Engine.setWrap(false, sprite);

        ImageResource imageResource = menuScreen2.getFont(2);
        setFont(imageResource, sprite);
        setSize((short) getShortAt(getText(sprite), imageResource), (short) getFontHeight(imageResource), sprite);

        Engine.addChild(menuScreen2.buttons, sprite);
        Engine.addChild((ContainerSprite) menuScreen2.panelSprite, (Widget) menuScreen2.buttons);
        setPosition((short) 0, menuScreen2.bufD.height, menuScreen2.buttons);

        TextPanel bar = menuScreen2.buttons;
        setSize(menuScreen2.panelSprite.width, getWidth(sprite), bar);

        attachScroller(sprite, 50, 0, menuScreen2.buttons);

        refreshLayout(menuScreen2.buttons);
    }

    public static void populateSlots(Pawn pawn)
    {
        Pawn hotel = currentState().link.owner.pawn;

        // Items that already exist are placed in the slot named by their own slotIndex. The loop
        // runs up to the current count from loadSprite.
        for (int i = 0; i < loadSprite(pawn.handler.context.items); ++i)
        {
            ShopItemSprite item = pawn.itemsA[i];
            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toText("?").bytes, placeholder);
            Engine.setText(placeholder, item);
            short id = item.slotIndex;

            ContainerSprite home = hotel.slots[id];
            applyOffsetX(slotOffsetX(item, id), item);
            applyOffsetY(slotOffsetY(item, id), item);
            Engine.addChild(home, item);
        }

        // Fill the remaining slots with empty items
        for (int i = 0; i < 9 - loadSprite(pawn.handler.context.items); ++i)
        {
            int index = -1;

            // Each pass takes the first slot with no children. This relies on addChild below
            // filling it, so the next pass finds a different one.
            for (int i2 = 0; i2 < 9; ++i2)
            {
                if (childCount(hotel.slots[i2]) == 0)
                {
                    index = i2;
                    break;
                }
            }

            short slot = (short) index;
            ShopItemSprite item = new ShopItemSprite(fontById(0), toText("X"), slot);

            ByteString placeholder = new ByteString((char) 0);
            appendBytes(toText("?").bytes, placeholder);
            Engine.setText(placeholder, item);

            ContainerSprite whereToB = hotel.slots[slot];
            applyOffsetX(slotOffsetX(item, slot), item);
            applyOffsetY(slotOffsetY(item, slot), item);
            Engine.addChild(whereToB, item);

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
                // Format 5 does no stream work and only stores the requested offset in length.
                resource.length = offset;
                return;
            case 4:
            {
                bufferSize = (resource.offset);
                chunkSize = (resource.x);
                int c;
                int d;

                if (offset >= bufferSize)
                {
                    c = (bufferSize - 1) / chunkSize;
                    d = bufferSize - (c * chunkSize);
                }
                else
                {
                    c = offset / chunkSize;
                    d = offset % chunkSize;
                }

                // Reopen the chunk unless we can skip forward within it
                if (c != resource.readPos || d < resource.bytesRead)
                {
                    (resource.readPos) = c;
                    closeStream(resource);
                    Engine.openChunk((resource.readPos), resource);
                }
                else
                {
                    d -= (resource.bytesRead);
                }

                {
                    int i = 0;
                    int b = -1;
                    try
                    {
                        while (i < d && b != 0)
                        {
                            b = (int)(resource.input.skip(d - i));
                            i += b;
                        }
                    }
                    catch (Exception e)
                    {
                        resource.length = 1;
                        e.printStackTrace();
                        throw new OutOfMemoryError();
                    }
                    (resource.bytesRead) += i;
                }
                return;
            }
            default:
            {
                bufferSize = (resource.offset);
                chunkSize = (resource.x);
                int c;
                int d;

                if (offset >= bufferSize)
                {
                    c = (bufferSize - 1) / chunkSize;
                    d = bufferSize - (c * chunkSize);
                }
                else
                {
                    // For the default format, a chunk covers chunkSize bytes. An offset at or past
                    // bufferSize is clamped to the end of the last chunk. With bufferSize 100 and
                    // chunkSize 32 that is c = 99/32 = 3, d = 100 - 96 = 4; offset 70 gives c = 2,
                    // d = 6.
                    c = offset / chunkSize;
                    d = offset % chunkSize;
                }

                // The chunk is reopened when the target is in another chunk or lies behind the
                // current position, since the input can only move forward. Otherwise only the gap
                // from bytesRead is skipped.
                if (c != resource.readPos || d < resource.bytesRead)
                {
                    (resource.readPos) = c;
                    closeStream(resource);
                    Engine.openChunk((resource.readPos), resource);
                }
                else
                {
                    d -= (resource.bytesRead);
                }

                {
                    int i = 0;
                    int b = -1;
                    try
                    {
                        // b starts at -1 so the loop runs at least once. It stops when skip
                        // returns 0, so bytesRead grows only by the bytes actually skipped. A
                        // short skip leaves the position before the target.
                        while (i < d && b != 0)
                        {
                            b = (int)(resource.input.skip(d - i));
                            i += b;
                        }
                    }
                    catch (Exception e)
                    {
                        resource.length = 1;
                        e.printStackTrace();
                    }
                    (resource.bytesRead) += i;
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
            int ac = anim[7];

            if ((anim[ac + 8] << anim[4]) <= timeMs && (index == 0 || (anim[index + 8] << anim[4]) > timeMs))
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
        // high. lower moves up by at least one per step, so the loop ends. With key times 0, 10,
        // 20 (shift 0) and timeMs 15, the result is 1.
        int high = anim[0] >> 1;
        int low  = anim[0] - 1;

        lower = 0;
        while (low != lower)
        {
            int timeWhere = (anim[high + 8] << anim[4]);
            if (timeWhere < timeMs)
            {
                lower = high;
                int b = ((low - high) >> 1);
                high += b <= 0 ? 1 : b;
            }
            else if (timeWhere > timeMs)
            {
                low  = high - 1;
                high = low - ((low - lower) >> 1);
            }
            else
            {
                anim[7] = (short)high;
                return high;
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
        entry.owner3 = game;
        Engine.addChild(source, (Widget) entry);
        entry.target = target;

        if (!Engine.isEmpty(text))
        {
            entry.active = true;
            setTitle(text, entry);
        }

        ensureCapacity(1, entry.content);

        // Adds the wrapping caption line only when content does not already hold exactly one
        // child.
        if (entry.content.count != 1)
        {
            Sprite line = new Sprite(3);
            setFont(entry.getFont(2), line);
            Engine.setWrap(true, line);
            if (line.layoutMode != 1)
            {
                line.layoutMode = 1;
                Engine.invalidate((Widget) line);
            }
            insertChild(entry.content, line, 0);
        }

        Sprite firstLine = (Sprite)(entry.content.children)[0];
        ByteString caption = new ByteString(label);
        toUpperCase(caption);
        // The width is set before the text so wrapping uses it. The height is set after, so
        // lineCount reflects the wrapped text.
        setSize((short)(entry.getInnerWidth() - 50), (short)0, firstLine);
        Engine.setText(caption, firstLine);
        setSize(firstLine.width, (short)(getFontHeight(firstLine.font) * firstLine.lineCount), firstLine);
    }

    public static void setupPanelText(TextPanel panel, ByteString text)
    {
        ContainerSprite content = (ContainerSprite)getChildAt(0, (ContainerSprite)panel);
        ContainerSprite arrows  = (ContainerSprite)getChildAt(1, (ContainerSprite)panel);

        TextPanel upArrow   = (TextPanel)getChildAt(0, arrows);
        TextPanel downArrow = (TextPanel)getChildAt(1, arrows);

        // Arrows start hidden and zero-sized; the overflow case only repositions them.
        setVisible(false, arrows);
        setSize((short)0, (short)0, arrows);

        short panelWidth  = panel.width;
        short panelHeight = panel.height;
        int height = panelHeight;
        short arrowsHeight = arrows.height;

        panel.downArrow = downArrow;
        panel.upArrow   = upArrow;
        panel.content   = content;

        Sprite spr = (Sprite)(panel.children)[0];
        Engine.addChild(content, spr);

        if (text != null)
        {
            setSize((short)panelWidth, (short)height, spr);
            Engine.setText(new ByteString(text), spr);
        }

        // When the text overflows, shrink the content to whole lines and show the arrows below it
        short size = getWidth(spr);
        if (spr.lineCount > height / size)
        {
            height = size * ((height - arrowsHeight) / size);
            setPosition(arrows.posX, (short)(panelHeight - arrowsHeight), arrows);
        }

        setSize((short)panelWidth, (short)height, content);
        Engine.layout(panel);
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


        if (keyCode == 42) {
            return     16;
        }

        if (keyCode == 35) {
            return      15;
        }


        if (keyCode == 9999) {
            return 7;
        }

        if (keyCode == 99998) {
            return 13;
        }

        if (keyCode == 99999) {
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
        if ((keyCode >= 48) && (keyCode <= 57)) {
            return      (17 + keyCode - 48);
        }
        switch (keyCode) {
        case 0:     return 0;
        case 42:     return 16;
        case 35:      return 15;

        }


        int ret = 0;


        if ((keyCode >= 48) && (keyCode <= 57)) {
            ret = (17 + keyCode - 48);
        } else {
                switch (keyCode) {
                // Key code 8 maps to 10 only on this path.
                case 8:     ret = 10; break;
                case 42:     ret = 16; break;
                case 35:      ret = 15; break;
                default:      ret =  0;
                }
        }

        if (ret != 0)     {
                return ret;
        }

        // Falls back to the canvas game action. getGameAction throws for key codes it does not
        // know; that is caught and yields 0.
        try {
            switch (((Canvas) Engine.canvas).getGameAction(keyCode)) {
            case Canvas.LEFT:  ret = 3; break;
            case Canvas.RIGHT: ret = 4; break;
            case Canvas.UP:    ret = 1; break;
            case Canvas.DOWN:  ret = 2; break;
            case Canvas.FIRE:  ret = 7; break;
            }
        } catch(Exception e) {}
        return ret;
    }
}
