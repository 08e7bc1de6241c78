/**
 * The "more content" catalog shown by the EndOpcode stage: category tabs, the entries of the
 * current column as buttons of the dialog list, the selected entry's image row and a text box.
 * Its data is a ConfigState (entries, per-column flags, images and their offsets).
 */
public final class MenuScreen2 extends DialogScreen2 {
    public ConfigState current;
    public ButtonPanel tabs;
    public int column;
    public int selection;
    public ContainerSprite container;
    public ContainerSprite rowView;
    public ButtonPanel subPanel;
    public ContainerSprite pageDots;
    public ButtonPanel bufD;
    public int count;
    public int defaultFocus;
    public ButtonPanel buttons;
    public ContainerSprite panelSprite;

    public MenuScreen2() {
        super(425997);
        CodeUtil.setTaskField(425997, 0, 0, this);
    }

    public final int getKind() {
        return 17;
    }

    /**
     * Back (-74) closes the dialog and goes back as its result; other codes go to the dialog.
     */
    public final boolean onCommand(int command) {
        if (command == -74 && openState != 4) {
            this.selectedId = -74;
            startClosing();
            openState = 3;
            return true;
        }
        return super.onCommand(command);
    }
}
