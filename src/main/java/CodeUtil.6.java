import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class CodeUtil {
    public int first;
    public int second;
    public Link firstLink;
    public Link secondLink;

    private static void serialize(SpriteFrame frame, ImageResource image) {
        switch (image.type) {
            case 1: {
                int remaining = readInt2(frame.reader);
                short paletteSize = readShort(frame);
                short extraSize = readShort(frame);
                boolean keepData = readByte(frame.reader) != 0;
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
                byte[] data = new byte[headerSize + (remaining + 4 - 21 + 10 + 4)];
                int offset = writeString("", data, 0);
                Engine.readBytes(data, offset, 17, frame.reader);
                int position = offset + 17 + paletteBytes;
                if (extraSize > 0) {
                    // chunk length, big-endian
                    data[position++] = 0;
                    data[position++] = 0;
                    data[position++] = (byte) (extraSize >>> 8);
                    data[position++] = (byte) extraSize;
                    int chunkStart = writeString("", data, position);
                    int chunkLength = extraSize + 4;
                    Engine.readBytes(data, chunkStart, chunkLength, frame.reader);
                    position = chunkStart + chunkLength;
                }
                Engine.readBytes(data, position, 4, frame.reader);
                int bodyStart = writeString("", data, position + 4);
                int bodyLength = remaining - 21;
                Engine.readBytes(data, bodyStart, bodyLength, frame.reader);
                writeString("", data, bodyStart + bodyLength);
                final byte[] palette;
                if ((palette = (byte[]) readChunk((byte) 33, false, frame)) != null) {
                    buildImage(data, palette, image);
                }
                else {
                    buildImage(data, null, image);
                }
                if (!keepData) {
                    data = null;
                }
                image.data = data;
                return;
            }
            case 2:
                image.palette = (short[]) readChunk((byte) 52, false, frame);
                image.source = (ImageResource) readChunk((byte) 21, true, frame);
                return;
            case 4: {
                ImageResource imageResource = (ImageResource) readChunk((byte) 21, true, frame);
                image.width = imageResource.width;
                image.height = imageResource.height;
                Engine.deriveImage(imageResource, (byte[]) readChunk((byte) 33, false, frame), image);
                image.source = imageResource;
                return;
            }
            default:
                return;
        }
    }

    public static void updateScroll(final int n, final PlayerCharacter playerCharacter) {
        playerCharacter.cursorPos += n;
        boolean visible = playerCharacter.cursorVisible;
        if (playerCharacter.cursor != null) {
            playerCharacter.blinkTimer = 800;
            setVisible(visible, playerCharacter.cursor);
        }

        final Sprite sprite = playerCharacter.textSprite;
        int position = playerCharacter.cursorPos;
        short[] point;
        if (!sprite.multiline) {
            point = makePoint((short) position, (short) 0);
        }
        else {
            short line;
            // find the line holding the cursor
            for (line = 0; line < sprite.lineCount && position > (sprite.lineBounds[line] & 0xffff); line++) {}
            if (line == sprite.lineCount) {
                line--;
            }
            point = makePoint((short) (position - (sprite.lineBounds[line] & 0xffff)), line);
        }

        final short[] cursorPoint = clampPoint(point);
        short lineIndex = cursorPoint[1];
        Sprite textSprite = playerCharacter.textSprite;
        ByteString text = textSprite.text;

        ByteString lineText;
        if (!textSprite.multiline) {
            lineText = text;
        }
        else {
            int start = textSprite.lineBounds[lineIndex] & 0xffff;
            int end;
            if (textSprite.contiguousLines) {
                end = (textSprite.lineBounds[lineIndex + 1] & 0xffff) - 1;
            }
            else {
                end = textSprite.lineBounds[lineIndex] >> 16;
            }
            lineText = new ByteString(text, start, end - start + 1);
        }

        ByteString lineCopy = new ByteString(lineText);
        ImageResource font = playerCharacter.textSprite.font;
        int lineWidth = textWidth(lineCopy, 0, textLength(lineCopy.chars), false, true, font);
        int cursorX = textWidth(lineCopy, 0, cursorPoint[0], false, true, playerCharacter.textSprite.font);
        int x = cursorX;
        short offset = alignOffset(playerCharacter.textSprite.align, playerCharacter.textSprite.width, (short) lineWidth);
        if (playerCharacter.cursor != null) {
            if (textLength(lineCopy.chars) == playerCharacter.lastLength && cursorX >= lineWidth
                    || playerCharacter.textSprite.align == 2) {
                x = cursorX - playerCharacter.scrollOffset;
            }
            Drawable cursor = playerCharacter.cursor;
            int left;
            int limit;
            if ((left = x + offset) < (limit = playerCharacter.textSprite.width)) {
                limit = left;
            }
            setPosition((short) limit,
                    (short) (cursorPoint[1] * playerCharacter.textSprite.font.metrics.cellSize[1]), cursor);
        }
    }

    public static void showMessage(final ByteString byteString3, final ByteString byteString, final PopupScreen screen) {
        final ByteString byteString2 = new ByteString(byteString3);
        final ByteString byteString4 = screen.labels[screen.items.itemCount];

        assignText(new ByteString(byteString), byteString4);

        final ButtonPanel buttonPanel5 = new ButtonPanel(2);
        final ImageResource imageResource = screen.getResource(0);
        final Drawable label = createLabel(byteString2, imageResource, null, false, (byte) 1,
                (short) measureText(byteString2, imageResource),
                (short) (fontHeight(imageResource) - fontDescent(imageResource)));

        Engine.addChild(screen.root, (Drawable) buttonPanel5);

        final short n4 = (short) (46 + label.width);
        short labelHeight;
        int n;
        if ((labelHeight = label.height) > (n = 12 + label.height)) {
            n = labelHeight;
        }
        int n5 = 40;
        if (n > 40) {
            n5 = n;
        }
        setSize(n4, (short) n5, buttonPanel5);
        setVisible(true, buttonPanel5);

        buttonPanel5.margin = 8;
        setBackground(buttonPanel5, getBackground(1), (short) 0, (short) 0, buttonPanel5.width, buttonPanel5.height);
        Engine.addChild(buttonPanel5, label);
        setPosition((short) 23, (short) ((buttonPanel5.height - label.height) / 2), label);
        insertChild(screen.items, buttonPanel5, screen.items.itemCount);

        if (screen.softkeys.itemCount == 0) {
            final Sprite sprite = new Sprite(3);
            final ImageResource d = screen.getResource(2);
            final ImageResource d2 = screen.getResource(7);
            final ImageResource[] array2 = new ImageResource[3];
            array2[0] = d;
            array2[1] = d;
            array2[2] = d2;
            Engine.setImages(array2, (short) 3, sprite);
            Engine.setAutoSize(true, sprite);
            setSize((short) (screen.getWidth() - 46), (short) 0, sprite);

            if (sprite.align != 0) {
                sprite.align = 0;
                Engine.relayout((Drawable) sprite);
            }

            Engine.setText(new ByteString(byteString), sprite);
            insertChild(screen.softkeys, sprite, 0);
        }
    }

    public static ClassRef loadNode(final int n, final short tag, final int mode, final GameState gameState) {
        final int[] array = new int[8];
        final int count = getDependencies(n, array);
        final ClassRef existing = findNode(n, gameState);
        ClassRef result = existing;
        // a node is created when it has not been loaded yet
        boolean isNew = true;
        if (existing != null && existing.frame != null) {
            isNew = false;
        }
        SpriteFrame spriteFrame;
        if (isNew) {
            ResourceSet resources = gameState.resources;
            SpriteFrame created = new SpriteFrame();
            created.resources = resources;
            created.group = (short) ((n & 0x3FFF8000) >>> 15);
            spriteFrame = created;
            created.childCount = count;
            created.children = new SpriteFrame[created.childCount];
        }
        else {
            spriteFrame = existing.frame;
        }
        for (int i = 0; i < count; ++i) {
            final ClassRef child = loadNode(array[i], tag, mode, gameState);
            if (isNew) {
                spriteFrame.children[i] = child.frame;
            }
        }
        if (!isLoaded(spriteFrame) && !isQueued(spriteFrame)) {
            final boolean deferred = !gameState.loadImmediately;
            if (Engine.gcBeforeLoad) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector queue = Engine.current.loadQueue;
                spriteFrame.state = 1;
                queue.addElement(spriteFrame);
            }
            else {
                spriteFrame.state = 1;
                Engine.loadFrame(spriteFrame);
            }
        }
        if (isNew) {
            int slot = n & 0x7FFF;
            ClassRef node;
            if ((node = gameState.nodes[slot]) == null) {
                node = new ClassRef();
                gameState.nodes[slot] = node;
            }
            node.frame = spriteFrame;
            node.id = n;
            result = node;
        }
        result.refCount++;
        return result;
    }

    private static void moveSelection(int direction, ButtonPanel panel) {
        int target = -1;
        final short[] array = new short[2];
        Drawable[] buttons = panel.items;
        if (direction == 1) {
            for (int i = 0; i < panel.itemCount; ++i) {
                getScrollDelta(array, buttons[i], true, panel.viewport);
                if (((panel.vertical && array[1] > 0) || (!panel.vertical && array[0] > 0)) && buttons[i].focusable) {
                    target = i;
                    break;
                }
            }
        }
        else {
            for (int j = panel.itemCount - 1; j >= 0; --j) {
                getScrollDelta(array, buttons[j], false, panel.viewport);
                if (((panel.vertical && array[1] < 0) || (!panel.vertical && array[0] < 0)) && buttons[j].focusable) {
                    target = j;
                    break;
                }
            }
        }
        if (target >= 0) {
            final short step = panel.scrollStep;
            short limit;
            if (direction < 0) {
                limit = Engine.scrollOffset(panel);
            }
            else {
                limit = (short) (contentSize(panel) - (Engine.scrollOffset(panel) + viewSize(panel)));
            }
            if (step > 0) {
                if (step <= limit) {
                    limit = step;
                }
                final short amount = (short) (limit * direction);
                if (panel.vertical) {
                    scrollBy((short) 0, amount, panel.viewport);
                }
                else {
                    scrollBy(amount, (short) 0, panel.viewport);
                }
            }
            else {
                final Drawable drawable = buttons[target];
                if (drawable instanceof Sprite && isScrollable(((Sprite) drawable).style)) {
                    final short lineHeight;
                    if ((lineHeight = getLineHeight((Sprite) buttons[target])) <= limit) {
                        limit = lineHeight;
                    }
                    scrollBy((short) 0, (short) (direction * limit), panel.viewport);
                }
                else {
                    Engine.scrollIntoView(buttons[target], direction == 1, panel.viewport);
                }
            }
            if (panel.layout != 3) {
                refreshLayout(panel);
            }
            else {
                refreshGrid(panel);
            }
            sendEvent((Drawable) panel, -105, 0, (Drawable) panel);
        }
    }

    public static int loadEntry(final int n) {
        if (isCached(n) && !Engine.forceReload) {
            return Engine.entryCounts[n];
        }
        InputStream inputStream = null;
        try {
            byte language;
            if ((Engine.entryFlags[n] & 0x40) == 0) {
                language = Engine.language;
            }
            else {
                language = 0;
            }
            if (Engine.storageMode == 0) {
                inputStream = System.out.getClass().getResourceAsStream("" + Engine.resourceFiles[language]);
                // skip the entries stored before this one in the shared file
                for (int i = 1; i < n; ++i) {
                    if ((Engine.entryFlags[i] & 0x40) == 0 || language == 0) {
                        skipBytes(inputStream, (Engine.entryCounts[i] + 1 << 1) + (Engine.entryDataSizes[language][i] & 0xFFFF));
                    }
                }
            }
            else if (Engine.storageMode == 1) {
                inputStream = System.out.getClass().getResourceAsStream("" + Engine.resourceFiles[language] + n);
            }
            final byte slot = Engine.entrySlots[n];
            if (Engine.slotOffsets[slot] == null) {
                Engine.slotOffsets[slot] = new short[Engine.slotOffsetCapacity[slot]];
            }
            for (int j = 0; j < Engine.entryCounts[n] + 1; ++j) {
                Engine.shortBuffer[0] = (byte) inputStream.read();
                Engine.shortBuffer[1] = (byte) inputStream.read();
                Engine.slotOffsets[slot][j] = Engine.toShort(Engine.shortBuffer, 0);
            }
            if (Engine.slotData[slot] == null) {
                Engine.slotData[slot] = new byte[Engine.slotDataCapacity[slot] & 0xFFFF];
            }
            final byte[] array = Engine.slotData[slot];
            final int size = Engine.entryDataSizes[language][n] & 0xFFFF;
            int read;
            for (int i = 0; i < size && (read = inputStream.read()) != -1; ++i) {
                array[i] = (byte) read;
            }
            Engine.slotEntry[slot] = (byte) n;
            inputStream.close();
        }
        catch (IOException ex) {}
        return Engine.entryCounts[n];
    }

    public static int readInt2(ResourceReader resourceReader) {
        int value;
        switch (resourceReader.readMode) {
            case 1: {
                value = (Engine.readShort(resourceReader) << 16 | (Engine.readShort(resourceReader) & 0xFFFF));
                break;
            }
            case 2: {
                value = 0;
                break;
            }
            case 3: {
                final byte[] bytes;
                Engine.readBytes(bytes = resourceReader.buffer, 0, 4, resourceReader);
                value = ((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
                break;
            }
            case 4: {
                final byte[] bytes2;
                Engine.readBytes(bytes2 = resourceReader.buffer, 0, 4, resourceReader);
                value = ((bytes2[0] & 0xFF) << 24 | (bytes2[1] & 0xFF) << 16 | (bytes2[2] & 0xFF) << 8 | (bytes2[3] & 0xFF));
                break;
            }
            case 5: {
                value = ((resourceReader.buffer[resourceReader.cursor] & 0xFF) << 24 | (resourceReader.buffer[resourceReader.cursor + 1] & 0xFF) << 16 | (resourceReader.buffer[resourceReader.cursor + 2] & 0xFF) << 8 | (resourceReader.buffer[resourceReader.cursor + 3] & 0xFF));
                final ResourceReader resourceReader2 = resourceReader;
                resourceReader2.cursor += 4;
                break;
            }
            default: {
                value = ((resourceReader.buffer[resourceReader.readPos] & 0xFF) << 24 | (resourceReader.buffer[resourceReader.readPos + 1] & 0xFF) << 16 | (resourceReader.buffer[resourceReader.readPos + 2] & 0xFF) << 8 | (resourceReader.buffer[resourceReader.readPos + 3] & 0xFF));
                final ResourceReader resourceReader3 = resourceReader;
                resourceReader3.readPos += 4;
                break;
            }
        }
        return value;
    }

    public static Cell obtainEntry(final int n, final int n2, final ObjectPool objectPool) {
        if (objectPool.mode != 2) {
            return new Cell(lookupData(n2, objectPool), n, n2 & 0x3FF, objectPool);
        }
        Cell cell = null;
        final int index;
        if ((index = Engine.indexOf(n2, objectPool)) != -1) {
            objectPool.counts.values[index] = (short) (objectPool.counts.values[index] + 1);
            cell = (Cell) objectPool.entries.elementAt(index);
        }

        if (cell == null) {
            final Cell created = new Cell(lookupData(n2, ((GameScreen) Engine.current.screen).pool), n, n2 & 0x3FF, objectPool);
            cell = created;
            objectPool.entries.addElement(created);
            final ShortBuffer counts = objectPool.counts;
            int size = counts.size;
            int newSize = size + 1;
            ensureCapacity(newSize, counts);
            counts.values[size] = 1;
            counts.size = newSize;
        }
        return cell;
    }

    private static int getDependencies(final int n, final int[] array) {
        int count = 0;
        switch (n) {
            case 32769:
                count = 1;
                array[0] = 65538;
                break;
            case 294921:
                count = 1;
                array[0] = 1114146;
                break;
            case 458766:
                count = 1;
                array[0] = 425997;
                // falls through: the shared dependencies follow
            case 327690:
            case 425997:
                array[count++] = 1114146;
                array[count++] = 1015839;
                array[count++] = 1048608;
                array[count++] = 65538;
                array[count++] = 262152;
                array[count++] = 229383;
                break;
            case 524304:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 294921;
                count = 4;
                array[3] = 360459;
                break;
            case 557073:
            case 589842:
                count = 1;
                array[0] = 524304;
                break;
            case 622611:
            case 655380:
            case 753687:
            case 819225:
            case 851994:
            case 884763:
            case 950301:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 1048608;
                array[3] = 32769;
                array[4] = 65538;
                count = 6;
                array[5] = 262152;
                break;
            case 688149:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 1048608;
                array[3] = 32769;
                array[4] = 65538;
                array[5] = 262152;
                count = 7;
                array[6] = 229383;
                break;
            case 720918:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 1048608;
                array[3] = 32769;
                array[4] = 65538;
                array[5] = 262152;
                count = 7;
                array[6] = 491535;
                break;
            case 786456:
            case 983070:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 1048608;
                array[3] = 32769;
                array[4] = 65538;
                array[5] = 262152;
                count = 7;
                array[6] = 393228;
                break;
            case 917532:
                array[0] = 1114146;
                array[1] = 1015839;
                array[2] = 1081377;
                count = 4;
                array[3] = 65538;
                break;
            case 1114146:
                count = 1;
                array[0] = 196614;
                break;
            default:
                break;
        }
        return count;
    }

    public static void openStream(final ByteString name, final byte mode, final int size, final ResourceReader resourceReader) {
        resourceReader.scratch = new byte[4];
        resourceReader.openMode = mode;
        resourceReader.cursor = -1;
        resourceReader.name = new ByteString(name);

        switch (resourceReader.openMode) {
            case 0: {
                if (resourceReader.cursor < 0) {
                    ByteString storeName = resourceReader.name;
                    int recordSize = 0;
                    RecordStore store = null;
                    try {
                        recordSize = (store = RecordStore.openRecordStore(recordStoreName(storeName), true))
                                .getRecordSize(store.getNextRecordID() - 1);
                    } catch (Exception ex) {}
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Exception ex) {}
                    if (recordSize > 0) {
                        resourceReader.cursor = recordSize;
                    }
                }
                resourceReader.capacity = resourceReader.cursor;
                if (resourceReader.capacity > 0) {
                    resourceReader.buffer = new byte[resourceReader.capacity];
                }
                boolean valid = false;
                if (resourceReader.buffer != null) {
                    resourceReader.buffer = readRecord(resourceReader.name, (byte[]) null, 0, false);
                    if (resourceReader.buffer != null) {
                        resourceReader.capacity = resourceReader.buffer.length;
                        resourceReader.cursor = resourceReader.capacity;
                        resourceReader.length = resourceReader.capacity;
                        resourceReader.readPos = 4;
                        if (resourceReader.cursor > 4) {
                            // the record starts with a checksum over the rest
                            final int computed = (int) checksum(resourceReader.buffer, resourceReader.length - 4);
                            resourceReader.readPos = 0;
                            final int stored = readInt2(resourceReader);
                            resourceReader.readPos = 4;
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
                resourceReader.cursor = 4;
                resourceReader.readPos = 4;
                resourceReader.length = 4;
                resourceReader.valid = true;
                break;
            default:
                break;
        }
    }

    public static void fitListHeight(final MenuScreen2 menuScreen2) {
        final Drawable viewport = menuScreen2.list.viewport;
        final short rowHeight = getItem(0, menuScreen2.list).height;
        int available;
        if (hasFooter(menuScreen2)) {
            available = menuScreen2.list.height - outerHeight((Drawable) menuScreen2.footer);
        }
        else {
            available = menuScreen2.list.height;
        }
        int total = 0;
        for (int i = 0; i < menuScreen2.list.itemCount; ++i) {
            if ((total += rowHeight) > available) {
                final int visible = total - rowHeight;
                if (visible >= (rowHeight << 1) - menuScreen2.title.height) {
                    setSize(viewport.width, (short) visible, viewport);
                    break;
                }
                setSize(viewport.width, rowHeight, viewport);
                break;
            }
            else {
                if (i == menuScreen2.list.itemCount - 1) {
                    setSize(viewport.width, (short) (rowHeight * menuScreen2.list.itemCount), viewport);
                    break;
                }
                continue;
            }
        }
        Engine.relayout(menuScreen2.list);
    }

    public static void getScrollDelta(final short[] array, final Drawable drawable, final boolean b, final ContainerSprite containerSprite) {
        int deltaX = 0;
        int deltaY = 0;
        int offsetX = 0;
        int offsetY = 0;
        ContainerSprite parent;
        for (parent = drawable.parent; parent != null && parent != containerSprite; parent = parent.parent) {
            offsetX += parent.x - parent.scrollX;
            offsetY += parent.y - parent.scrollY;
        }
        if (parent == null) {
            array[0] = 0;
            array[1] = 0;
            return;
        }
        int left = offsetX + drawable.x - containerSprite.scrollX;
        int top = offsetY + drawable.y - containerSprite.scrollY;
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
            if (!b) {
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
            if (b) {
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
        playerCharacter.lastLength = 255;
        playerCharacter.scrollOffset = -1;
        playerCharacter.text = new ByteString("");
        playerCharacter.accelSteps[2] = 1;
        playerCharacter.accelSteps[3] = 2;
        playerCharacter.accelSteps[4] = 4;
        playerCharacter.accelSteps[5] = 8;
        playerCharacter.accelSteps[6] = 12;
        playerCharacter.accelSteps[7] = 16;
        playerCharacter.accelSteps[8] = 20;
        playerCharacter.accelSteps[9] = 24;
        playerCharacter.accelSteps[10] = 29;
        playerCharacter.accelSteps[11] = 33;
        playerCharacter.accelSteps[1] = 1;
        playerCharacter.accelSteps[0] = 0;
        playerCharacter.accelSteps[12] = 38;
    }
}
