/**
 * Builds a framed panel inside screenBounds. The frame holds titleNode, which serves as its
 * viewport, followed by a row of buttons at its bottom edge. layoutContent must run before
 * handleDrop can find that row, and onOpened and startClosing turn the frame on and off. markDone
 * frees the parts and nulls them, so it acts only once.
 */
public abstract class PanelScreen extends BaseScene {

    public ContainerSprite titleNode;
    public ContainerSprite buttonNode;
    public ButtonPanel frame;

    public PanelScreen(int id) {
        super(id);
        this.frame = new ButtonPanel(1);
        this.titleNode = new ContainerSprite();
        this.frame.pinned = true;
        this.titleNode.clipToParent = true;
    }

    public void markDone() {
        if(this.frame != null) {
            CodeUtil.removeAllChildren(this.frame);
            this.frame.count = 0;
            // buttonNode is created only in layoutContent, so it is still null if layout never
            // ran.
            if(this.buttonNode != null) {
                CodeUtil.freeAll(this.buttonNode);
                this.buttonNode = null;
            }

            if(this.titleNode != null) {
                CodeUtil.attach((ContainerSprite)null, this.titleNode);
                this.titleNode = null;
            }

            CodeUtil.attach((ContainerSprite)null, this.frame);
            // With frame null, a second markDone skips this whole block.
            this.frame = null;
        }

        super.markDone();
    }

    public boolean handleDrop(Drawable source, int event, int data) {
        switch(event) {
        // Event -105 enables both buttons and event 2 disables them, only when the source is
        // frame. Neither case breaks, so super.handleDrop still receives these events.
        case -105:
        case 2:
            ButtonPanel target = (ButtonPanel)source;
            if(target == this.frame) {
                boolean enabled = true;
                if(event == 2) {
                    enabled = false;
                }

                // layoutContent attaches titleNode and then buttonNode, so child 1 of frame is
                // buttonNode, and its children 0 and 1 are the slots that buildSlots made.
                ContainerSprite buttonRow = (ContainerSprite)CodeUtil.getChildAt(1, this.frame);
                ButtonPanel firstButton = (ButtonPanel)CodeUtil.getChildAt(0, buttonRow);
                ButtonPanel secondButton = (ButtonPanel)CodeUtil.getChildAt(1, buttonRow);
                firstButton.enabled = enabled;
                secondButton.enabled = enabled;
            }
        default:
            return super.handleDrop(source, event, data);
        }
    }

    public void onShown() {
        CodeUtil.moveFocus(this.frame);
        CodeUtil.setInputEnabled(true);
    }

    public void layoutContent() {
        super.layoutContent();
        // The button row is built once, and later layoutContent calls reuse it.
        if(this.buttonNode == null) {
            this.buttonNode = new ContainerSprite();
            CodeUtil.buildSlots(this.buttonNode, true, 6, 6, 0, 0);
        }

        // The frame stays inactive here until onOpened activates it.
        CodeUtil.setActive(false, this.frame);
        CodeUtil.attach(this.screenBounds, this.frame);
        CodeUtil.setPosition((short)25, this.getContentTop(), this.frame);
        // The frame height is the smaller of the measured height and height - getContentTop - 90. For
        // example, height 480 with getContentTop 55 gives 335.
        CodeUtil.setSize((short)(this.getPanelWidth() - 50), 
                         (short)Math.min((short)CodeUtil.measureHeight(this), 
                                         (short)(this.height - this.getContentTop() - 25 - 26 - 39)), this.frame);
        // titleNode starts with zero height and the frame's width.
        CodeUtil.setSize(this.frame.width, (short)0, this.titleNode);
        CodeUtil.attach(this.frame, this.titleNode);
        this.frame.viewport = this.titleNode;
        CodeUtil.attach(this.frame, this.buttonNode);
        CodeUtil.setSize(this.frame.width, (short)36, this.buttonNode);
        // The row sits on the frame's bottom edge, at y = frame height - 36.
        CodeUtil.setPosition((short)0, (short)(this.frame.height - this.buttonNode.height), this.buttonNode);
        Drawable leftButton = CodeUtil.getChildAt(0, this.buttonNode);
        Drawable rightButton = CodeUtil.getChildAt(1, this.buttonNode);
        // the two buttons meet at the horizontal centre of the frame
        CodeUtil.setPosition((short)(this.frame.width / 2 - leftButton.width), leftButton.posY, leftButton);
        CodeUtil.setPosition((short)(this.frame.width / 2), rightButton.posY, rightButton);
        if(this.pendingTween == null) {
            this.pendingTween = new Tween(this.frame);
        }

        // The popup is created and linked to the frame only once, and it stays inactive until
        // onOpened.
        if(this.popup == null) {
            this.popup = new SelectionPanel();
            CodeUtil.attach(this, this.popup);
            CodeUtil.setupLink(this.frame, this.popup);
            CodeUtil.setActive(false, this.popup);
        }

    }

    public final void layout(short newHeight) {
        super.layout(newHeight);
        Drawable bounds = this.screenBounds;
        // Bounds are centred horizontally, and vertically within height less 39. For example,
        // height 480 with bounds height 300 gives y = (480-300-39)/2 = 70.
        CodeUtil.setPosition((short)((this.width - bounds.width) / 2), (short)((this.height - bounds.height - 39) / 2), bounds);
    }

    public final short getPadX() {
        return 25;
    }

    public final ImageResource getTitleSprite() {
        return (ImageResource)CodeUtil.getResource(5, CodeUtil.uiFrames);
    }

    public final ImageResource getIconSprite() {
        return (ImageResource)CodeUtil.getResource(4, CodeUtil.uiFrames);
    }

    public final void updateHint() {}

    public final void updateTitle() {}

    /**
     * Reverses startClosing, reactivating the frame, popup and overlay.
     */
    public void onOpened() {
        super.onOpened();
        CodeUtil.setActive(true, this.frame);
        CodeUtil.moveFocus(this.frame);
        CodeUtil.setActive(true, this.popup);
        CodeUtil.setActive(true, this.titleSprite);
    }

    public void startClosing() {
        super.startClosing();
        // The popup is not deactivated here, although onOpened activates it again.
        CodeUtil.setActive(false, this.frame);
        CodeUtil.setActive(false, this.titleSprite);
    }

}
