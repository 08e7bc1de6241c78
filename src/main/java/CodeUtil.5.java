import java.util.Vector;

public final class CodeUtil {
  public int first;
  public int second;
  public Node firstNode;
  public Node secondNode;

  public static void advanceScroll(int delta, short selectionId, Pawn pawn) {
    prepare(pawn);
    short s = pawn.target.posX;
    int range = pawn.chain.width - pawn.target.width;
    int i = range / pawn.menu.steps;
    // idleTimer stays between 0 and menu.steps. Below 0 it is clamped and the left panel takes
    // over. Reaching menu.steps wraps it to 0 and commits selectionId.
    pawn.idleTimer += delta;
    if (pawn.idleTimer < 0) {
      delta -= -pawn.idleTimer * i;
      pawn.idleTimer = 0;
      activate(pawn.leftPanel);
      pawn.selected = 1;
    } else if (pawn.idleTimer >= pawn.menu.steps) {
      pawn.idleTimer = 0;
      pawn.active = true;
      GameCore.reset(pawn.leftPanel);
      GameCore.reset(pawn.rightPanel);
      context().screen.stage.select(selectionId);
      pawn.selected = 2;
    } else if (delta > 0) {
      Pawn panel = pawn.rightPanel;
      if (GameCore.isActive((InputHandler)panel.animation))
        panel.animation.frame = 0; 
      GameCore.resetMotion(panel.animation);
      // Screen coordinates are read before the panel is moved to the stage layer, so setPosition
      // keeps it where it was on screen.
      short s1 = screenX((Drawable)panel);
      short s2 = GameCore.screenY((Drawable)panel);
      panel.chain = panel.parent;
      GameCore.addToLayer(context().screen.stage.layer, (Drawable)panel);
      setPosition(s1, s2, panel);
      int[] point = new int[2];
      point[0] = panel.posX;
      point[1] = panel.posY;
      GameCore.setKeyframe(0, 0, point, panel.keyframes);
      // The right panel hops: y goes 30 up, then 15 more, back 15, then home, and the last key
      // holds until 400.
      point[1] = point[1] - 30;
      GameCore.setKeyframe(1, 80, point, panel.keyframes);
      point[1] = point[1] - 15;
      GameCore.setKeyframe(2, 160, point, panel.keyframes);
      point[1] = point[1] + 15;
      GameCore.setKeyframe(3, 240, point, panel.keyframes);
      point[1] = panel.posY;
      GameCore.setKeyframe(4, 320, point, panel.keyframes);
      GameCore.setKeyframe(5, 400, point, panel.keyframes);
      playKeyframes(panel.curve, 400, panel.animation);
      startMotion(panel.animation);
      enableInput((InputHandler)panel);
      pawn.selected = 2;
    } else {
      activate(pawn.leftPanel);
      pawn.selected = 1;
    } 
    // fixed-point pixel offset for the step delta
    int j = -(-(int) (((long) (int) ((long) ((int) (((long) (delta * 100 << 2) << 2) / (pawn.menu.steps << 2)) >> 2
        << 2) * (range << 2) >> 2) << 2) / 400L) >> 2 << 2) >> 2;
    // The j offset above works out to about delta * range / menu.steps pixels, rounded through
    // multiples of 4. For example, delta 1, steps 4 and range 200 give 50, and steps 3 give 66. It
    // is computed after the branches, so it includes the change made to delta when idleTimer went
    // below 0.
    if (pawn.selected == 2) {
      applyImage(pawn.spriteA, pawn.target);
    } else if (pawn.selected == 1) {
      applyImage(pawn.spriteB, pawn.target);
    } 
    short s3 = pawn.target.posX;
    // k follows the selected side, not the sign of j.
    int k = (pawn.selected == 1) ? -1 : 1;
    int m = s3 + j;
    int n = pawn.chain.width - pawn.target.width;
    if (m < 0) {
      m = 0;
    } else if (m > n) {
      m = n;
    } 
    int i1 = s3 - m;
    if (i1 < 0)
      i1 = -i1; 
    int[] point1 = new int[2];
    point1[0] = s3;
    point1[1] = 0;
    GameCore.setKeyframe(0, 0, point1, pawn.keyframes);
    // Each key halves the distance still left toward m, in direction k. Going from 100 to 150 with
    // k 1 gives keys 100, 125, 137 and 150.
    int i2 = s3 + i1 * k / 2;
    point1[0] = i2;
    i1 = i2 - m;
    if (i1 < 0)
      i1 = -i1; 
    GameCore.setKeyframe(1, 250, point1, pawn.keyframes);
    point1[0] = i2 + i1 * k / 2;
    GameCore.setKeyframe(2, 500, point1, pawn.keyframes);
    point1[0] = m;
    GameCore.setKeyframe(3, 750, point1, pawn.keyframes);
    // A second key at the same time 750 sends a strip that reached the limit n back to 0.
    if (point1[0] >= n)
      point1[0] = 0; 
    GameCore.setKeyframe(4, 750, point1, pawn.keyframes);
    playKeyframes(pawn.curve, 750, pawn.animation);
    startMotion(pawn.animation);
    // limit keeps the x read just after prepare, before this step's animation.
    pawn.limit = s;
    enableInput((InputHandler)pawn);
  }
  
  public static void loadProducts(LookupTable table) {
    // implMode is 0 for no property or an unknown value, 1 for "static", 2 for "wap" and 3 for
    // "wapstatic". The match ignores case.
    String str1 = decodeKey(decodeKey("MG_Impl"));
    if ((str1 = appProperty(str1)) == null) {
      table.implMode = 0;
      return;
    } 
    if ((str1 = str1.toLowerCase()).equals("static")) {
      table.implMode = 1;
    } else if (str1.equals("wapstatic")) {
      table.implMode = 3;
    } else if (str1.equals("wap")) {
      table.implMode = 2;
    } else {
      table.implMode = 0;
      return;
    } 
    str1 = decodeKey(decodeKey("MG_PRODUCTS"));
    // A missing or empty product list sets the mode to 0 even when the mode value was recognised.
    if ((str1 = appProperty(str1)) == null || str1.length() == 0) {
      table.implMode = 0;
      return;
    } 
    // first pass: count the usable entries of the comma separated list
    int i = 0;
    int k = -1;
    do {
      String str;
      int j = str1.indexOf(',', k + 1);
      str = (j == -1) ? str1.substring(k + 1) : str1.substring(k + 1, j);
      k = j;
      // A panel token is MGPANEL plus exactly one digit. The digit (char minus 48) indexes panels,
      // panelItems and panelValues.
      if (str.startsWith("MGPANEL") && str.length() == "MGPANEL".length() + 1 && str.charAt(str.length() - 1) >= '0' && str.charAt(str.length() - 1) <= '9') {
        String str3 = decodeKey(decodeKey("MG_MGPANEL" + (str.charAt(str.length() - 1) - 48)));
        if ((str3 = appProperty(str3)) != null) {
          int m = str.charAt(str.length() - 1) - 48;
          if (m < table.panels.length) {
            boolean bool = false;
            int i2 = -1;
            int i3;
            do {
              String str5;
              i3 = str3.indexOf(',', i2 + 1);
              str5 = (i3 == -1) ? str3.substring(i2 + 1) : str3.substring(i2 + 1, i3);
              i2 = i3;
              for (int b1 = 0; b1 < table.panelItems[m].length; b1++) {
                if (table.panelItems[m][b1].equals(str5))
                  bool = true; 
              } 
              // A panel counts once as soon as any listed item matches. These are the same
              // conditions the second pass uses to keep it, and the count sizes entries.
              if (bool) {
                i++;
                break;
              } 
            } while (i3 != -1);
          } 
        } 
      } else {
        boolean bool = false;
        for (int b = 0; b < (table.productIds).length; b++) {
          if (table.productIds[b].equals(str)) {
            bool = true;
            break;
          } 
        } 
        if (bool)
          i++; 
      } 
    } while (k != -1);
    // With no usable entries the mode drops to 0, but the arrays are still allocated with length
    // 0.
    if (i == 0)
      table.implMode = 0; 
    table.entries = new int[i];
    table.buyUris = new String[i];
    table.catalogUris = new String[i];
    // second pass: fill the entries, skipping tokens that did not match
    k = -1;
    int i1 = 0;
    Vector<String> vector1 = new Vector<String>();
    Vector<Short> vector2 = new Vector<Short>();
    int j;
    // j only advances for kept tokens. Each rejected token undoes its step with j--, so the loop
    // stops once the counted entries are filled.
    for (j = 0; j < (table.entries).length; j++) {
      String str;
      int m = str1.indexOf(',', k + 1);
      str = (m == -1) ? str1.substring(k + 1) : str1.substring(k + 1, m);
      k = m;
      if (str.startsWith("MGPANEL") && str.length() == "MGPANEL".length() + 1 && str.charAt(str.length() - 1) >= '0' && str.charAt(str.length() - 1) <= '9') {
        String str3 = decodeKey(decodeKey("MG_MGPANEL" + (str.charAt(str.length() - 1) - 48)));
        int n = str.charAt(str.length() - 1) - 48;
        if ((str3 = appProperty(str3)) != null && n < table.panels.length) {
          vector1.setSize(0);
          vector2.setSize(0);
          int i2 = -1;
          int i3;
          do {
            String str5;
            i3 = str3.indexOf(',', i2 + 1);
            str5 = (i3 == -1) ? str3.substring(i2 + 1) : str3.substring(i2 + 1, i3);
            i2 = i3;
            for (int b1 = 0; b1 < table.panelItems[n].length; b1++) {
              // Matched items are kept in listing order, each only once.
              if (table.panelItems[n][b1].equals(str5) && !vector1.contains(str5)) {
                vector1.addElement(str5);
                vector2.addElement(new Short(table.panelValues[n][b1]));
              } 
            } 
          } while (i3 != -1);
          if (vector1.size() != 0) {
            // Panel entries hold the panel index with the sign bit set, so they are negative.
            // Product entries hold an index into productIds.
            table.entries[j] = n | 0x80000000;
            int size = vector1.size();
            // panelItems[n] is replaced by the filtered list, so a repeated MGPANELn token is
            // matched against the reduced list.
            table.panelItems[n] = new String[size];
            table.panelValues[n] = new short[size];
            for (int b1 = 0; b1 < size; b1++) {
              table.panelItems[n][b1] = vector1.elementAt(b1).toString();
              table.panelValues[n][b1] = ((Short)vector2.elementAt(b1)).shortValue();
            } 
            // i1 ends as the largest item count of any kept panel, and it sizes the slot arrays.
            if (i1 < size)
              i1 = size; 
          } else {
            j--;
          } 
        } else {
          j--;
        } 
      } else {
        // -2 marks an unmatched token until the search below stores an index.
        table.entries[j] = -2;
        table.buyUris[j] = null;
        table.catalogUris[j] = null;
        for (int b1 = 0; b1 < (table.productIds).length; b1++) {
          if (table.productIds[b1].equals(str)) {
            table.entries[j] = b1;
            table.buyUris[j] = appProperty(decodeKey(decodeKey("MG_BUYURI_" + str)));
            table.catalogUris[j] = appProperty(decodeKey(decodeKey("MG_CATURI_" + str)));
            if (table.buyUris[j] != null)
              table.buyUris[j] = table.buyUris[j].trim(); 
            if (table.catalogUris[j] != null)
              table.catalogUris[j] = table.catalogUris[j].trim(); 
            break;
          } 
        } 
        if (table.entries[j] == -2)
          j--; 
      } 
    } 
    table.slotStrings = new PackedString[i1];
    table.slotLabels = new String[i1];
    table.slotDetails = new String[i1];
  }
  
  public static short layoutRows(boolean stretchIndent, short indent, int mode, ClipSource source) {
    source.mode = mode;
    ImageResource font = fontOf(source);
    short rowHeight = (short)lineHeight(font);
    short y = 0;
    short s5 = (short)(source.boxWidth - 50);
    for (int j = 0; j < source.rowCount; j++) {
      short s4;
      // Each side has a 25 pixel margin, leaving boxWidth - 50 for text. On the first indentCount
      // rows the indent replaces the left margin when stretchIndent is set, and the right margin
      // otherwise.
      if (j < source.indentCount && indent != 0) {
        if (stretchIndent) {
          s4 = indent;
        } else {
          s4 = 25;
        } 
      } else {
        s4 = 25;
      } 
      short s6;
      if (j < source.indentCount && indent != 0) {
        if (stretchIndent) {
          s6 = (short)(source.boxWidth - 25 - s5);
        } else {
          s6 = indent;
        } 
      } else {
        s6 = (short)(source.boxWidth - s5 - s4);
      } 
      short s7 = s6;
      ImageResource[] images = new ImageResource[2];
      images[0] = font;
      images[1] = font;
      GameCore.setImages(images, (short)2, source.rowSprites[j]);
      Sprite sprite = source.rowSprites[j];
      int flag = (source.mode == 0) ? 1 : 0;
      // The sprite is invalidated only when its mode actually changes.
      if (sprite.mode != flag) {
        sprite.mode = (byte)flag;
        GameCore.invalidate((Drawable)sprite);
      } 
      GameCore.setText(new ByteString(""), source.rowSprites[j]);
      GameCore.setWrapped(false, source.rowSprites[j]);
      setPosition(s4, y, source.rowSprites[j]);
      setSize((short)(source.boxWidth - s4 - s7), rowHeight, source.rowSprites[j]);
      y = (short)(y + rowHeight);
    } 
    short firstWidth = source.rowSprites[0].width;
    ByteString marker = new ByteString('\0');
    copyInto(new ByteString("<"), marker);
    append(new ByteString("1").data, marker);
    append(new ByteString(">").data, marker);
    font = fontOf(source);
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    boolean bool1 = false;
    s5 = (short)(source.boxWidth - 50);
    // break the text into lines at spaces and hyphens
    while (!bool1) {
      int j1 = n;
      // On every page, the first indentCount rows wrap at the width of row 0 and the rest at
      // boxWidth - 50.
      short s = (i1 % source.rowCount < source.indentCount) ? firstWidth : s5;
      int i3 = 0;
      int wordCount = 0;
      while (i3 <= s && !bool1) {
        int i5 = GameCore.indexOf(new ByteString(" "), k, source.text);
        int i6 = GameCore.indexOf(new ByteString("-"), k, source.text);
        bool1 = (i5 == -1);
        m = k;
        ByteString byteString4 = new ByteString('\0');
        copyInto(substring(n, bool1 ? -1 : (i5 - n), source.text), byteString4);
        // The tags "<1>" and "</>" are removed before measuring, so they add no width.
        replaceAll(marker, new ByteString(""), byteString4);
        replaceAll(new ByteString("</>"), new ByteString(""), byteString4);
        i3 = textWidth(byteString4, font);
        int step = 1;
        // A hyphen before the next space ends the candidate just after the hyphen. Step 0 makes
        // the next scan start right after it, so the hyphen stays on the line.
        if (i6 < i5 && i6 != -1) {
          int hyphenEnd = i6 + 1;
          ByteString byteString6 = new ByteString('\0');
          copyInto(substring(n, bool1 ? -1 : (hyphenEnd - n + 1), source.text), byteString6);
          replaceAll(marker, new ByteString(""), byteString6);
          replaceAll(new ByteString("</>"), new ByteString(""), byteString6);
          i3 = textWidth(byteString6, font);
          i5 = hyphenEnd;
          step = 0;
        } 
        wordCount++;
        if (i3 > s) {
          if (wordCount == 1) {
            // a single word wider than the row is cut by characters
            int width = 0;
            int start = n;
            int len;
            for (len = 0; width < s && start + len < length(source.text.data); len++, width = textWidth(substring(start, len, source.text), font)) {}
            // The cut keeps one character fewer than the first length that reaches the row width.
            m = start + (len - 1);
            step = 0;
          } 
          n = m;
          if (m < length(source.text.data)) {
            bool1 = false;
            i5 = k;
          } 
        } 
        k = i5 + step;
      } 
      ByteString line = new ByteString(substring(j1, bool1 ? -1 : (m - j1), source.text));
      copyInto(GameCore.trim(new ByteString(line)), source.lines[i1++]);
    } 
    // lines holds rowCount * 5 entries, and every slot past the last line is emptied.
    for (int i = i1; i < source.rowCount * 5; i++) {
      ByteString byteString = source.lines[i];
      copyInto(new ByteString(""), byteString);
    } 
    // Each page holds rowCount lines, so 7 lines in rows of 3 give lastPage 2.
    source.lastPage = (i1 - 1) / source.rowCount;
    short s8 = 0;
    for (int i2 = 0; i2 < source.rowCount; i2++) {
      // Only first-page rows that hold text are shown and counted in the returned height.
      if (length((source.lines[i2]).data) == 0) {
        setVisible(false, (Drawable)source.rowSprites[i2]);
        continue;
      } 
      setVisible(true, (Drawable)source.rowSprites[i2]);
      s8 = (short)(s8 + rowHeight);
    } 
    short s9 = s8;
    short s10 = (short)(source.rowCount * rowHeight);
    if (s8 > s10)
      s9 = s10; 
    setSize(source.boxWidth, s9, source);
    return s9;
  }
  
  public static void layoutPanel(ButtonPanel panel, int selection) {
    ContainerSprite content = (ContainerSprite)childAt(0, (ContainerSprite)panel);
    ContainerSprite scrollBar = (ContainerSprite)childAt(1, (ContainerSprite)panel);
    ButtonPanel firstButton = (ButtonPanel)childAt(0, scrollBar);
    ButtonPanel secondButton = (ButtonPanel)childAt(1, scrollBar);
    setActive(false, scrollBar);
    setSize((short)0, (short)0, scrollBar);
    short s2 = panel.width;
    short s3 = panel.height;
    int visible = s3;
    short s4 = scrollBar.height;
    panel.secondButton = secondButton;
    panel.firstButton = firstButton;
    panel.contentBox = content;
    int count = panel.itemCount;
    int total = 0;
    for (int b2 = 0; b2 < count; b2++)
      total += panel.items[b2].height; 
    // items[0] sets the row height, so at least one item is required.
    short s8 = panel.items[0].height;
    int full = count * s8;
    // Only when the items overflow is the scroll bar's height reserved and the bar moved to the
    // bottom.
    if (total > visible) {
      visible -= s4;
      // rows of equal height: cut the view to whole rows
      if (total == full) {
        // The visible height becomes a whole number of rows, so 100 with rows of 30 gives 90.
        int whole = s8 * (visible / s8);
        if (visible - whole >= s8) {
          visible = whole + s8;
        } else {
          visible = whole;
        } 
      } 
      setPosition(scrollBar.posX, (short)(s3 - s4), scrollBar);
    } 
    setPosition((short)0, (short)0, content);
    setSize(s2, (short)visible, content);
    int itemY = 0;
    for (int b3 = 0; b3 < count; b3++) {
      Drawable item = panel.items[b3];
      setPosition(item.posX, (short)itemY, item);
      GameCore.addChild(content, item);
      itemY += item.height;
    } 
    GameCore.updateLayout(panel);
    int rows = panel.itemCount;
    int rowY = 0;
    for (int b3 = 0; b3 < rows; b3++) {
      ButtonPanel row = rowAt(b3, panel);
      short x;
      if (row.groupId == 1) {
        // Group 1 rows alternate in x: 22 on even indices, 36 on odd ones.
        if (b3 % 2 != 0) {
          x = 36;
        } else {
          x = 22;
        } 
      } else {
        x = row.posX;
      } 
      setPosition(x, (short)rowY, row);
      rowY += row.height;
      if (row.groupId == 1) {
        applyLabel(row, labelOf((Sprite)childAt(0, (ContainerSprite)row)), row.scrollStep);
        applyGroup(row.groupId, row);
      } 
    } 
    GameCore.updateLayout(panel);
    GameCore.setSelection(selection, false, panel);
  }
  
  public static short layoutItem(ButtonPanel panel, short x, short y, short maxWidth, int align, int state) {
    short s1 = 0;
    boolean hasIcon = (panel.groupId == 5);
    Drawable icon = null;
    if (hasIcon) {
      icon = (Sprite)childAt(3, (ContainerSprite)panel);
      s1 = (short)(icon.width + 2);
    } 
    ContainerSprite normal = (ContainerSprite)childAt(0, (ContainerSprite)panel);
    setActive(state == 0, normal);
    ContainerSprite pressed = (ContainerSprite)childAt(1, (ContainerSprite)panel);
    setActive(state == 1, pressed);
    ButtonPanel labelBox = (ButtonPanel)childAt(2, (ContainerSprite)panel);
    Sprite sprite = (Sprite)childAt(0, (ContainerSprite)labelBox);
    ImageResource imageResource1 = fontAt(0);
    ImageResource imageResource2 = fontAt(1);
    ImageResource imageResource3 = (state == 1) ? imageResource2 : imageResource1;
    // The width is the wider of the label in both fonts, so the button keeps its size when the
    // state switches.
    int i = textWidth(labelOf(sprite), imageResource1);
    int j = textWidth(labelOf(sprite), imageResource2);
    if (i > j)
      j = i; 
    short labelWidth = (short)j;
    short boxWidth = labelWidth;
    if (align == 2)
      boxWidth = (short)(maxWidth - 46); 
    // maxWidth must fit 46 pixels of horizontal padding plus the icon share (icon width + 2).
    if (boxWidth > maxWidth - 46 - s1)
      boxWidth = (short)(maxWidth - 46 - s1); 
    setSize(labelWidth, (short)(lineHeight(imageResource3) - descent(imageResource3)), sprite);
    setSize(boxWidth, sprite.height, labelBox);
    setFont(imageResource3, sprite);
    setSize((short)(boxWidth + 46 + s1), (short)(12 + sprite.height), panel);
    setSize(panel.width, panel.height, normal);
    setSize(panel.width, panel.height, pressed);
    setPosition((short)0, (short)0, sprite);
    short labelX = (short)(s1 + (normal.width - (boxWidth + s1)) / 2);
    setPosition(labelX, (short)((normal.height - sprite.height) / 2), labelBox);
    if (hasIcon)
      setPosition((short)(labelX - s1), (short)((normal.height - icon.height) / 2), icon); 
    if (align == 0) {
      setPosition((short)(x + (maxWidth - panel.width) / 2), y, panel);
    } else {
      setPosition(x, y, panel);
    } 
    setSize(panel.width, (short)(panel.height + 5), panel);
    // bottom includes the 5 extra pixels added just above as spacing.
    short bottom = (short)(y + panel.height);
    // Backgrounds and marquee are set up only the first time, while the containers have no
    // children.
    if (childCount(normal) == 0) {
      setBackground(normal, frameImage(0), (short)0, (short)0, normal.width, normal.height);
      startMarquee(sprite, 50, 0, labelBox);
    } 
    if (childCount(pressed) == 0) {
      setBackground(pressed, frameImage(1), (short)0, (short)0, pressed.width, pressed.height);
      startMarquee(sprite, 50, 0, labelBox);
    } 
    setVisible(true, (Drawable)panel);
    return bottom;
  }
  
  public static boolean handleTouch(Drawable target, int event, int position, Tween tween) {
    if (tween.animator != null) {
      int b;
      int b1;
      ProgressAnimator animator = tween.animator;
      // the position packs x in bits 18..31 and y in bits 4..17
      short touchX = (short)(position >> 18 & 0x3FFF);
      short touchY = (short)(position >> 4 & 0x3FFF);
      if (event == -117) {
        if (GameCore.isRunning(animator.timer)) {
          cancel(animator.timer);
          stopScroll(animator);
        } 
        if (animator.dragEnabled) {
          setTracking(false, animator);
          Drawable hit = GameCore.gameHolder.gfx.hitTest(touchX, touchY);
          // dragState is 1 over a button with flag 2, 2 on the list and 0 elsewhere. 3 and 4 mark
          // scrolling by direction.
          if (hit instanceof ButtonPanel && hasFlag(((ButtonPanel)hit).flags, (short)2)) {
            b = 1;
          } else if (target == animator.list) {
            b = 2;
          } else {
            b = 0;
          } 
          animator.dragState = b;
          setTracking(true, animator);
          if (!GameCore.isScrolling(animator)) {
            forwardEvent(event, position, animator);
          } else if (animator.dragState == 1) {
            animator.dragState = 2;
          } 
        } else {
          animator.dragState = (target == animator.list) ? 2 : 0;
        } 
        animator.lastY = touchY;
      } else if (animator.dragState != 0 && (event == -115 || event == -116)) {
        // Dragging scrolls only when the list has items and its content exceeds the view height
        // minus threshold.
        if (animator.list.itemCount > 0 && contentHeight(animator.list) > viewHeight(animator.list) - animator.threshold) {
          int m = touchY - animator.lastY;
          // A press on a button turns into a drag only after more than 3 pixels. lastY stays put
          // until then, so small moves add up.
          if (animator.dragState == 1 && ((m < 0) ? -m : m) > 3) {
            animator.dragState = 2;
            animator.lastY = touchY;
          } else if (animator.dragState >= 2 && ((m < 0) ? -m : m) > 0) {
            boolean bool = (isAtEdge(animator.list) || isBeyondLimit(animator.list, animator.threshold)) ? true : false;
            if (bool) {
              // at the edge the list follows at half speed, odd steps are carried over
              if (m % 2 != 0) {
                b1 = (m > 0) ? 1 : -1;
                if (animator.carry == 0) {
                  animator.carry = b1;
                } else {
                  m += b1 + animator.carry;
                  animator.carry = 0;
                } 
              } 
              m /= 2;
            } 
            animator.list.scrollStep = (short)((m < 0) ? -m : m);
            GameCore.scrollBy(animator.list, (short)-m);
            animator.dragState = (m < 0) ? 4 : 3;
            if (animator.dragEnabled)
              updateScrollBar(animator); 
            animator.lastY = touchY;
          } 
        } 
        // While the list scrolls (state 3 or 4), the move is not forwarded.
        if (animator.dragEnabled) {
          if (animator.dragState != 4 && animator.dragState != 3)
            forwardEvent(event, position, animator); 
        } 
      } else if (event == -118 && animator.dragEnabled) {
        forwardEvent(event, position, animator);
        if (animator.focused != null && (animator.focused instanceof ButtonPanel) && hasFlag(((ButtonPanel)animator.focused).flags, (short)2) && ((ButtonPanel)animator.focused).groupId == 0) {
          updateScrollBar(animator);
        } else {
          animator.focused = null;
        } 
      }
    } 
    // The result is always false, whatever was handled.
    return false;
  }
}
