public final class ItemMenu extends DialogScreen2 {

    public ButtonPanel list;
    public Sprite header2;

    /**
     * The same scene id goes to both the superclass and initScene, so change both together.
     */
    public ItemMenu() {
        super(425997);
        CodeUtil.setTaskField(425997, 0, 0, this);
    }

    public final boolean onCommand(int code) {
        boolean handled = false;

        // Command -74 closes the menu: it records the code, hides through isDone and sets state3
        // to 3. Other codes fall through to the parent.
        if (code == -74) {
            this.selectedId = code;
            isDone();
            state3 = 3;
            handled = true;
        }

        if (!handled && !super.onCommand(code))
            return false;
        return true;
    }

    public final void startLevel() {
        super.startLevel();
        CodeUtil.attachChild(list, header2, 20, 1);
    }

    /**
     * The list's scroll reset, handler removal and deactivation run only while the list is active,
     * so a repeat call only hides.
     */
    public final void isDone() {
        CodeUtil.setActive(false, this.header2);
        CodeUtil.setActive(false, this.list);
        if (CodeUtil.isScrolling(this.list)) {
            ButtonPanel panel = this.list;
            panel.scrollState = 0;
            CodeUtil.detach(panel);
            CodeUtil.deactivate(this.list);
        }
        super.isDone();
    }

    /**
     * The null checks let markDone run twice without touching detached sprites.
     */
    public final void markDone() {
        if (this.header2 != null) {
            CodeUtil.attach(null, this.header2);
            this.header2 = null;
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

    public final short isReady() {
        // The sum is truncated to short.
        return (short)(87 + overlay2.height + list.height);
    }

    public final int getKind() {
        return 12;
    }

    public final void canExit() {
        super.canExit();
        CodeUtil.setActive(true, this.header2);
        CodeUtil.setActive(true, this.list);
        // Activates only when inactive, so repeated canExit calls do not activate twice.
        if (!CodeUtil.isScrolling(this.list))
            CodeUtil.updateState(this.list);
    }
}
