public final class EndOpcode extends BaseLayer2 {

    public EndOpcode() {
        super(12, 720918);
    }

    public final void build() {
        super.build();
        CodeUtil.attach(this, this.content);
        ((MenuScreen2)this.content).resultStage = this;
        // No product catalog (MG_PRODUCTS unset): the dialog holds one button, the web link (-39),
        // and the address it opens is export 1 of the stage's entry.
        CodeUtil.assignText((ByteString)CodeUtil.getResource(1, this.resources.table), CodeUtil.getTable().staticInfo);
        CodeUtil.createDialogPanel(new ByteString(CodeUtil.loadString(0x100020, 4)), -39, (MenuScreen2)this.content);
        this.content.onLoaded();
    }

    public final BaseScene createContent() {
        return new MenuScreen2();
    }

}
