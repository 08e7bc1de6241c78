/**
 * Shows a detail panel with a value box (rightBox and rightLabel) beside the list, and a small
 * delta box that slides up by its own height when a choice is committed. layoutContent builds both
 * boxes once and re-attaches them inactive on every layout, then onOpened places the list and
 * rightBox and shows rightBox. commitSelection adds the chosen slot's step to selectedRow, floors
 * it at 0, updates both labels and starts the slide, and onTick later hides the delta box.
 * postResult hands selectedRow to the story state, and markDone stops the slide and tears down
 * both boxes before the base cleanup.
 */
public final class DetailScreen extends Toggle
{

    public DetailScreen(int id)
    {
        super(id);
        // Both text fields start empty and are passed to layoutTexts each time a selection is
        // committed.
        titleField = new ByteString('\0');
        bodyField = new ByteString('\0');
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind()
    {
        return 1;
    }

    public final void markDone()
    {
        // Any running delta slide is stopped first, because its path animates deltaBox.
        clearDeltaSlide();
        if(rightBox != null)
        {
            // Child 0 is the image sprite attached first in layoutContent, and child 1 is taken as its
            // label. The image is cleared before detaching.
            Sprite totalChild = (Sprite)CodeUtil.getChildAt(1, rightBox);
            CodeUtil.attach((ContainerSprite)null, totalChild);
            rightLabel = null;
            totalChild = (Sprite)CodeUtil.getChildAt(0, rightBox);
            CodeUtil.setImage(null, totalChild);
            CodeUtil.attach((ContainerSprite)null, totalChild);
            CodeUtil.attach((ContainerSprite)null, rightBox);
            rightBox = null;
        }
        if(deltaBox != null)
        {
            Sprite deltaChild = (Sprite)CodeUtil.getChildAt(1, deltaBox);
            CodeUtil.attach((ContainerSprite)null, deltaChild);
            deltaLabel = null;
            deltaChild = (Sprite)CodeUtil.getChildAt(0, deltaBox);
            CodeUtil.setImage(null, deltaChild);
            CodeUtil.attach((ContainerSprite)null, deltaChild);
            CodeUtil.attach((ContainerSprite)null, deltaBox);
            deltaBox = null;
        }
        super.markDone();
    }

    public final void onTick(int tick, int delta)
    {
        super.onTick(tick, delta);
        // Once the delta slide in state 2 has run past 500, the delta box is hidden.
        if(openState == 2 && deltaSlide != null && deltaSlide.elapsed > 500)
            CodeUtil.setActive(false, deltaBox);
    }

    public final void commitSelection()
    {
        // The save slot is cleared before the step is applied, and its input is enabled again only
        // as the last step of this method.
        CodeUtil.clearAll(CodeUtil.getSaveSlot());
        // The step comes from slotValues at selectedIndex. From row 1, a step of 2 gives 3, and a
        // step of -3 gives -2, which is floored to 0.
        short step = slotValues[selectedIndex];
        int row;
        if((row = selectedRow + step) < 0)
            row = 0;
        selectedRow = row;
        // A negative step plays sound event 8 and a positive one plays 9; a step of 0 plays no
        // sound.
        if(step < 0)
            CodeUtil.playSoundEvent(8, ((GameScreen)CodeUtil.context.frame).soundSession);
        else
        if(step > 0)
            CodeUtil.playSoundEvent(9, ((GameScreen)CodeUtil.context.frame).soundSession);
        String deltaText;
        if(step > 0)
            deltaText = "+1";
        else
            deltaText = "-2";
        CodeUtil.setText(new ByteString(deltaText), deltaLabel);
        CodeUtil.setText(new ByteString(selectedRow), rightLabel);
        CodeUtil.setActive(true, deltaBox);
        clearDeltaSlide();
        // deltaBox keeps its x and moves so its bottom edge sits at the top of the selected slot,
        // relative to this screen. A slot at absolute y 200, a screen posY of 40 and a box height
        // of 20 give y 140.
        CodeUtil.setPosition(deltaBox.posX, (short)(CodeUtil.absoluteY(slots[selectedIndex]) - posY - deltaBox.height), deltaBox);
        int point[] = new int[2];
        short startY = deltaBox.posY;
        // The slide goes straight up by the box height: from startY 140 with height 20 it ends at
        // 120.
        short endY = (short)(deltaBox.posY - deltaBox.height);
        short track[] = CodeUtil.createBuffer((short)2);
        track[5] = 1;
        point[0] = deltaBox.posX;
        point[1] = startY;
        // Keyframe 0 at time 0 holds the start point and keyframe 1 at time 250 holds the end
        // point; only y differs between them.
        CodeUtil.setKeyframe(0, 0, point, track);
        point[0] = deltaBox.posX;
        point[1] = endY;
        CodeUtil.setKeyframe(1, 250, point, track);
        PathSmoother path = new PathSmoother();
        CodeUtil.setOwnerState(deltaBox, path.easingType, path);
        path.table = track;
        CodeUtil.updateScroll(1, path);
        // The new slide replaces the one cleared just above, so only one runs at a time.
        deltaSlide = new ActorGroup();
        deltaSlide.addChild(path);
        deltaSlide.paused = false;
        CodeUtil.notifyChange(deltaSlide);
        CodeUtil.invalidate(this);
        CodeUtil.layoutTexts(titleField, bodyField, this);
        CodeUtil.layoutMenu(this);
        CodeUtil.getSaveSlot().inputEnabled = true;
    }

    public final void layoutContent()
    {
        super.layoutContent();
        SpriteFrame frames = CodeUtil.uiFrames;
        if(rightBox == null)
        {
            // The box is built once and reused. Each show re-attaches it and keeps it inactive
            // until onOpened.
            rightBox = new ContainerSprite();
            Sprite boxSprite = new Sprite(2);
            ImageResource boxImage;
            // Image resource 12 gives the box its picture. Data resource 19 is written into that
            // image, or resource 20 when mode is 2.
            CodeUtil.setImage(boxImage = (ImageResource)CodeUtil.getResource(12, frames), boxSprite);
            int dataIndex = 19;
            if(mode == 2)
                dataIndex = 20;
            CodeUtil.writeSpriteData((byte[])CodeUtil.getResource(dataIndex, frames), boxImage);
            CodeUtil.attach(rightBox, boxSprite);
            // rightBox takes the size of its image sprite. That size then centres rightLabel here
            // and places the box in onOpened.
            CodeUtil.setSize(boxSprite.width, boxSprite.height, rightBox);
        }
        CodeUtil.attach(this, rightBox);
        CodeUtil.setActive(false, rightBox);
        if(rightLabel == null)
            rightLabel = new Sprite(3);
        // rightLabel first shows 0; commitSelection later writes selectedRow into it.
        CodeUtil.initSprite(rightLabel, new ByteString(0), getFont(6), rightBox, true, (byte)1, rightBox.width, rightBox.height);
        CodeUtil.setPosition((short)0, (short)((rightBox.height - rightLabel.height) / 2), rightLabel);
        // Detaching and re-attaching the portrait (list, absent in some panel modes) moves it
        // after rightBox in the child order.
        if(list != null)
        {
            CodeUtil.attach((ContainerSprite)null, list);
            CodeUtil.attach(this, list);
        }
        ImageResource font = getFont(5);
        if(deltaBox == null)
        {
            deltaBox = new ContainerSprite();
            Sprite boxSprite = new Sprite(2);
            CodeUtil.setImage((ImageResource)CodeUtil.getResource(11, frames), boxSprite);
            CodeUtil.attach(deltaBox, boxSprite);
            short boxWidth = boxSprite.width;
            short imageHeight;
            short boxHeight;
            // deltaBox is as tall as the larger of its image and the height of font 5. An image 14
            // high and a font 18 high give 18, so the label always fits.
            if((imageHeight = boxSprite.height) > (boxHeight = (short)CodeUtil.heightOf(font)))
                boxHeight = imageHeight;
            CodeUtil.setSize(boxWidth, boxHeight, deltaBox);
            // The right edges of deltaBox and screenBounds line up. An anchor at 100 with width 80 and
            // a box 30 wide gives x 150.
            CodeUtil.setPosition((short)(screenBounds.posX + screenBounds.width - deltaBox.width), (short)0, deltaBox);
        }
        CodeUtil.attach(this, deltaBox);
        CodeUtil.setActive(false, deltaBox);
        if(deltaLabel == null)
            deltaLabel = new Sprite(3);
        CodeUtil.initSprite(deltaLabel, new ByteString(" "), font, deltaBox, true, (byte)1, deltaBox.width, deltaBox.height);
        // The label is centred vertically inside deltaBox, just as rightLabel is centred in
        // rightBox.
        CodeUtil.setPosition((short)0, (short)((deltaBox.height - deltaLabel.height) / 2), deltaLabel);
    }

    public final void close()
    {
        super.close();
        // As the text entry's close: the right soft key goes back to the stage's pause command.
        CodeUtil.setValue(2, -22, CodeUtil.getStoryState().stage.rightKey);
    }

    public final void postResult()
    {
        ObjectState storyState = CodeUtil.getStoryState();
        CodeUtil.processState((byte)3, selectedRow, storyState);
    }

    public final void startClosing()
    {
        super.startClosing();
        // Both boxes are hidden as soon as closing starts, after the base startClosing has run.
        CodeUtil.setActive(false, deltaBox);
        CodeUtil.setActive(false, rightBox);
    }

    public final void onOpened()
    {
        super.onOpened();
        ItemListScreen2 contentBox = list;
        if(contentBox != null)
        {
            int k = width;
            // rightBox is created in layoutContent, which must run before this.
            int i1 = contentBox.width + rightBox.width - 9;
            // The list and rightBox overlap by 9, and the pair is centred in the space right of x
            // 116. With width 360, a list 150 wide and a box 40 wide, the pair is 181 wide and x
            // is 116 + (360 - 116 - 181) / 2 = 147.
            int pairX = 116 + (k - 116 - i1) / 2;
            CodeUtil.setPosition((short)pairX, contentBox.posY, contentBox);
            // rightBox sits 9 inside the list's right edge and is centred on the list vertically.
            // A list at x 147 and 150 wide puts it at x 288.
            k = contentBox.posX + contentBox.width - 9;
            i1 = contentBox.posY + (contentBox.height - rightBox.height) / 2;
            CodeUtil.setPosition((short)k, (short)i1, rightBox);
        }
        CodeUtil.setActive(true, rightBox);
    }

    public final void clearDeltaSlide()
    {
        if(deltaSlide != null)
        {
            // The group is detached, rewound to 0 and paused before its paths are removed and the
            // field is cleared, so onTick no longer sees it.
            CodeUtil.detach(deltaSlide);
            deltaSlide.elapsed = 0;
            deltaSlide.paused = true;
            for(int k = 0; k < deltaSlide.children.size(); k++)
            {
                PathSmoother path = (PathSmoother)deltaSlide.children.elementAt(k);
                deltaSlide.removeChild(path);
            }

            deltaSlide = null;
        }
    }

    private ContainerSprite deltaBox;
    private ContainerSprite rightBox;
    public ByteString titleField;
    public ByteString bodyField;
    private Sprite deltaLabel;
    private Sprite rightLabel;
    /**
     * selectedRow is the running value shown in rightLabel and sent by postResult; commitSelection
     * keeps it at 0 or above.
     */
    public int selectedRow;
    private ActorGroup deltaSlide;
}
