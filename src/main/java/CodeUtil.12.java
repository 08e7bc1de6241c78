import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class CodeUtil {
   public int offsetX;
   public int offsetY;
   public TableState first;
   public TableState secondaryBuffer;

   public static void applyLayout(ContainerSprite sprite, Sprite image, ContainerSprite parent, boolean setChild) {
      short[] range = GameCore.gfx.coords;
      GameCore.collectBounds(range, sprite);
      GameCore.collectBounds(range, (Drawable)image);
      if(setChild) {
         GameCore.attachSprite(sprite, image);
      } else {
         GameCore.attachSprite((ContainerSprite)null, (Drawable)image);
      }

      short imageHeight = (short)(range[3] - parent.height);
      CodeUtil.setPosition((short)0, imageHeight, parent);
      CodeUtil.setSize(range[2], parent.height, parent);
      if(sprite.firstChild != sprite.lastChild) {
         CodeUtil.linkChildren(parent, sprite);
         GameCore.relink((Drawable)parent, sprite);
      }

      Drawable arrow = CodeUtil.getChildAt(1, parent);
      CodeUtil.setPosition((short)(parent.width - arrow.width), arrow.posY, arrow);
      arrow = CodeUtil.getChildAt(3, parent);
      CodeUtil.setPosition((short)(parent.width - arrow.width), arrow.posY, arrow);
   }

   public static void refreshChoice(MenuScreen2 screen) {
      ConfigState rules = GameCore.getInstanceStateLock();
      ConfigState choices = screen.config;
      ByteString choice = choices.items[choices.index * 3 + screen.column];
      boolean hasChoice = choice != null;
      rules.choiceAvailable = hasChoice;
      if(hasChoice) {
         ByteString url = CodeUtil.encodeQuery(choice);
         CodeUtil.writeQuery(url, rules.urlBuffer);
      }

      boolean requestPending = rules.index != 0;
      boolean op = requestPending && CodeUtil.isResponseReady(rules);
      int cmd = 0;
      if(op) {
         boolean loaded = rules.choiceAvailable;
         if(rules.mode == 2) {
            loaded = false;
         }

         if(loaded) {
            cmd = -39;
         }
      }

      rules.choiceAvailable = false;
      if(cmd != 0) {
         ByteString url = new ByteString(CodeUtil.readValueString(0x100020, 4));
         CodeUtil.pushOpcode(url, cmd, screen);
      }

   }

   public static ByteString encodeQuery(ByteString data) {
      ConfigState rules = GameCore.getInstanceStateLock();
      ByteString querySep = new ByteString(CodeUtil.toBytes("&"));
      ByteString equal = new ByteString(CodeUtil.toBytes("="));
      if(GameCore.indexOfByte((byte)63, 0, data) < 0) {
         ByteString string = CodeUtil.toBytes("?");
         CodeUtil.appendBytes(string.bytes, data);
      } else {
         CodeUtil.appendBytes(querySep.bytes, data);
      }

      CodeUtil.appendBytes(CodeUtil.toBytes("ctx").bytes, data);
      CodeUtil.appendBytes(equal.bytes, data);
      CodeUtil.appendBytes(rules.context.bytes, data);
      CodeUtil.appendBytes(querySep.bytes, data);
      int langIndex = GameCore.findLanguage();
      CodeUtil.appendBytes(CodeUtil.toBytes("lng").bytes, data);
      CodeUtil.appendBytes(equal.bytes, data);
      CodeUtil.appendBytes(CodeUtil.toBytes(GameCore.names[langIndex]).bytes, data);
      return data;
   }

   public static void updateScrollEdges(ButtonPanel sprite) {
      if(sprite.nextArrow != null) {
         boolean autoHide = (sprite.flags & 2) != 0;
         if(!autoHide) {
            int scroll = sprite.scrollIndex;
            int last = sprite.count - 1;
            int firstEdge = -1;
            int lastEdge = -1;

            for(int i = 0; i < sprite.count; ++i) {
               if(firstEdge == -1 && ((ButtonPanel)sprite.children[i]).highlighted) {
                  firstEdge = i;
               }

               if(lastEdge == -1 && ((ButtonPanel)sprite.children[last - i]).highlighted) {
                  lastEdge = last - i;
               }

               // stop once both edges are found
               if((firstEdge | lastEdge) != -1) {
                  break;
               }
            }

            CodeUtil.setHighlight(scroll < lastEdge, sprite.nextArrow);
            CodeUtil.setHighlight(scroll > firstEdge, sprite.prevArrow);
         } else {
            CodeUtil.setHighlight(true, sprite.nextArrow);
            CodeUtil.setHighlight(true, sprite.prevArrow);
         }
      }

   }

   private static void assignClip(SoundClip current, SoundClip newClip) {
      FrameNode lock = GameCore.getAudioLock();
      synchronized(lock) {
         if(newClip.shared != null) {
            if(GameCore.isPlayingClip(newClip) || CodeUtil.isMusic(newClip) && !GameCore.midlet.currentScreen.soundOn) {
               GameCore.stopClip(newClip);
            }

            if(newClip.assigned == current && newClip.shared.player != null) {
               return;
            }

            if(CodeUtil.getClipKind(newClip.shared) != 300 && newClip.shared.player != null) {
               CodeUtil.releaseClip(newClip.shared);
            }
         }

         newClip.assigned = current;
         newClip.position = 0;
         if(newClip.assigned != null) {
            SoundClip shared = current.shared;
            newClip.shared = shared;
            if(shared.player == null) {
               CodeUtil.loadClip(shared);
            }

            CodeUtil.attachLink(newClip.link, newClip);
         } else {
            newClip.shared = null;
         }
      }
   }

   public static void layoutMarkers(short x, short y, Pawn pawn) {
      short currentX = pawn.posX;
      short currentY = pawn.posY;
      int diffX = currentX - x;
      diffX = diffX < 0?-diffX:diffX;
      int diffY = currentY - y;
      diffY = diffY < 0?-diffY:diffY;
      int dirX = currentX > x?-1:1;
      int dirY = currentY > y?-1:1;
      // path from the current position over the halfway and three-quarter points to (x, y)
      int[] point = new int[]{currentX, currentY};
      GameCore.setPoint(0, 0, point, pawn.path);
      int halfX = diffX / 2;
      int midX = halfX * dirX + currentX;
      int halfY = diffY / 2;
      int midY = currentY + halfY * dirY;
      point[0] = midX;
      point[1] = midY;
      GameCore.setPoint(1, 250, point, pawn.path);
      point[0] = halfX / 2 * dirX + midX;
      point[1] = midY + halfY / 2 * dirY;
      GameCore.setPoint(2, 500, point, pawn.path);
      point[0] = x;
      point[1] = y;
      GameCore.setPoint(3, 1000, point, pawn.path);
      GameCore.clearSprite(pawn.animation);
      CodeUtil.layoutItem(pawn.easing, 1000, pawn.animation);
      CodeUtil.freeAll(pawn.animation);
   }

   private static void releaseCellByKind(Cell cell) {
      switch(cell.kind) {
      case 4:
         if(cell.child != null) {
            if(cell.child != null) {
               CodeUtil.releaseEntry(cell.child, cell.child.pool);
            }

            cell.child = null;
         }

         if(cell.sibling != null) {
            if(cell.sibling != null && cell.sibling != null) {
               CodeUtil.releaseCell(cell.sibling);
               cell.sibling.pool = null;
            }

            cell.sibling = null;
         }
         break;
      case 5:
         if(cell.child != null) {
            if(cell.child != null) {
               CodeUtil.releaseEntry(cell.child, cell.child.pool);
            }

            cell.child = null;
         }
         break;
      case 6:
      case 7:
         CodeUtil.releaseCellLinks(cell);
         break;
      default:
         if(cell.child != null) {
            if(cell.child != null) {
               CodeUtil.releaseEntry(cell.child, cell.child.pool);
            }

            cell.child = null;
         }
      }

   }

   private static void layoutBar(Pawn pawn) {
      if(GameCore.isSelectedAxis((Actor)pawn.animation)) {
         pawn.animation.step = 0;
      }

      GameCore.clearSprite(pawn.animation);
      short width = CodeUtil.measureWidth((Drawable)pawn);
      short height = GameCore.measureHeight((Drawable)pawn);
      pawn.previousParent = pawn.parent;
      GameCore.attach(CodeUtil.getGame().scene.layout.container, (Drawable)pawn);
      CodeUtil.setPosition(width, height, pawn);
      int[] point = new int[]{pawn.posX, -45};
      GameCore.setPoint(0, 0, point, pawn.path);
      point[1] = point[1] + ((height << 1) / 3);
      GameCore.setPoint(1, 133, point, pawn.path);
      point[1] = point[1] + (height * 3 / 4);
      GameCore.setPoint(2, 266, point, pawn.path);
      point[1] = pawn.posY;
      GameCore.setPoint(3, 400, point, pawn.path);
      GameCore.setPoint(4, 400, point, pawn.path);
      GameCore.setPoint(5, 400, point, pawn.path);
      CodeUtil.layoutItem(pawn.easing, 400, pawn.animation);
      CodeUtil.freeAll(pawn.animation);
      CodeUtil.freeAll((Actor)pawn);
   }

   public static void syncSelectionState(SelectionScene screen) {
      if(screen.mode != screen.values[0]) {
         screen.mode = screen.values[0];
         CodeUtil.setHighlight(screen.mode == 1, ((GameScreen)GameCore.midlet.currentScreen).menuPanel);
         if(screen.mode == 1) {
            CodeUtil.selectItem(0, ((GameScreen)GameCore.midlet.currentScreen).menuPanel);
            screen.modeChanged = true;
         }
      }

      if(screen.primary != screen.values[1]) {
         screen.primary = screen.values[1];
         ((GameScreen)GameCore.midlet.currentScreen).options.primary = screen.primary;
      }

      if(screen.secondary != screen.values[2]) {
         screen.secondary = screen.values[2];
         ((GameScreen)GameCore.midlet.currentScreen).options.secondary = screen.secondary;
      }

   }

   public static void resetButtonLink(int height, ButtonLink link) {
      if(CodeUtil.getEntry(35, ((GameScreen)GameCore.midlet.currentScreen).objects) != null || CodeUtil.getEntry(36, ((GameScreen)GameCore.midlet.currentScreen).objects) != null) {
         link.session.close();
         link.session.dispose();
         link.session = null;
         BaseStage player = CodeUtil.getGame().stage;
         ActionBuilder b = player.builder;
         b.action = null;
         b.target = null;
         b.index = -1;
         b.active = false;
         GameCore.setLevelClamped(-1, -1, player);
         CodeUtil.placeAt(2, -22, player);
         CodeUtil.layoutPanelAt((byte)5, height, CodeUtil.getGame());
         link.target = null;
         link.source = null;
         link.count = 0;
         link.index = 0;
      }

      CodeUtil.clearInput((Actor)link);
      link.state = 3;
      CodeUtil.releaseRegion(CodeUtil.ResourceTable()[23]);
   }

   public static void restartPuzzle(PuzzleLevel puzzle) {
      GameCore.resetTimer(puzzle.timer);
      ++puzzle.current;
      if(puzzle.current > puzzle.count) {
         puzzle.current = CodeUtil.randomBelow(puzzle.count);
      }

      puzzle.moves = 0;
      puzzle.score = 0;
      puzzle.combo = 0;
      puzzle.selection = -1;
      if(puzzle.isFinished()) {
         BaseStage player = CodeUtil.getGame().stage;
         ActionBuilder b = player.builder;
         b.action = null;
         b.target = null;
         b.index = -1;
         b.active = false;
         player.state = 1;
         puzzle.state = 1;
         puzzle.dialog.open(puzzle, puzzle.message);
         puzzle.dialog.mode = 82;
      } else {
         CodeUtil.loadFrame(puzzle.sheet, puzzle.layouts[puzzle.current], puzzle.board);
         CodeUtil.freeAll((Actor)puzzle.board);
         puzzle.state = 10;
      }

      puzzle.phase = 2;
   }

   public static boolean hasCellPayload(Cell cell) {
      boolean hasPayload = false;
      switch(cell.kind) {
      case 2:
         hasPayload = cell.data != null && cell.loadedLength == cell.length;
         break;
      case 3:
         hasPayload = cell.resource != null && cell.data != null;
         break;
      case 4:
         hasPayload = cell.resource != null;
         break;
      case 5:
         hasPayload = cell.data != null;
         break;
      default:
         hasPayload = cell.resource != null;
      }

      return hasPayload;
   }

   public static void updateDirection(int direction, ButtonPanel sprite) {
      if(CodeUtil.isSelectable(sprite)) {
         int setPos = 0;
         if(sprite.pinned) {
            setPos = 1;
            GameCore.detachNode(sprite);
         } else {
            CodeUtil.updateState(sprite);
         }

         int left = direction != 12?1:0;
         Drawable anchor = sprite.parent;
         short px;
         if(direction == 1) {
            px = sprite.width;
         } else {
            px = anchor.width;
         }

         short py;
         if(direction == 1) {
            py = sprite.posX;
         } else {
            py = 0;
         }

         CodeUtil.layoutPanelWidth(sprite, py, sprite.posY, px, left, setPos);
         CodeUtil.setHighlight(false, CodeUtil.getChildAt(3, (ContainerSprite)sprite));
      }
   }

   private static void releaseEntry(Cell cell, ObjectPool pool) {
      if(pool.mode != 2) {
         if(cell != null) {
            CodeUtil.releaseCell(cell);
            cell.pool = null;
         }

      } else {
         int refIndex = GameCore.indexOfRef(cell.key, pool);
         if(refIndex != -1) {
            pool.refs.counts[refIndex] = (short)(pool.refs.counts[refIndex] - 1);
         } else {
            if(cell != null) {
               CodeUtil.releaseCell(cell);
               cell.pool = null;
            }

         }
      }
   }

   public static void adjustTitleHeight(short extra, BaseScene scene) {
      int needed = scene.getTopMargin() + scene.getBottomMargin() + extra;
      int height = CodeUtil.measureBlock(scene);
      if(needed > height) {
         height = needed;
      }

      int itemHeight = scene.itemHeight;
      if(height > itemHeight) {
         itemHeight = height;
      }

      scene.itemHeight = (short)itemHeight;
      ContainerSprite bounds = scene.screenBounds;
      CodeUtil.setSize(scene.getTitleX(), (short)(scene.itemHeight * 110 / 100), bounds);
      bounds = scene.screenBounds;
      CodeUtil.setPosition((short)((scene.width - scene.screenBounds.width) / 2), (short)(scene.getContentY() - scene.itemHeight * 10 / 200), bounds);
   }

   private static void readRecords(ResourceReader reader, CodeUtil util) {
      for(int i = 0; i < util.offsetX; ++i) {
         int slot = CodeUtil.readInt(reader);
         short flag = GameCore.readShort(reader);
         if(slot != -1) {
            CodeUtil.loadSpriteAt(slot, flag, util.first);
         }
      }

      for(int i = 0; i < util.offsetY; ++i) {
         int slot = CodeUtil.readInt(reader);
         int length = CodeUtil.readInt(reader);
         ByteString tmp = new ByteString('\u0000');
         CodeUtil.readBytes(tmp, reader);
         ByteString value = new ByteString(CodeUtil.copyRange(0, length, tmp));
         ByteString copy = new ByteString(value);
         if(slot != -1) {
            CodeUtil.writeBytesAt(slot, copy, util.secondaryBuffer);
         }
      }

   }

   public static void updateScrollArrows(ButtonPanel sprite) {
      if(sprite.nextArrow != null && sprite.count > 0) {
         short[] scrollState = new short[2];
         ContainerSprite viewport = sprite.viewport;
         CodeUtil.layoutRange(scrollState, GameCore.sizes(sprite), false, viewport);
         CodeUtil.setHighlight(scrollState[1] < 0, sprite.prevArrow);
         viewport = sprite.viewport;
         CodeUtil.layoutRange(scrollState, CodeUtil.measureRange(sprite), true, viewport);
         CodeUtil.setHighlight(scrollState[1] > 0, sprite.nextArrow);
      }

   }

   private static void copyBytesCyclic(int start, ByteString source, int length, ByteString dest) {
      int sourceLen = CodeUtil.lengthOf(source.bytes);
      int i;
      if(sourceLen < length) {
         for(i = 0; i < sourceLen; ++i) {
            dest.bytes[start + i] = source.bytes[i];
         }

         start += sourceLen;
         length -= sourceLen;
         CodeUtil.fillBytes(start, length, dest);
      } else {
         for(i = 0; i < length; ++i) {
            dest.bytes[start + i] = source.bytes[i];
         }

         for(i = length; i < sourceLen; ++i) {
            GameCore.writeByte(start + i, source.bytes[i], dest);
         }
      }

   }

   public static void setHighlight(boolean highlighted, ButtonPanel sprite) {
      if(highlighted != sprite.highlighted) {
         if(!highlighted) {
            if(sprite.looping) {
               CodeUtil.setLoop(false, sprite);
               CodeUtil.layoutPanel((Drawable)sprite, -125, 3, (Drawable)sprite);
            }

            CodeUtil.setAllEnabled(false, false, true, sprite);
         }

         sprite.highlighted = highlighted;
         CodeUtil.layoutPanel((Drawable)sprite, -126, highlighted?1:0, (Drawable)sprite);
         if(!sprite.highlighted && CodeUtil.isAttached(GameCore.midlet.currentScreen.focused, (Drawable)sprite)) {
            CodeUtil.releaseChild((Drawable)sprite);
         }
      }

   }

   private static void handleReadState(ResourceReader reader) {
      int length;
      switch(reader.state) {
      case 0:
         if(reader.remaining != 0) {
            length = (int)CodeUtil.readPacked(reader.buffer, reader.length - 4);
            reader.offset = 0;
            GameCore.seekTo(length, reader);
            CodeUtil.readBuffered(reader.stream, reader.buffer, reader.length, true);
         }

         reader.buffer = null;
         reader.stream = null;
         break;
      case 3:
         CodeUtil.readHeaderInfo(reader);
         break;
      case 4:
         if(reader.remaining == 0) {
            reader.entry = -1;
            reader.subEntry = -1;
            reader.offset = -1;
            CodeUtil.readHeaderInfo(reader);
         }
      }

   }

   public static int measureItems(DialogScreen2 dialog) {
      short width = 0;
      short availWidth = (short)(dialog.frame.width - 50);

      for(int i = 0; i < dialog.items.count; ++i) {
         ButtonPanel item = (ButtonPanel)dialog.items.children[i];
         width = CodeUtil.layoutPanelWidth(item, item.posX, width, availWidth, dialog.getItemSpacing(), 0);
      }

      return (int)width;
   }

   public static void refreshTutorialLayer(boolean visible, BaseStage stage) {
      SpriteFrame group = stage.resources.frame;
      Sprite header = (Sprite)GameCore.getFrame(6, group);
      ContainerSprite scratch = (ContainerSprite)GameCore.getFrame(1, group);
      stage.panel.clipToParent = visible;
      Drawable panel = stage.panel;
      short[] coords = GameCore.gfx.coords;

      do {
         GameCore.collectBounds(coords, panel);
         panel = panel.parent;
      } while(panel != null);

      CodeUtil.applyLayout(stage.panel, header, scratch, visible);
   }

   public static void resetScrollState(ButtonPanel sprite) {
      sprite.autoScroll = !sprite.pinned;
      sprite.dirty = true;
      sprite.scrollIndex = 0;
      sprite.scrollDelta = 0;
      int padding = sprite.spacing * sprite.scale / 1024;
      if(sprite.orientation == 0) {
         sprite.scrollX = -(sprite.content.width + padding);
      } else if(sprite.orientation == 1) {
         sprite.scrollY = -(sprite.content.height + padding);
      }

      GameCore.relayout((Drawable)sprite);
   }

   // Variable-length value of up to three bytes; the low bit of each byte marks that another follows.
   public static short readPackedShort(SpriteFrame frame) {
      byte flags = CodeUtil.readByte(frame.stream);
      int value = flags >> 1;
      if((flags & 1) != 0) {
         byte next = CodeUtil.readByte(frame.stream);
         value = value & 127 | next << 6 & -128;
         if((next & 1) != 0) {
            byte last = CodeUtil.readByte(frame.stream);
            value = value & 16383 | last << 13 & -16384;
         }
      }

      return (short)value;
   }

   public static void releaseCell(Cell cell) {
      switch(cell.kind) {
      case 2:
         CodeUtil.writeBytes((byte[])null, cell.output);
         cell.data = null;
         cell.data = null;
         cell.loadedLength = -1;
         break;
      case 3:
         CodeUtil.releaseCellByKind(cell);
         cell.resource = null;
         cell.data = null;
         cell.resource = null;
         cell.data = null;
         break;
      case 4:
         CodeUtil.releaseCellByKind(cell);
         cell.resource = null;
         break;
      case 5:
         CodeUtil.releaseCellByKind(cell);
         cell.data = null;
         break;
      default:
         CodeUtil.releaseCellByKind(cell);
         cell.resource = null;
      }

   }

   public static void unpackBits(int source, int[] dest, int writePos, short[] stream) {
      short depth = stream[0];
      short mode = stream[2];
      short byteCount = stream[1];
      int read = 8 + depth;
      int total = CodeUtil.readBitCount(source, stream) * mode * byteCount;
      if(mode > 1) {
         total = (total >> 1) + read;
      }

      for(int i = 0; i < byteCount; ++i) {
         short value;
         if(mode == 2) {
            value = stream[total];
         } else {
            value = (byte)(stream[read + (total >> 1)] >> ((~total & 1) << 3));
         }

         ++total;
         dest[writePos + i] = value;
      }

   }

   public static void resetFrameInfo(FrameInfo frame) {
      switch(frame.type) {
      case 0:
      case 1:
         frame.active = false;
         break;
      case 2:
         frame.active = false;
         ScriptedBehavior checkpoint = ((GameScreen)GameCore.midlet.currentScreen).checkpoint;
         checkpoint.triggered = false;
         checkpoint.target = -1;
         CodeUtil.clearInput((Actor)checkpoint);
         break;
      case 6:
      case 7:
      case 8:
         break;
      default:
         frame.active = false;
      }

   }

   public static int indexOfBytes(byte[] buffer, byte[] target, int start) {
      if(target[0] == 0) {
         return 0;
      } else if(start != 0 && start >= CodeUtil.lengthOf(buffer)) {
         return -1;
      } else {
         int i = 0;

         for(int i1 = start; buffer[i1] != 0; ++i1) {
            if(buffer[i1] == target[i]) {
               start = i1;

               byte ch;
               while((ch = target[i++]) != 0) {
                  if(buffer[start++] != ch) {
                     i = 0;
                     break;
                  }
               }

               if(ch == 0) {
                  return i1;
               }
            }
         }

         return -1;
      }
   }

   public static void attachChild(ButtonPanel sprite, Drawable child, int direction, int stretch) {
      sprite.stretch = (byte)stretch;
      sprite.direction = (short)direction;
      GameCore.attach(sprite, child);
      CodeUtil.setHighlight(true, sprite);
      CodeUtil.setSize(child.width, child.height, sprite);
   }

   private static void loadSpriteData(SpriteFrame frame, Sprite sprite) {
      switch(sprite.type) {
      default:
         sprite.cache = null;
         sprite.load(frame);
         sprite.resource = (ImageResource)CodeUtil.readObject((byte)37, true, frame);
         sprite.length = CodeUtil.readFrames(frame.stream);
         GameCore.applyFrames(sprite.length, sprite);
         break;
      case 1:
         CodeUtil.readHeaderSprite(frame, (Drawable)sprite);
         short[] colors = sprite.color;
         colors[0] = (short)(CodeUtil.readByte(frame.stream) & 255);
         colors[1] = (short)(CodeUtil.readByte(frame.stream) & 255);
         colors[2] = (short)(CodeUtil.readByte(frame.stream) & 255);
         break;
      case 2:
         sprite.load(frame);
         break;
      case 3:
         CodeUtil.readHeaderSprite(frame, (Drawable)sprite);
         sprite.text = null;
         sprite.text = (ByteString)CodeUtil.readObject((byte)35, false, frame);
         sprite.length = CodeUtil.lengthOf(sprite.text.bytes);
         sprite.image = (ImageResource)CodeUtil.readObject((byte)36, false, frame);
         sprite.style = CodeUtil.readByte(frame.stream);
         short len = CodeUtil.readPackedShort(frame);
         if(len > 1) {
            sprite.images = new ImageResource[len];
            sprite.images[0] = sprite.image;

            for(int i = 1; i < len; ++i) {
               sprite.images[i] = (ImageResource)CodeUtil.readObject((byte)36, false, frame);
            }

            GameCore.registerSprite(sprite);
         }

         sprite.animated = CodeUtil.readByte(frame.stream) != 0;
         if(sprite.animated) {
            CodeUtil.registerAll(sprite);
         }

         CodeUtil.readPackedShort(frame);
         sprite.wrapped = CodeUtil.readByte(frame.stream) != 0;
         CodeUtil.finishSprite(sprite);
      }

   }

   private static LinkNode getEntry(int index, TableState table) {
      return table.mode != 2?(LinkNode)table.entries.elementAt(index):(LinkNode)table.entries.elementAt(index);
   }

   private static void applyVolume(SoundClip clip) {
      try {
         FrameNode lock = GameCore.getAudioLock();
         VolumeControl vc;
         synchronized(lock) {
            if(clip.shared != null) {
               vc = (VolumeControl)((Controllable)clip.shared.player).getControl("VolumeControl");
               if(vc != null) {
                  GameCore.getAudioLock();
                  vc.setLevel(100 * clip.volume * GameCore.midlet.settings.volume >> 16);
               }
            }

            return;
         }
      } catch (Exception e) {
         return;
      }
   }

   private static ImageResource pickPalette(int variant) {
      ClassRef group = CodeUtil.getClassRef(1114146, (short)19, 0, GameCore.getPageContext());
      SpriteFrame asset = group.frame;
      int resourceId = 0;
      switch(variant) {
      default:
        resourceId = 15;
        break;
      case 1:
        resourceId = 16;
        break;
      case 2:
        resourceId = 17;
        break;
      case 3:
        resourceId = 18;
      }

      ImageResource result = (ImageResource)GameCore.getFrame(resourceId, asset);
      CodeUtil.releaseClassRef(group);
      return result;
   }
}
