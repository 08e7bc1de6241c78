public final class MenuScreen extends GameContainer
{

    public MenuScreen()
    {
        super(2, 622611);
    }

    public final void paintAll()
    {
        super.paintAll();
        // Re-hidden after every base paint, so it stays hidden.
        CodeUtil.setActive(false, (ContainerSprite) CodeUtil.findChild(1, caption.bytes));
    }

    public final void release()
    {
        super.release();
    }
}
