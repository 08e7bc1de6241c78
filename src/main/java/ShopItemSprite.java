/**
 * A text sprite drawn with the given image font, which also runs a path smoother. It is sized to
 * the width of "WW" and the font height, whatever the text.
 */
public final class ShopItemSprite extends Sprite {

    public short slotIndex;
    public short[] keyframes;
    public byte letter;
    public PathSmoother path;
    public SegmentTrack track;

    public ShopItemSprite(ImageResource image, ByteString text, short slotIndex) {
        super(3);
        this.slotIndex = slotIndex;
        CodeUtil.setImage(image, this);
        // The sprite is invalidated only when its state actually changes to 1.
        if(this.state != 1) {
            this.state = 1;
            CodeUtil.invalidate(this);
        }

        this.track = new SegmentTrack();
        this.path = new PathSmoother();
        CodeUtil.setOwnerState(this, this.path.easingType, this.path);
        // The palette becomes the lookup table before updateScroll runs.
        this.keyframes = CodeUtil.createBuffer((short)4);
        this.keyframes[5] = 1;
        this.path.table = this.keyframes;
        CodeUtil.updateScroll(1, this.path);
        // Only the first byte of the text is kept as letter.
        this.letter = text.bytes[0];
        // The width comes from "WW", so every item gets the same bounds.
        CodeUtil.setBounds((short)0, (short)0, (short)CodeUtil.measureText(CodeUtil.toByteString("WW"), image), 
                           (short)CodeUtil.heightOf(image), this);
        CodeUtil.setText(text, this);
    }

}
