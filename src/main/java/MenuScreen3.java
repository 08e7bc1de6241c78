public final class MenuScreen3 extends DialogScreen3
{

    public MenuScreen3(int k)
    {
        super(k);
        CodeUtil.registerLayer(k, 0, 0, this);
    }

    public final int getKind()
    {
        return 27;
    }

    public final void onHide()
    {
        Renderer renderer = CodeUtil.getRenderer();
        // State 3 is processed before the base hide runs.
        CodeUtil.processState((byte)3, layerIndex, renderer);
        super.onHide();
        // Sprite 23 is hidden here and shown again in onShow.
        CodeUtil.hideSprite(CodeUtil.getSpriteArray()[23]);
    }

    public final void onShow()
    {
        super.onShow();
        CodeUtil.showSprite(CodeUtil.getSpriteArray()[23]);
    }
}
