import javax.microedition.rms.RecordStore;

public final class CodeUtil {
    public int primaryValue;
    public int secondaryValue;
    public SlotTable primaryTable;
    public SlotTable textTable;

    /**
     * Releases and clears the handles held by the linked slots of the two event slots.
     */
    public static void clearPendingEvents() {
        EventSlot[] slots = ((GameScreen) GameCore.gameHolder.screen).eventA.slots;
        for (int i = 0; i < 2; i++) {
            EventSlot linked;
            // Each non-null slot must have a non-null linked slot. The handle is nulled after
            // release so a later call does not release it again.
            if (slots[i] != null && (linked = slots[i].linked).handle != null) {
                releaseHandle(linked.handle);
                linked.handle = null;
            }
        }
    }

    /**
     * Replaces the screen's current drawable with the target of a new one,
     * computing the depth delta between old and new chains.
     *
     * @param ldw new drawable
     */
    public static void replaceLayerList(Drawable ldw) {
        Screen screen = GameCore.gameHolder.screen;
        Drawable newChain = ldw.target();
        Drawable oldChain = screen.current;
        screen.current = newChain;
        int newDepth = 0;
        Drawable d = newChain;
        // A do-while counts the node itself, so a lone node has depth 1. Both chains must be
        // non-null.
        do {
            newDepth++;
        } while ((d = d.parent) != null);
        int oldDepth = 0;
        Drawable d2 = oldChain;
        do {
            oldDepth++;
        } while ((d2 = d2.parent) != null);
        // The delta is positive when the new chain is deeper than the old one.
        GameCore.changeFocus(oldChain, newChain, newDepth - oldDepth);
    }

    /**
     * Writes or reads byte data to/from a named RecordStore.
     *
     * @param ldi text the store name is derived from
     * @param data data to write; ignored when reading
     * @param len  length to write (-1 = whole array)
     * @param write true=write, false=read
     * @return data written, the record read, or null if writing failed
     */
    public static byte[] accessRecordStore(ByteString ldi, byte[] data, final int len, boolean write) {
        String storeName = CodeUtil.storeName(ldi);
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
                int l = len;
                if (l == -1) {
                    l = data.length;
                }
                store.addRecord(data, 0, l);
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
     * @param s drawable
     * @param property action code
     * @param asProp action value
     * @param mode 0=drawable and list, 1=list only, 2=drawable only
     * @param entry save slot holding the target list
     */
    public static void applyToLayers(Drawable s, byte property, int asProp, byte mode, SaveSlot entry) {
        // Mode 1 never touches the drawable itself. Any mode other than 0, 1 or 2 does nothing. In
        // modes 0 and 2 the drawable is acted on only when it is non-null and includeSelf is set.
        if ((mode == 0 || mode == 2) && s != null && entry.includeSelf) {
            CodeUtil.dispatchAction(s, property, asProp, s);
        }
        if (mode == 0 || mode == 1) {
            int i = 0;
            // The size is reread on every pass.
            while (i < entry.targets.items.size()) {
                CodeUtil.dispatchAction(s, property, asProp, (Drawable) entry.targets.items.elementAt(i));
                ++i;
            }
        }
    }

    /**
     * Finds the topmost active child of laz that lies under its anchor,
     * or else the last child.
     *
     * @param laz container panel
     * @return the child found
     */
    public static Drawable findTopChild(ButtonPanel laz) {
        Drawable[] arrd = laz.children;
        int n = laz.counter;
        // The walk goes from the last child down, so later children win. A child qualifies only if
        // it is active and the anchor lies on its parent chain.
        while (--n >= 0) {
            if (!arrd[n].active || !containsNode((Drawable) arrd[n].parent, (Drawable) laz.anchor)) continue;
            return arrd[n];
        }
        arrd = laz.children;
        // When no child qualifies, including when counter is 0, children[0] is returned, so that
        // element must exist.
        n = laz.counter > 0 ? laz.counter - 1 : 0;
        return arrd[n];
    }

    /**
     * Removes all sprite slot entries from lo,
     * detaching their children and setting the slots to null.
     *
     * @param lo item list screen with sprite slots
     */
    public static void clearSpriteSlots(ItemListScreen lo) {
        int i = 0;
        // Exactly ten slots are scanned. The child count is reread after each reparent.
        while (i < 10) {
            if (lo.slots[i] != null) {
                int k = 0;
                while (k < CodeUtil.countItems((ContainerSprite) lo.slots[i])) {
                    GameCore.reparent((ContainerSprite) null, CodeUtil.getChildAt(k, (ContainerSprite) lo.slots[i]));
                    ++k;
                }
                // The children are reparented before the slot itself is.
                GameCore.reparent((ContainerSprite) null, (Drawable) lo.slots[i]);
                lo.slots[i] = null;
            }
            ++i;
        }
        lo.slotCount = 0;
    }

    /**
     * Binary search for a combined key: packs a (high half) and b (low half)
     * into a 32-bit int and searches the first column of the entry table.
     *
     * @param a first key component
     * @param b second key component
     * @param la the lookup table
     * @return index or -1 if not found
     */
    private static int findIndexByKey(short a, short b, LookupTable la) {
        // The key packs a into the top 16 bits and b into the bottom 16, with b masked so its sign
        // cannot spill upward. For example, a=1 and b=2 give 65538. Column 0 of the entries must
        // be sorted ascending as signed ints, so any key with a negative a sorts before every key
        // with a non-negative a.
        int key = b & 65535 | a << 16 & -65536;
        int n = 0;
        int n2 = la.size - 1;
        while (n <= n2) {
            // The + binds tighter than >>, so this is the midpoint (n + n2) / 2.
            int c = n + n2 >> 1;
            int cmp = la.entries[c][0];
            if (key == cmp) {
                return c;
            }
            if (key < cmp) {
                n2 = c - 1;
                continue;
            }
            n = c + 1;
        }
        return -1;
    }

    /**
     * Releases all links of aJ and clears the link array.
     *
     * @param aJ list holding the links
     */
    public static void releaseCellLinks(ItemListScreen2 aJ) {
        if (aJ.links != null) {
            int i3 = 0;
            while (i3 < aJ.linkCount) {
                if (aJ.links[i3] != null) {
                    CellLink link;
                    if ((link = aJ.links[i3]) != null && link != null) {
                        releaseLink(link);
                        link.target = null;
                    }
                    aJ.links[i3] = null;
                }
                ++i3;
            }
            aJ.links = null;
        }
    }

    /**
     * Measures pixel width of text using the given font.
     *
     * @param lo input text
     * @param af font
     * @return total pixel width
     */
    public static int measureText(ByteString lo, ImageResource af) {
        // The text is measured only up to its zero terminator.
        return measureRange(lo, 0, CodeUtil.lengthOfZeroTerminated(lo.bytes), true, true, af);
    }

    /**
     * Removes all entries from the menu screen's list, last first.
     *
     * @param ldg menu screen
     */
    private static void removeAllEntries(MenuScreen2 ldg) {
        int c;
        if ((c = ldg.entries.count) > 0) {
            int i = c - 1;
            while (i >= 0) {
                // The entry is fetched before its removal so clearRefs still gets it. Going from
                // the last index down keeps the lower indices valid while removing.
                ButtonPanel laz = CodeUtil.entryAt(i, ldg.entries);
                GameCore.removeChildAt(ldg.entries, i);
                CodeUtil.clearRefs(laz);
                i--;
            }
        }
    }

    /**
     * Updates lcn up/down scroll buttons based on scroll position.
     *
     * @param lcn CardStack
     */
    public static void updateScrollButtons(CardStack lcn) {
        // With a single card, both buttons end up disabled.
        CodeUtil.setAllEnabled(lcn.index != 0, lcn.upButton);
        CodeUtil.setAllEnabled(lcn.index != lcn.count - 1, lcn.downButton);
    }

    /**
     * Attempts to enqueue i into lby. Returns false if full.
     *
     * @param i value to enqueue
     * @param lby queue
     * @return true if enqueued
     */
    public static boolean pushQueue(int i, IndexQueue lby) {
        if (lby.size == lby.capacity) {
            return false;
        }
        lby.size++;
        // The tail moves before the write, so it always points at the newest value. Capacity must
        // be greater than 0 for the modulo.
        lby.tail = (lby.tail + 1) % lby.capacity;
        lby.values[lby.tail] = i;
        return true;
    }

    /**
     * Draws frame i of sprite lp and returns the x position after it.
     *
     * @param lp sprite resource
     * @param lcc graphics
     * @param i frame index
     * @param s x position
     * @param s2 y position
     * @param b if true, shift back by the frame's leading offset first
     * @return x position following the frame
     */
    private static short stepSprite(ImageResource lp, Camera lcc, int i, short s, short s2, boolean b) {
        // Each frame is 8 shorts wide. Slot 4 is the leading offset, slot 6 is the width and slot
        // 7 is passed to drawFrame after it.
        short s3 = lp.frames[(i << 3) + 6];
        short s4 = lp.frames[(i << 3) + 4];
        if (b) {
            s = (short) (s - s4);
        }
        CodeUtil.drawFrame(i, lcc, s, s2, s3, lp.frames[(i << 3) + 7], false, false, false, false, lp);
        // When b shifted s back, the offset cancels out and the result is the original x plus the
        // width. For example, x=10, offset 2 and width 8 draw at 8 and return 18; without b they
        // draw at 10 and return 20.
        return (short) (s + s3 + s4);
    }

    /**
     * Sets the enabled flag and, for tracked panels, adds the panel to
     * or removes it from the screen's ticker.
     *
     * @param b new enabled flag
     * @param laz panel to update
     */
    public static void setEnabledFlag(boolean b, ButtonPanel laz) {
        laz.enabled = b;
        if (laz.tracked) {
            if (b) {
                // Enabling a tracked panel restarts its counter at -350 before it is ticked again.
                laz.counter = -350;
                GameCore.gameHolder.screen.ticker.add(laz);
                return;
            }
            GameCore.gameHolder.screen.ticker.remove(laz);
        }
    }

    /**
     * Ensures the byte buffer can hold index i, growing it in blocks of 16
     * and copying the zero-terminated content.
     *
     * @param i required index
     * @param lo text to update
     */
    public static void ensureByteCapacity(int i, ByteString lo) {
        if (i + 1 > lo.bytes.length) {
            byte[] c = lo.bytes;
            // The + binds tighter than << and >>, so the new length is ((i + 1) / 16 + 1) * 16.
            // That is always a multiple of 16 and always greater than i. For example, i=20 gives
            // 32 and i=14 gives 16.
            lo.bytes = new byte[(i + 1 >> 4) + 1 << 4];
            int i3 = 0;
            while (true) {
                // The copy stops at the old zero terminator, so the old buffer must contain one.
                // The terminator is copied too, so the text stays terminated.
                lo.bytes[i3] = c[i3];
                if (c[i3] == 0) break;
                ++i3;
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
        if (frame.kind != 2) {
            return;
        }
        if (frame.selected) {
            ((GameScreen) GameCore.gameHolder.screen).overlay.visible = false;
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
        ClassRef ref = CodeUtil.openResource(resource, (short) 19, 0, GameCore.defaultSource());
        ByteString text = (ByteString) GameCore.elementAt(index, ref.entries);
        CodeUtil.closeResource(ref);
        return text;
    }

    /**
     * Removes the element at index i, shifting the following ones down.
     *
     * @param i index to remove
     * @param list array list
     */
    public static void removeAt(int i, ItemArray list) {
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
     * Keeps index within [0, s[0]). When s[6] is set the index wraps around,
     * otherwise it is clamped to the boundaries.
     *
     * @param index raw index
     * @param s list parameters
     * @return corrected index
     */
    public static int clampIndex(int index, short[] s) {
        int i = s[0];
        if (index < 0) {
            // Only one step of correction is applied. With 5 items and wrapping, -1 becomes 4 and
            // 5 becomes 0, but -3 also becomes 4. Without wrapping, -1 becomes 0 and 7 becomes 4.
            // An empty list turns any index of 0 or more into -1.
            index = (s[6] != 0) ? (i - 1) : 0;
        } else if (index >= i) {
            index = (s[6] != 0) ? 0 : (i - 1);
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
     * @param c new level value
     * @param s table state
     */
    private static void setLevelClamped(short c, TableState s) {
        if (c > 255) {
            c = 255;
        }
        if (c < 0) {
            c = 0;
        }
        s.level = c;
        s.targetLevel = s.level;
        int o = 0;
        // This loop runs exactly once, for cell 0.
        while (o <= 0) {
            refreshCell(s.cells[0]);
            ++o;
        }
    }

    /**
     * Returns true if laz has at least three children:
     * two ContainerSprites followed by a ButtonPanel of kind 4.
     *
     * @param laz container to validate
     * @return true if the layout matches
     */
    public static boolean isValidSpriteTriple(ButtonPanel laz) {
        if (CodeUtil.countItems((ContainerSprite) laz) < 3) return false;
        Drawable third;
        return CodeUtil.getChildAt(0, (ContainerSprite) laz) instanceof ContainerSprite &&
                CodeUtil.getChildAt(1, (ContainerSprite) laz) instanceof ContainerSprite &&
                (third = CodeUtil.getChildAt(2, (ContainerSprite) laz)) instanceof ButtonPanel &&
                CodeUtil.isSpriteKind(((ButtonPanel) third).kind, (short) 4);
    }

    public static void refreshPanel(ObjectState lan) {
        PanelController a;
        CodeUtil.refreshHandler((InputHandler) (a = CodeUtil.getObjectState().controller));
        PlayScreen b2;
        if (a.playScreen != null && (b2 = a.playScreen).detail != null && b2.detail.open) {
            CodeUtil.updateDetail(b2.detail);
        }
        lan.layout.dirty = true;
    }

    /**
     * Looks up the value at index a in buffer lby.
     * Codes of 32762 and above refer to the user strings, which are
     * taken out of the buffer; other codes are resolved via GameCore.
     *
     * @param a index a
     * @param lby buffer
     * @return lookup result
     */
    public static ByteString popValue(int a, SpriteData lby) {
        short s;
        // Codes 32762 to 32767 select user strings 0 to 5.
        if ((s = getShortFromQueue(a, lby)) >= 32762) {
            int i;
            ByteString str = lby.userStrings[i = s - 32762];
            // The slot is cleared when it is taken, so popping the same code again yields null.
            lby.userStrings[i] = null;
            return str;
        }
        return GameCore.resolveString((int) s, lby);
    }

    /**
     * Draws a converted copy of the text into the panel's label.
     *
     * @param s input text
     * @param lam screen
     */
    public static void drawTextWithOffset(ByteString s, PanelScreen lam) {
        Sprite ldv = lam.label;
        ByteString s2 = new ByteString(s);
        // The text is uppercased on a copy, so the caller's text is left unchanged.
        CodeUtil.toUpperCase(s2);
        ImageResource af = lam.fontAt(0);
        // Reserving 50 pixels matches the 25-pixel x offset below, which leaves 25 pixels on each
        // side.
        short s3 = (short) (lam.contentWidth() - 50);
        CodeUtil.drawTextClipped(ldv, s2, af, ldv.parent, false, s3);
        CodeUtil.drawAt((short) 25, (short) 31, ldv);
        CodeUtil.markDirty(false, (Drawable) ldv);
    }

    /**
     * Updates visibility of the queue's panel if it is shown.
     *
     * @param b new state
     * @param lby queue
     */
    public static void setVisibleIfHas(boolean b, IndexQueue lby) {
        if (lby.panel != null && lby.panel.shown) {
            GameCore.setVisible(b, lby.panel);
        }
    }

    /**
     * Loads image data into an image resource of type 4.
     *
     * @param sourceData source data
     * @param resourceSprite image resource
     */
    public static void writeSpriteData(byte[] sourceData, ImageResource resourceSprite) {
        if (resourceSprite.type != 4) return;

        GameCore.loadImageData(resourceSprite.data, sourceData, resourceSprite);
    }

    /**
     * Returns a copy of the first three elements of the array.
     *
     * @param a input array with at least 3 elements
     * @return new array of size 3
     */
    public static int[] copyInt3(int[] a) {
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
        return ((Sprite) CodeUtil.getChildAt(token + 1, pawn)).page != pawn.page;
    }

    /**
     * Returns true if point (l,l2) lies within the rectangle.
     *
     * @param x rect x
     * @param y rect y
     * @param w rect width
     * @param h rect height
     * @param l point x
     * @param l2 point y
     * @return true if inside (closed interval)
     */
    public static boolean inRect(short x, short y, short w, short h, short l, short l2) {
        // The sums are computed as int, so short coordinates cannot overflow here. For example,
        // x=10 and w=5 accept 10 through 14.
        return x <= l && l <= x + w - 1 && y <= l2 && l2 <= y + h - 1;
    }

    /**
     * Resets the third child of lt if its counter is running.
     *
     * @param lt panel
     */
    public static void resetChild(ButtonPanel lt) {
        ButtonPanel lt2;
        // The counter is cleared before the handler is refreshed and the child is reparented.
        if (CodeUtil.hasChildren(lt2 = (ButtonPanel) CodeUtil.getChildAt(2, (ContainerSprite) lt))) {
            lt2.counter = 0;
            refreshHandler((InputHandler) lt2);
            CodeUtil.reparentChild(lt2);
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
     * if r is negative or too large, the rest of the text is copied.
     *
     * @param a the position to start the substring
     * @param r the length to copy
     * @param lo the ByteString to substring
     * @return a newly created ByteString object
     */
    public static ByteString substringBytes(int a, int r, ByteString lo) {
        int max;
        // Starting at or past the terminator yields an empty string. For example, "HELLO" with a=5
        // gives "".
        if (a >= (max = CodeUtil.lengthOfZeroTerminated(lo.bytes))) return new ByteString('\0');
        max -= a;
        // A negative or oversized length takes the rest of the text. For example, "HELLO" with a=1
        // and r=-1 gives "ELLO".
        if (r < 0 || r > max) {
            r = max;
        }
        return new ByteString(lo, a, r);
    }

    /**
     * Appends the text table entry keyed by (a, b) to lo.
     *
     * @param a high key half
     * @param b low key half
     * @param lo target text
     * @param lb owner of the text table
     */
    public static void appendTextFor(final short a, final short b, ByteString lo, CodeUtil lb) {
        // The b half is added sign-extended rather than masked. For example, a=1 and b=-1 give
        // 65535, not 0x1FFFF.
        appendEntryData(((int) a << 16) + (int) b, lo, lb.textTable);
    }

    /**
     * Returns the reader at index n, setting its mode and resetting its position.
     *
     * @param n reader index
     * @param i new mode
     * @param i2 queue holding the readers
     * @return the reader
     */
    public static ResourceReader setTableEntry(int n, int i, IndexQueue i2) {
        ResourceReader fm = i2.readers[n];
        fm.mode = i;
        fm.position = 0;
        return fm;
    }

    /**
     * Returns the ClassRef stored in slot i & 0x7FFF.
     *
     * @param i slot index (bit 15 masked off)
     * @param ldg reference table
     * @return ClassRef reference
     */
    private static ClassRef getItemAt(int i, RefTable ldg) {
        // Bit 15 is ignored, so 0x8003 and 3 both select slot 3.
        return ldg.refs[i & Short.MAX_VALUE];
    }

    /**
     * Returns true if the first item is less tall than the second.
     *
     * @param lai panel
     * @return true if first is smaller
     */
    private static boolean isLessThan(ItemListScreen lai) {
        return lai.first.sizeY < lai.second.sizeY;
    }

    /**
     * Appends the text of entry i of the table to ldi.
     *
     * @param i  entry key
     * @param ldi target string
     * @param lby table
     */
    private static void appendEntryData(int i, ByteString ldi, SlotTable lby) {
        concatBytes(ldi, ((LinkNode) getEntry(i, true, lby)).text);
    }

    /**
     * Writes a short as two bytes (high byte first, then low byte).
     *
     * @param s value to encode
     * @param lcx writer
     */
    public static void writeShortPair(short s, ResourceReader lcx) {
        // The high byte goes first. For example, 0x1234 writes 0x12 and then 0x34.
        CodeUtil.writeByte((byte) (s >> 8), lcx);
        CodeUtil.writeByte((byte) s, lcx);
    }

    /**
     * Deactivates the slot, applies action -114 to its first layer and clears it.
     *
     * @param lds slot to clear
     */
    public static void clearAll(SaveSlot lds) {
        lds.active = false;
        int i = 0;
        // This loop runs exactly once, for layer 0. (-1, -1) packs to -16.
        while (i <= 0) {
            CodeUtil.applyToLayers(lds.layers[0], (byte) -114, CodeUtil.packPair((short) -1, (short) -1), (byte) 0, lds);
            lds.layers[0] = null;
            ++i;
        }
    }

    /**
     * Returns true if the object state is not busy, the stage is ready
     * and its anchor drawable is visible.
     *
     * @param l tutorial stage
     * @return true if the stage can be interacted with
     */
    public static boolean canInteract(TutorialStage l) {
        if (!CodeUtil.getObjectState().busy
                && l.isReady()) {
            if (l.anchor != null && CodeUtil.isVisibleNode((Drawable) l.anchor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the table value for a code: 220 for 0-1, 175 for 2-5, else 0.
     *
     * @param b code
     * @return table value
     */
    public static int tableValue(byte b) {
        switch (b) {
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
     * @param ldk pawn
     * @return signed byte
     */
    public static byte readNextByte(Pawn ldk) {
        ByteString code = ldk.script.code;
        short s;
        // The cursor is advanced before the read, so the byte returned is the one the cursor now
        // points at.
        ldk.cursor = s = (short) (ldk.cursor + 1);
        return code.bytes[s];
    }

    /**
     * Removes all children from n, last first.
     *
     * @param n container
     */
    public static void removeAllChildren(ButtonPanel n) {
        for (int i = n.counter - 1; i >= 0; i--) {
            GameCore.removeChildAt(n, i);
        }
    }

    /**
     * Compares the current value against the target.
     * Returns 0 if no target is set (-1) or both are equal.
     *
     * @param ldk Numeric object
     * @return -1, 0, or 1
     */
    public static int compareNumbers(Numeric ldk) {
        // Because -1 marks no target, a target of exactly -1 always compares as equal.
        if (ldk.target != -1) {
            if (ldk.current < ldk.target) {
                return -1;
            }
            if (ldk.current > ldk.target) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Disables all readers of the queue.
     *
     * @param lby queue
     */
    private static void resetQueue(IndexQueue lby) {
        int c = 0;
        while (c < lby.readerCount) {
            CodeUtil.setFlagDirty(false, lby.readers[c]);
            ++c;
        }
    }

    /**
     * Sets the counter from the selected/focused flags and notifies the ticker,
     * or resets it when not selected.
     *
     * @param lt panel
     */
    public static void updateState(ButtonPanel lt) {
        if (lt.selected) {
            if (lt.focused) {
                lt.counter = 1;
            } else {
                lt.counter = 2;
            }
            CodeUtil.notifyChange((InputHandler) lt);
        } else {
            lt.counter = 0;
        }
    }

    /**
     * Sets position and size, invalidating the area before and after.
     *
     * @param l x pos
     * @param l2 y pos
     * @param l3 width
     * @param l4 height
     * @param ldw node
     */
    public static void setBounds(short l, short l2, short l3, short l4, Drawable ldw) {
        // The area is invalidated before and after the change, so both the old and the new bounds
        // are repainted.
        GameCore.invalidate(ldw);
        ldw.posX = l;
        ldw.posY = l2;
        ldw.sizeX = l3;
        ldw.sizeY = l4;
        ldw.onBoundsChanged();
        GameCore.invalidate(ldw);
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
     * Moves lbd by (a, b) and invalidates it.
     *
     * @param a x offset
     * @param b y offset
     * @param lbd sprite node to move
     */
    public static void moveBy(short a, short b, ContainerSprite lbd) {
        lbd.offsetX += a;
        lbd.offsetY += b;
        GameCore.invalidate(lbd);
    }

    /**
     * Returns 1 for resources of type 3, else 0.
     *
     * @param lbq resource
     * @return type byte
     */
    public static byte typeCode(SpriteData lbq) {
        if (lbq.type != 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Sets the enabled flag, marking the reader dirty if it changed.
     *
     * @param b new flag value
     * @param fm resource reader
     */
    public static void setFlagDirty(boolean b, ResourceReader fm) {
        // Dirty is sticky. It becomes true on a change and never becomes false here.
        boolean mask = fm.enabled != b || fm.dirty;
        fm.dirty = mask;
        fm.enabled = b;
    }

    /**
     * Sets the first value of row i1 (rows are three values wide).
     *
     * @param lw buffer
     * @param i1 row index
     * @param i2 new value
     */
    private static void setRowValue(DataBuffer lw, int i1, int i2) {
        // Row i1 starts at i1 * 3. For example, row 2 is written at index 6.
        lw.values[i1 * 3] = i2;
    }

    /**
     * Creates an image resource from the named resource, or null if it has no image.
     *
     * @param s resource name
     * @return ImageResource new sprite
     */
    public static ImageResource loadRecord(String s) {
        ImageResource a = null;
        // A null name returns null without reading anything.
        if (s != null && (a = new ImageResource(readResource(s))).image == null) {
            a = null;
        }
        return a;
    }

    /**
     * Moves the drawable to the head of its parent's child list and invalidates it.
     *
     * @param ldw the drawable to move
     */
    public static void moveToEnd(Drawable ldw) {
        ContainerSprite ldw2;
        // With a single child, first equals last, so nothing is moved. Otherwise ldw is unlinked
        // and reinserted at the head, even if it was already first.
        boolean b = (ldw2 = ldw.parent).last != ldw2.first;
        if (b) {
            CodeUtil.unlink(ldw, ldw2);
            ldw.next = ldw2.first;
            ldw2.first = ldw;
        }
        GameCore.invalidate(ldw);
    }

    /**
     * Updates the active flag of ldu, releasing its party when deactivated.
     *
     * @param b new active flag
     * @param ldu game session state
     */
    private static void setActive(boolean b, GameSession ldu) {
        ldu.active = b;
        if (!b) {
            GameCore.release(ldu.party);
        }
    }

    /**
     * Returns true if d matches the screen id and the game is ready.
     *
     * @param d     target screen id
     * @param lan   ObjectState
     * @return true if screen is active
     */
    public static boolean isCurrent(int d, ObjectState lan) {
        return d == lan.screenId && getScreenGame(CodeUtil.getGameState()).ready;
    }

    /**
     * Returns the (i+2)th child of the container, or null if out of range.
     *
     * @param i index
     * @param ldk numeric holding the container
     * @return sprite or null
     */
    private static Sprite getTileImageAt(int i, Numeric ldk) {
        Sprite a = null;
        // The first two children are skipped, so index 0 maps to the third child.
        if (i + 2 < CodeUtil.countItems(ldk.container)) {
            a = (Sprite) CodeUtil.getChildAt(i + 2, ldk.container);
        }
        return a;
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
        return resourceSprite.header.bytes[2];
    }

    /**
     * Returns true if the table for i is loaded and owned by i.
     *
     * @param i table id
     * @return true if present
     */
    public static boolean hasTable(int i) {
        byte i2 = GameCore.tableIndex[i];
        // Table slots are shared between ids, so the owner check tells whether the slot currently
        // holds this id.
        if (GameCore.tables[i2] != null && GameCore.tableOwner[i2] == i) {
            return true;
        }
        return false;
    }

    /**
     * Makes g1 the owner of lj and links the two children of g1's second child.
     *
     * @param g1 panel
     * @param lj view to link
     */
    public static void setupLink(ButtonPanel g1, PanelView lj) {
        lj.owner = g1;
        ContainerSprite lbd;
        setupLinkPair(null, (ButtonPanel) CodeUtil.getChildAt(0, lbd = (ContainerSprite) CodeUtil.getChildAt(1, (ContainerSprite) g1)),
                (ButtonPanel) CodeUtil.getChildAt(1, lbd), lj);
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
     * Returns the code at offset i relative to the current frame.
     *
     * @param i offset
     * @param lby sprite data
     * @return short value
     */
    public static short getShortFromQueue(int i, SpriteData lby) {
        // The offset is relative to the frame base and shifted down by one. For example, position
        // 10, frameBase 4 and i=1 read codes[6].
        return lby.codes[(lby.position - lby.frameBase) + i - 1];
    }

    /**
     * Finds the segment index i for coordinate l2.
     *
     * @param l2 y coordinate
     * @param ldv sprite with segment boundaries
     * @return segment index
     */
    public static int findSegment(short l2, Sprite ldv) {
        int i = 0;
        // Boundaries must be ascending, and one of them after index 0 must be greater than l2, or
        // the walk runs off the array. segments[0] is never compared. For example, {0, 10, 20, 30}
        // with l2=15 gives 1.
        while (l2 >= ldv.segments[i + 1]) {
            ++i;
        }
        return i;
    }

    /**
     * Sets position from a {x, y} array.
     *
     * @param s {x, y}
     * @param ldw node
     */
    public static void setBoundsFromArray(short[] s, Drawable ldw) {
        CodeUtil.setPosition(s[0], s[1], ldw);
    }

    /**
     * Returns a random int in [0, i] (0 when i is 0).
     *
     * @param i maximum value (inclusive)
     * @return random integer
     */
    public static int randomBelow(int i) {
        if (i == 0) return 0;
        int i2 = 0;
        // The result is nextRandom(false) modulo i + 1. For example, i=3 gives 0 to 3 for
        // non-negative draws.
        return i2 + CodeUtil.nextRandom(false) % (i + 1);
    }

    /**
     * Creates a copy of lo2 and copies the bytes of lo into it.
     *
     * @param lo  first string
     * @param lo2 second string
     * @return new string
     */
    public static ByteString concatBytes2(ByteString lo, ByteString lo2) {
        byte[] a = lo.bytes;
        lo = new ByteString(lo2.bytes);
        CodeUtil.copyBytes(a, lo);
        return lo;
    }

    /**
     * Finds the previous sibling of ldw within the container's child list.
     *
     * @param ldw child
     * @param lbd parent container
     * @return previous sibling or null if ldw is first
     */
    public static Drawable findPrevious(Drawable ldw, ContainerSprite lbd) {
        Drawable a;
        Drawable a2;
        // If ldw is not in the list, the walk runs to the end and the last child is returned. Null
        // is returned for the first child and for an empty list.
        for (a = null, a2 = lbd.first; a2 != null && ldw != a2; a2 = a2.next) {
            a = a2;
        }
        return a;
    }

    /**
     * Returns {a, b} as short array.
     *
     * @param a first
     * @param b second
     * @return array of size 2
     */
    public static short[] makePair(short a, short b) {
        short[] a2 = new short[2];
        a2[0] = a;
        a2[1] = b;
        return a2;
    }

    /**
     * Draws text into a sprite with the given font.
     *
     * @param ldv target sprite
     * @param ds text
     * @param lp font
     * @param dst container
     * @param invert flag passed through
     * @param segOffset width value passed through
     */
    public static void drawTextClipped(Sprite ldv, ByteString ds, ImageResource lp, ContainerSprite dst, boolean invert, short segOffset) {
        GameCore.drawText(ldv, ds, lp, dst, invert, (byte) 1, segOffset, (short) -1);
    }

    /**
     * Returns true if the joiner's state is 2 or 3.
     *
     * @param k joiner
     * @return true if in state 2 or 3
     */
    public static boolean isEmptyLinked(Joiner k) {
        // The states are the same as those tested by isActiveTask.
        return k.state == 2 || k.state == 3;
    }

    /**
     * Dispatches action -128 with the flag as 0 or 1.
     *
     * @param b flag value
     * @param ldw target drawable
     */
    public static void setFlag(boolean b, Drawable ldw) {
        CodeUtil.dispatchAction(ldw, (byte) -128, b ? 1 : 0, ldw);
    }

    /**
     * Returns true if gA is gN or one of its ancestors.
     *
     * @param gN starting node
     * @param gA node to search for
     * @return true if found in the parent chain
     */
    public static boolean containsNode(Drawable gN, Drawable gA) {
        while (gN != null) {
            if (gN == gA) {
                return true;
            }
            gN = gN.parent;
        }
        return false;
    }

    /**
     * Packs two shorts as {@code (int) s << 18 | (int) s2 << 4}.
     *
     * @param s first component
     * @param s2 second component
     * @return packed int
     */
    public static int packPair(short s, short s2) {
        // Both halves are sign-extended before OR-ing, so a negative s2 sets every bit above bit 4
        // and hides s. For example, (1, 2) gives 262176 and (-1, -1) gives -16.
        return (int) s << 18 | (int) s2 << 4;
    }

    /**
     * Consumes i bits from the bit buffer.
     *
     * @param i bit count
     * @param n2 buffer
     */
    public static void shiftBuffer(int i, Buffer n2) {
        // The unsigned shift fills with zeros. The value of i must not exceed bitCount.
        n2.bits >>>= i;
        n2.bitCount -= i;
    }

    /**
     * Returns true if state is 2 or 3.
     *
     * @param n element
     * @return true if in state 2 or 3
     */
    public static boolean isActiveTask(Element n) {
        return n.state == 2 || n.state == 3;
    }

    /**
     * Returns the n-th child of the container.
     *
     * @param n child index
     * @param n2 container
     * @return the child
     */
    public static Drawable getChildAt(int n, ContainerSprite n2) {
        // The value of n must be below the child count, or the walk dereferences null.
        Drawable a = n2.first;
        int i = 0;
        while (i < n) {
            a = a.next;
            ++i;
        }
        return a;
    }

    /**
     * Returns the eighth value of frame i.
     *
     * @param i frame index
     * @param lp image resource
     * @return field value
     */
    public static short getShortAt(int i, ImageResource lp) {
        return lp.frames[(i << 3) + 7];
    }

    /**
     * Returns true if bo is not null and valid.
     *
     * @param bo object to check
     * @return true if valid
     */
    public static boolean isValidItem(ClassRef bo) {
        return bo != null && CodeUtil.isValidClass(bo);
    }

    /**
     * Returns true if the tween's contents have any items.
     *
     * @param lat tween
     */
    public static boolean hasItems(Tween lat) {
        return 0 < CodeUtil.countItems(lat.contents);
    }

    /**
     * Returns the number of bytes remaining, including buffered bits.
     *
     * @param lci buffer
     * @return bytes remaining
     */
    public static int remainingBytes(Buffer lci) {
        // Only whole buffered bytes count, so 13 buffered bits add 1.
        return lci.limit - lci.offset + (lci.bitCount >> 3);
    }

    /**
     * Recomputes the element's value from its base value.
     *
     * @param n first parameter
     * @param n2 second parameter
     * @param n3 third parameter
     * @param lt element
     */
    public static void setTaskField(int n, int n2, int n3, Element lt) {
        lt.value = computeField(lt.baseValue(), n, n2, n3);
    }

    public static int resolveIndex(int n, Screen lf) {
        // A remap entry of 0 means no remap, so no index can be redirected to 0.
        if (lf.remap[n] != 0) {
            n = lf.remap[n];
        }
        return n;
    }

    /**
     * Adds the handler to the screen's ticker.
     *
     * @param laax handler
     */
    public static void notifyChange(InputHandler laax) {
        GameCore.gameHolder.screen.ticker.add(laax);
    }

    /**
     * Returns the sprite's alternate text if enabled, else its normal text.
     */
    public static ByteString getTileImage(Sprite ldv) {
        if (ldv.useAlt) {
            return ldv.altText;
        }
        return ldv.text;
    }

    /**
     * Returns true if the panel's counter is not 0.
     *
     * @param laz panel to check
     * @return true if non-zero
     */
    public static boolean hasChildren(ButtonPanel laz) {
        return laz.counter != 0;
    }

    /**
     * Returns the last row covered by the drawable: posY + sizeY - 1.
     *
     * @param ldw drawable
     * @return coordinate
     */
    public static short getRightEdge(Drawable ldw) {
        // For example, posY 10 and sizeY 5 give 14.
        return (short) (ldw.posY + ldw.sizeY - 1);
    }

    /**
     * Returns the game screen's frame array.
     *
     * @return array
     */
    public static FrameInfo[] getSpriteArray() {
        return ((GameScreen) GameCore.gameHolder.screen).frames;
    }

    /**
     * Returns the index of the first zero byte in a byte array.
     *
     * @param bo bytes
     * @return length (index of 0 terminator)
     */
    public static int lengthOfZeroTerminated(byte[] bo) {
        int i = 0;
        // The array must contain a 0 byte, or the scan runs past its end.
        while (bo[i] != 0) {
            ++i;
        }
        return i;
    }

    /**
     * Returns the game screen's asset loader.
     *
     * @return loader
     */
    public static AssetLoader getGameState() {
        return ((GameScreen) GameCore.gameHolder.screen).loader;
    }

}
