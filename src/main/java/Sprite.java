/**
 * Drawable whose type picks one of four behaviours: type 1 fills a clipped solid rectangle in
 * colors, type 2 draws an image with blend and flip flags, type 3 draws single or wrapped text,
 * and other types draw a frame from a sheet. Constructors allocate only the arrays their type's
 * paint reads, and load reads bounds, image and flag bits from a frame. onEvent adds a colour
 * event for type 1 and a frame event for type 0 on top of the Drawable events. For wrapped text,
 * onEnter breaks lines again when the width changed and onExit invalidates it while visible.
 */
public class Sprite extends Drawable {

    public short type;

    /**
     * Current frame for the default types; for text, the end value paint passes to the single-line
     * draws and the stop index for the wrapped segment loop.
     */
    public int frameIndex;

    /**
     * For type 0, slot 0 holds the frame written by event 7; for wrapped text each entry packs a
     * line's start character in the low 16 bits and its last character in the high bits.
     */
    public int[] frameTimes;

    /**
     * RGB channels for type 1; for text, one value per line that paint passes with that line, with
     * single-line text using entry 0.
     */
    public short[] colors;

    public boolean flipX;

    /**
     * For text, flipY marks wrapped text: paint's line loops, onEnter's relayout and onExit's
     * invalidate all test it.
     */
    public boolean flipY;

    public boolean transparent;

    private boolean solid;

    /**
     * For text, the mode passed to alignOffset and drawText; where the code here sets it to a new
     * value, invalidate follows.
     */
    public byte state;

    public ByteString buffer;

    /**
     * Line count for text; paint takes a wrapped path only when it is above 1.
     */
    public short count;

    /**
     * Index of the first line the wrapped paths draw.
     */
    public short index;

    /**
     * Compared with width in onEnter to decide whether breakLines runs.
     */
    public short layoutWidth;

    public short[] runStarts;

    public byte[] runFonts;

    public ImageResource[] images;

    public ByteString label;

    public ImageResource image;

    public ImageResource frameSheet;

    public ImageResource font;

    public final void load(SpriteFrame frame) {
        CodeUtil.readBounds(frame, this);
        image = (ImageResource) CodeUtil.readValue((byte) 21, true, frame);
        // Example: a flag byte of 5 sets flipX and transparent and leaves flipY and solid false.
        byte flags = CodeUtil.readByte(frame.anchor);
        this.flipX = (flags & 1) != 0;
        this.flipY = (flags & 2) != 0;
        this.transparent = (flags & 4) != 0;
        this.solid = (flags & 8) != 0;
    }

    /**
     * Allocates only what this type's paint and event code read: three colour channels for type 1,
     * one line value for text and one frame slot for the default types.
     */
    public Sprite(int spriteType) {
        type = (short) spriteType;
        switch (spriteType) {
            case 1: {
                colors = new short[3];
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                runStarts = null;
                runFonts = null;
                images = null;
                state = 0;
                // Text starts as a one-character buffer with a single line, whose value paint reads.
                buffer = new ByteString('\0');
                count = 1;
                colors = new short[1];
                return;
            }
            // Any type other than 1 to 3 gets the one-slot frame array that event 7 writes into.
            default: {
                frameTimes = new int[1];
                return;
            }
        }
    }

    public final void paint(Camera camera) {
        switch (type) {
            case 1: {
                short h = height;
                short w = width;
                short y = posY;
                // Screen coordinates add the camera offset, then the rectangle is cut to the clip.
                // Example: left 5 and width 20 with clipX 10 and clip width 100 give left 10,
                // right 25 and a fill width of 15.
                short left = (short) (posX + camera.offsetX);
                short top = (short) (y + camera.offsetY);
                short red = colors[0];
                short green = colors[1];
                short blue = colors[2];
                camera.graphics.setColor(red, green, blue);
                int clipRight = camera.clipX + camera.clipWidth;
                int right = left + w;
                int clipBottom = camera.clipY + camera.clipHeight;
                int bottom = top + h;
                if (camera.clipX > left) {
                    left = camera.clipX;
                }
                if (camera.clipY > top) {
                    top = camera.clipY;
                }
                if (clipRight < right) {
                    right = clipRight;
                }
                if (clipBottom < bottom) {
                    bottom = clipBottom;
                }
                // When the rectangle lies wholly outside the clip, these differences come out zero
                // or negative.
                short clippedWidth = (short) (right - left);
                short clippedHeight = (short) (bottom - top);
                // The rectangle is already inside the camera's clip, which the graphics hold
                // (CodeUtil.setClip sets both), so the fill sets no clip of its own for the
                // draws after it to inherit.
                camera.graphics.fillRect(left, top, clippedWidth, clippedHeight);
                return;
            }
            case 2: {
                ImageResource picture = this.image;
                if (picture != null) {
                    // bits 16-17 hold the blend mode, bits 19-20 the flip flags
                    int blend = !this.transparent ? (this.solid ? 65536 : 0) : (this.solid ? 196608 : 131072);

                    // The low byte is always 0xff; e.g. transparent and solid give 0x300ff, and
                    // flipX then makes it 0x380ff.
                    int flags = 0xff | blend;

                    int flip = 0;
                    if (this.flipX) {
                        flip = 524288;
                    }
                    if (this.flipY) {
                        flip |= 0x100000;
                    }

                    // Bits 19 and 20 are cleared before the flip bits are OR-ed in, so only this
                    // sprite's flips remain.
                    flags = flags & ~0x180000 | flip;

                    // Unflipped images use the plain draw; flipped ones go through drawTiled with
                    // the whole image as the source.
                    if (!this.flipX && !this.flipY) {
                        CodeUtil.draw(picture, posX, posY, (short) 0, (short) 0, width, height, flags, camera);
                        return;
                    }
                    CodeUtil.drawTiled(picture, picture.imageWidth, picture.imageHeight, (short) 0, (short) 0, (short) 0, (short) 0, picture.imageWidth, picture.imageHeight, posX, posY, width, height, flags, camera);
                    return;
                }
                return;
            }
            case 3: {
                ByteString text = this.buffer;
                ImageResource font = this.font;
                // Nothing is drawn for empty text or when no font is set.
                if (CodeUtil.isEmpty(text) || font == null) {
                    return;
                }
                if (this.flipY && this.count > 1) {
                    if (this.runFonts != null) {
                        int[] lines = this.frameTimes;
                        ByteString lineText = this.buffer;
                        int end = this.frameIndex;
                        // Drawing starts at line index and steps down one line height per line
                        // until a line's start reaches frameIndex.
                        int line = index;
                        short start = (short) lines[line];
                        short lineHeight = CodeUtil.getWidth(this);
                        short x = posX;
                        short y = posY;
                        short w = width;
                        // The loop reads the entry after each drawn line, so frameTimes must hold
                        // an entry whose start is at least frameIndex to stop it. colors supplies
                        // each line's width, for its alignment.
                        do {
                            CodeUtil.drawSegments(camera, lineText, start, (lines[line] >> 16) - start + 1, x, y, w, start, CodeUtil.findSegment(start, this), this.colors[line], this);
                            y += lineHeight;
                            line++;
                        } while ((start = (short) lines[line]) < end);
                        return;
                    }
                    // In this path colors holds each line's width, which is passed to alignOffset
                    // and drawRun.
                    short[] lineWidths = colors;
                    byte mode = state;
                    short first = index;
                    short h = height;
                    short w = width;
                    short y = posY;
                    short x = posX;
                    short lineCount = count;
                    int[] lines = frameTimes;
                    if (font != null) {
                        // The line height is entry 1 of the font header; each drawn line moves
                        // down by it.
                        byte lineHeight = font.fontTable.header[1];
                        // firstHeight is the line height less the font header's entry 2
                        // (font.fontTable.header[2]). It is used as the height of the first line
                        // when testing it against the clip.
                        int firstHeight = lineHeight - font.fontTable.header[2];
                        short screenX = (short) (x + camera.offsetX);
                        short offsetY = camera.offsetY;
                        short screenY = (short) (y + offsetY);
                        int insideX;
                        if (screenX >= camera.clipX && (short) (screenX + w - 1) <= (short) (camera.clipX + camera.clipWidth - 1)) {
                            insideX = 1;
                        } else {
                            insideX = 0;
                        }
                        short clipTop = camera.clipY;
                        short clipBottom = (short) (camera.clipY + camera.clipHeight - 1);
                        short bottom = (short) (screenY + h - 1);
                        // hidden is how far the clip top lies below the text top. Example:
                        // lineHeight 12, firstHeight 10, hidden 25: top moves down 25, line skips
                        // 1 + (25-10)/12 = 2 lines, and firstHeight becomes 12.
                        int hidden = clipTop - screenY;
                        int line = first;
                        int top = screenY;
                        // skip the lines that lie above the clip area
                        if (hidden > 0) {
                            top += hidden;
                            if (hidden > firstHeight) {
                                line = line + 1 + (hidden - firstHeight) / lineHeight;
                                firstHeight = lineHeight;
                            }
                        }
                        // If every line lies above the clip, nothing is drawn.
                        if (line <= lineCount - 1) {
                            short visibleBottom = bottom;
                            if (bottom > clipBottom) {
                                visibleBottom = clipBottom;
                            }
                            // drawY and lineTop both equal y plus the skipped lines' height; the
                            // limits subtract offsetY so they are compared in the same space
                            // without the camera offset.
                            int skipped = (line - first) * lineHeight;
                            short drawY = (short) (screenY - camera.offsetY + skipped);
                            int topLimit = top - offsetY;
                            int bottomLimit = visibleBottom - offsetY;
                            int current = line;
                            int lineTop = y + skipped;
                            int lineBottom = lineTop + firstHeight;
                            do {
                                // camera.insideClip is true only for lines that lie fully inside the
                                // clip. It is reset after the loop, so later drawing starts from
                                // false.
                                camera.insideClip = insideX != 0 && lineTop >= topLimit && lineBottom - 1 <= bottomLimit;
                                // Example: an entry 0x00090003 gives start character 3 and length
                                // 9-3+1 = 7.
                                int startChar = lines[current] & 0xffff;
                                int length = (lines[current] >> 16) - startChar + 1;
                                CodeUtil.drawRun(camera, text, (short) (x + CodeUtil.alignOffset(mode, w, lineWidths[current])), drawY, lineWidths[current], startChar, length, font);
                                drawY += lineHeight;
                                current++;
                                lineTop = lineBottom;
                                lineBottom += lineHeight;
                            } while (current < lineCount && lineTop <= bottomLimit);
                            camera.insideClip = false;
                            return;
                        }
                    }
                    return;
                } else if (this.runFonts != null) {
                    // Single-line text with runFonts set goes through drawSegments from character
                    // 0 to frameIndex; without it, drawText gets the bounds, state and colors[0].
                    CodeUtil.drawSegments(camera, text, 0, this.frameIndex, posX, posY, width, 0, 0, this.colors[0], this);
                    return;
                } else {
                    CodeUtil.drawText(text, posX, posY, width, height, font, this.state, 0, this.frameIndex, this.colors[0], camera);
                    return;
                }
            }
            default: {
                // Default types draw only when a frame sheet is set, passing all four flag bits.
                if (this.frameSheet != null) {
                    CodeUtil.drawFrame(this.frameIndex, camera, posX, posY, width, height, transparent, solid, flipX, flipY, this.frameSheet);
                }
                return;
            }
        }
    }

    public final void onEvent(int eventCode, boolean isEnter, PathSmoother event) {
        short kind = this.type;
        // Only type 0 handles event 7 and only type 1 handles event 8; types 2 and above use the
        // Drawable events alone.
        if (kind != 0) {
            if (kind != 1) {
                super.onEvent(eventCode, isEnter, event);
                return;
            }
            switch (eventCode) {
                case 8: {
                    // event 8 sets or reads the fill colour
                    if (isEnter) {
                        int[] values = event.out;
                        short[] rgb = new short[3];
                        if (event.state != 0) {
                            // Each channel keeps only its low byte; e.g. a base of 250 plus 10
                            // gives 260, stored as 4.
                            rgb[0] = (short) ((byte) (values[0] + values[4]) & 0xff);
                            rgb[1] = (short) ((byte) (values[1] + values[5]) & 0xff);
                            rgb[2] = (short) ((byte) (values[2] + values[6]) & 0xff);
                        } else {
                            rgb[0] = (short) ((byte) values[0] & 0xff);
                            rgb[1] = (short) ((byte) values[1] & 0xff);
                            rgb[2] = (short) ((byte) values[2] & 0xff);
                        }
                        CodeUtil.setColor(rgb, this);
                        return;
                    }
                    short[] current = this.colors;
                    int[] output = event.out;
                    output[4] = current[0];
                    output[5] = current[1];
                    output[6] = current[2];
                    return;
                }
                default:
                    super.onEvent(eventCode, isEnter, event);
                    return;
            }
        }
        // event 7 sets or reads the current frame
        if (eventCode == 7) {
            if (isEnter) {
                int[] frames = this.frameTimes;
                for (int n = 0; n <= 0; n++) {
                    frames[0] = event.out[0];
                    if (event.state != 0) {
                        // As with other writes, a nonzero state adds out[4] to the base; e.g. 3
                        // plus 2 sets frame 5.
                        frames[0] += event.out[4];
                    }
                }
                CodeUtil.setFrame(frames[0], this);
                return;
            }
            int[] values = new int[1];
            // A read reports frameIndex in out[4].
            values[0] = this.frameIndex;
            for (int n = 0; n <= 0; n++) {
                event.out[4] = values[0];
            }
        } else {
            super.onEvent(eventCode, isEnter, event);
        }
    }

    /**
     * Builds a type 1 fill rectangle attached to parent, with all three colour channels at 0.
     */
    public Sprite(ContainerSprite parent) {
        this.type = 1;
        this.colors = new short[3];
        CodeUtil.attach(parent, this);
    }

    /**
     * Builds type 3 text attached to parent, at 0,0 with size w by h, with the font and text set
     * and state set to 1.
     */
    public Sprite(ContainerSprite parent, ImageResource font, ByteString text, short w, short h, byte b) {
        this.type = 3;
        this.runStarts = null;
        this.runFonts = null;
        this.images = null;
        // As the type-3 constructor: a one-character text buffer with one line, whose value paint reads.
        this.buffer = new ByteString('\0');
        this.count = 1;
        this.colors = new short[1];
        CodeUtil.attach(parent, this);
        CodeUtil.setBounds((short) 0, (short) 0, w, h, this);
        CodeUtil.setImage(font, this);
        CodeUtil.setText(text, this);
        // invalidate runs only when state actually changes.
        if (this.state != 1) {
            this.state = 1;
            CodeUtil.invalidate(this);
        }
    }

    public final void onEnter() {
        switch (this.type) {
            default:
                super.onEnter();
                return;
            case 3:
                // Relayout runs only when flipY is set and width differs from layoutWidth.
                if (this.flipY && this.layoutWidth != this.width) {
                    CodeUtil.breakLines(this);
                }
                return;
        }
    }

    public final void onExit() {
        switch (this.type) {
            default:
                super.onExit();
                return;
            case 3:
                // Visible wrapped text is invalidated before the Drawable exit runs.
                if (this.visible && this.flipY) {
                    CodeUtil.invalidate(this);
                }
                super.onExit();
                return;
        }
    }

    public boolean masked;

    public ByteString plainText;

    public boolean autoSize;

    public boolean sizeLocked;

    public boolean animated;
}
