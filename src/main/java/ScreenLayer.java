public class ScreenLayer extends BaseStage
{

    public ScreenLayer(int i, int j)
    {
        super(i, j);
        flags |= 2;
    }

    public void onEnter()
    {
        super.onEnter();
    }

    public void onExit()
    {
        super.onExit();
    }

    /**
     * The back layer is drawn first, then the front layer, both over the base paint.
     */
    public void paintAll()
    {
        super.paintAll();
        CodeUtil.paintLayer(-1, -1, backLayer);
        CodeUtil.paintLayer(-1, -74, frontLayer);
    }

    public boolean isReady()
    {
        return super.isReady();
    }

    public void release()
    {
        super.release();
    }
}
