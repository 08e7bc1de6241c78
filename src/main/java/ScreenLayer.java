public class ScreenLayer extends BaseStage
{

    public ScreenLayer(int id, int resourceId)
    {
        super(id, resourceId);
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
     * After the base paint the left soft key is cleared and the right one sends -74.
     */
    public void build()
    {
        super.build();
        CodeUtil.setValue(-1, -1, leftKey);
        CodeUtil.setValue(-1, -74, rightKey);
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
