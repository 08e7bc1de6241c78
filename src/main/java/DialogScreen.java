public final class DialogScreen extends BaseLayer2 {

    public DialogScreen() {
        super(22, 983070);
    }

    public final void paintAll() {
        super.paintAll();
        CodeUtil.setValue(4, -53, this.leftKey);
        // The content is attached before its owner is set and before it is suspended.
        CodeUtil.attach((ContainerSprite)this, (Drawable)this.content);
        ((BoardScene)this.content).cache = this;
        this.content.suspend();
    }

    public final BaseScene createContent() {
        return new BoardScene();
    }

}
