public class CounterTile extends ActionScreen {

    public CounterTile(int sceneType) {
        super(sceneType);
        CodeUtil.setTaskField(sceneType, 0, 0, this);
    }

    public int getKind() {
        return 0x4;
    }

    public void setup(ContainerSprite panel, ByteString resource) {
        cursor2 = (ClipSource) CodeUtil.createElement(34, 1114146, 0, 0, ((GameScreen) CodeUtil.context.frame).sound);
        CodeUtil.attach(panel, this);
        CodeUtil.attach(screenBounds, cursor2);
        mode = 0;
        ClipSource anim = cursor2;
        CodeUtil.setCursorText(resource, getTitleX(), 1, anim);
    }

    public final void layoutTitle() {
        // An empty title (a zero first byte) skips the title layout.
        byte flags = CodeUtil.getTileImage(overlay2).bytes[0];
        if (flags == 0) {
            return;
        }
        super.layoutTitle();
    }

    public short getTitleY() {
        boolean isCustom = CodeUtil.getStoryState().link.state == 2;
        // While a mini-game runs (link state 2) the title sits at 107, otherwise at 458.
        return (short) (isCustom ? 107 : 458);
    }

    public final short isReady() {
        byte flags = CodeUtil.getTileImage(overlay2).bytes[0];
        // The inherited top offset counts only when there is a title. The extra 5 always
        // applies.
        short base = flags == 0 ? 0 : super.isReady();
        return (short) (base + 5);
    }

    public final short getPadX() {
        return 0x5;
    }

    /**
     * Outside a running mini-game, this sends message 4 to the script instead of closing with
     * state3 3.
     */
    public void close2() {
        boolean isCustom = CodeUtil.getStoryState().link.state == 2;
        if (!isCustom) {
            CodeUtil.processState((byte) 4, 0xffffffff, CodeUtil.getStoryState());
            return;
        }
        isDone();
        state3 = 0x3;
    }

    public final void stopSound() {
    }

    public int getItemCount() {
        return 0xe;
    }
}
