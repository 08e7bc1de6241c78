public final class EndOpcode extends BaseLayer2 {

    public EndOpcode() {
        super(12, 720918);
    }

    public final void paintAll() {
        super.paintAll();
        CodeUtil.attach((ContainerSprite)this, (Drawable)this.content);
        ((MenuScreen2)this.content).cache = this;
        this.content.suspend();
    }

    public final BaseScene createContent() {
        return new MenuScreen2();
    }

}
