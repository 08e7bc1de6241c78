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
        modeRef = -1;
    }

    public final void paintAll()
    {
        super.paintAll();
        SpriteFrame frame = source.texture;
        ByteString ldi = (ByteString)CodeUtil.getItem(xFieldRef, frame);
        ByteString ldi1 = (ByteString)CodeUtil.getItem(yFieldRef, frame);
        // createContent returns a Lever, and this cast relies on it.
        CodeUtil.setupForm(this, container, ldi, ldi1, widthRef, (Lever)content);
        CodeUtil.setValue(modeRef, widthRef, cellA);
        CodeUtil.setValue(marginRef, heightRef, cellB);
        // Content is laid out only after the form and both cells are set.
        content.layout();
    }

    public final ContentLayer createContent()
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
