/**
 * The message popup of a form stage (FormPanel) and the base of the status notice (StatusBar):
 * a title, a wrapped caption line in the dialog list, and target, the command that closes it
 * and goes back to the stage as the result.
 */
public class Lever extends DialogScreen2 {
    public int target;

    public Lever(int id) {
        super(id);
    }

    public int getKind() {
        return 22;
    }

    public boolean onCommand(int command) {
        boolean handled = false;
        if (openState != 4 && command == target) {
            this.selectedId = command;
            startClosing();
            openState = 3;
            handled = true;
        }
        if (!handled && !super.onCommand(command))
            return false;
        return true;
    }

    public boolean active;
}
