public final class ActionButton extends CounterTile {

    public short id;

    public boolean active;

    /**
     * pageId is kept as id and returned by getPanelY; takesFocus is cleared.
     */
    public ActionButton(int sceneId, short pageId) {
        super(sceneId);
        this.id = pageId;
        CodeUtil.setTaskField(sceneId, 0, 0, this);
        takesFocus = false;
    }

    public final int getKind() {
        return 9;
    }

    /**
     * Content height follows the number of lines the label takes at label width.
     */
    public final void setup(ContainerSprite parent, ByteString text) {
        super.setup(parent, text);
        ClipSource layout = this.textClip;
        short lines = CodeUtil.layoutRows(isCloseable(), getCursorX(), 1, layout);
        CodeUtil.setPosition((short) 0, getContentTop(), layout);
        // Before its first layout (a fresh page the tile pick's tutorial sets up at once) the
        // title frame is not built yet; the layout takes the height then.
        if (CodeUtil.countItems(framePanel) != 0) {
            CodeUtil.adjustTitleHeight(lines, this);
        }
    }

    public final void close() {
        CodeUtil.detach(this);
        super.close();
    }

    public final short getPanelY() {
        return this.id;
    }

    public final void requestClose() {
        this.active = true;
        // The mini-games watch active for their own pages; a page the builder made (id 0) hands
        // back to the script as pages 4 and 5 do.
        if (this.id == 0) {
            super.requestClose();
        }
    }

    /**
     * Starting a level empties the content and clears active, which requestClose sets.
     */
    public final void layoutContent() {
        super.layoutContent();
        CodeUtil.adjustTitleHeight((short) 0, this);
        this.active = false;
    }

    public final int getTitleDataId() {
        return 15;
    }
}
