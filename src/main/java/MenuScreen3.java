public final class MenuScreen3 extends DialogScreen3
{

    public MenuScreen3(int id)
    {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind()
    {
        return 27;
    }

    public final void close()
    {
        ObjectState story = CodeUtil.getStoryState();
        // The chosen item (its index, as the choice list hands back) goes to the waiting script
        // before the base hide runs.
        CodeUtil.processState((byte)3, lastSelection, story);
        super.close();
        // Sprite 23 is hidden here and shown again in layoutContent.
        CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
    }

    public final void layoutContent()
    {
        super.layoutContent();
        CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
    }
}
