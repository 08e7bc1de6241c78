public final class DialogScreen extends BaseLayer2 {

    public DialogScreen() {
        super(22, 983070);
    }

    public final void build() {
        super.build();
        CodeUtil.setValue(4, -53, this.leftKey);
        // The content is attached before its owner is set and before it is suspended.
        CodeUtil.attach(this, this.content);
        ((BoardScene)this.content).resultStage = this;
        // Its one button, with its corner badge last, goes back to the stage below.
        ButtonPanel button = CodeUtil.createDialogPanel(CodeUtil.loadString(983070, 0), -74, (BoardScene) this.content);
        CodeUtil.attach(button, (Drawable) CodeUtil.getResource(1, this.resources.table));
        this.content.onLoaded();
    }

    public final BaseScene createContent() {
        return new BoardScene();
    }

}
