import java.io.IOException;
import java.io.InputStream;

public final class CodeUtil {
    public int offsetX;
    public int offsetY;
    public SlotTable first;
    public SlotTable secondaryBuffer;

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
        short[] pixels = tex.pixels;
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
        // Unrotated regions go straight to draw. Otherwise rotate gets the offsets relative to x
        // and y.
        if (!rotated && !transposed) {
            draw(tex.next, px0, py0, pixels[p], pixels[p + 1], pixels[p + 2], pixels[p + 3], flags, cam);
            return;
        }
        rotate(tex.next, pixels[p + 6], pixels[p + 7], (short) (px0 - x), (short) (py0 - y), pixels[p], pixels[p + 1],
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
        if (!cam.dirty) {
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
            boolean reflectY = GameCore.isVerticalFlip(flags);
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
            GameCore.drawRegion(tex, left, top, sx, sy, w, h, flags, cam);
        }
    }

    public static int measureText(Var text, int start, int length, boolean bold, boolean isFirst, ImageResource face) {
        int width;
        if (length == 0) {
            width = 0;
        } else {
            LookupTable font = face.owner;
            ImageResource caps = face.prev;
            int len = length;
            int totalWidth = 0;
            // A negative length measures from start up to the zero terminator.
            if (length < 0) {
                len = lengthOfZeroTerminated(text.bytes) - start;
            }
            if (len > 0) {
                // skip trailing terminators, line breaks and characters without a glyph
                byte last;
                while (((last = text.bytes[start + len - 1]) == -1 || last == 10 || GameCore.glyphIndex(last, font) == 255)
                        && --len > 0) {}
                // If every character is trimmed, len reaches 0, but the first character is still
                // measured by the final charWidth call.
                int pos = start + 1;
                byte next = text.bytes[start];
                while (len-- > 1) {
                    byte current = next;
                    next = text.bytes[pos++];
                    totalWidth += GameCore.charWidth(caps, current, isFirst, false, bold, font);
                    // Kerning applies only when the font header's first value is above 3. Each
                    // pair adds its stored adjustment as a signed short.
                    if (font.header[0] > 3) {
                        short glyphIndex1 = (short) GameCore.glyphCode(current, false);
                        int pairIndex;
                        // The second argument is true when next is the last character measured.
                        if ((pairIndex = findKerningPair(glyphIndex1, (short) GameCore.glyphCode(next, len == 1), font)) != -1) {
                            totalWidth += (short) font.kerning[pairIndex][1];
                        }
                    }
                    isFirst = false;
                }
                // The last character is measured with the final flag set. isFirst is still true
                // here only when a single character is measured.
                totalWidth += GameCore.charWidth(caps, next, isFirst, true, bold, font);
            }
            width = totalWidth;
        }
        return width;
    }

    public static void drawText(Var text, short x, short y, short width, short height, ImageResource face, byte align,
            int start, int length, short textWidth, Camera cam) {
        // A leading zero byte means empty text, so nothing is drawn.
        if (text.bytes[start] != 0) {
            short left = (short) (x + cam.offsetX);
            short top = (short) (y + cam.offsetY);
            short clipX = cam.clipX;
            short clipY = cam.clipY;
            short clipWidth = cam.clipWidth;
            short clipHeight = cam.clipHeight;
            // Text fully inside the clip sets cam.dirty so draw skips clipping. Text fully outside
            // returns early, and partial overlap draws with clipping.
            boolean inside = left >= clipX && top >= clipY
                    && (short) (left + width - 1) <= (short) (clipX + clipWidth - 1)
                    && (short) (top + height - 1) <= (short) (clipY + clipHeight - 1);
            if (inside) {
                cam.dirty = true;
            } else {
                boolean overlaps = left + width > clipX && top + height > clipY && clipX + clipWidth > left
                        && clipY + clipHeight > top;
                if (!overlaps) {
                    return;
                }
            }
            drawString(cam, text, (short) (x + alignOffset(align, width, textWidth)), y, textWidth, start, length, face);
            // dirty is cleared again so later draws clip normally.
            cam.dirty = false;
        }
    }

    public static void resetPlayer(boolean active, Tween tween) {
        ProgressAnimator animator;
        if (tween.animator != null && (animator = tween.animator).state != 0) {
            if (animator.state == 4 || animator.state == 3) {
                if (animator.owner.level > 3) {
                    int dir;
                    if (animator.state == 4) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                    int speed = dir * animator.owner.level * 40;
                    Motion motion = animator.motion;
                    clearTable(motion);
                    int magnitude = speed;
                    if (speed < 0) {
                        magnitude = -speed;
                    }
                    // speed cannot be zero because level is above 3, so direction is exactly 1 or
                    // -1.
                    motion.direction = magnitude / speed;
                    int distance = speed;
                    if (speed < 0) {
                        distance = -speed;
                    }
                    // Distance is stored in 16.16 fixed point, and rate works out to distance
                    // times 4/3. At level 4, distance is 160 << 16 = 10485760 and rate is
                    // 13981013.
                    motion.distance = distance << 16;
                    motion.rate = (int) (((long) motion.distance << 16) / 49152L);
                } else {
                    update(animator);
                }
            }
            // Every animator that was not in state 0 ends in state 0 with no target, whatever its
            // previous state.
            animator.progress = 0;
            animator.targetIndex = -1;
            animator.state = 0;
        }
        tween.active = active;
        if (!tween.active) {
            notifyChain((Drawable) tween.target, 2, 0, (Drawable) tween.target);
        }
    }

    public static void updateObjects(boolean special, ItemPool pool) {
        boolean changed = false;
        GameState world = getWorld();
        for (int i = 0; i < pool.count; i++) {
            Element entity;
            if ((entity = pool.items[i]) != null) {
                // Only entities whose type-29 membership matches special are handled.
                boolean isSpecial = entity.getType() == 29;
                if (special == isSpecial && !isActiveTask(entity) && !GameCore.isDisposable(entity)) {
                    boolean canPerform = false;
                    if (entity.state != 5 && entity.state != 1) {
                        canPerform = true;
                        // Loading happens only when the first element of the world cursor list
                        // belongs to the current screen.
                        boolean isInCurrentLevel = hasSelection(world.cursor)
                                && ((Sprite) GameCore.elementAt(0, world.cursor.list)).screen == (GameScreen) GameCore.screens.current;
                        if (isInCurrentLevel) {
                            try {
                                entity.load();
                            } catch (OutOfMemoryError e) {
                                // free whatever can be dropped, then give up on this entity
                                if (pool.items != null) {
                                    for (int k = 0; k < pool.count; k++) {
                                        if (pool.items[k] != null && GameCore.isDisposable(pool.items[k])) {
                                            GameCore.setParent((ContainerSprite) null, (Drawable) pool.items[k]);
                                            pool.items[k].dispose();
                                            pool.items[k] = null;
                                        }
                                    }
                                    GameCore.compact(pool);
                                }
                                // The entity stays unloaded for this pass, but canPerform is still
                                // true, so changed is still set.
                                entity.unload();
                                System.gc();
                            }
                        }
                    }
                    if (entity.isDone()) {
                        canPerform = false;
                        entity.finish();
                    }
                    changed = changed || canPerform;
                }
            }
        }
        GameCore.setUpdated(changed, world);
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
                int bitReverse = start[len];
                int tail = packNibbles(bitReverse);
                if (len <= 9) {
                    do {
                        // Direct entries hold symbol << 4 | length, so symbols must stay below
                        // 2048 to fit a short. A code of len bits repeats every 1 << len entries;
                        // a 3-bit code fills 64 of the 512 slots.
                        table[tail] = (short) (k << 4 | len);
                    } while ((tail += 1 << len) < 512);
                } else {
                    // The prefix entry gives the sub-table base in its upper bits and the
                    // sub-table's bit length in its low nibble, which bounds the fill loop.
                    short pad = table[tail & 0x1ff];
                    int limit = 1 << (pad & 0xf);
                    int base = -(pad >> 4);
                    do {
                        table[base | tail >> 9] = (short) (k << 4 | len);
                    } while ((tail += 1 << len) < limit);
                }
                // Moves to the next canonical code of the same length, so equal-length symbols get
                // consecutive codes in symbol order.
                start[len] = bitReverse + (1 << 16 - len);
            }
        }
        return table;
    }

    public static byte readByte(ResourceReader reader) {
        switch (reader.mode) {
            case 1:
                return reader.buffer[reader.readOffset++];
            case 2:
                // Mode 2 yields zeros and moves no position.
                return 0;
            case 3:
                {
                    // Once limit bytes of the current chunk are consumed, the next chunk is opened
                    // before reading.
                    if (reader.consumed >= reader.limit) {
                        closeStream(reader);
                        reader.index++;
                        GameCore.openChunk(reader.index, reader);
                    }
                    byte[] buffer = reader.buffer;
                    readOne: {
                        try {
                            int bytesRead;
                            do {
                                // Zero-byte reads are retried, and end of stream throws. Any
                                // exception is swallowed, so buffer[0] keeps its previous byte,
                                // which is returned while consumed still advances.
                                if ((bytesRead = reader.stream.read(buffer, 0, 1)) > 0) {
                                    break readOne;
                                }
                            } while (bytesRead >= 0);
                            throw new IOException();
                        } catch (Exception e) {}
                    }
                    reader.consumed++;
                    return buffer[0];
                }
            case 4:
                {
                    if (reader.consumed >= reader.limit) {
                        closeStream(reader);
                        reader.index++;
                        GameCore.openChunk(reader.index, reader);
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
                    reader.consumed++;
                    return buffer[0];
                }
            case 5:
                return reader.buffer[reader.cursor++];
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
        boolean answer = false;
        switch (key) {
            // With actKey 0, an active tween is reset and the key is reported as handled. The
            // target is notified either way, and resetPlayer already notifies once when it
            // deactivates.
            case -125:
                if (actKey == 0) {
                    if (tween.active) {
                        resetPlayer(false, tween);
                        answer = true;
                    }
                    notifyChain((Drawable) tween.target, 2, 0, (Drawable) tween.target);
                }
                break;
            case -118:
            case -116:
            case -115:
                // Events for the tween's own channel, the low 4 bits of actKey, return false, and
                // -118 also detaches and resets. Any other channel is reported as handled.
                if ((byte) (actKey & 0xf) == tween.channel) {
                    if (key == -118) {
                        detach((InputHandler) tween);
                        resetPlayer(false, tween);
                    }
                    break;
                }
                answer = true;
                break;
            case -117:
                {
                    releaseCache(tween);
                    tween.channel = (byte) (actKey & 0xf);
                    boolean isPlaying;
                    // The tween becomes active only for a ButtonPanel whose dialog passes
                    // isReachable with 1, that has items, and whose position is before its length.
                    if (entity instanceof ButtonPanel && isReachable(((ButtonPanel) entity).dialog, (short) 1)
                            && ((ButtonPanel) entity).itemCount > 0
                            && getPosition((ButtonPanel) entity) < getLength((ButtonPanel) entity)) {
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
                    GameCore.refresh(tween.target);
                }
                break;
            default:
                break;
        }
        return answer;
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
            int capacity = newCount = (pos = buf.count) + 1;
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
                if (newCount - length < buf.growth) {
                    capacity = length + buf.growth;
                }
                byte[] grown = new byte[capacity];
                for (int i = 0; i < buf.count; i++) {
                    grown[i] = buf.bytes[i];
                }
                buf.bytes = grown;
            }
            buf.bytes[pos] = value;
            buf.count = newCount;
            try {
                read = in.read();
            } catch (IOException e) {
                read = -1;
            }
        }
        // The result is trimmed to exactly count bytes.
        byte[] arr = new byte[buf.count];
        for (int i = 0; i < buf.count; i++) {
            arr[i] = buf.bytes[i];
        }
        return arr;
    }

    public static void playSoundEvent(int index, GameSession session) {
        if (session.enabled) {
            SoundClip snd = session.clip;
            GameState world = session.state;
            int trk;
            // Indices 0 to 2 use track 0 and 3 to 11 use index - 2. Index 1 reads the background
            // list, 2 to 11 the overlay list, and 0 and any other index the cursor list.
            switch (index) {
                case 0:
                    trk = 0;
                    break;
                case 1:
                    trk = 0;
                    break;
                case 2:
                    trk = 0;
                    break;
                case 3:
                    trk = 1;
                    break;
                case 4:
                    trk = 2;
                    break;
                case 5:
                    trk = 3;
                    break;
                case 6:
                    trk = 4;
                    break;
                case 7:
                    trk = 5;
                    break;
                case 8:
                    trk = 6;
                    break;
                case 9:
                    trk = 7;
                    break;
                case 10:
                    trk = 8;
                    break;
                case 11:
                    trk = 9;
                    break;
                default:
                    trk = -1;
                    break;
            }
            boolean fg = index >= 2 && index < 12;
            ObjectList tracks;
            if (fg) {
                tracks = world.overlay.list;
            } else {
                boolean bg = index > 0 && index < 2;
                if (bg) {
                    tracks = world.background.list;
                } else {
                    tracks = world.cursor.list;
                }
            }
            assign((SoundClip) GameCore.elementAt(trk, tracks), snd);
            setPlaying(false, session.clip);
            SoundClip current = session.clip;
            while (true) {
                SoundClip queued;
                if (playerState(queued = current.next) == 200 && (queued.player != null || createPlayer(queued))) {
                    SoundSystem system = GameCore.getSoundSystem();
                    boolean mayEvict = true;
                    boolean done = false;
                    while (!done) {
                        try {
                            synchronized (system) {
                                if (queued.player.getState() != 300) {
                                    ChannelTable table = system.channels;
                                    String type = queued.contentType;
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
                                        synchronized (GameCore.getSoundSystem()) {
                                            for (int i = 0; i < GameCore.channelCount; i++) {
                                                if (clips[i] == null) {
                                                    if (evict && !full) {
                                                        channel = i;
                                                        break findChannel;
                                                    }
                                                } else if (clips[i].contentType == type) {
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
                                                if (clips[i] != null && clips[i].contentType == type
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
                                                    if (GameCore.getSoundSystem().tracks[i].source.clip == evicted) {
                                                        try {
                                                            synchronized (GameCore.getSoundSystem()) {
                                                                GameCore.release(evicted, GameCore.getSoundSystem().channels);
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
                                        ChannelTable channels = system.channels;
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
                    synchronized (GameCore.getSoundSystem()) {
                        if (playerState(queued) == 300) {
                            GameCore.getSoundSystem();
                            if (!GameCore.getSoundSystem().muted) {
                                applySettings(current);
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

    private static void updateObjectPosition(ActionMode am, ScriptedBehavior p) {
        short[] sm = GameCore.viewport.coords;
        // Marker and shadow move only when the marker is not already at viewport coords 2 and 3.
        if (p.marker.X != sm[2] || p.marker.Y != sm[3]) {
            GameCore.setParent((ContainerSprite) null, (Drawable) p.marker);
            GameCore.moveTo(sm, p.marker);
            GameCore.addToScreen((GameScreen) GameCore.screens.current, p.shadow);
            GameCore.moveTo(sm, (Drawable) p.shadow);
            refreshPosition((Drawable) p.shadow);
        }
        // A locked object starts nothing, and a busy one keeps am as its pending action.
        if (!p.locked) {
            if (!GameCore.isBusy(p)) {
                startAction(am, p.anchor, p);
                return;
            }
            p.pendingAction = am;
        }
    }

    public static int setMode(int n, GameState w) {
        // Returns the previous slot.
        int pi = w.currentSlot;
        w.currentSlot = n;
        GameScreen l = (GameScreen) GameCore.screens.current;
        // Modes 2 and 3 change no bindings. Mode 0 binds slots 18 to 26 first to 0 and then each
        // to itself. Other modes bind 13 to 5, 14 to 6 and 7 to 0.
        if (n == 5) {
            bindSlot(13, 0, l);
            bindSlot(14, 0, l);
        } else if (n != 2 && n != 3) {
            if (n == 0) {
                bindSlot(18, 0, l);
                bindSlot(18, 18, l);
                bindSlot(19, 0, l);
                bindSlot(19, 19, l);
                bindSlot(20, 0, l);
                bindSlot(20, 20, l);
                bindSlot(21, 0, l);
                bindSlot(21, 21, l);
                bindSlot(22, 0, l);
                bindSlot(22, 22, l);
                bindSlot(23, 0, l);
                bindSlot(23, 23, l);
                bindSlot(24, 0, l);
                bindSlot(24, 24, l);
                bindSlot(25, 0, l);
                bindSlot(25, 25, l);
                bindSlot(26, 0, l);
                bindSlot(26, 26, l);
            } else {
                bindSlot(13, 5, l);
                bindSlot(14, 6, l);
                bindSlot(7, 0, l);
            }
        }
        return pi;
    }
}
