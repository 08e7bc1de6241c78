public final class ShopItemSprite extends Sprite {

    public short slotIndex;
    public short[] palette;
    public byte colorIndex;
    public PathSmoother lookup;
    public SegmentTrack cache;

    public ShopItemSprite(ImageResource image, ByteString text, short slotIndex) {
        super(3);
        this.slotIndex = slotIndex;
        CodeUtil.setImage(image, this);
        if(this.state != 1) {
            this.state = 1;
            CodeUtil.invalidate(this);
        }

        this.cache = new SegmentTrack();
        this.lookup = new PathSmoother();
        CodeUtil.setOwnerState(this, this.lookup.easingType, this.lookup);
        // The palette becomes the lookup table before updateScroll runs.
        this.palette = CodeUtil.createBuffer((short)4);
        this.palette[5] = 1;
        this.lookup.table = this.palette;
        CodeUtil.updateScroll(1, this.lookup);
        // Reads the first byte of the text, so the text must not be empty.
        this.colorIndex = text.bytes[0];
        // The width is the measured width of "WW" in the image, and the height is one sprite
        // height.
        CodeUtil.setBounds((short)0, (short)0, (short)CodeUtil.measureText(CodeUtil.toByteString("WW"), image), 
                           (short)CodeUtil.heightOf(image), this);
        CodeUtil.setText(text, this);
    }

}
