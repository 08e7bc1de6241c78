public final class ItemMenu extends DialogScreen2 {

    public ButtonPanel list;
    public Sprite infoText;

    /**
     * The same scene id goes to both the superclass and setTaskField, so change both together.
     */
    public ItemMenu() {
        super(425997);
        CodeUtil.setTaskField(425997, 0, 0, this);
    }

    public final boolean onCommand(int code) {
        boolean handled = false;

        // Command -74 closes the menu: it records the code, hides through startClosing and sets openState
        // to 3. Other codes fall through to the parent.
        if (code == -74) {
            this.selectedId = code;
            startClosing();
            openState = 3;
            handled = true;
        }

        if (!handled && !super.onCommand(code))
            return false;
        return true;
    }

    public final void layoutContent() {
        super.layoutContent();
        CodeUtil.attachChild(list, infoText, 20, 1);
    }

    /**
     * The list's scroll reset, handler removal and deactivation run only while the list is active,
     * so a repeat call only hides.
     */
    public final void startClosing() {
        CodeUtil.setActive(false, this.infoText);
        CodeUtil.setActive(false, this.list);
        if (CodeUtil.isScrolling(this.list)) {
            ButtonPanel panel = this.list;
            panel.scrollState = 0;
            CodeUtil.detach(panel);
            CodeUtil.deactivate(this.list);
        }
        super.startClosing();
    }

    /**
     * The null checks let markDone run twice without touching detached sprites.
     */
    public final void markDone() {
        if (this.infoText != null) {
            CodeUtil.attach(null, this.infoText);
            this.infoText = null;
        }
        if (this.list != null) {
            ButtonPanel panel = this.list;
            panel.scrollState = 0;
            CodeUtil.detach(panel);
            CodeUtil.attach(null, this.list);
            this.list = null;
        }
        super.markDone();
    }

    public final short getContentTop() {
        // The sum is truncated to short.
        return (short)(87 + titleSprite.height + list.height);
    }

    public final int getKind() {
        return 12;
    }

    public final void onOpened() {
        super.onOpened();
        CodeUtil.setActive(true, this.infoText);
        CodeUtil.setActive(true, this.list);
        // Activates only when inactive, so repeated onOpened calls do not activate twice.
        if (!CodeUtil.isScrolling(this.list))
            CodeUtil.updateState(this.list);
    }
}
