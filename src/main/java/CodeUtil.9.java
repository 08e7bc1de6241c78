import javax.microedition.midlet.MIDlet;

public final class CodeUtil {
    public int first;
    public int second;
    public Block primaryBuffer;
    public Block secondaryBuffer;

    /**
     * The current holder must be a GameScreen, or this cast throws.
     */
    public static GameState getWorld() {
        return ((GameScreen) GameCore.gameHolder.current).cursorB;
    }

    /**
     * The id is set before binding. Pending is cleared only after bindButton returns, so an
     * exception leaves it set.
     */
    public static void setAndLoad(ByteString bytes, short id, ActionButton button) {
        button.id = id;
        GameCore.bindButton(bytes, button);
        button.pending = false;
    }

    public static ObjectState getRenderer() {
        return ((GameScreen) GameCore.gameHolder.current).input;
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
        if ((marker = readShort(frame)) == 0) {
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
                result = new Short(readShort(frame));
                break;
            }
            case 5: {
                result = new Integer(readInt(frame.anchor));
                break;
            }
            case 1: {
                boolean flag;
                if (readByte(frame.anchor) != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                result = new Boolean(flag);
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
                    GameCore.readFully(header, 0, 17, frame.anchor);
                    table.header = header;
                    // The extra arrays are present only when the first header byte is above 3.
                    if (table.header[0] > 3) {
                        table.extraCount = readShort(frame);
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
                short[] shorts = new short[length = readShort(frame) << 3];
                for (int i = 0; i < length; i++) {
                    shorts[i] = readShort(frame);
                }
                result = shorts;
                break;
            }
            case 89: {
                short length;
                short[] shorts = new short[length = readShort(frame)];
                for (int i = 0; i < length; i++) {
                    shorts[i] = readShort(frame);
                }
                result = shorts;
                break;
            }
            case 33: {
                int length;
                // A count of 2 reads 2 * 3 + 4 = 10 bytes.
                byte[] bytes = new byte[length = readShort(frame) * 3 + 4];
                GameCore.readFully(bytes, 0, length, frame.anchor);
                result = bytes;
                break;
            }
            case 35: {
                ByteString text = new ByteString('\0');
                short length = readShort(frame);
                text.bytes = null;
                byte[] bytes = new byte[length];
                GameCore.readFully(bytes, 0, length, frame.anchor);
                text.bytes = bytes;
                result = text;
                break;
            }
            case 91: {
                ImageResource image;
                result = (image = new ImageResource(1));
                readImage(frame, image);
                break;
            }
            case 37: {
                ImageResource image;
                result = (image = new ImageResource(2));
                readImage(frame, image);
                break;
            }
            case 43: {
                ImageResource image;
                result = (image = new ImageResource(4));
                readImage(frame, image);
                break;
            }
            case 36: {
                ImageResource image;
                result = (image = new ImageResource(3));
                image.table = (LookupTable) readValue((byte) 112, true, frame);
                image.header = (ImageResource) readValue((byte) 37, true, frame);
                LookupTable table;
                if ((table = image.table) instanceof LookupTable) {
                    short typeId = table.typeId;
                    short[] parents = GameCore.parentTypes;
                    // walk up the type hierarchy until type 1 or the root is reached
                    while (typeId != 1 && typeId != -1) {
                        typeId = parents[typeId];
                    }
                    if (typeId == 1) {
                        // From here the header and the table share one entries array, so a change
                        // through either one shows in both.
                        image.header.entries = image.table.entries;
                        short[] entries = image.header.entries;
                        int count = image.header.entries.length >> 3;
                        LookupTable lookup;
                        // The index is built only once: when index[1] is already non-zero, it is
                        // kept as read. Keys are the low byte of field 7 in each 8-short record.
                        // The first and last records supply min and max, so records must be in key
                        // order.
                        if ((lookup = image.table).index[1] == 0) {
                            int min = entries[7] & 0xff;
                            int max = entries[(count - 1 << 3) + 7] & 0xff;
                            short[] index = lookup.index;
                            // Index layout is [min, span, record-per-key...], with -1 for absent
                            // keys. Keys 65, 66 and 68 give min 65 and span 4, and slots 2..5
                            // become 0, 1, -1, 2. The array read at 77 must hold at least span + 2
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
                image.data = (Drawable) readValue((byte) 67, true, frame);
                image.rle = (Drawable) readValue((byte) 67, true, frame);
                // The start and end bytes follow only when the preceding drawable is non-null, so
                // these reads must stay inside the check. The same holds for the palette.
                if (image.rle != null) {
                    image.rleStart = readByte(frame.anchor);
                    image.rleEnd = readByte(frame.anchor);
                }
                image.palette = (Drawable) readValue((byte) 67, true, frame);
                if (image.palette != null) {
                    image.paletteStart = readByte(frame.anchor);
                    image.paletteEnd = readByte(frame.anchor);
                }
                break;
            }
            case 76: {
                Sprite sprite;
                result = (sprite = new Sprite(1));
                readSprite(frame, sprite);
                break;
            }
            case 90: {
                Sprite sprite;
                result = (sprite = new Sprite(0));
                readSprite(frame, sprite);
                break;
            }
            case 53: {
                Sprite sprite;
                result = (sprite = new Sprite(2));
                readSprite(frame, sprite);
                break;
            }
            case 71: {
                Sprite sprite;
                result = (sprite = new Sprite(3));
                readSprite(frame, sprite);
                break;
            }
            case 88: {
                PathSmoother path;
                // Both modes read the path; mode 1 also reads a trailing short array.
                if ((path = new PathSmoother()).mode != 1) {
                    readPath(frame, path);
                } else {
                    readPath(frame, path);
                    path.points = (short[]) readValue((byte) 89, false, frame);
                }
                result = path;
                break;
            }
            case 96: {
                ButtonLink link;
                (link = new ButtonLink(3)).onBind(frame);
                result = link;
                break;
            }
            case 97: {
                ButtonLink link;
                (link = new ButtonLink(2)).onBind(frame);
                result = link;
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
                sound.clip = new SoundClip(0);
                sound.clip.contentType = contentType;
                SoundClip clip = sound.clip;
                int length;
                byte[] byteArray = new byte[length = readInt(frame.anchor)];
                GameCore.readFully(byteArray, 0, length, frame.anchor);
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
                int count = frame.count;
                for (int i = 0; i < count; i++) {
                    SpriteFrame child;
                    if ((child = frame.children[i]) != null) {
                        // Back-reference indices cover each non-null child's slots in turn, then
                        // this frame's own values. With children holding 3 and 5 slots, marker 9
                        // gives index 7, which resolves to the second child's slot 4.
                        if (index < child.childCount) {
                            return child.slots[index];
                        }
                        index -= child.childCount;
                    }
                }
                // An index past the children that is not below frame.right yields null rather than
                // an exception.
                if (index < frame.right) {
                    return frame.values[index];
                }
            }
            result = null;
        }
        return result;
    }

    public static boolean executeOpcode(int event, ResourceRef resref) {
        boolean handled = true;
        RecordBuffer list = resref.list;
        if (event == -78) {
            BaseStage stage;
            if ((stage = GameCore.getStage(list)) != null) {
                stage.pause();
            }
        } else if (event == -79) {
            BaseStage stage;
            if ((stage = GameCore.getStage(list)) != null) {
                stage.resume();
            }
        } else if (event == -88) {
            BaseStage stage;
            // When the top stage has kind 24, the stage is neither paused nor followed by -45.
            if ((stage = GameCore.getStage(list)) != null && stage.kind != 24) {
                if (stage != null) {
                    stage.pause();
                }
                pushOpcode(createOpcode(-45, resref), resref);
            }
        } else if (event == -89) {
            RecordBuffer records = resref.list;
            popStage(records);
            BaseStage stage;
            if ((stage = GameCore.getStage(records)) != null) {
                activateStage(stage, resref);
            }
        } else {
            handled = false;
        }
        boolean processed = handled;
        if (!handled) {
            processed = true;
            RecordBuffer records = resref.list;
            switch (event) {
            case -87: {
                RecordBuffer buffer = resref.list;
                popStage(buffer);
                BaseStage stage;
                if ((stage = GameCore.getStage(buffer)) != null) {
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
                // through pushOpcode, and -45 is added only when GameCore is not locked.
                for (int i = 0; kinds[i] != 0; i++) {
                    BaseStage stage;
                    if ((stage = createOpcode(kinds[i], resref)) != null) {
                        RecordBuffer target;
                        (target = resref.list).stages[target.size++] = stage;
                    }
                }
                if (!GameCore.isLocked()) {
                    RecordBuffer target = resref.list;
                    BaseStage stage = createOpcode(-45, resref);
                    target.stages[target.size++] = stage;
                }
                activateStage(GameCore.getStage(resref.list), resref);
                break;
            }
            case -85:
                setState(0, records);
                pushOpcode(createOpcode(-18, resref), resref);
                break;
            case -84:
                setState(0, records);
                pushOpcode(createOpcode(-16, resref), resref);
                break;
            case -83: {
                BaseStage stage;
                if ((stage = GameCore.getStage(resref.list)) != null) {
                    attachStage(stage, resref.owner);
                }
                break;
            }
            case -74: {
                RecordBuffer buffer = resref.list;
                popStage(buffer);
                BaseStage stage;
                if ((stage = GameCore.getStage(buffer)) != null) {
                    activateStage(stage, resref);
                }
                break;
            }
            case -60:
                setState(0, records);
                break;
            case -43:
                // This expects the list to hold a stage, since the kind is read without a null
                // check. A kind-25 stage is popped before the new one is pushed.
                if (GameCore.getStage(resref.list).kind == 25) {
                    popStage(resref.list);
                }
                pushOpcode(createOpcode(event, resref), resref);
                break;
            case -42:
            case -41: {
                ConfigState config = ((GameScreen) GameCore.gameHolder.current).hud;
                ByteString url = new ByteString(config.baseUrl);
                // Only -42 appends the parameter. The base URL is copied first so the config value
                // stays unchanged.
                if (event == -42) {
                    appendUrlParam(config.urlParam, url);
                }
                clearPendingEvents();
                boolean launched;
                if (GameCore.isBlank(url)) {
                    launched = false;
                } else {
                    String address = toText(url);
                    MIDlet midlet = GameCore.midlet;
                    launched = false;
                    String enabled;
                    boolean allowed;
                    // The browser is opened only when the property text is exactly "1". A null
                    // result leaves launching off.
                    if ((enabled = toText(lookupProperty(toByteString("Browser-Launch-Enabled")))) != null && enabled.equals("1")) {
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
                }
                clearPendingEvents();
                executeOpcode(-73, resref);
                break;
            }
            case 20:
                suspendScreen((GameScreen) GameCore.gameHolder.current);
                pushOpcode(createOpcode(22, resref), resref);
                break;
            case 21: {
                GameScreen gameScreen = (GameScreen) GameCore.gameHolder.current;
                setEnabled(false, GameCore.entryAt(2, getProfile()));
                gameScreen.onPause();
                pushOpcode(createOpcode(23, resref), resref);
                break;
            }
            case 37:
                setState(0, records);
                pushOpcode(createOpcode(36, resref), resref);
                break;
            case 39:
                setState(12, records);
                activateStage(GameCore.getStage(records), resref);
                break;
            case 50:
                popStage(records);
                executeOpcode(-74, resref);
                break;
            case 53:
                setState(0, records);
                pushOpcode(createOpcode(32, resref), resref);
                break;
            case 56:
                setState(57, records);
                activateStage(GameCore.getStage(records), resref);
                break;
            case 57:
                setState(14, records);
                activateStage(GameCore.getStage(records), resref);
                break;
            default: {
                BaseStage stage;
                // Any event for which createOpcode returns a stage is pushed here. The events in
                // the last switch below are reached only when createOpcode returns null for them.
                if ((stage = createOpcode(event, resref)) != null) {
                    pushOpcode(stage, resref);
                    break;
                }
                processed = false;
                break;
            }
            }
        }
        if (!processed) {
            GameScreen gameScreen = (GameScreen) GameCore.gameHolder.current;
            ObjectState objectState = getRenderer();
            Profile profile = getProfile();
            ScoreCounter resources = ((GameScreen) GameCore.gameHolder.current).resources;
            boolean known = true;
            switch (event) {
            case -93:
                if (currentEntry(profile).active) {
                    if (isCurrentLevel(checkpointOf(((GameScreen) GameCore.gameHolder.current).progress).levelId, objectState)) {
                        executeOpcode(-29, resref);
                        break;
                    }
                    executeOpcode(19, resref);
                    break;
                }
                executeOpcode(-80, resref);
                break;
            case -82:
                suspendScreen(gameScreen);
                executeOpcode(-74, resref);
                break;
            case -81:
                // The level is saved and committed before the restart through -85 reads it back.
                GameCore.saveLevel(objectState.levelId, gameScreen.progress);
                GameCore.commit(0);
                objectState.restored = true;
                executeOpcode(-85, resref);
                break;
            case -80: {
                setEnabled(false, currentEntry(profile));
                setSlot(1, profile.entries[0]);
                Checkpoint checkpoint = checkpointOf(gameScreen.progress);
                GameCore.commit(0);
                short levelId = (short) checkpoint.levelId;
                objectState.levelData = checkpoint.levelData;
                objectState.levelId = levelId;
                objectState.restored = false;
                executeOpcode(-85, resref);
                break;
            }
            case -77: {
                Profile current = getProfile();
                GameCore.resetEntry(0, current);
                GameCore.resetEntry(1, current);
                GameCore.resetEntry(3, current);
                BaseStage activeStage;
                Target target;
                // The active stage moves to state 1 only when there is no target, or when the
                // target entity's state is non-zero.
                if ((activeStage = resref.owner.activeStage) != null && ((target = getRenderer().target) == null || stateOf(target.entity) != 0)) {
                    activeStage.setState(1);
                }
                break;
            }
            case -73:
                resetScreen(gameScreen);
                gameScreen.onPause();
                GameCore.refresh();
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
                setEnabled(false, ((GameScreen) GameCore.gameHolder.current).option);
                break;
            case -61:
                setEnabled(true, ((GameScreen) GameCore.gameHolder.current).option);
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
            sprite.lineCount = 1;
            GameCore.invalidate(true, sprite);
            return;
        }
        short width = sprite.width;
        ImageResource overlay = sprite.overlay;
        // A sprite with data but no data source is left unchanged.
        if (sprite.data != null && sprite.dataSource == null) {
            return;
        }
        if (width != 0 && overlay != null) {
            DataBuffer lineWidths = new DataBuffer();
            ByteString buffer = sprite.buffer;
            short lineCount = 1;
            // 4: no break yet, 3..1: weaker break candidates, 0: forced break
            int consecutiveHT = 4;
            short lastHTIndex = -1;
            int currentWidth = 0;
            int beforeLastHTWidth = 0;
            boolean nlAfterCr = false;
            short stBreak = 0;
            GameCore.ensureLines(lineWidths, 2);
            setLineStart(lineWidths, 0, 0);
            short pos = 0;
            // The text is zero-terminated. Empty text produces one empty line.
            byte ch = buffer.bytes[0];
            ImageResource font = fontAt((short) 0, sprite);
            int flags = lookupCharClass(ch);
            if (ch == 0) {
                setLineBreak(lineWidths, 0, 0);
                setLineStart(lineWidths, 1, 1);
                lineCount = 2;
            }
            while (ch != 0) {
                byte prev = ch;
                int prevFlags = flags;
                flags = lookupCharClass(ch = buffer.bytes[pos + 1]);
                ImageResource prevFont = font;
                font = fontAt((short) (pos + 1), sprite);
                boolean fits = true;
                int widthWith;
                // Fit is tested with the character's line-end width. An exact fit counts only when
                // the next character carries flag 8.
                if ((widthWith = currentWidth + charWidth(prev, currentWidth == 0, true, prevFont)) > width) {
                    fits = false;
                } else if (widthWith == width) {
                    fits = hasFlag(flags, 8);
                }
                // The running width advances by the mid-line width, not the line-end width used in
                // the test above.
                currentWidth += charWidth(prev, currentWidth == 0, false, prevFont);
                boolean conditionMet = false;
                // In a CR LF pair, the CR is deferred so that the break on LF trims both
                // characters.
                if (prev == 13 && ch == 10) {
                    nlAfterCr = true;
                } else {
                    if (hasFlag(prevFlags, 16)) {
                        short skip = (short) ((nlAfterCr ? 1 : 0) + 1);
                        // Forced breaks directly after one another add up their trimmed counts, so
                        // a run of break characters is all removed from the line end.
                        if (consecutiveHT == 1 && lastHTIndex == pos - skip) {
                            stBreak += skip;
                        } else {
                            stBreak = skip;
                        }
                        consecutiveHT = 0;
                        conditionMet = true;
                    } else if (consecutiveHT > 0 && hasFlag(prevFlags, 8)) {
                        // a soft hyphen only breaks where the line still fits
                        if (prev != -83 || fits) {
                            int skip = 1;
                            if (prev == -83) {
                                skip = 0;
                            }
                            // Adjacent breakable characters add up their trimmed counts as well. A
                            // soft hyphen trims nothing, so it stays visible at the line end.
                            if (consecutiveHT == 1 && lastHTIndex == pos - 1) {
                                stBreak += skip;
                            } else {
                                stBreak = (short) skip;
                            }
                            consecutiveHT = 1;
                            conditionMet = true;
                        }
                    } else if (consecutiveHT >= 3 && hasFlag(prevFlags, 32)) {
                        consecutiveHT = 3;
                        stBreak = 1;
                        conditionMet = true;
                    }
                    if (fits) {
                        // A break between a flag-4 character and a flag-2 character trims nothing.
                        if (consecutiveHT >= 2 && hasFlag(prevFlags, 4) && hasFlag(flags, 2)) {
                            consecutiveHT = 2;
                            stBreak = 0;
                            conditionMet = true;
                        }
                        // The end of the text always forces a final break.
                        if (consecutiveHT != 0 && ch == 0) {
                            consecutiveHT = 0;
                            if (!conditionMet) {
                                stBreak = 0;
                            }
                            conditionMet = true;
                        }
                    } else if (consecutiveHT == 4) {
                        lastHTIndex = (short) (pos - 1);
                        beforeLastHTWidth = currentWidth - charWidth(prev, currentWidth == 0, false, prevFont);
                    }
                    if (conditionMet) {
                        lastHTIndex = pos;
                        beforeLastHTWidth = currentWidth;
                    }
                    // Scanning resumes after the break point, so characters past a candidate that
                    // were already measured are measured again on the next line.
                    if (consecutiveHT == 0 || !fits) {
                        pos = lastHTIndex;
                        byte last = buffer.bytes[lastHTIndex];
                        ImageResource lastFont = fontAt(lastHTIndex, sprite);
                        // This walks back stBreak characters. A line ending "ab  " with stBreak 2
                        // ends its width and break index at "b".
                        while (pos - stBreak < lastHTIndex) {
                            // remove width of trimmed chars
                            beforeLastHTWidth -= charWidth(last, beforeLastHTWidth == 0, false, lastFont);
                            if (--lastHTIndex >= 0) {
                                last = buffer.bytes[lastHTIndex];
                                lastFont = fontAt(lastHTIndex, sprite);
                            }
                        }
                        // The last kept character is re-measured in its line-end form, except when
                        // it is the line's first character.
                        if (lastHTIndex > GameCore.lineStart(lineWidths, lineCount - 1)) {
                            int trimmed = beforeLastHTWidth - charWidth(last, beforeLastHTWidth == 0, false, lastFont);
                            beforeLastHTWidth = trimmed + charWidth(last, trimmed == 0, true, lastFont);
                        }
                        GameCore.ensureLines(lineWidths, lineCount + 1);
                        // Each line takes three ints: start, break index, then width at offset 2.
                        lineWidths.values[(lineCount - 1) * 3 + 2] = beforeLastHTWidth;
                        setLineBreak(lineWidths, lineCount - 1, lastHTIndex);
                        setLineStart(lineWidths, lineCount, pos + 1);
                        lineCount++;
                        ch = buffer.bytes[pos + 1];
                        font = fontAt((short) (pos + 1), sprite);
                        flags = lookupCharClass(ch);
                        lastHTIndex = -1;
                        currentWidth = 0;
                        nlAfterCr = false;
                        consecutiveHT = 4;
                        stBreak = 0;
                    }
                }
                pos++;
            }
            // A closing start and a -1 break are appended so the last line has an end. The result
            // holds lineCount - 1 lines.
            GameCore.ensureLines(lineWidths, lineCount + 1);
            setLineStart(lineWidths, lineCount, pos);
            setLineBreak(lineWidths, lineCount, -1);
            int lastLine = lineCount - 1;
            final int[] parsedData = new int[lastLine + 1];
            for (int line = 0; line <= lastLine; line++) {
                // Start and end share one int. Start 10 and end 25 pack to 0x0019000A.
                parsedData[line] = parsedData[line] & ~0xffff | (short) GameCore.lineStart(lineWidths, line); // char start
                parsedData[line] = parsedData[line] & 0xffff | lineWidths.values[line * 3 + 1] << 16; // char end
            }
            // Only lines before the last get a width entry.
            final short[] array2 = new short[lastLine];
            for (int line = 0; line < lastLine; line++) {
                array2[line] = (short) lineWidths.values[line * 3 + 2]; // line width
            }
            sprite.frameTimes = parsedData;
            sprite.colors = array2;
            sprite.lastY = width;
            sprite.lineCount = (short) lastLine;
            // For 3 lines of height 12 with padding 2, the height is 34. Padding comes from the
            // overlay header only when the sprite has no data.
            int height = lastLine * lineHeight(sprite);
            byte padding;
            if (sprite.data != null) {
                padding = 0;
            } else {
                padding = sprite.overlay.table.header[2];
            }
            setSize(width, (short) (height - padding), sprite);
        }
    }
}
