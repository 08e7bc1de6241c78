public class CounterTile extends ActionScreen {

    public CounterTile(int sceneType) {
        super(sceneType);
        CodeUtil.setTaskField(sceneType, 0, 0, this);
    }

    public int getKind() {
        return 0x4;
    }

    public void setup(ContainerSprite panel, ByteString text) {
        textClip = (ClipSource) CodeUtil.createElement(34, 1114146, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
        CodeUtil.attach(panel, this);
        CodeUtil.attach(screenBounds, textClip);
        mode = 0;
        CodeUtil.setCursorText(text, getPanelWidth(), 1, textClip);
    }

    public final void layoutTitle() {
        // An empty title (a zero first byte) skips the title layout.
        byte firstByte = CodeUtil.getTileImage(titleSprite).bytes[0];
        if (firstByte == 0) {
            return;
        }
        super.layoutTitle();
    }

    public short getPanelY() {
        boolean inMiniGame = CodeUtil.getStoryState().link.state == 2;
        // While a mini-game runs (link state 2) the title sits at 107, otherwise at 458.
        return (short) (inMiniGame ? 107 : 458);
    }

    public final short getContentTop() {
        byte firstByte = CodeUtil.getTileImage(titleSprite).bytes[0];
        // The inherited top offset counts only when there is a title. The extra 5 always
        // applies.
        short base = firstByte == 0 ? 0 : super.getContentTop();
        return (short) (base + 5);
    }

    public final short getPadX() {
        return 0x5;
    }

    /**
     * Outside a running mini-game, this sends message 4 to the script instead of closing with
     * openState 3.
     */
    public void requestClose() {
        boolean inMiniGame = CodeUtil.getStoryState().link.state == 2;
        if (!inMiniGame) {
            CodeUtil.processState((byte) 4, 0xffffffff, CodeUtil.getStoryState());
            return;
        }
        startClosing();
        openState = 0x3;
    }

    public final void postResult() {
    }

    public int getItemCount() {
        return 0xe;
    }
}
