public final class FormPanel extends BaseLayer2
{

    public FormPanel(int id, int textIndex, int captionIndex, int closeCommand, int leftLabel, int rightCommand, int rightLabel)
    {
        super(id, 0xd001a);
        xFieldRef = textIndex;
        yFieldRef = captionIndex;
        widthRef = closeCommand;
        heightRef = rightCommand;
        modeRef = leftLabel;
        marginRef = rightLabel;
    }

    public final void paintAll()
    {
        super.paintAll();
        SpriteFrame frame = resources.table;
        ByteString text = (ByteString)CodeUtil.getResource(xFieldRef, frame);
        ByteString caption = (ByteString)CodeUtil.getResource(yFieldRef, frame);
        // createContent returns a Lever, and this cast relies on it.
        CodeUtil.initDialogEntry(this, container, text, caption, widthRef, (Lever)content);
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
