/**
 * A dialog of kind 24 that is always visible with a backdrop. It closes itself on command -22.
 */
public final class SpecialScreen extends DialogScreen3 {

    public SpecialScreen(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind() {
        return 24;
    }

    public final boolean onCommand(int command) {
        boolean handled = false;
        if(command == -22) {
            // The command is recorded as selectedId before closing, and openState becomes 3.
            this.selectedId = command;
            this.startClosing();
            this.openState = 3;
            handled = true;
        }

        return handled || super.onCommand(command);
    }

    public final boolean isVisible() {
        return true;
    }

    public final boolean showsBackdrop() {
        return true;
    }

}
