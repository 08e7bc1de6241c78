import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CodeUtil {

    public int offsetX;
    public int offsetY;
    public HashTable first;
    public HashTable secondaryBuffer;

    private static void layoutFrame(GamePanel panel)
    {
        // A finished animation is rewound to frame 0 before restart.
        if(Core.isFinished((Node)panel.animation))
        {
            panel.animation.frame = 0;
        }
        Core.restart(panel.animation);
        short left = getLeftX((View)panel);
        short top = Core.getTopY((View)panel);
        panel.drawDepth = panel.depth;
        Core.applyTheme(getGame().board.layout.theme, (View)panel);
        moveTo(left, top, panel);
        int pos[] = new int[2];
        pos[0] = panel.posX;
        pos[1] = panel.posY;
        Core.placeMarker(0, 0, pos, panel.markers);
        // Markers alternate 3 to the left and right of posX, and the first and last sit on it.
        // Example: posX 100 gives 100, 97, 103, 97, 103, 100.
        pos[0] += -3;
        Core.placeMarker(1, 114, pos, panel.markers);
        pos[0] += 6;
        Core.placeMarker(2, 171, pos, panel.markers);
        pos[0] += -6;
        Core.placeMarker(3, 228, pos, panel.markers);
        pos[0] += 6;
        Core.placeMarker(4, 285, pos, panel.markers);
        pos[0] += -3;
        Core.placeMarker(5, 400, pos, panel.markers);
        placeLayer(panel.overlay, 400, panel.animation);
        startAnimation(panel.animation);
        notifyChange((Node)panel);
    }

    public static void distributeSpacing(Dialog dialog)
    {
        // Leftover height is the body minus the message and twice the first item's height. It is
        // split into thirds, so title, message and footer shift by 1, 2 and 3 thirds. Example: 200
        // - 80 - 20 = 100 gives 33, 66 and 99.
        int i = itemAt(0, dialog.body).height * 2;
        int j = (dialog.body.height - totalHeight(((View) (dialog.message)))) - i;
        // With no spare height nothing moves.
        if(j > 0)
        {
            j /= 3;
            moveTo(dialog.title.posX, (short)(dialog.title.posY + j), dialog.title);
            moveTo(dialog.message.posX, (short)(dialog.message.posY + j * 2), dialog.message);
            View footer = dialog.body.footer;
            moveTo(footer.posX, (short)(footer.posY + j * 3), footer);
        }
    }

    public static void buildSlots(Container container, boolean flag, int leftId, int rightId, int leftCount, int rightCount)
    {
        Panel leftPanel = new Panel(2);
        Core.add(container, ((View) (leftPanel)));
        Panel rightPanel = new Panel(2);
        Core.add(container, ((View) (rightPanel)));
        Label leftIcon = new Label(0);
        Label rightIcon = new Label(0);
        Handle handle = acquireHandle(229383, (short)19, 0, Core.cache());
        Resource resource = handle.resource;
        int leftFrame = 7;
        int rightFrame = 10;
        // flag switches the icon frames from 7 and 10 to 1 and 4.
        if(flag)
        {
            leftFrame = 1;
            rightFrame = 4;
        }
        setImage(((Picture) (Core.frameOf(leftFrame, resource))), leftIcon);
        Core.setMode(0, leftIcon);
        setImage(((Picture) (Core.frameOf(rightFrame, resource))), rightIcon);
        Core.setMode(0, rightIcon);
        layoutPanel(leftPanel, leftIcon, leftCount, leftId);
        layoutPanel(rightPanel, rightIcon, rightCount, rightId);
        releaseHandle(handle);
    }

    /**
     * A target of type 35 or 36 gets the entries or values written back unless detached. Without a
     * target, every key, value and slot up to the counts is nulled. Both paths unregister the
     * owner and detach.
     */
    public static void resetLink(Link link) {
        if (link.target != null) {
            if (link.target.typeId() == 35) {
                if (!link.detached) {
                    ((LinkList) link.target).entries = link.entries;
                }
            }
            if (link.target.typeId() == 36) {
                if (!link.detached) {
                    ((LinkMap) link.target).values = link.values;
                }
            }
            unbind(-1, link);
        } else {
            if (link.entries != null) {
                for (int i = 0; i < link.entryCount; i++) {
                    if (link.entries[i] != null) {
                        LinkEntry e = link.entries[i];
                        if (e.key != null) {
                            e.key = null;
                        }
                        if (e.value != null) {
                            e.value = null;
                        }

                        link.entries[i] = null;
                    }
                }

                link.entries = null;
            }

            if (link.values != null) {
                for (int i = 0; i < link.valueCount; i++) {
                    link.values[i] = null;
                }

                link.values = null;
            }
        }

        // Unregistering happens only for an owner still registered.
        if (link.owner != null && isRegistered(link.owner)) {
            unregister(link.owner);
        }

        detach((Node) link);
    }

    /**
     * Returns the entry for key, or null when it is absent and make is false. Key must be
     * non-negative: Java % keeps the sign, so a negative key gives a negative bucket.
     */
    public static HashEntry findEntry(int key, boolean make, HashTable table) {
        boolean found = false;
        int b = key % table.capacity;
        HashEntry prev = bucketHead(b, table), curr = null;

        while (prev != null) {
            if (prev.key == key) {
                found = true;
                break;
            }

            // curr trails prev, so on a miss it holds the chain's last node and the new entry is
            // appended at the tail.
            curr = prev;
            prev = prev.next;
        }

        // The lookup runs before any insert, so a key never appears twice in a table.
        if (!found && make) {
            if (table.kind != 2) {
                prev = new HashEntry(key, 1);
            } else {
                prev = new HashEntry(key, 2);
            }

            if (curr != null) {
                curr.next = prev;
            } else {
                setBucketHead(prev, b, table);
            }

            table.size++;
        }

        return prev;
    }

    /**
     * Drops one reference. At zero, a shared resource leaves the game's shared list and any other
     * loaded one loses its data.
     */
    public static void releaseHandle(Handle handle)
    {
        Cache cache;
        int j;
        int ids[];
        cache = Core.cache();
        handle.refCount--;
        j = handle.id;
        if(handle.refCount == 0)
        {
            Resource resource;
            if((resource = handle.resource) != null)
            {
                if(isLoaded(resource) || isShared(resource))
                {
                    if(isShared(resource))
                    {
                        Core.game.sharedResources.removeElement(resource);
                        resource.state = 0;
                    } else
                    {
                        resource.data = null;
                        resource.state = 0;
                    }
                }
                handle.resource = null;
            }
            handle.refCount = 0;
        }
        // Dependencies are released on every call, not only when the count reaches zero. j now
        // changes from the handle id to the number of dependency ids.
        ids = new int[8];
        j = collectDependencies(j, ids);
        for(int k = 0; k < j; k++) {
            releaseHandle(findHandle(ids[k], cache));
        }
    }

    public static void alignFooter(Dialog dialog) {
        View footer = dialog.body.footer;
        // Footer sits just under the message and takes the height left after title and message.
        moveTo(makePoint(footer.posX, footer.posY)[0], (short)(dialog.message.posY + dialog.message.height), footer);
        setSize(dialog.body.width, (short)(dialog.body.height - dialog.message.height - dialog.title.height), footer);
    }

    /**
     * Copies up to length bytes, first from whole bytes left in the bit buffer (low byte first),
     * then straight from data. Returns -1 for a negative length or when the bit buffer is not byte
     * aligned.
     */
    public static int readBuffered(byte buffer[], int offset, int length, BitReader reader)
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
            buffer[offset++] = (byte)reader.bitBuffer;
            reader.bitBuffer >>>= 8;
            reader.bitCount -= 8;
            copied++;
        }

        // The request was met from the bit buffer alone, so data and position stay untouched.
        if(length == 0)
        {
            return copied;
        }
        int remaining = reader.limit - reader.position;
        if(length > remaining)
        {
            length = remaining;
        }
        System.arraycopy(reader.data, reader.position, buffer, offset, length);
        reader.position += length;
        // After the copy, an odd distance between position and limit pulls one more byte into the
        // bit buffer. Example: limit 10, position 3, length 4 leaves position 7, so data[7] is
        // buffered and position becomes 8.
        if((reader.position - reader.limit & 1) != 0)
        {
            reader.bitBuffer = reader.data[reader.position++] & 0xff;
            reader.bitCount = 8;
        }
        return copied + length;
    }

    /**
     * Handles ASCII a-z and the Latin-1 ranges 0xE0-0xF6 and 0xF8-0xFE. 0xF7 and 0xFF are left as
     * they are. Masking with 0xff is needed because bytes are signed.
     */
    public static void toUpperCase(Text text)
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
    public static void tick(GamePanel panel)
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
        Label timeLabel = panel.timeLabel;
        Core.setText(combineStrings(panel.minutes, panel.tens, panel.seconds), timeLabel);
        // On reaching 0:00 the panel is marked expired, detached, and children 1 and 2 are shown.
        if(panel.seconds <= 0 && panel.tens <= 0 && panel.minutes <= 0)
        {
            panel.expired = true;
            detach((Node)panel);
            setVisible(true, getChild(1, panel));
            setVisible(true, getChild(2, panel));
            Label finalLabel = panel.timeLabel;
            Core.setText(combineStrings(0, 0, 0), finalLabel);
            return;
        }
    }

    /**
     * Nothing changes when the size already matches. Afterwards the renderer is pointed back at
     * the screen.
     */
    public static void setPosition(int i, int j, Viewport viewport)
    {
        int bounds[] = Core.screen.bounds;
        if(i == bounds[0] && j == bounds[1])
        {
            return;
        }
        int buffer[] = Core.resizeBuffer(i, j, bounds[2]);
        bounds = boundsOf(Core.screen.bounds);
        bounds[0] = i;
        bounds[1] = j;
        Core.releaseBuffer(buffer);
        setSize((short)i, (short)j, ((View) (viewport)));
        Core.renderer.target = (Surface)Core.screen;
        if(!viewport.initialized)
        {
            viewport.initialize();
        }
    }

    /**
     * Packs byte pairs into 16-bit chars, high byte first, from index i on. The loop also reads
     * one zero byte past the end. Example: "ab" gives 0x6162 then a 0 char; "abc" gives 0x6162 and
     * 0x6300 with no extra 0 char.
     */
    public static void writeChars(Text text, int i, CharList list)
    {
        int length = lengthOfZeroTerminated(text.bytes);
        boolean flag = true;
        short pending = 0;
        for(int j = 0; j <= length; j++)
        {
            byte value = 0;
            if(j < length)
            {
                value = text.bytes[j];
            }
            // Two consecutive bytes form one character: high byte first.
            if(flag)
            {
                pending |= (value & 0xff) << 8;
                flag = false;
            } else
            {
                flag = true;
                putChar((short)i, (short)(pending | value & 0xff), list);
                pending = 0;
                i++;
            }
        }
        // An even byte count leaves only a high zero byte pending, written here as a 0 char.
        if(!flag)
        {
            putChar((short)i, (short)0, list);
        }
    }

    /**
     * Offset is the scroll position clamped to at least 0 and at most content - (view -
     * visibleRows). Example: content 20, view 8, rows 5 caps it at 17.
     */
    public static void updateScroll(ScrollView scroll)
    {
        short position = Core.scrollPosition(scroll.items);
        Panel items = scroll.items;
        int i = scroll.visibleRows;
        int j = contentSize(items);
        int l = viewSize(items);
        short maxOffset = (short)(j - (l - i));
        int clamped = 0;
        if(position > 0)
        {
            clamped = position;
        }
        if(clamped < maxOffset)
        {
            maxOffset = (short)clamped;
        }
        scroll.offset = (short)maxOffset;
        // When clamping changed the position, the raw position becomes the target and stepping
        // restarts from 0.
        if(position != scroll.offset)
        {
            scroll.targetOffset = position;
            scroll.step = 0;
            notifyChange((Node)scroll);
            return;
        } else
        {
            sendEvent(((View) (scroll.items)), -105, 1, ((View) (scroll.items)));
            return;
        }
    }

    /**
     * Unless the opcode id is 24, every stacked opcode with id 25-38 or 46-53 is popped before the
     * push.
     */
    private static void pushOpcode(Opcode opcode, Interpreter interpreter)
    {
        Opcode top;
        if(opcode.id != 24)
        {
            OpcodeStack stack = interpreter.stack;
            top = null;
            do
            {
                boolean flag;
                if(stack.size == 0)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                if(flag || !((top = Core.peek(stack)).id >= 25 && top.id <= 38 || top.id >= 46 && top.id <= 53))
                {
                    break;
                }
                pop(stack);
            } while(true);
        }
        OpcodeStack target = interpreter.stack;
        OpcodeStack stack2 = target;
        int i = stack2.size++;
        stack2.entries[i] = opcode;
        schedule(opcode, interpreter);
        return;
    }

    public static short[] computeOffsets(View item, short index)
    {
        View cell = getGame().board.layout.grid.cells[index];
        int i = rowCenter(index);
        boolean shiftX = index == 0 || index == 3 || index == 6;

        return makePoint(shiftX ? (short)(cell.width - item.width) : 0, (short)(i - item.height / 2));
    }

    private static boolean tryLinkCell(int i, int j, ScrollView view)
    {
        setAllEnabled(false, view);
        boolean flag = false;
        // j carries two 14-bit fields, bits 18-31 and bits 4-17. Example: (5 << 18) | (7 << 4)
        // looks up 5 and 7.
        View target = Core.game.scene.findView((short)(j >> 18 & 0x3fff), (short)(j >> 4 & 0x3fff));
        // A different target, including none, drops the old link first. Only a Panel with flag 2
        // becomes the new one.
        if(view.linked != null && view.linked != target)
        {
            clearLink(view);
        }
        if(target != null && (target instanceof Panel) && hasFlag(((Panel)target).flags, (short)2))
        {
            flag = true;
            sendEvent(null, i, j, target);
            view.linked = target;
        }
        setAllEnabled(true, view);
        return flag;
    }

    /**
     * In mode 5 the copy starts at and advances status, and 0 is returned. Other modes use readPos
     * and return i.
     */
    public static int readStream(byte buffer[], int i, DataStream stream)
    {
        int j = 0;
        if(stream.mode != 5)
        {
            System.arraycopy(stream.buffer, stream.readPos, buffer, 0, i);
            stream.readPos += i;
            j = i;
        } else
        {
            System.arraycopy(stream.buffer, stream.status, buffer, 0, i);
            stream.status += i;
        }
        return j;
    }

    public static void layoutPanelItem(short id, int i, MenuEntry entry)
    {
        if(entry.kind == 2 || entry.kind == 1 || entry.kind == 3)
        {
            entry.caption = ((Caption) (createElement(31, id, 0, ((Scene)(Core.game.scene)).factory)));
            applyStyle(i, entry.caption);
            entry.caption.value = entry.value;
            Core.add(((Container) (entry)), ((View) (entry.caption)));
            setVisible(true, entry.caption);
        }
    }

    public static void updateVisibility(Dialog screen)
    {
        screen.empty = screen.body.count == 0;
        if(screen.empty)
        {
            Selection selection = screen.selection;
            // Options hold two entries per selection row. Example: index 3, column 1 reads entry
            // 7.
            setVisible(false, buttonFor(selection.options[(selection.index << 1) + screen.column], 0, screen));
        }
    }

    private static void initBuffer(Panel containerItem, Text text, int value)
    {
        containerItem.tag = (short)value;
        Container container = new Container(containerItem);
        Container container2 = new Container(containerItem);
        Panel containerItem2 = new Panel(4);
        Label label = new Label(3);
        Core.setEditable(false, label);
        Core.setText(new Text(text), label);
        Core.wrap(containerItem2, label);
        Core.add((Container) containerItem, ((View) (containerItem2)));
        invalidate(((View) (containerItem2)));
        relayout(container);
        relayout(container2);
        setVisible(false, ((View) (containerItem)));
    }

    private static Opcode createOpcode(int i, Interpreter interpreter)
    {
        Opcode opcode = null;
        if(i == -34)
        {
            opcode = new DelayOpcode(20, 8, 10, 0, -1, -74, 0);
        } else if(i == -39 || i == -40)
        {
            int j = -41;
            if(i == -40)
            {
                j = -42;
            }
            opcode = new BranchOpcode(25, j, -74, 14);
        } else if(i == -36)
        {
            opcode = new EndOpcode();
        } else if(i == -31)
        {
            Text title = ((Scene)(Core.game.scene)).menu.title;
            copyText(toText("mnu"), title);
            // Menu title is set, then the opcode is the same as for -36. Unknown codes give null.
            opcode = createOpcode(-36, interpreter);
        }
        return opcode;
    }

    /**
     * A missing property, or any exception from getAppProperty, yields the text "NULL", so the
     * result is never null.
     */
    public static Text readAppProperty(Text key) {
        TextHolder holder = new TextHolder();
        String keyStr = toJavaString(key);
        Text target = holder.text;
        String resharp = null;
        try
        {
            resharp = ((MIDlet) (Core.midlet)).getAppProperty(keyStr);
        }
        catch(Exception _ex) { }
        if(resharp == null) {
            resharp = "NULL";
        }
        copyText(toText(resharp), target);
        return holder.text;
    }

    /**
     * Slot i's label is child i + 1. Labels outside the active group are skipped.
     */
    public static void refreshSlots(GamePanel panel)
    {
        for(int i = 0; i < 9; i++)
        {
            Label label;
            if((label = (Label)getChild(i + 1, panel)).group != panel.activeGroup)
            {
                continue;
            }
            if(childCount(panel.slots[i]) > 0)
            {
                View view;
                applyOffset(computeOffsets(view = getChild(0, panel.slots[i]), (short)i), view);
            }
            setImage(panel.slotImage, label);
        }
    }

    // Maps a point to one of the nine cells of a 3x3 grid, or -1 when it lies outside.
    public static short gridCell(int i, int j)
    {
        byte cell = -1;
        if(i > 0 && i < 341 && j > 0 && j < 219)
        {
            if(i < 120)
            {
                if(j < 65)
                {
                    cell = 0;
                } else
                if(j < 133)
                {
                    cell = 3;
                } else
                {
                    cell = 6;
                }
            } else
            if(i < 224)
            {
                if(j < 65)
                {
                    cell = 1;
                } else
                if(j < 133)
                {
                    cell = 4;
                } else
                {
                    cell = 7;
                }
            } else
            if(j < 65)
            {
                cell = 2;
            } else
            if(j < 133)
            {
                cell = 5;
            } else
            {
                cell = 8;
            }
        }
        return cell;
    }

    public static void clearList(ListView list)
    {
        for(int i = 0; i < list.items.count; i++)
        {
            destroy(itemAt(i, list.items));
        }

        clearItems(list.items);
        list.items.count = 0;
    }

    public static short[] computeRowOffsets(View item, short index)
    {
        int i = columnOffset(index);
        int j = getGame().board.layout.grid.cells[index].width;
        if(i < 0)
        {
            i = -i;
        }
        return makePoint((short)(j - i), item.height);
    }

    private static Picture loadPrimitive(Clip clip)
    {
        Handle handle;
        Resource resource;
        int i;
        handle = acquireHandle(1114146, (short)19, 0, Core.cache());
        resource = handle.resource;
        i = 0;
        // States 0-1, 2, 3 and 4 select frames 2, 5, 9 and 10. Any other state selects frame 0.
        if(clip.state == 0 || clip.state == 1) {
            i = 2;
        } else if(clip.state == 2) {
            i = 5;
        } else if(clip.state == 3) {
            i = 9;
        } else if(clip.state == 4) {
            i = 10;
        }
        Picture image = (Picture)Core.frameOf(i, resource);
        releaseHandle(handle);
        return image;
    }

    /**
     * Key packs row into the high 16 bits. Example: row 2, column 5 gives 131077. Lookup never
     * creates an entry, so a missing one gives null.
     */
    public static Text copyRegion(short row, short column, CodeUtil source)
    {
        HashTable table = source.secondaryBuffer;
        Text result = null;
        HashEntry entry;
        if((entry = (HashEntry)findEntry((row << 16) + column, false, table)) != null)
        {
            Text value = new Text(entry.value);
            result = new Text(value);
        }
        return result;
    }

    public static void setAllEnabled(boolean flag, ScrollView view)
    {
        for(int i = 0; i < view.items.count; i++)
        {
            view.items.items[i].enabled = flag;
        }

    }

    /**
     * 58 is ASCII ':' and is written at byte 1, right after a one-digit minutes text. Example: (1,
     * 5, 9) reads "1:59".
     */
    public static Text combineStrings(int i, int j, int k)
    {
        Text result = new Text(i);
        Text middle = new Text(j);
        Text last = new Text(k);
        result.bytes[1] = 58;
        append(middle.bytes, result);
        append(last.bytes, result);
        return result;
    }

    /**
     * Only mode 4 may have no input. A failed close sets status 1, and input is still dropped.
     */
    public static void closeStream(DataStream stream)
    {
        if(stream.mode != 4)
        {
            try
            {
                stream.input.close();
            }
            catch(Exception exception)
            {
                stream.status = 1;
                exception.printStackTrace();
            }
            stream.input = null;
            return;
        }
        if(stream.input != null)
        {
            try
            {
                stream.input.close();
            }
            catch(Exception exception1)
            {
                stream.status = 1;
                exception1.printStackTrace();
            }
            stream.input = null;
        }
    }

    /**
     * Grows to at least increment slots beyond the current length. Example: length 10, increment
     * 8, request 12 gives 18. Only the first size values are copied.
     */
    public static void ensureCapacity(int i, ShortList list)
    {
        int j;
        if(list.values == null)
        {
            j = 0;
        } else
        {
            j = list.values.length;
        }
        if(j >= i)
        {
            return;
        }
        if(i - j < list.increment)
        {
            i = j + list.increment;
        }
        short grown[] = new short[i];
        for(int k = 0; k < list.size; k++)
        {
            grown[k] = list.values[k];
        }

        list.values = grown;
    }

    private static void setLoopCount(boolean flag, Sound sound)
    {
        synchronized(Core.audioLock())
        {
            sound.looping = flag;
            if(sound.channel != null && sound.channel.player != null)
            {
                try
                {
                    // For a Player, -1 loops without end and 1 plays once. Failures are ignored,
                    // but the looping flag is kept.
                    sound.channel.player.setLoopCount(!flag ? 1 : -1);
                }
                catch(Exception _ex) { }
            }
        }
    }

    /**
     * When extra is given, bytes 33-36 hold its length minus 4, big-endian. Four bytes go at 37
     * and extra at 41, so data must have room for 41 + extra.length.
     */
    public static void loadImage(byte data[], byte extra[], Picture picture)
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
        picture.width = (short)image.getWidth();
        picture.height = (short)image.getHeight();
        picture.image = image;
    }

    public static int indexOfItem(int i, Cache cache)
    {
        int index = -1;
        if(!cache.entries.isEmpty())
        {
            for(int j = 0; j < cache.entries.size(); j++) {
                if(((CacheEntry)cache.entries.elementAt(j)).id == i) {
                    return j;
                }
            }
        }
        return index;
    }

    /**
     * second gets flag 1 only while the session stream has unread bytes.
     */
    public static void bindOpcodes(Opcode first, Opcode second, Trigger trigger)
    {
        resetScene((Scene) Core.game.scene);
        trigger.first = first;
        trigger.second = second;
        trigger.current = null;
        activate(trigger);
        if(second != null && getGame().session != null && bytesAvailable(getGame().session.stream) != 0)
        {
            second.setFlag(1);
        }
        refresh(currentState());
    }

    public static void refreshState(boolean flag, Toolbar toolbar)
    {
        setVisible(flag, toolbar.header);
        setVisible(flag, ((View) (toolbar.leftButton)));
        setVisible(flag, ((View) (toolbar.rightButton)));
        Panel arrow = toolbar.upArrow;
        boolean flag2;
        // Arrows show only when the toolbar is shown and can scroll.
        if(flag && canScroll(toolbar))
            flag2 = true;
        else
            flag2 = false;
        setVisible(flag2, ((View) (arrow)));
        arrow = toolbar.downArrow;
        if(flag && canScroll(toolbar))
            flag2 = true;
        else
            flag2 = false;
        setVisible(flag2, ((View) (arrow)));
        toolbar.dispatch(null, 5, 0);
    }

    public static boolean isValidPair(SlotPair pair)
    {
        boolean flag = false;
        if(Core.indexOf(1, pair.slots) != -1 && Core.indexOf(2, pair.slots) != -1)
            flag = true;
        return flag;
    }

    public static Picture loadSprite(int i)
    {
        Handle handle;
        Resource resource;
        int j;
        handle = acquireHandle(262152, (short)19, 0, Core.cache());
        resource = handle.resource;
        if(i == 1)
        {
            j = 3;
        } else
        {
            j = 1;
        }
        Picture image = (Picture)Core.frameOf(j, resource);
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
                stop(secondary);
                secondary.owner = null;
            }
            animator.secondary = null;
        }
        if(animator.primary != null)
        {
            Track primary;
            if((primary = animator.primary) != null && primary != null)
            {
                stop(primary);
                primary.owner = null;
            }
            animator.primary = null;
        }
    }

    public static void syncLayer(MirrorView layer)
    {
        Label sourceLabel = (Label)getChild(0, ((Container) (layer.source)));
        Label targetLabel = (Label)getChild(0, ((Container) (layer)));
        Core.setMode(sourceLabel.length, targetLabel);
        setVisible(layer.source.shown, ((View) (layer)));
    }

    private static void resetFrame(short mode, GamePanel panel)
    {
        panel.elapsed = 0;
        panel.attempts = 3;
        panel.paused = false;
        Core.setMode(mode, panel.timeLabel);
        setVisible(false, ((View) (panel.firstBadge)));
        setVisible(false, ((View) (panel.secondBadge)));
        setVisible(false, ((View) (panel.thirdBadge)));
        setSize((short)panel.baseWidth, (short)panel.baseHeight, panel);
        setActive(true, panel);
    }

    /**
     * Data is stored only while the cache is unlocked. dirty is cleared either way.
     */
    public static void finishUpdate(Trigger trigger)
    {
        if(trigger.dirty)
        {
            Cache cache;
            if((cache = ((Scene) Core.game.scene).cache).lockCount == 0)
                trigger.slot = store(trigger.slot, cache);
            trigger.dirty = false;
        }
        trigger.state = 0;
        detach((Node)trigger);
    }

    /**
     * The real text moves to plainText and one '*' (42) is shown per character of label.length.
     */
    public static void expandDataBuffer(Label label)
    {
        if(label.masked && label.text != null)
        {
            label.plainText = label.text;
            Text hidden = new Text('\0');
            Text star = charText((byte)42);
            for(int i = 0; i < label.length; i++)
            {
                append(star.bytes, hidden);
            }

            label.text = hidden;
        }
    }

    // Reverses the order of the four nibbles, mapping each one through the lookup table.
    private static short packNibbles(int value)
    {
        short packed = (short)(Core.nibbleTable[0xf & value] << 12 | Core.nibbleTable[0xf & value >> 4] << 8 | Core.nibbleTable[0xf & value >> 8] << 4 | Core.nibbleTable[value >> 12]);
        return packed;
    }
}
