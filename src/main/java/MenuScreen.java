/**
 * A stage layer for screen id 2 whose build hides the container at resource 1 of its table.
 */
public final class MenuScreen extends ScreenLayer
{

    public MenuScreen()
    {
        super(2, 622611);
    }

    public final void build()
    {
        super.build();
        CodeUtil.setActive(false, (ContainerSprite) CodeUtil.getResource(1, resources.table));
    }

    public final void release()
    {
        super.release();
    }
}
