/**
 * The in-game pause menu (element kind 21): a button list whose chosen button id goes back to the
 * stage that opened it.
 */
public final class Dialog extends DialogScreen2 {

    public Dialog(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind() {
        return 21;
    }

    public boolean empty;

    public Selection selection;

    public int column;
}
