public final class SlotSprite extends Pawn {

    public SlotSprite() {
        super(1);
    }

    public final void restore(SpriteFrame source) {
        active = false;
        super.restore(source);
    }

    public final void select(short index, short mode) {
        // Acts only on the current page. deselect below uses the opposite test.
        if (Engine.isDifferentPage(index, this)) return;
        ContainerSprite panel = slots[index];
        Sprite btn = (Sprite) Engine.childAt(index + 1, this);
        selected = index;
        if (Engine.childCount(panel) > 0) {
            Drawable icon = Engine.childAt(0, panel);
            Engine.playAnim(btn, mode, null, this);
            // Select nudges the icon 5 pixels down, and deselect moves it 5 pixels up, so a select
            // and deselect pair cancels out.
            Engine.moveTo(icon.posX, (short) (icon.posY + 5), icon);
        }
    }

    public final void deselect(short carry, short arg) {
        if (!Engine.isDifferentPage(carry, this)) return;
        ContainerSprite compiler = slots[carry];
        Sprite font = (Sprite) Engine.childAt(carry + 1, this);
        if (Engine.childCount(compiler) > 0) {
            enabled2[carry] = true;
            Drawable label = Engine.childAt(0, compiler);
            Engine.playAnim(font, arg, null, this);
            Engine.moveTo(label.posX, (short) (label.posY - 5), label);
        }
    }

    public final Element getSession() {
        return (Element) parent;
    }

    public final boolean isPlayerTurn() {
        // True until the stage has started.
        boolean playing = Engine.currentSession().stage.started;
        return playing == false;
    }
}
