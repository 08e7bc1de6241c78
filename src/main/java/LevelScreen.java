public final class LevelScreen extends BaseLayer2 {

    public LevelScreen() {
        super(24, 950301);
    }

    public final BaseScene createContent() {
        return new StatusBar(425997);
    }

    /**
     * Lays out resources 1 and 2 and sets the status text from 4 and 3. The right soft key sends
     * -73, as the status does, the left one is cleared, then the content is suspended.
     */
    public final void build() {
        super.build();
        SpriteFrame frame = resources.table;
        Sprite sprite = (Sprite) CodeUtil.getResource(2, frame);
        ContainerSprite parent = (ContainerSprite) CodeUtil.getResource(1, frame);
        CodeUtil.applyLayout(this.container, sprite, parent, true);
        ByteString title = (ByteString) CodeUtil.getResource(4, frame);
        ByteString subtitle = (ByteString) CodeUtil.getResource(3, frame);
        CodeUtil.initDialogEntry(this, this.container, title, subtitle, -73, (StatusBar) this.content);
        CodeUtil.setValue(0, -73, this.rightKey);
        CodeUtil.setValue(-1, 0, this.leftKey);
        this.content.onLoaded();
    }
}
