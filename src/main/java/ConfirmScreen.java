public final class ConfirmScreen extends DialogScreen3 {
    public ConfirmScreen(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind() { return 25; }

    public final boolean isVisible() { return true; }

    public final boolean showsBackdrop() { return true; }

    public final boolean onCommand(int commandId) {
        boolean handled = false;
        // Command -22 records itself, hides through startClosing and sets openState to 3. Other codes go to
        // the parent.
        if (commandId == -22) {
            this.selectedId = commandId;
            startClosing();
            openState = 3;
            handled = true;
        }
        if (!handled && !super.onCommand(commandId))
            return false;
        return true;
    }
}
