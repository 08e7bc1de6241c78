/**
 * Element kind 10: a choice list whose options carry step values (ItemListScreen's slotValues).
 * DetailScreen builds on it.
 */
public class Toggle extends ItemListScreen {

    public Toggle(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public int getKind() {
        return 10;
    }
}
