public final class DialogScreen extends BaseLayer2 {

    public DialogScreen() {
        super(22, 983070);
    }

    public final void paintAll() {
        super.paintAll();
        CodeUtil.openPage(4, -53, this.page);
        // The content is attached before its owner is set and before it is suspended.
        CodeUtil.setParent((ContainerSprite)this, (Drawable)this.content);
        ((MenuScreen2)this.content).owner = this;
        this.content.suspend();
    }

    public final BaseScene createContent() {
        return new MenuScreen2();
    }

}
