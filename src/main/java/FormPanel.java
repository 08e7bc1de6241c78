public final class FormPanel extends BaseLayer2
{

    public FormPanel(int k, int l, int i1, int j1, int k1, int l1, int i2)
    {
        super(k, 0xd001a);
        xFieldRef = l;
        yFieldRef = i1;
        widthRef = j1;
        heightRef = l1;
        modeRef = k1;
        marginRef = i2;
    }

    public final void paintAll()
    {
        super.paintAll();
        SpriteFrame frame = resources.table;
        ByteString ldi = (ByteString)CodeUtil.getResource(xFieldRef, frame);
        ByteString ldi1 = (ByteString)CodeUtil.getResource(yFieldRef, frame);
        // createContent returns a Lever, and this cast relies on it.
        CodeUtil.initDialogEntry(this, container, ldi, ldi1, widthRef, (Lever)content);
        CodeUtil.setValue(modeRef, widthRef, leftKey);
        CodeUtil.setValue(marginRef, heightRef, rightKey);
        // Content is laid out only after the form and both cells are set.
        content.suspend();
    }

    public final BaseScene createContent()
    {
        return new Lever(0x6800d);
    }

    private int xFieldRef;
    private int yFieldRef;
    private int widthRef;
    private int heightRef;
    private int modeRef;
    private int marginRef;
}
