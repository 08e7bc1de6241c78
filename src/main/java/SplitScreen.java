/**
 * Shows two pictures from loaded cells in a 360 by 640 layer. activate loads topCell and then
 * bottomCell, which is built from topCell. onLoaded places topCell's image centred horizontally 15
 * above the top, puts bottomCell's image full width and flipped directly under it, and then
 * activates the layer. isLoaded is true only once both cells have payloads, and markDone detaches
 * both panel sprites and releases cell links before the base cleanup.
 */
public final class SplitScreen extends BaseLayer
{

    public SplitScreen(int layerIndex, int id, int type)
    {
        super(layerIndex);
        cellKey = id;
        cellType = type;
        CodeUtil.setTaskField(layerIndex, id, type, this);
        clipToParent = true;
        CodeUtil.setSize((short)360, (short)640, this);
        // The layer stays inactive until onLoaded has attached both panels.
        CodeUtil.setActive(false, this);
    }

    public final void onLoaded()
    {
        super.onLoaded();
        if(topPanel == null)
            topPanel = new Sprite(2);
        // onLoaded needs topCell and bottomCell already built by activate, and reads them without
        // a null check.
        ImageResource topImage = topCell.image;
        CodeUtil.setSize(topImage.imageWidth, topImage.imageHeight, topPanel);
        CodeUtil.setImage(topImage, topPanel);
        CodeUtil.attach(this, topPanel);
        // With a layer 360 wide and an image 300 wide, x is (360 - 300) / 2 = 30, and y is fixed
        // at -15.
        CodeUtil.setPosition((short)((width - topImage.imageWidth) / 2), (short)-15, topPanel);
        if(bottomPanel == null)
            bottomPanel = new Sprite(2);
        ImageResource bottomImage = bottomCell.image;
        bottomPanel.flipX = true;
        // The width is fixed at 360, the layer width, whatever the image's own width; only the
        // height follows the image.
        CodeUtil.setSize((short)360, bottomImage.imageHeight, bottomPanel);
        CodeUtil.setImage(bottomImage, bottomPanel);
        CodeUtil.attach(this, bottomPanel);
        // The bottom panel starts where the top image ends: a top image 200 high placed at y -15
        // ends at 185, so the bottom panel sits at y 185.
        CodeUtil.setPosition((short)0, (short)(topImage.imageHeight - 15), bottomPanel);
        CodeUtil.setActive(true, this);
    }

    public final void activate()
    {
        super.activate();
        topCell = new Cell(cellKey, cellType, ((GameScreen)CodeUtil.context.frame).eventA);
        CodeUtil.processBlock(topCell);
        // The bottom picture is the left cell's data part (a raw image), so bottomCell is built
        // on topCell once it has loaded (its block, the dependency, is released by then).
        bottomCell = new Cell(topCell, ((GameScreen)CodeUtil.context.frame).eventA);
        CodeUtil.processBlock(bottomCell);
        CodeUtil.clearTables();
    }

    public final boolean isLoaded()
    {
        return topCell != null && CodeUtil.hasCellPayload(topCell) && bottomCell != null && CodeUtil.hasCellPayload(bottomCell);
    }

    public final void reset()
    {
        CodeUtil.releaseCellLinks(this);
        super.reset();
    }

    public final void markDone()
    {
        if(bottomPanel != null)
        {
            CodeUtil.attach((ContainerSprite)null, bottomPanel);
            CodeUtil.setImage(null, bottomPanel);
            // Each panel is detached and its image cleared before the reference is dropped, so the
            // next onLoaded creates a fresh sprite.
            bottomPanel = null;
        }
        if(topPanel != null)
        {
            CodeUtil.attach((ContainerSprite)null, topPanel);
            CodeUtil.setImage(null, topPanel);
            topPanel = null;
        }
        CodeUtil.releaseCellLinks(this);
        super.markDone();
    }

    public final int getKind()
    {
        return 32;
    }

    public final void close()
    {
        super.close();
    }

    private Sprite topPanel;
    private Sprite bottomPanel;
    public Cell topCell;
    public Cell bottomCell;
    private int cellKey;
    private int cellType;
}
