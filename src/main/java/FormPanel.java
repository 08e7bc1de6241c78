/**
 * Builds a dialog panel whose text and caption come from resource-table entries named in the
 * constructor, with a Lever as its content. build looks up both entries, sets up the dialog entry
 * with closeId, assigns each soft key its style and command, and then tells the content it has
 * loaded.
 */
public final class FormPanel extends BaseLayer2
{

    public FormPanel(int id, int textIndex, int captionIndex, int closeCommand, int leftLabel, int rightCommand, int rightLabel)
    {
        super(id, 0xd001a);
        textId = textIndex;
        captionId = captionIndex;
        closeId = closeCommand;
        rightId = rightCommand;
        leftStyle = leftLabel;
        rightStyle = rightLabel;
    }

    public final void build()
    {
        super.build();
        SpriteFrame frame = resources.table;
        ByteString text = (ByteString)CodeUtil.getResource(textId, frame);
        ByteString caption = (ByteString)CodeUtil.getResource(captionId, frame);
        CodeUtil.initDialogEntry(this, container, text, caption, closeId, (Lever)content);
        // The left key runs closeId, the same command given to the dialog entry.
        CodeUtil.setValue(leftStyle, closeId, leftKey);
        CodeUtil.setValue(rightStyle, rightId, rightKey);
        content.onLoaded();
    }

    public final BaseScene createContent()
    {
        return new Lever(0x6800d);
    }

    private int textId;
    private int captionId;
    private int closeId;
    private int rightId;
    private int leftStyle;
    private int rightStyle;
}
