/**
 * Animated popup frame. openState is 0 after close, 1 while opening, 2 when open and taking commands,
 * 3 while closing and 4 after prepare.
 */
public abstract class BaseScene extends TimedScene {
    /**
     * When true, onLoaded ends by moving focus to this scene, so a subclass that clears it before
     * loading leaves focus where it was.
     */
    public boolean takesFocus = true;
    /**
     * This optional tween belongs to this scene. dispatchEvent passes it touches in state 2,
     * handleDrop offers it drops first and onTouchMove sets its elapsed to 0. close and markDone
     * detach it, stop it and clear this field.
     */
    public Tween pendingTween;
    /**
     * Drops reach this optional panel after pendingTween has had them. While the scene is fully
     * open, setVisible sets the panel's active flag to match isVisible.
     */
    public SelectionPanel popup;
    /**
     * requestClose sets 3, onOpened sets 2, prepare sets 4 and close sets 0. onTick animates only
     * in states 1 and 3.
     */
    public int openState;
    /**
     * layout indexes this frame's children by position. Children 0 to 2 and 6 to 8 are the top and
     * bottom bands, 3 to 5 the middle band that stretches, and titlePlate is attached after all of
     * them.
     */
    public ContainerSprite framePanel;
    public ContainerSprite titlePlate;
    /**
     * This is the outer box that layout centres framePanel in, so its height sets where the frame
     * sits vertically.
     */
    public ContainerSprite screenBounds;
    /**
     * Offset on the 0 to 318 curve. onTick adds delta while opening and subtracts it while
     * closing, and close resets it to 0.
     */
    public int animTime;
    /**
     * This is the full open height that the curve scales. The constructor and close set it to 0,
     * and at 0 every layout call gets height 0.
     */
    public short panelHeight;
    /**
     * The first state-1 tick with nonzero delta only sets this flag, so animTime starts to advance
     * on the next tick.
     */
    public boolean moving;
    /**
     * Set when a press starts inside the scene and cleared once it leaves the tolerance box.
     * onTouchEnd calls onRelease only while it is still set.
     */
    private boolean pressed;
    /**
     * pressX and pressY record where the press began. They anchor the 28 by 51 tolerance box in
     * onTouchMove.
     */
    private short pressX;
    private short pressY;

    /**
     * Backdrop stretched to the whole scene. It stays inactive unless showsBackdrop returns true
     * on load, and close hides it again.
     */
    private Sprite backdrop = new Sprite(2);
    public Sprite titleSprite;
    /**
     * The scene is fixed at 360 by 640 and starts inactive. screenBounds holds framePanel and
     * titleSprite.
     */
    public BaseScene(int sceneId) {
        super(sceneId);
        openState = 0;
        framePanel = new ContainerSprite();
        titlePlate = new ContainerSprite();
        screenBounds = new ContainerSprite();
        panelHeight = 0;
        // The scene stays inactive until it is loaded and opened. onLoaded deactivates it again
        // after layout.
        CodeUtil.setActive(false, this);
        clipToParent = true;
        CodeUtil.setSize((short) 360, (short) 640, this);
        CodeUtil.attach(this, backdrop);
        CodeUtil.setActive(false, backdrop);
        // width and height already hold 360 by 640 from the line above, so the backdrop covers the
        // whole scene.
        CodeUtil.setSize(width, height, backdrop);
        CodeUtil.stretchBoth(backdrop);
        CodeUtil.attach(this, screenBounds);
        CodeUtil.attach(screenBounds, framePanel);

        titleSprite = new Sprite(3);
        CodeUtil.setText(new ByteString(""), titleSprite);

        CodeUtil.attach(screenBounds, titleSprite);
    }

    public final void onLoaded() {
        super.onLoaded();
        // Image 3 is read from the node's table before the handle is released.
        ClassRef classRef = CodeUtil.loadNode(65538, (short) 19, 0, CodeUtil.getLibrary());
        ImageResource backdropImage = (ImageResource) CodeUtil.getResource(3, classRef.table);
        CodeUtil.releaseHandle(classRef);
        CodeUtil.setImage(backdropImage, backdrop);
        ContainerSprite list = framePanel;
        // Height 58 is only temporary. The nine-slice build below sets the real size, and
        // screenBounds later takes the same width.
        CodeUtil.setSize(getPanelWidth(), (short) 58, list);
        // The title frame is built only once, while framePanel is still empty. Its height is the sum
        // of the title image's offsets 0 and 5.
        if (CodeUtil.countItems(framePanel) == 0) {
            ImageResource titleImage;
            short topHeight = CodeUtil.frameHeight(0, titleImage = getTitleSprite());
            short totalHeight = (short) (CodeUtil.frameHeight(5, titleImage) + topHeight);
            // buildNineSlice fills framePanel with the pieces that layout addresses by index, so
            // titlePlate must be attached after it to stay out of indices 0 to 8.
            CodeUtil.buildNineSlice(framePanel, getTitleSprite(), (short) 0, (short) 0, getPanelWidth(), totalHeight);
            CodeUtil.attach(framePanel, titlePlate);
            layoutTitle();
        }
        // Title and all frame pieces start hidden. layout turns pieces back on as the opening
        // curve passes through heights.
        CodeUtil.setActive(false, titleSprite);
        for (int i = 0; i < CodeUtil.countItems(framePanel); i++) {
            CodeUtil.setActive(false, CodeUtil.getChildAt(i, framePanel));
        }
        // The frame takes its width before the items are laid out inside it.
        CodeUtil.setSize(getPanelWidth(), screenBounds.height, screenBounds);
        layoutContent();
        // The scene stays inactive after layout. The first animated opening tick in onTick
        // activates it.
        CodeUtil.setActive(false, this);
        // The backdrop is shown only when showsBackdrop returns true.
        if (showsBackdrop()) {
            CodeUtil.setActive(true, backdrop);
        }
        if (takesFocus) {
            CodeUtil.moveFocus(this);
        }
    }

    public void markDone() {
        if (this.pendingTween != null) {
            Tween tween;
            CodeUtil.detach((tween = this.pendingTween));
            CodeUtil.releaseCache(tween);
            tween.running = false;
            tween.phase = -1;
            this.pendingTween = null;
        }
        if (popup != null) {
            CodeUtil.attach((ContainerSprite) null, popup);
            CodeUtil.releaseSelection(popup);
            popup = null;
        }
        if (backdrop != null) {
            CodeUtil.attach((ContainerSprite) null, backdrop);
            CodeUtil.setImage(null, backdrop);
            backdrop = null;
        }
        CodeUtil.detach(this);
        if (titlePlate != null) {
            CodeUtil.attach((ContainerSprite) null, titlePlate);
            titlePlate = null;
        }
        if (titleSprite != null) {
            CodeUtil.attach((ContainerSprite) null, titleSprite);
            titleSprite = null;
        }
        if (framePanel != null) {
            CodeUtil.attach((ContainerSprite) null, framePanel);
            framePanel = null;
        }
        if (screenBounds != null) {
            CodeUtil.attach((ContainerSprite) null, screenBounds);
            screenBounds = null;
        }
        super.markDone();
    }

    public abstract int getKind();

    public void onTick(int tick, int delta) {
        // The opening runs only on ticks that carry time, so a zero delta neither arms nor
        // advances it.
        if (openState == 1 && delta != 0) {
            if (moving) {
                animTime += delta;
                // The scene becomes active on every animated opening tick, starting with the first
                // one after arming.
                CodeUtil.setActive(true, this);
                short savedHeight = panelHeight;
                // grows to 110% of the full height, then settles back to 100%
                if (animTime >= 0 && animTime <= 136) {
                    // Example: panelHeight 400 at offset 68 gives 220, which is 55%. Offset 136
                    // gives 440.
                    layout((short) (panelHeight * (animTime * 110) / 136 / 100));
                } else if (animTime >= 136 && animTime < 318) {
                    // This phase shrinks linearly from 110% to 100%. At offset 227, which is 91
                    // into the 182 span, the factor is 100 + 910/182 = 105, so panelHeight 400
                    // gives 420.
                    layout((short) ((100 + 10 * (182 - (animTime - 136)) / 182) * panelHeight / 100));
                } else if (animTime > 318 && !titleSprite.visible) {
                    CodeUtil.setSize(screenBounds.width, panelHeight, screenBounds);
                    ContainerSprite bounds = screenBounds;
                    CodeUtil.setPosition(screenBounds.posX, getPanelY(), bounds);
                    layout(savedHeight);
                    CodeUtil.setActive(true, titleSprite);
                }
                // Once past 318, onOpened sets state 2 in the same tick, so this branch stops
                // running.
                if (isOpeningDone()) {
                    onOpened();
                }
            }
            // The flag is set after the checks, so the first qualifying tick only arms the
            // animation.
            moving = true;
        }
        // Closing replays the curve backwards from the offset startClosing set. Below 0 the scene
        // deactivates, and it calls prepare first when not visible.
        if (openState == 3) {
            // Closing starts at the 318 set by startClosing. At exactly 318 neither branch lays
            // out, so the frame keeps its size until the offset drops below 318.
            animTime -= delta;
            if (animTime >= 0 && animTime <= 136) {
                layout((short) (panelHeight * (animTime * 110) / 136 / 100));
            } else if (animTime >= 136 && animTime < 318) {
                layout((short) ((100 + 10 * (182 - (animTime - 136)) / 182) * panelHeight / 100));
            }
            int finished;
            if (animTime < 0) {
                finished = 1;
            } else {
                finished = 0;
            }
            if (finished != 0) {
                if (!visible) {
                    prepare();
                }
                CodeUtil.setActive(false, this);
            }
        }
    }

    public boolean handleDrop(Drawable target, int x, int y) {
        int tweenConsumed;
        // Each drop is offered to pendingTween first, then to popup, then to the superclass.
        // Short-circuiting means a later handler runs only if no earlier one consumed the drop.
        if (this.pendingTween != null && CodeUtil.handleKeyEvent(target, x, y, pendingTween)) {
            tweenConsumed = 1;
        } else {
            tweenConsumed = 0;
        }
        int consumed;
        if (tweenConsumed == 0 && (popup == null || !popup.handleDrop(target, x, y))) {
            consumed = 0;
        } else {
            consumed = 1;
        }
        boolean result;
        if (consumed == 0 && !super.handleDrop(target, x, y)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public final boolean dispatchEvent(Drawable target, int x, int y) {
        // Touches reach the tween only when the scene is fully open. The superclass gets the event
        // in every case.
        if (openState == 2 && this.pendingTween != null) {
            CodeUtil.handleTouch(target, x, y, pendingTween);
        }
        boolean result;
        if (super.dispatchEvent(target, x, y)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean onTouchStart(Drawable target, byte pointer, short x, short y) {
        // Presses are tracked only when tracksPresses returns true in state 1 or 2. It returns false
        // here, so subclasses opt in by overriding it.
        if (tracksPresses() && (openState == 2 || openState == 1)) {
            // Each new press resets pressed from hitTest, so an earlier press that left the area
            // no longer counts.
            pressed = hitTest(x, y);
            this.pressX = x;
            this.pressY = y;
        }
        boolean result;
        if (super.onTouchStart(target, pointer, x, y)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean onTouchEnd(Drawable target, byte pointer, short x, short y) {
        // A release fires onRelease only if the press began inside the scene and ends inside it.
        // pressed is then cleared so one press fires only once.
        if (tracksPresses() && (openState == 2 || openState == 1) && pressed && hitTest(x, y)) {
            onRelease();
            pressed = false;
        }
        boolean result;
        if (super.onTouchEnd(target, pointer, x, y)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean onTouchMove(Drawable target, byte pointer, short x, short y) {
        // The tolerance box is 28 by 51 around the press point. A press at (100,200) gives a box
        // starting at (86,175), and a move outside it cancels the press.
        short touchLeft = (short) (pressX - 14);
        short touchTop = (short) (pressY - 25);
        if (tracksPresses() && (openState == 2 || openState == 1) && !CodeUtil.inRect(touchLeft, touchTop, (short) 28, (short) 51, x, y)) {
            pressed = false;
        }
        // Any move sets the tween's elapsed to 0, including moves outside the tracked states.
        if (this.pendingTween != null) {
            this.pendingTween.elapsed = 0;
        }
        boolean result;
        if (super.onTouchMove(target, pointer, x, y)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void onShown() {
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // onShown runs on every setVisible call that leaves the scene visible while it is fully
        // open.
        if (isVisible() && openState == 2) {
            onShown();
        }
        if (popup != null && openState == 2) {
            SelectionPanel panel = popup;
            CodeUtil.setActive(isVisible(), panel);
        }
    }

    public boolean hitTest(short x, short y) {
        // The test uses the scene's absolute screen position and its own size, which the
        // constructor sets to 360 by 640.
        return CodeUtil.inRect(CodeUtil.absoluteX(this), CodeUtil.absoluteY(this), width, height, x, y);
    }

    public void onRelease() {
    }

    public boolean tracksPresses() {
        return false;
    }

    public int getScrollLimit() {
        // Matches the 318 end of the opening curve; isOpeningDone compares with 318 directly.
        return 318;
    }

    public boolean showsBackdrop() {
        return false;
    }

    /**
     * This returns true only strictly past 318, so an offset of exactly 318 still counts as
     * opening.
     */
    public boolean isOpeningDone() {
        boolean pastEnd;
        if (animTime <= 318) {
            pastEnd = false;
        } else {
            pastEnd = true;
        }
        return pastEnd;
    }
    /**
     * startClosing must run before state becomes 3, because it does nothing when the state is
     * already 3.
     */
    public void requestClose() {
        startClosing();
        openState = 3;
    }

    public void close() {
        // The tween is released the same way markDone releases it: detached, its cache freed,
        // stopped and given phase -1.
        if (this.pendingTween != null) {
            Tween tween;
            CodeUtil.detach((tween = this.pendingTween));
            CodeUtil.releaseCache(tween);
            tween.running = false;
            tween.phase = -1;
            this.pendingTween = null;
        }
        // The animation state is reset so the next opening starts from 0. openState becomes 0 only
        // after super.close.
        animTime = 0;
        panelHeight = 0;
        // Clearing the title text stops the previous text from showing when the scene opens again.
        CodeUtil.setText(new ByteString(""), titleSprite);
        CodeUtil.detach(this);
        super.close();
        openState = 0;
        // The backdrop is hidden after super.close. onLoaded decides again whether to show it.
        CodeUtil.setActive(false, backdrop);
    }

    public void layoutTitle() {
        Drawable item = titleSprite;
        // The plate is inset 25 by 25 and its height is 37 plus the title height, the same 37 that
        // getContentTop adds, so content starts below the plate.
        CodeUtil.buildNineSlice(titlePlate, getIconSprite(), (short) 25, (short) 25, getPanelWidth(), (short) (37 + item.height));
    }

    public void layoutContent() {
        updateTitle();
        updateHint();
    }

    public void onTextSet(ByteString text) {
    }

    public ImageResource getIconSprite() {
        return (ImageResource) CodeUtil.getResource(2, CodeUtil.uiFrames);
    }

    public ImageResource getTitleSprite() {
        return (ImageResource) CodeUtil.getResource(0, CodeUtil.uiFrames);
    }

    /**
     * This is the y of screenBounds once opening finishes. startClosing moves it up by half the
     * growth step.
     */
    public short getPanelY() {
        return 433;
    }

    public short getContentTop() {
        return (short) (37 + titleSprite.height);
    }

    public short getPadX() {
        return 25;
    }

    public short getPadY() {
        return 12;
    }

    public short getPanelWidth() {
        return 338;
    }

    /**
     * Phase 2 selects image 2 from the loaded table and any other phase selects image 0. The
     * handle is released after the lookup.
     */
    public ImageResource getFont(int phase) {
        ClassRef classRef;
        SpriteFrame frame = (classRef = CodeUtil.loadNode(1114146, (short) 19, 0, CodeUtil.getLibrary())).table;
        int index;
        if (phase == 2) {
            index = 2;
        } else {
            index = 0;
        }
        ImageResource image = (ImageResource) CodeUtil.getResource(index, frame);
        CodeUtil.releaseHandle(classRef);
        return image;
    }

    /**
     * Sets framePanel to newHeight. At or above getScrollLimit (318) all nine pieces show; below
     * it only the middle band shows, stretched over the whole height.
     */
    public void layout(short newHeight) {
        CodeUtil.setSize(framePanel.width, newHeight, framePanel);
        boolean expanded;
        if (newHeight >= getScrollLimit()) {
            expanded = true;
        } else {
            expanded = false;
        }
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(0, framePanel));
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(1, framePanel));
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(2, framePanel));
        CodeUtil.setActive(true, CodeUtil.getChildAt(3, framePanel));
        CodeUtil.setActive(true, CodeUtil.getChildAt(4, framePanel));
        CodeUtil.setActive(true, CodeUtil.getChildAt(5, framePanel));
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(6, framePanel));
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(7, framePanel));
        CodeUtil.setActive(expanded, CodeUtil.getChildAt(8, framePanel));
        ContainerSprite bar = titlePlate;
        boolean barVisible;
        // titlePlate is shown only while the frame is taller than the plate.
        if (titlePlate.height < newHeight) {
            barVisible = true;
        } else {
            barVisible = false;
        }
        CodeUtil.setActive(barVisible, bar);
        short topOffset = 0;
        // Example: newHeight 440 with top and bottom band heights of 20 each leaves 400 for the
        // middle band and moves the bottom band to y 420.
        if (expanded) {
            topOffset = CodeUtil.getChildAt(0, framePanel).height;
            newHeight -= topOffset + CodeUtil.getChildAt(6, framePanel).height;
            short shift = (short) (newHeight + topOffset);
            Drawable item6 = CodeUtil.getChildAt(6, framePanel);
            CodeUtil.setPosition(item6.posX, shift, item6);
            Drawable item7 = CodeUtil.getChildAt(7, framePanel);
            CodeUtil.setPosition(item7.posX, shift, item7);
            Drawable item8 = CodeUtil.getChildAt(8, framePanel);
            CodeUtil.setPosition(item8.posX, shift, item8);
        }
        Drawable item3 = CodeUtil.getChildAt(3, framePanel);
        CodeUtil.setPosition(item3.posX, topOffset, item3);
        CodeUtil.setSize(item3.width, newHeight, item3);
        Drawable item4 = CodeUtil.getChildAt(4, framePanel);
        CodeUtil.setPosition(item4.posX, topOffset, item4);
        CodeUtil.setSize(item4.width, newHeight, item4);
        Drawable item5 = CodeUtil.getChildAt(5, framePanel);
        CodeUtil.setPosition(item5.posX, topOffset, item5);
        CodeUtil.setSize(item5.width, newHeight, item5);
        // framePanel is centred using its full height from the first line, not the reduced middle
        // height.
        CodeUtil.setPosition((short) 0, (short) ((screenBounds.height - framePanel.height) / 2), framePanel);
    }

    /**
     * Writes the byte data stored at dataIndex in uiFrames into the image stored at imageIndex in
     * the same table.
     */
    public void loadUiImage(int dataIndex, int imageIndex) {
        SpriteFrame frames;
        CodeUtil.writeSpriteData((byte[]) CodeUtil.getResource(dataIndex, frames = CodeUtil.uiFrames), (ImageResource) CodeUtil.getResource(imageIndex, frames));
    }

    public void updateHint() {
        loadUiImage(getHintDataId(), 3);
    }

    public void updateTitle() {
        loadUiImage(getTitleDataId(), 1);
    }

    /**
     * getTitleDataId (15) and getHintDataId (11) choose which data updateTitle writes into image 1
     * and updateHint writes into image 3.
     */
    public int getTitleDataId() {
        return 15;
    }

    public int getHintDataId() {
        return 11;
    }

    public void startClosing() {
        // Starts closing unless already closing. Bounds grow by 10% and are re-centred, and the
        // offset goes to the limit so onTick runs the curve backwards. Example: panelHeight 400
        // gives step 40, height 440 and y 413. Callers set openState to 3 afterwards, as requestClose does.
        if (openState != 3) {
            short step = (short) (panelHeight / 10);
            CodeUtil.setSize(getPanelWidth(), (short) (panelHeight + step), screenBounds);
            CodeUtil.setPosition((short) ((width - screenBounds.width) / 2), (short) (getPanelY() - step / 2), screenBounds);
            CodeUtil.setPosition((short) ((screenBounds.width - framePanel.width) / 2), (short) ((screenBounds.height - framePanel.height) / 2), framePanel);
            animTime = getScrollLimit();
            if (titleSprite != null) {
                CodeUtil.setActive(false, titleSprite);
            }
        }
    }

    public void onEnter2() {
    }

    public void onOpened() {
        // State 2 turns on command handling, touch tracking and tween touches. Subclasses extend
        // this method to reveal their content.
        openState = 2;
    }

    public void prepare() {
        // State 4 holds only until close finishes, because close sets openState to 0 at its end.
        openState = 4;
        CodeUtil.setActive(false, this);
        close();
    }
}
