/**
 * Lays out a row held in model: two arrow sprites followed by four hidden cell sprites, placed
 * using frame values from the uiFrames resources and shifted by the slot of lastState, or of
 * selected when it is set. onLoaded rebuilds the row and may run again, reusing the first two
 * children. markDone releases the panel and scrollTrack and empties model. onTick compares
 * scrollTrack and cellTrack with thresholds chosen by mode and, once one passes, advances mode
 * through applyMode or setupPanel. The constructor starts lastState, selected, phase and mode at
 * -1.
 */
public final class LevelPanel extends TimedScene {
  public ContainerSprite model;
  public int lastState;
  public int selected;
  public boolean active;
  public int phase;
  public byte mode;
  public ActorGroup scrollTrack;
  public ActorGroup cellTrack;
  public short[][] frameData = new short[3][];

  public LevelPanel(int levelId) {
    super(levelId);
    this.model = new ContainerSprite();
    this.lastState = -1;
    this.selected = -1;
    this.phase = -1;
    this.mode = -1;
    CodeUtil.setTaskField(levelId, 0, 0, this);
    for (int i = 0; i < 3; i++) {
      frameData[i] = null;
    }
  }

  public final void onLoaded() {
    super.onLoaded();

    SpriteFrame frame = CodeUtil.uiFrames;
    ImageResource labelImg = (ImageResource) CodeUtil.getResource(24, frame);
    int borderIndex = phase == 2 ? 29 : 28;  // 根据 phase 选择高亮/普通边框精灵帧
    ImageResource labelCell = labelImg.sheet;
    // The border data, resource 29 in phase 2 and 28 otherwise, is written into the sheet of label
    // image 24.
    CodeUtil.writeSpriteData((byte[]) CodeUtil.getResource(borderIndex, frame), labelCell);
    this.frameData[0] = (short[]) CodeUtil.getResource(30, frame);
    this.frameData[1] = (short[]) CodeUtil.getResource(31, frame);
    this.frameData[2] = (short[]) CodeUtil.getResource(32, frame);
    Sprite leftArrow;
    Sprite rightArrow;
    // A non-empty model has its first two children reused as the arrows. An empty model gets two
    // new sprites on frames 0 and 1 of the label image.
    if (CodeUtil.countItems(this.model) != 0) {
      leftArrow = (Sprite) CodeUtil.getChildAt(0, this.model);
      rightArrow = (Sprite) CodeUtil.getChildAt(1, this.model);
      short itemCount = CodeUtil.countItems(this.model);
      for (int i = 2; i < itemCount; i++) {
        // Index 2 is removed on each pass because the later children shift into it, so only the
        // two arrows remain.
        CodeUtil.attach(null, CodeUtil.getChildAt(2, this.model));
      }
    } else {
      leftArrow = new Sprite(0);
      rightArrow = new Sprite(0);
      CodeUtil.setImage(labelImg, leftArrow);
      CodeUtil.setImage(labelImg, rightArrow);
      CodeUtil.setFrame(0, leftArrow);
      CodeUtil.setFrame(1, rightArrow);
      CodeUtil.attach(this.model, leftArrow);
      CodeUtil.attach(this.model, rightArrow);
    }
    this.clipToParent = true;
    ImageResource labelResource = CodeUtil.getPrimitiveType(this.lastState, this);
    short labelWidth = CodeUtil.frameValue(0, labelImg);
    // labelHeight holds the label frame's height and is compared with levelHeight below.
    short labelHeight = CodeUtil.frameHeight(0, labelImg);
    short labelExtent = labelImg.frames[3];
    short border0Height = labelResource.frames[4];
    short cellWidth = labelResource.frames[2];

    // 取两者中较高的作为行高
    short levelHeight = CodeUtil.frameHeight(0, labelResource);
    short levelTop = CodeUtil.getShortAt(0, labelResource);
    short levelExtent = labelResource.frames[3];
    short rowHeight = levelHeight;
    if (labelHeight > levelHeight)
      rowHeight = labelHeight;
    // 标签内偏移（基于精灵差异居中对齐）
    short labelOffset = 0;
    if (labelExtent < levelExtent)
      labelOffset = (short)((levelExtent - labelExtent) / 2 + levelTop);
    CodeUtil.setPosition(leftArrow.posX, labelOffset, leftArrow);
    short leftWidth = leftArrow.width;
    // Shift binds after addition, so this is 4 * (cellWidth + 2) + leftWidth + 2. For example,
    // cellWidth 10 and leftWidth 20 give 48 + 20 + 2 = 70.
    short rowWidth = (short)((cellWidth + 2 << 2) + leftWidth + 2);
    CodeUtil.setSize(width, rowHeight, this.model);
    CodeUtil.attach(this, this.model);
    int slot = CodeUtil.symmetricLevel(this.lastState);
    ImageResource slotImage = labelResource;
    // A selected value other than -1 replaces lastState for both the slot offset and the cell
    // image.
    if (this.selected != -1) {
      slot = CodeUtil.symmetricLevel(this.selected);
      slotImage = CodeUtil.getPrimitiveType(this.selected, this);
    }
    // modelX moves the row left by slot cells. For example, rowWidth 70, cellWidth 10, labelWidth
    // 8 and slot 1 give 70 - (12 + 8 + 2) = 48.
    short modelX = (short)(rowWidth - (slot * (cellWidth + 2) + labelWidth + 2));
    CodeUtil.setPosition(modelX, (short) 0, this.model);
    short rightWidth = (short)(width - leftWidth);
    CodeUtil.setPosition(leftWidth, leftArrow.posY, rightArrow);
    CodeUtil.setSize(rightWidth, leftArrow.height, rightArrow);
    rightArrow.flipX = true;
    short cellX = (short)(leftWidth + 2 - border0Height);
    // Four hidden cells are rebuilt on every onLoaded, spaced cellWidth + 2 apart. The reuse path
    // above removes the previous ones.
    for (int cell = 0; cell < 4; cell++) {
      Sprite sprite = new Sprite(0);
      CodeUtil.setImage(slotImage, sprite);
      CodeUtil.setFrame(1, sprite);
      CodeUtil.attach(this.model, sprite);
      CodeUtil.setPosition((short)(cellX + cell * (cellWidth + 2)), (short) 0, sprite);
      CodeUtil.setActive(false, sprite);
    }
  }

  public final void markDone() {
    CodeUtil.releasePanel(
        this.mode, this);
    CodeUtil.clearGroup(this.scrollTrack);
    this.scrollTrack = null;
    CodeUtil.detach(this);
    CodeUtil.detach(this);
    if (this.model != null) {
      short itemCount = CodeUtil.countItems(this.model);
      // Index 0 is removed on each pass because removal shifts the rest down, and the count is
      // read once before the loop.
      for (int i = 0; i < itemCount; i++)
        CodeUtil.attach(null, CodeUtil.getChildAt(0, this.model));
      CodeUtil.attach(null, this.model);
      this.model = null;
    }
    super.markDone();
  }

  public final void onTick(int time, int delta) {
    boolean leftReady = false;
    if (CodeUtil
      .isRunning(this.scrollTrack)) {
      // leftReady needs scrollTrack to be running with elapsed above CodeUtil.tableValue(mode), so
      // a track that is not running never counts as ready.
      int threshold = CodeUtil.tableValue(this.mode);
      leftReady = this.scrollTrack == null
        || (CodeUtil.isRunning(this.scrollTrack) && (this.scrollTrack.elapsed > threshold));
    }
    boolean rightReady = false;
    if (CodeUtil
      .isRunning(this.cellTrack)) {
      int threshold = CodeUtil.cellTrackDuration(this.mode);
      rightReady = (this.cellTrack == null
        || (CodeUtil.isRunning(this.cellTrack) && (this.cellTrack.elapsed > threshold)));
    }
    boolean updatePhase = false;
    boolean updatePanel = false;
    if (leftReady) {
      CodeUtil.clearGroup(this.scrollTrack);
      this.scrollTrack = null;
      CodeUtil.detach(this);
      if (this.mode == 0 || this.mode == 2) {
        updatePhase = true;
      } else if (this.mode == 4) {
        this.mode = 5;
        updatePhase = true;
      }
    }
    if (rightReady) {
      CodeUtil.releasePanel(this.mode, this);
      // leftReady is handled first, so a mode 4 that it has already turned into 5 does not match
      // mode 4 here.
      if (this.mode == 1 || this.mode == 3) {
        updatePanel = true;
      } else if (mode == 4) {
        // In mode 4, a finished cellTrack sets up the panel again when the symmetricLevel values
        // of selected and lastState differ. When they are equal, it moves to mode 5 just as a
        // finished scrollTrack does.
        int selectedSlot = CodeUtil.symmetricLevel(this.selected);
        if (CodeUtil.symmetricLevel(this.lastState) != selectedSlot) {
          updatePanel = true;
        } else {
          this.mode = 5;
          updatePhase = true;
        }
      }
    }
    // Both flags can be set in one tick. applyMode then runs before setupPanel, and the superclass
    // tick runs after both.
    if (updatePhase)
      CodeUtil.applyMode(this.mode, this);
    if (updatePanel)
      CodeUtil.setupPanel(this.mode, this);
    super.onTick(time, delta);
  }

  public final void paint(Camera camera) {
    super.paint(camera);
  }

  public final int getKind() {
    return 33;
  }
}
