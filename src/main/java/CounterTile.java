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
        CodeUtil.attach(panel, (Drawable) this);
        CodeUtil.attach(screenBounds, (Drawable) cursor2);
        mode = 0;
        ClipSource anim = cursor2;
        CodeUtil.setCursorText(resource, getTitleX(), 1, anim);
    }

    public final void layoutTitle() {
        // A zero flag byte in the source skips the title layout.
        byte flags = CodeUtil.readByte(CodeUtil.sourceOf(sourceSlot).data);
        if (flags == 0) {
            return;
        }
        super.layoutTitle();
    }

    public short getTitleY() {
        boolean isCustom = CodeUtil.getRenderer().link.state == 2;
        // Game kind 2 places the title at 107, and every other kind at 458.
        return (short) (isCustom ? 107 : 458);
    }

    public final short isReady() {
        byte flags = CodeUtil.readByte(CodeUtil.sourceOf(sourceSlot).data);
        // The inherited top offset counts only when the flag byte is set. The extra 5 always
        // applies.
        short base = flags == 0 ? (short) 0 : super.isReady();
        return (short) (base + 5);
    }

    public final short getPadX() {
        return 0x5;
    }

    /**
     * Outside game kind 2, this sends message 4 to the session instead of closing with
     * state3 3.
     */
    public void close2() {
        boolean isCustom = CodeUtil.getRenderer().link.state == 2;
        if (!isCustom) {
            CodeUtil.processState((byte) 4, 0xffffffff, CodeUtil.getRenderer());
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
