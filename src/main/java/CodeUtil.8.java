import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;

public final class CodeUtil {

    public int offsetX;
    public int offsetY;

    public SlotTable first;
    public SlotTable secondaryBuffer;

    public static void releasePanel(byte phase, LevelPanel panel) {
        // Phase 3 hides only the entries past the visible count, working back from the end. Phase
        // 4 hides every entry, last first. Content is released in every phase.
        if (phase == 3) {
            int total = sizeOf(panel.entries);
            int hiddenCount = total - sizeOf(panel.visibleEntries);
            for (int i = 0; i < hiddenCount; i++) {
                setVisible(false, (Drawable) entryAt(total - i - 1, panel));
            }
        } else if (phase == 4) {
            int total = sizeOf(panel.entries);
            for (int i = 0; i < total; i++) {
                setVisible(false, (Drawable) entryAt(total - i - 1, panel));
            }
        }
        releaseContent(panel.content);
        panel.content = null;
        resetHandler((InputHandler) panel);
    }

    private static boolean realizePlayer(SoundClip clip) {
        try {
            TableState lock = GameCore.soundLock();
            synchronized (lock) {
                // Creation and realize run under the sound lock so they do not interleave with
                // other player calls on the same lock.
                clip.player = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.contentType);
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
        int[] values = path.values;
        if (path.mode != 0) {
            return GameCore.rect((short) (values[0] + values[4]), (short) (values[1] + values[5]), (short) (values[2] + values[6]), (short) (values[3] + values[7]));
        }
        return GameCore.rect((short) values[0], (short) values[1], (short) values[2], (short) values[3]);
    }

    public static ButtonPanel createDialogPanel(ByteString text, int value, DialogScreen2 dialog) {
        ButtonPanel menu = new ButtonPanel(2);
        // The style comes from the dialog, and the menu is attached before text and links are set.
        menu.style = (byte) dialog.styleId();
        GameCore.attach(dialog.container, (Drawable) menu);
        setPanelEnabled(true, menu);
        setPanelText(menu, text, value);
        linkPanel(dialog.list, menu, dialog.list.selection);
        return menu;
    }

    public static ByteString resolveText(int index, SpriteData data) {
        ObjectState state = objectState();
        ByteString text = textFor(index, data);
        CodeUtil codes = state.codes;
        short max;
        // Code 100 in group 0 holds the pair count. Pair i lives at 100+2i (name) and 101+2i
        // (value), so i = 2 reads 104 and 105. A null text skips substitution but still goes to
        // finishText.
        if (text != null && (max = GameCore.getCode((short) 0, (short) 100, codes)) > 0) {
            for (int i = 0; i < max; i++) {
                short nameId = (short) (100 + (i << 1));
                short valueId = (short) (nameId + 1);
                ByteString name = lookupText((short) 0, nameId, codes);
                ByteString value = lookupText((short) 0, valueId, codes);
                // A pair with no name is skipped, while a null value is still passed to
                // substitute.
                if (name != null) {
                    substitute(name, value, text);
                }
            }
        }
        return finishText(text);
    }

    private static void clearTable(SlotTable table) {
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

    public static void setupPawn(int skin, short x, short y, Pawn player) {
        player.skin = skin;
        player.posX = x;
        player.active = true;
        GameCore.storeValue(y, player.anchor);
        // Skin picks how many layers are shown: 1 shows layer1, 2 adds layer2, 3 or more shows all
        // three, and 0 or less shows none.
        if (skin > 0) {
            setVisible(true, (Drawable) player.layer1);
        }
        if (skin >= 2) {
            setVisible(true, (Drawable) player.layer2);
        }
        if (skin >= 3) {
            setVisible(true, (Drawable) player.layer3);
        }
        placePawn((short) player.baseX, (short) player.baseY, player);
        setPawnActive(true, player);
    }

    private static void releaseMenuList(MenuScreen2 menu) {
        // An expanded list is emptied and closed before the list and its first child are detached.
        if (isExpanded(menu.list)) {
            menu.list.count = 0;
            resetHandler((InputHandler) menu.list);
            closePanel(menu.list);
        }
        GameCore.attach((ContainerSprite) null, (Drawable) menu.list);
        if (childCount((ContainerSprite) menu.list) > 0) {
            GameCore.attach((ContainerSprite) null, (Drawable) (Sprite) childAt(0, (ContainerSprite) menu.list));
        }
    }

    public static void copyEntries(CodeUtil source, short id, CodeUtil target) {
        // Copies happen only when the source has text under 4004. Then 4003 and the 42 codes 4005
        // to 4046 follow; 4047 is excluded by the loop bound.
        ByteString text = lookupText(id, (short) 4004, source);
        if (text != null) {
            putText(id, (short) 4004, text, target);
            putCode(id, (short) 4003, GameCore.getCode(id, (short) 4003, source), target);
            for (short s = 4005; s < 4047; s = (short) (s + 1)) {
                putCode(id, s, GameCore.getCode(id, s, source), target);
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
                table.slots.setElementAt((LinkNode) item, index);
                return;
            default:
                table.slots.setElementAt((LinkNode) item, index);
                return;
        }
    }

    public static boolean exceedsView(ButtonPanel menu, int count) {
        // True once the scroll passes contentLength minus (viewSize minus count). Content 500,
        // view 200 and count 20 give a limit of 320.
        if (GameCore.scrollOffset(menu) > (short) (contentLength(menu) - (viewSize(menu) - count))) {
            return true;
        }
        return false;
    }

    public static void addLayerLabel(short layer, ByteString text, CardStack stack) {
        ImageResource image = stack.imageAt(2);
        ContainerSprite deck = stack.deck.layers[layer];
        Sprite sprite = createSprite(text, image, deck, true, (byte) 1, (short) (deck.width - layerX(layer)));
        setPosition((short) ((layer == 0 || layer == 3 || layer == 6) ? layerX(layer) : 0), (short) layerY(layer), sprite);
    }

    public static ImageResource loadIcon(int index) {
        ClassRef ref = openRef(1114146, (short) 19, 0, GameCore.loader());
        SpriteFrame frame = ref.frame;
        // Index 1 selects resource 12 and every other index selects 11.
        ImageResource image = (ImageResource) GameCore.resourceAt(index == 0 ? 11 : index == 1 ? 12 : 11, frame);
        releaseRef(ref);
        return image;
    }

    public static boolean hasReachedBarrier(Pawn pawn) {
        boolean barrier = false;
        for (int i = 0; i < textLength(pawn.route.name.bytes); i++) {
            if (pawn.nodes[i].target.value <= pawn.route.progress) {
                barrier = true;
            }
        }
        return barrier;
    }

    public static void setItemVisible(boolean hideItem, boolean playVisible, boolean remove, ButtonPanel menu) {
        if (menu.vertical) {
            if (hideItem != menu.shown) {
                menu.shown = hideItem;
                sendEvent((Drawable) menu, -127, hideItem ? 1 : 0, (Drawable) menu);
            }
            if (hideItem && playVisible) {
                sendEvent((Drawable) menu, -124, remove ? 1 : 0, (Drawable) menu);
            }
        }
    }

    /**
     * Ring buffer dequeue that returns -1 when empty. The vacated slot is reset to -1, and head
     * wraps by capacity: with capacity 4, head 3 becomes 0. Capacity must be above zero.
     */
    public static int dequeue(IndexQueue queue) {
        int index = -1;
        if (!((queue.size == 0 ? 1 : 0) != 0)) {
            queue.size--;
            index = queue.items[queue.head];
            queue.items[queue.head] = -1;
            queue.head = (queue.head + 1) % queue.capacity;
        }
        return index;
    }

    public static CacheEntry currentEntry(GameState cache) {
        int i = indexAt(cache.depth, cache);
        return (CacheEntry) cache.entries.elementAt(i);
    }

    private static void layoutMenu(MenuScreen2 menu) {
        setScroll(menu.scroller, 0);
        setPosition((short) 0, headerHeight(menu.header), menu.scroller);
        setSize(menu.scroller.width, (short) (menu.frame.height - headerHeight(menu.header)), menu.scroller);
    }

    public static void refreshClips(ClipSource clips) {
        if (clips.loaded) {
            clips.time = 0;
            resetHandler((InputHandler) clips);
            for (int i = 0; i < clips.clipCount; i++) {
                GameCore.setLabel(new ByteString(clips.names[(clips.page * clips.clipCount) + i]), clips.labels[i]);
            }
        }
    }

    // Shows the real character at the end of the text, or masks it with '*'.
    public static void maskLastChar(boolean hideItem, Sprite sprite) {
        if (sprite.masked && sprite.length > 0) {
            sprite.shownText.bytes[sprite.length - 1] = hideItem ? sprite.text.bytes[sprite.length - 1] : (byte) 42;
        }
    }

    public static void startClock(shs11 midlet) {
        long now = System.currentTimeMillis();
        // Minus one marks an unset start time, so only the first call records it.
        if (midlet.startTime == -1L) {
            midlet.startTime = now;
        }
        // The command is sent only when none of the four blocking flags is set.
        if (!(midlet.paused || midlet.destroyed || midlet.suspended || midlet.busy)) {
            sendCommand((short) 5, (short) 0, (short) 0, midlet);
        }
    }

    public static String toJavaString(ByteString text) {
        int i = 0;
        char[] chars = new char[textLength(text.bytes)];
        for (int c = 0; c < chars.length; c++) {
            int pos = i;
            i++;
            // Masking with 255 reads bytes as 0 to 255 instead of negative chars, so byte -1
            // becomes char 255.
            chars[c] = (char) (text.bytes[pos] & 255);
        }
        return new String(chars);
    }

    public static void markFrameDirty(FrameInfo frame) {
        if (frame.type == 2 && frame.pending) {
            ((GameHost) GameCore.display.current).screen.dirty = true;
        }
    }

    private static void closePlayer(SoundClip clip) {
        if (clip.player != null) {
            TableState lock = GameCore.soundLock();
            synchronized (lock) {
                // The clip is detached before closing. A failing close is ignored, and the field
                // is cleared either way, so a later call sees no player.
                GameCore.detachClip(clip, GameCore.soundLock().current);
                try {
                    clip.player.close();
                } catch (Exception e) {
                }
                clip.player = null;
            }
        }
    }

    private static void releaseTarget(ProgressAnimator animator) {
        if (animator.active && animator.target != null) {
            Drawable target = animator.target;
            if ((target instanceof ButtonPanel) && hasMode(((ButtonPanel) target).kind, (short) 2)) {
                GameCore.showPanel(false, (ButtonPanel) animator.target);
            }
            sendEvent(null, -115, 0, animator.target);
            animator.target = null;
        }
    }

    public static short[] createBuffer(short nextIndex) {
        // Length is 3n+8 shorts: ((4n+1)>>1) is 2n for n ≥ 0, so n = 4 gives 8 + 12 = 20. The
        // first eight shorts are a header and the rest follows it; n must not be negative.
        short[] newBuffer = new short[((nextIndex << 1 << 1) + 1 >> 1) + (nextIndex + 8)];
        newBuffer[0] = nextIndex;
        newBuffer[2] = (short) 2;
        newBuffer[3] = (short) 0;
        newBuffer[4] = (short) 0;
        newBuffer[1] = (short) 2;
        newBuffer[5] = (short) 1;
        newBuffer[6] = (short) 0;
        newBuffer[7] = (short) -1;
        return newBuffer;
    }

    public static void shuffle(IndexQueue queue) {
        for (int i = 0; i < queue.size; i++) {
            int swap = randomBelow(queue.size - 1);
            int temp = queue.items[i];
            queue.items[i] = queue.items[swap];
            queue.items[swap] = temp;
        }
    }

    public static void flushTable(TableState table) {
        TableState lock = GameCore.soundLock();
        synchronized (lock) {
            int q = 0;
            while (q <= 0) {
                GameCore.releaseSound(table.sounds[0]);
                q++;
            }
        }
    }

    public static void disposeSelection(SelectionPanel selection) {
        resetHandler((InputHandler) selection);
        // The first child's image is cleared only when the list holds more than two children.
        if (childCount(selection.list) > 2) {
            Sprite sprite = (Sprite) childAt(0, selection.list);
            GameCore.attach((ContainerSprite) null, (Drawable) sprite);
            setFrameImage(null, sprite);
        }
        clearChildren(selection.list);
        GameCore.attach((ContainerSprite) null, (Drawable) selection.list);
        selection.list = null;
        selection.items = null;
        selection.labels = null;
    }

    public static void releaseClips(ClipSource clips) {
        if (clips.names != null) {
            clips.names = null;
        }
        if (clips.labels != null) {
            for (int i = 0; i < clips.clipCount; i++) {
                if (clips.labels[i] != null) {
                    GameCore.attach((ContainerSprite) null, (Drawable) clips.labels[i]);
                    clips.labels[i] = null;
                }
            }
            clips.labels = null;
        }
    }

    public static ImageResource loadDefaultImage() {
        ClassRef ref = openRef(393228, (short) 19, 0, GameCore.loader());
        ImageResource image = (ImageResource) GameCore.resourceAt(0, ref.frame);
        releaseRef(ref);
        return image;
    }

    public static void setBytes(byte[] source, int offset, int length, ByteString text) {
        // When source is already this text's array nothing is copied, even with a non-zero offset
        // or shorter length.
        if (text.bytes != source) {
            text.bytes = null;
            // One extra byte holds the trailing zero written below, so length 5 allocates 6.
            text.bytes = new byte[(length + 1)];
            copyBytes(text.bytes, source, 0, offset, length);
            text.bytes[text.bytes.length - 1] = (byte) 0;
        }
    }

    public static Element createElement(int mode) {
        ByteString key = null;
        // Only mode 0 gets a key; every other mode creates an element with a null key.
        if (mode == 0) {
            key = new ByteString('\0');
            appendBytes(new ByteString("default").bytes, key);
        }
        return new Element(key);
    }

    public static PoolEntry obtain(int kind, int begin, int end, ItemPool pool) {
        return obtainAt(kind, begin, end, 0, pool);
    }

    private static void readStrings(ByteString text, ResourceReader reader) {
        int iterations = entryCount(reader);
        for (int i = 0; i < iterations; i++) {
            ByteString property = stringFor((byte) GameCore.readByte(reader));
            appendBytes(property.bytes, text);
        }
    }

    public static void applyTutorialText(ByteString text, TutorialStage stage) {
        ActionBuilder tool = stage.action;
        tool.state = 4;
        assignText(text, tool.target);
        // The tool is finished unless its scene is in state 4, in which case the target is bound
        // to that scene.
        if (tool.scene == null || tool.scene.state() != 4) {
            finishAction(tool);
        } else {
            GameCore.bindScene(tool.target, (Scene) tool.scene);
        }
    }

    public static void setImage(ImageResource image, Sprite sprite) {
        // Setting the same image does nothing. A null image is stored but triggers no refresh.
        if (sprite.image != image) {
            sprite.image = image;
            if (sprite.image != null) {
                refreshSprite(sprite);
                GameCore.invalidate((Drawable) sprite);
                if (sprite.images != null) {
                    sprite.images[0] = sprite.image;
                }
            }
        }
    }

    public static void disposeLayers(CardStack stack) {
        if (stack.deck != null) {
            // Detaches the first child of each of the 9 layers before the deck is released.
            for (int i = 0; i < 9; i++) {
                GameCore.attach((ContainerSprite) null, (Drawable) (Sprite) childAt(0, stack.deck.layers[(short) i]));
            }
            releaseDeck(stack.deck);
            stack.deck = null;
        }
    }

    public static boolean isScreenSize(int width, int height) {
        int[] sizes = dimensionsOf(GameCore.canvas.resolution);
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
        storeCode((src << 16) + dst, code, table.first);
    }

    public static int playerState(SoundClip clip) {
        int state = 0;
        TableState lock = GameCore.soundLock();
        synchronized (lock) {
            if (clip.player != null) {
                state = clip.player.getState();
            }
        }
        return state;
    }

    public static short sceneHeight(BaseScene scene) {
        return (short) (childAt(0, scene.layers).height + childAt(6, scene.layers).height);
    }

    public static void clearPanel(ButtonPanel menu) {
        int layer = 2;
        while (layer >= 0) {
            Drawable child = childAt(layer, (ContainerSprite) menu);
            // Child 2 must be a ButtonPanel, since the cast fails otherwise. Its count and handler
            // are reset before it is detached.
            if (layer == 2) {
                ButtonPanel tmp = (ButtonPanel) child;
                tmp.count = 0;
                resetHandler((InputHandler) tmp);
            }
            GameCore.attach((ContainerSprite) null, child);
            layer--;
        }
    }

    private static int readHeader(Element element) {
        byte[] data = new byte[4];
        GameCore.read(data, 0, 4, element.stream);
        ResourceReader reader = new ResourceReader();
        setSource(data, reader);
        return readInt(reader);
    }

    public static void setFrameImage(ImageResource res, Sprite sprite) {
        sprite.baseImage = res;
        // Only images on sprites with neither a locked size nor auto size resize the sprite to the
        // image.
        if (sprite.baseImage != null && !sprite.sizeLocked && !sprite.autoSize) {
            setSize(sprite.baseImage.width, sprite.baseImage.height, sprite);
        }
    }

    public static int popState(GameState cache) {
        cache.dirty = false;
        // Depth must be above zero; there is no underflow check.
        cache.depth--;
        return cache.stack[cache.depth];
    }

    public static boolean hasChannel(Dispatcher dispatcher) {
        if (GameCore.indexOf(4, dispatcher.channels) != -1) {
            return true;
        }
        return false;
    }

    public static int widthForGrade(byte grade) {
        switch (grade) {
            case (byte) 0:
                return 273;
            case (byte) 1:
                return 228;
            case (byte) 2:
                return 230;
            case (byte) 3:
                return 273;
            case (byte) 4:
                return 230;
            case (byte) 5:
                return 273;
            default:
                // Grades outside 0 to 5 give width 0.
                return 0;
        }
    }

    public static void retreatPawn(Pawn pawn) {
        movePawn(-pawn.speed, (short) -1, pawn);
        clearTrack(pawn.track);
    }

    private static byte lookupFlag(LookupTable table) {
        // Kind 2 always gives 0; other kinds read values[3].
        return table.kind == 2 ? (byte) 0 : table.values[3];
    }

    public static void scrollToPage(PageStrip strip) {
        // Every page is taken to be as wide as page 0. Width 240 and index 2 put the strip at
        // -480.
        setPosition((short) ((-strip.pages[0].width) * strip.index), (short) 0, strip.content);
    }

    public static void finishAction(ActionBuilder action) {
        action.completed = true;
        if (action.scene != null) {
            // With a scene present, completion stays false and the scene is halted at phase 3
            // instead.
            action.completed = false;
            BaseScene scene = (BaseScene) action.scene;
            scene.halt();
            scene.phase = 3;
        }
        closeAction(action);
    }

    private static short contentLength(ButtonPanel panel) {
        if (panel.vertical) {
            return GameCore.contentHeight(panel);
        }
        return contentWidth(panel);
    }

    public static short absoluteX(Drawable node) {
        ContainerSprite parent = node.parent;
        // Sums offsets up the chain and subtracts each parent's scroll. A node at x 3 in a root
        // parent at x 10 scrolled by 4 sits at 9.
        return parent == null ? node.x : (short) ((absoluteX((Drawable) parent) + node.x) - parent.scrollX);
    }

    private static Element elementAt(int index, DataRef ref) {
        Element cached = ref.cache[index];
        // Elements are created on first access and cached per index.
        return cached != null ? cached : (ref.cache[index] = createElement(ref.type));
    }

    public static short[] copyPair(short[] part) {
        short[] pair = new short[2];
        pair[0] = part[0];
        pair[1] = part[1];
        return pair;
    }

    private static Sprite buildSprite(ByteString text, ImageResource image, ContainerSprite deck, boolean wrap, byte display, short align, short packet) {
        Sprite sprite = new Sprite(3);
        GameCore.initSprite(sprite, text, image, deck, wrap, display, align, packet);
        return sprite;
    }

    public static void writeByte(byte value, ResourceReader reader) {
        int pos = reader.writePos;
        // The modified flag is set only when a byte actually changes, so rewriting equal data
        // leaves the reader unmodified. The position advances in both cases.
        if (reader.buffer[pos] != value) {
            reader.buffer[pos] = value;
            reader.modified = true;
        }
        reader.writePos = pos + 1;
    }

    private static void setSource(byte[] source, ResourceReader reader) {
        reader.buffer = source;
        reader.readPos = 0;
    }

    public static void closeSession(GameSession gameSession) {
        GameCore.flushSlot(gameSession.slot);
        attachSlot(null, gameSession.slot);
    }

    private static void releaseLinked(Cell cell) {
        if (cell.next != null) {
            Cell carry = cell.next;
            if (carry != null) {
                unlinkCell(carry, carry.owner);
            }
            cell.next = null;
        }
    }

    private static int readInto(byte[] data, int length, Element element) {
        return GameCore.read(data, 0, length, element.stream);
    }

    public static int heightOf(ImageResource image) {
        return image.info.sizes[1];
    }

    /**
     * Anchor 0 gives 0, anchor 1 centres and any other value aligns to the end. With total 100 and
     * size 30 these give 0, 35 and 70. If size exceeds total the result is negative, and the shift
     * rounds down: -5 becomes -3.
     */
    public static short alignOffset(byte anchor, short total, short size) {
        short x = 0;
        if (anchor != (byte) 0) {
            x = (short) (total - size);
            if (anchor == (byte) 1) {
                x = (short) (x >> 1);
            }
        }
        return x;
    }

    public static boolean containsNode(Drawable node, SaveSlot slot) {
        if (slot.layer.nodes.indexOf(node) >= 0) {
            return true;
        }
        return false;
    }

    public static short randomUpTo(short right) {
        if (right == (short) 0) {
            return (short) 0;
        }
        // For a non-negative random value this gives 0 to right inclusive; right 5 takes the value
        // mod 6. Zero is handled above, so no modulo by 1 is needed there.
        return (short) ((nextRandom(true) % (right + 1)) + 0);
    }

    public static void drawChildren(Camera camera, ContainerSprite parent) {
        for (Drawable carry = parent.firstChild; carry != null; carry = carry.nextSibling) {
            if (carry.visible) {
                carry.draw(camera);
            }
        }
    }

    public static ResourceReader openReader(ResourceRef ref) {
        return createReader(2, 0, ref.sources[0]);
    }

    public static short popShort(SpriteData data) {
        // Top must be above zero; there is no underflow check.
        short s = data.stack[data.top - 1];
        data.top--;
        return s;
    }

    public static boolean isBeforeStart(ButtonPanel menu) {
        if (GameCore.scrollOffset(menu) < (short) 0) {
            return true;
        }
        return false;
    }

    public static void resetImage(ImageResource image) {
        image.data = null;
        image.frames = new short[2];
    }

    // Follows the parent chain until node 3 is reached or the chain ends at -1.
    public static boolean reachesThree(short node) {
        short current = node;
        short[] parents = GameCore.parents;
        // The parent chain must reach 3 or -1. A cycle without either never ends.
        while (current != (short) 3) {
            if (current == (short) -1) {
                return false;
            }
            current = parents[current];
        }
        return true;
    }

    public static void setStageValue(int id, int value, BaseStage stage) {
        GameCore.setValue(id, value, stage.buffer);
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
        table.first = new SlotTable(table.offsetX, 1);
        table.secondaryBuffer = new SlotTable(table.offsetY, 2);
    }

    public static void resetPawn(Pawn pawn) {
        pawn.moving = false;
        setVisible(true, partAt(1 + (pawn.partCount - 1), pawn));
        resetHandler((InputHandler) pawn);
    }

    public static int renderFlags(byte blit, boolean lighting, boolean filtering, boolean disconnect, ImageResource image) {
        return GameCore.renderMode(image.handle, blit, lighting, filtering, disconnect, image.info);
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
        GameCore.invalidate(node);
        node.width = width;
        node.height = height;
        node.updateBounds();
        GameCore.invalidate(node);
    }

    public static void setPosition(short x, short y, Drawable node) {
        // Invalidating both before and after the move marks the old and the new area for repaint.
        GameCore.invalidate(node);
        node.x = x;
        node.y = y;
        node.updateBounds();
        GameCore.invalidate(node);
    }

    private static void advanceTo(int id, Ring ring) {
        // Steps at least once before checking. It stops on the first node with the id or when no
        // current node is left.
        do {
            stepRing(ring);
        } while (GameCore.currentNode(ring) != null && GameCore.currentNode(ring).id != id);
    }

    private static boolean isActiveFrame(SpriteFrame frame) {
        // States 0 and 6 count as inactive; 6 is the finished state checked below.
        return (frame.state == 6 || frame.state == 0) ? false : true;
    }

    public static short countFor(short id, ObjectState state) {
        return GameCore.getCode(id, (short) 4003, state.codes);
    }

    public static void setLinkValue(int value, Link link) {
        // Notifies only on a real change and only while the link is attached.
        if (link.value != value) {
            link.value = value;
            if (link.isAttached()) {
                GameCore.notifyLink(link);
            }
        }
    }

    public static Sprite createSprite(ByteString text, ImageResource image, ContainerSprite deck, boolean wrap, byte display, short align) {
        return buildSprite(text, image, deck, wrap, display, align, (short) -1);
    }

    public static short frameValue(int index, ImageResource image) {
        // Each frame uses 8 shorts and this reads field 6 of it, so index 2 reads element 22.
        return image.frames[6 + (index << 3)];
    }

    public static ButtonPanel panelAt(int index, ButtonPanel panel) {
        return (ButtonPanel) panel.items[index];
    }

    public static void restartScene(BaseScene scene) {
        scene.phase = 1;
        scene.timer = 0;
        scene.done = false;
        startHandler((InputHandler) scene);
        scene.restart();
    }

    private static boolean hasBits(int data, int flag) {
        return (data & flag) != 0;
    }

    public static boolean isFinishedFrame(SpriteFrame frame) {
        return frame.state == 6;
    }

    public static void setScreenValue(int index, int value, Screen screen) {
        prepareScreen(screen);
        screen.values[index] = (short) value;
    }

}
