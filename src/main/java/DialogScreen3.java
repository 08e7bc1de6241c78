/**
 * Shows upper-cased text in a list panel that sits above the dialog content. onTextSet builds
 * listBox, passes the text with titleSprite and listBox to drawTextClipped at wrap width 288, and
 * hides the panel. layoutContent then sizes the panel against the screen height, onOpened shows
 * it, startClosing hides it and resets its scrollState when it is scrolling, and markDone detaches
 * it and drops it. layoutContent, onOpened and startClosing read listBox without a null check, so
 * onTextSet must run before them. getContentTop places later content below the panel.
 */
public abstract class DialogScreen3 extends DialogScreen2 {
    private ButtonPanel listBox;

    public DialogScreen3(int sceneId) {
        super(sceneId);
    }

    public final void layoutTitle() {}

    public final void onOpened() {
        super.onOpened();

        CodeUtil.setActive(true, this.listBox);
        if (!CodeUtil.isScrolling(this.listBox))
            CodeUtil.updateState(listBox);
    }

    public final void startClosing() {
        CodeUtil.setActive(false, this.listBox);
        if (CodeUtil.isScrolling(this.listBox)) {
            this.listBox.scrollState = 0;
            CodeUtil.detach(this.listBox);
            CodeUtil.deactivate(this.listBox);
        }
        super.startClosing();
    }

    /**
     * The list height is budgeted from screen height. Example: height 400 and getPadX() 20 give
     * 400 - 135 - 20 = 245.
     */
    public void layoutContent() {
        Sprite sprite = titleSprite;
        ImageResource font = getFont(2);
        CodeUtil.setPosition((short) 0, (short) 0, sprite);
        short maxAvailable = (short)(height - 39 - 26 - getPadX() - 50 - 20);
        ButtonPanel buttonPanel = listBox;
        ButtonPanel dialogPanel = dialog;
        int titleHeight = CodeUtil.sceneHeight(this);
        int contentHeight = CodeUtil.heightOf(font) * sprite.count + CodeUtil.getVersion(font);
        if (titleHeight + contentHeight > maxAvailable) {
            // When the dialog's scrollState is above 2, the budget ignores the title height and
            // reserves two of the dialog's arrow heights instead. For example, maxAvailable 245,
            // arrows of height 10 and font height 16 give (245 - 20) / 16 = 14 rows, or 224
            // pixels.
            if (dialogPanel.scrollState > 2) {
                int textHeight = CodeUtil.heightOf(font) * sprite.count;
                int maxRows = (maxAvailable - 2 * dialogPanel.prevArrow.height) / CodeUtil.heightOf(font);
                int maxHeight = maxRows * CodeUtil.heightOf(font);
                if (textHeight < maxHeight)
                    maxHeight = textHeight;
                contentHeight = maxHeight;
            } else {
                int textHeight = CodeUtil.heightOf(font) * sprite.count;
                // Otherwise the title height is taken out of the budget and the text is cut to
                // whole rows: 245 - 50 = 195, and 195 / 16 = 12 rows, or 192 pixels, unless the
                // text is shorter.
                int availHeight = maxAvailable - titleHeight;
                int maxRows = availHeight / CodeUtil.heightOf(font);
                int maxHeight = maxRows * CodeUtil.heightOf(font);
                if (textHeight < maxHeight)
                    maxHeight = textHeight;
                contentHeight = maxHeight;
            }
        }
        // Final cap: the list never gets taller than the title sprite.
        if (sprite.height < contentHeight)
            contentHeight = sprite.height;
        // Width 288 matches the wrap width passed to drawTextClipped in onTextSet.
        CodeUtil.setSize((short) 288, (short) contentHeight, buttonPanel);
        CodeUtil.setPosition((short) 25, (short) 25, listBox);
        // Size and position must be set before super.layoutContent; anchoring follows it.
        super.layoutContent();
        CodeUtil.attachChild(listBox, titleSprite, 20, 1);
    }

    public final short getContentTop() {
        // The bottom of the list panel plus a 20 pixel gap.
        return (short)(this.listBox.height + this.listBox.posY + 20);
    }

    public final void onTextSet(ByteString text) {
        ImageResource font = getFont(2);
        ByteString upper = new ByteString(text);
        CodeUtil.toUpperCase(upper);
        // Each call builds a new list panel that stays hidden until onOpened.
        listBox = new ButtonPanel(4);
        CodeUtil.drawTextClipped(titleSprite, upper, font, listBox, true, (short) 288);
        CodeUtil.setActive(false, listBox);
        CodeUtil.attach(screenBounds, listBox);
    }

    public final void markDone() {
        // titleSprite is reattached to screenBounds before the list is detached.
        CodeUtil.attach(this.screenBounds, this.titleSprite);
        if (this.listBox != null) {
            this.listBox.scrollState = 0;
            CodeUtil.detach(this.listBox);
            CodeUtil.attach(null, this.listBox);
            this.listBox = null;
        }
        super.markDone();
    }
}
