import javax.microedition.rms.RecordStore;

public final class CodeUtil {
	public int offsetX;
	public int offsetY;
	public SlotTable first;
	public SlotTable secondaryBuffer;

	public static void buildGameScreen(MenuScreen2 menu) {
		short listHeight;
		setSize((short) 288, listHeight = (short) (menu.height - 13 - 39), menu.bufA);
		GameCore.addChild((ContainerSprite) menu.itemList2, (Drawable) menu.bufA);
		menu.bufA.clipToParent = true;
		menu.itemList2.groupId = menu.bufA;
		setPosition((short) 25, (short) 13, menu.itemList2);
		setSize((short) 288, (short) (listHeight - 26), menu.itemList2);
		prepareList(menu.count, menu.itemList2);
		menu.itemList2.flags |= 2;
		menu.itemList2.scrolling = false;
		setSize((short) 338, (short) 40, menu.bufB);
		GameCore.addChild((ContainerSprite) menu.itemList2, (Drawable) menu.bufB);
		setMargins(menu.bufB, false, 9, 9, 7, 8);
		GameCore.addChild((ContainerSprite) menu.itemList2, (Drawable) menu.bufD);
		for (int i = 0; i < menu.count; i++) {
			ByteString label;
			if (menu.data2.slotUsed[i] == 1) {
				PageData data = menu.data2;
				ByteString[] names = data.names;
				// Five slots per page, so names are indexed by page * 5 + slot.
				int index = data.page * 5 + i;
				label = new ByteString(names[index]);
			} else {
				label = new ByteString(gridCell(1048608, 29));
			}
			LayoutNode list = menu.itemList2;
			ByteString text = new ByteString(label);
			ImageResource font = menu.getBorderWidth(0);
			int textWidth = measureText(text, font);
			LayoutNode item = new LayoutNode(2);
			// The item gets text width plus 46, capped at list width minus 50. Capped items centre
			// their text, and others inset it by 23.
			int itemWidth = textWidth + 46;
			int maxWidth = menu.itemList2.width - 50;
			if (itemWidth > maxWidth) {
				itemWidth = maxWidth;
			}
			Drawable textNode = drawAt(text, font, null, false, (byte) 1, (short) textWidth,
					(short) (getFontHeight(font) - getLineHeight(font)));
			short width = (short) itemWidth;
			short textHeight;
			int itemHeight;
			// This always picks textHeight + 12 unless the height is negative.
			if ((textHeight = textNode.height) > (itemHeight = 12 + textNode.height)) {
				itemHeight = textHeight;
			}
			setSize(width, (short) itemHeight, item);
			item.zOrder = 8;
			GameCore.addChild(menu.bufA, (Drawable) item);
			setVisibleIfHas(true, item);
			item.owner = menu.bufD;
			setBackground(item, setupLink(1), (short) 0, (short) 0, item.width, item.height);
			GameCore.addChild(item, textNode);
			int textX = 23;
			if (itemWidth == maxWidth) {
				textX = (itemWidth - textNode.width) / 2;
			}
			setPosition((short) textX, (short) ((item.height - textNode.height) / 2), textNode);
			addItem(list, item, list.childCount);
		}
		// The count is set explicitly after all items are added.
		menu.itemList2.childCount = menu.count;
		GameCore.addChild((ContainerSprite) menu.itemList2, (Drawable) menu.bufC);
		setSize(menu.itemList2.width, (short) 24, menu.bufC);
		ContainerSprite indicator = menu.bufC;
		Drawable firstItem = getItem(0, menu.itemList2);
		setPosition((short) 0,
				(short) (computeOffset(firstItem.posX, firstItem.posY)[1] + getItem(0, menu.itemList2).height),
				indicator);
		// 页码圆点居中排列，间距 19
		int dotX = (menu.bufC.width - 19 * menu.count) / 2;
		// The first dot uses frame 0 and the rest frame 1. With width 288 and 5 dots, the row
		// starts at x 96.
		for (int i = 0; i < menu.count; i++) {
			Sprite dot = new Sprite(0);
			drawFrame(getDotImage(), dot);
			int frame;
			if (i == 0) {
				frame = 0;
			} else {
				frame = 1;
			}
			GameCore.setFrame(frame, dot);
			setPosition((short) dotX, (short) 0, dot);
			GameCore.addChild(menu.bufC, dot);
			dotX += 19;
		}
		LayoutNode footer = menu.bufD;
		setPosition((short) 0, getBottom(menu.bufC), footer);
		GameCore.addChild(menu.bufE, (Drawable) menu.itemList2);
		markDone(false, (Drawable) menu.itemList2);
		// Focus is set only when the list has items.
		if (menu.itemList2.childCount > 0) {
			GameCore.setFocus(menu.itemList2, menu.defaultFocus);
		}
	}

	public static void layoutMenu(ItemListScreen screen) {
		int headerY = screen.getTitleY() + 11;
		int y = 1;
		setPosition((short) 0, (short) headerY, screen.headerNode);
		setPosition((short) 0, (short) 0, screen.bodyNode);
		setPosition((short) 12, (short) 0, screen.scrollBar2);
		for (int i = 0; i < screen.itemCount; i++) {
			Sprite background = (Sprite) getChild(0, (ContainerSprite) screen.slots[i]);
			short[] color;
			if (screen.selectedIndex == i) {
				if (screen.mode == 2) {
					color = makeColor(250, 235, 242);
				} else {
					color = makeColor(231, 235, 241);
				}
			} else {
				color = makeColor(255, 250, 242);
			}
			GameCore.setColor(color, background);
			Sprite label = (Sprite) getChild(1, (ContainerSprite) screen.slots[i]);
			int fontIndex;
			if (screen.selectedIndex == i) {
				fontIndex = 4;
			} else {
				fontIndex = 2;
			}
			ImageResource font;
			applyFont(font = screen.getItemImage(fontIndex), label);
			setPosition((short) 12, (short) y, screen.slots[i]);
			if (screen.upperPanel != null && screen.selectedIndex == i) {
				markDone(true, (Drawable) screen.upperPanel);
				Drawable text = getChild(1, (ContainerSprite) screen.slots[screen.selectedIndex]);
				Sprite cursor = screen.upperPanel;
				setPosition((short) 0, (short) (text.posY + GameCore.getOffsetY((Drawable) screen.slots[i])
						- GameCore.getOffsetY(screen.screenBounds)
						- (screen.upperPanel.height - (getFontHeight(font) - getLineHeight(font) - 1)) / 2), cursor);
			}
			// Slots stack with a 1-pixel gap, starting at y 1.
			y += screen.slots[i].height + 1;
		}
		setSize(screen.viewport.width, (short) y, screen.bodyNode);
		Sprite scrollBar = screen.scrollBar2;
		short[] barColor;
		if (screen.mode == 2) {
			barColor = makeColor(231, 200, 207);
		} else {
			barColor = makeColor(190, 210, 243);
		}
		GameCore.setColor(barColor, scrollBar);
		setSize((short) 321, (short) y, screen.scrollBar2);
		short extraHeight;
		if (screen.extraSlot == null) {
			extraHeight = 0;
		} else {
			extraHeight = screen.extraSlot.height;
		}
		int topSpace = extraHeight + 13 + 2;
		short backHeight = screen.backButton.height;
		short lowerHeight;
		if (screen.lowerPanel.visible) {
			lowerHeight = screen.lowerPanel.height;
		} else {
			lowerHeight = 0;
		}
		short reserved;
		// 列表超出屏幕时缩短可视区域，并滚动到选中项
		if ((reserved = (short) (topSpace - (backHeight - lowerHeight))) + screen.getTitleY() + y + 48 + 13 > screen.height - 39 + 26) {
			y = screen.height - reserved - screen.getTitleY() - 48 - 26;
			int selectedBottom;
			if ((selectedBottom = screen.slots[screen.selectedIndex].posY + screen.slots[screen.selectedIndex].height) > y) {
				// The body scrolls up just far enough for the selected slot's bottom to meet the
				// visible edge.
				setPosition((short) 0, (short) (screen.bodyNode.posY - (selectedBottom - y)), screen.bodyNode);
				ImageResource font = screen.getItemImage(4);
				Drawable text = getChild(1, (ContainerSprite) screen.slots[screen.selectedIndex]);
				Sprite cursor = screen.upperPanel;
				setPosition((short) 0,
						(short) (text.posY + GameCore.getOffsetY((Drawable) screen.slots[screen.selectedIndex])
								- GameCore.getOffsetY(screen.screenBounds)
								- (screen.upperPanel.height - (getFontHeight(font) - getLineHeight(font) - 1)) / 2),
						cursor);
			}
		}
		setSize(screen.viewport.width, (short) y, screen.headerNode);
		for (int i = 0; i < screen.itemCount; i++) {
			Sprite label = (Sprite) getChild(1, (ContainerSprite) screen.slots[i]);
			// A label stays visible only when its slot, inset 16 at the top and 33 at the bottom,
			// lies fully inside the header height.
			int top = screen.slots[i].posY + screen.bodyNode.posY + 16;
			int bottom = top + screen.slots[i].height - 33;
			boolean visible;
			if (top >= 0 && bottom <= screen.headerNode.height) {
				visible = true;
			} else {
				visible = false;
			}
			markDone(visible, (Drawable) label);
		}
		refreshIndicators(screen);
	}

	/**
	 * Returns true if the action was handled here, or otherwise if processNode accepts it with the
	 * original arg. Action 2 is always marked handled, even when the active node is finished or
	 * locked.
	 */
	public static boolean processState(byte action, int arg, ObjectState state) {
		SpriteData root = state.rootData;
		boolean handled = false;
		switch (action) {
			case 2: {
				SpriteData current;
				boolean finished;
				if ((current = root.active).type == 1) {
					finished = false;
				} else {
					// Type 1 nodes never count as finished here. For other types, kinds 5, 3, 6
					// and 9 are end states.
					finished = current.kind == 5 || current.kind == 3 || current.kind == 6 || current.kind == 9;
				}
				if (!finished && !root.locked) {
					SpriteData node;
					short type;
					boolean advanced;
					if ((type = (node = root.active).type) != 2) {
						if (type != 3) {
							advanced = false;
							switch (node.kind) {
								case 0:
									GameCore.setShown(true, getOverlay());
									advanced = dispatchToState((byte) 2, -1, getCurrentState());
									break;
								case 1:
									if (hasSelection(getCurrentState().selection)) {
										advanced = dispatchToState((byte) 3, -1, getCurrentState());
									}
									break;
								case 2: {
									ObjectState currentState = getCurrentState();
									if (currentState.done != currentState.total) {
										GameCore.setShown(false, getOverlay());
									}
									advanced = true;
									break;
								}
								default:
									break;
							}
						} else {
							boolean result;
							switch (node.kind) {
								case 4: {
									SpriteFrame frame;
									GameCore.selectTab(2, frame = getCurrentFrame());
									layoutPanel(1, frame.entries[0]);
									ClassRef ref = loadConfig(1081377, (short) 19, 0, GameCore.getContext());
									copyText((ByteString) GameCore.getEntry(0, ref.target), getCurrentState().title);
									node.pending = 5;
									clearRefs(ref);
									GameCore.setShown(false, getOverlay());
									result = true;
									break;
								}
								default:
									result = GameCore.advance(node);
									break;
							}
							advanced = result;
						}
					} else {
						advanced = GameCore.advance(node);
					}
					if (advanced) {
						byte next;
						if (node.type == 1) {
							next = GameCore.stepSingle(node);
						} else {
							next = GameCore.stepMulti(node);
						}
						node.kind = next;
					}
					// The wrap kind is 3 for type 1 nodes and 8 for all others. A wrapped node
					// restarts at kind 0, and control passes to the sibling.
					boolean wrapped;
					if (node.type == 1) {
						wrapped = node.kind == 3;
					} else {
						wrapped = node.kind == 8;
					}
					if (wrapped) {
						node.kind = 0;
					}
					if (wrapped) {
						int nextIndex = -1;
						// Only sides 0 and 1 map to a child. Each one hands control to the other.
						switch (getSide(root.active)) {
							case 0:
								nextIndex = 1;
								break;
							case 1:
								nextIndex = 0;
								break;
							default:
								break;
						}
						root.active = root.children[nextIndex];
					}
				}
				handled = true;
				break;
			}
			case 3:
				handled = processNode(action, arg, root.active);
				break;
			case 4: {
				SpriteData node;
				if ((node = root.active).type != 3) {
					handled = processNode(action, -1, node);
					break;
				}
				handled = processNode(action, -1, node);
				break;
			}
			default:
				break;
		}
		boolean result;
		if (!handled && !processNode(action, arg, root.active)) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public static void layoutChoiceDialog(BaseScene scene, LayoutNode left, LayoutNode right, SelectionPanel panel) {
		panel.owner2 = scene;
		setAll((Widget) panel);
		GameCore.addChild((ContainerSprite) panel, (Drawable) panel.hitArea);
		ClassRef ref = loadConfig(229383, (short) 19, 0, GameCore.getContext());
		ImageResource titleImage = (ImageResource) GameCore.getEntry(22, ref.target);
		clearRefs(ref);
		Sprite title = new Sprite(2);
		applyStyle(titleImage, title);
		GameCore.addChild(panel.hitArea, title);
		setSize((short) 360, title.height, panel);
		setSize(panel.width, panel.height, panel.hitArea);
		// The panel is anchored to the bottom of a 640-high screen.
		setPosition((short) 0, (short) (640 - panel.height), panel);
		ContainerSprite area = panel.hitArea;
		DelegateLayer leftLayer = new DelegateLayer(left);
		GameCore.addChild(area, (Drawable) leftLayer);
		DelegateLayer rightLayer = new DelegateLayer(right);
		GameCore.addChild(area, (Drawable) rightLayer);
		Sprite leftIcon = new Sprite(0);
		Sprite rightIcon = new Sprite(0);
		ClassRef iconRef = loadConfig(229383, (short) 19, 0, GameCore.getContext());
		ResourceSet icons = iconRef.target;
		drawFrame((ImageResource) GameCore.getEntry(1, icons), leftIcon);
		GameCore.setFrame(0, leftIcon);
		drawFrame((ImageResource) GameCore.getEntry(4, icons), rightIcon);
		GameCore.setFrame(0, rightIcon);
		drawTo(leftLayer, leftIcon, 0, 16);
		drawTo(rightLayer, rightIcon, 0, 16);
		clearRefs(iconRef);
		// Indices 1 and 2 rely on the order of the children: the title went in first, then the
		// left layer, then the right layer.
		panel.leftButton = (DelegateLayer) getChild(1, panel.hitArea);
		panel.rightButton = (DelegateLayer) getChild(2, panel.hitArea);
		setPosition((short) ((panel.width - title.width) / 2), (short) 0, title);
		// Each button is centred a quarter of the title width away from the panel centre. With
		// width 360, title 200 and button 40, the buttons sit at x 110 and 210.
		setPosition((short) ((panel.width - title.width / 2 - panel.leftButton.width) / 2),
				(short) ((panel.height - panel.leftButton.height) / 2), panel.leftButton);
		setPosition((short) ((panel.width + title.width / 2 - panel.rightButton.width) / 2),
				(short) ((panel.height - panel.rightButton.height) / 2), panel.rightButton);
		markDone(true, panel.leftButton);
		markDone(true, panel.rightButton);
		panel.open(null, 5, 0);
	}

	/** 添加滑动效果 */
	public static void setupSlideMotion(Drawable from, int distance, int direction, LayoutNode to) {
		short width = from.width;
		short height = from.height;
		to.startX = from.posX;
		to.startY = from.posY;
		to.direction = direction;
		to.duration = 1000;
		to.distance = distance;
		to.looping = false;
		// A distance of 0 would divide by zero. With a distance of 100 this gives 11 steps.
		to.steps = 1024 / to.distance + 1;
		to.stepsLeft = to.steps;
		to.clipToParent = true;
		to.owner = from;
		short mWidth = to.owner.width;
		short mHeight = to.owner.height;
		short mTopLeftX;
		short mTopLeftY;
		if (to.direction == 0 || to.direction == 2) {
			mTopLeftX = offsetOf(to.owner);
			short toTopLeftX = offsetOf((Drawable) to);
			// looping is set false just above, so fits is always false here and autoStart is never
			// changed.
			to.fits = to.looping && mWidth + mTopLeftX <= to.width + toTopLeftX;
			to.scrolling = mWidth + mTopLeftX > to.width + toTopLeftX || to.looping;
		} else {
			mTopLeftY = GameCore.getOffsetY(to.owner);
			short toTopLeftY = GameCore.getOffsetY((Drawable) to);
			to.fits = to.looping && mHeight - mTopLeftY <= to.height - toTopLeftY;
			to.scrolling = mHeight - mTopLeftY > to.height - toTopLeftY || to.looping;
		}

		if (to.fits) {
			to.autoStart = false;
		}

		// This is the distance covered over the duration in 1/1024 units. With distance 100 and
		// duration 1000 it is 97, so for direction 0 the start shift is -(width + 97).
		int var8 = to.distance * to.duration / 1024;
		if (direction == 0) {
			to.shiftX = -(width + var8);
		} else if (direction == 1) {
			to.shiftY = -(height + var8);
		}

		if (to.scrolling) {
			if (to.direction == 0) {
				setPosition((short) to.owner.posX, to.owner.posY, to.owner);
			} else if (to.direction == 2 || to.direction == 3) {
				setPosition(to.owner.posX, to.startY, to.owner);
			} else if (to.direction == 1) {
				setPosition(to.owner.posX, (short) to.owner.posY, to.owner);
			}
		} else {
			setPosition(to.startX, to.startY, to.owner);
		}
	}

	/**
	 * Fills the target rectangle by repeating a tile that is tileWidth by tileHeight. Only the
	 * inner area (innerWidth by innerHeight, starting marginX/marginY into the tile) is drawn from
	 * the source at srcX/srcY. A zero tile size would make the modulo below throw.
	 */
	public static void drawTiled(ImageResource image, short tileWidth, short tileHeight, short marginX, short marginY,
			short srcX, short srcY, short innerWidth, short innerHeight, short x, short y, short width, short height,
			int flags, RenderContext context) {
		// Bits 0x70000 select mirroring: 0x30000 flips both axes, 0x20000 only X, 0x10000 only Y.
		boolean flipX = (flags & 0x70000) == 196608 || (flags & 0x70000) == 131072;
		boolean flipY = (flags & 0x70000) == 196608 || (flags & 0x70000) == 65536;
		short originX = context.originX;
		short originY = context.originY;
		short left = (short) (x + originX);
		short top = (short) (y + originY);
		int clipRight = context.clipX + context.clipWidth;
		int right = left + width;
		int clipBottom = context.clipY + context.clipHeight;
		int bottom = top + height;
		// 与裁剪区域求交
		if (context.clipX > left) {
			left = context.clipX;
		}
		if (context.clipY > top) {
			top = context.clipY;
		}
		if (clipRight < right) {
			right = clipRight;
		}
		if (clipBottom < bottom) {
			bottom = clipBottom;
		}
		short visibleWidth = (short) (right - left);
		short visibleHeight = (short) (bottom - top);
		// An empty intersection with the clip draws nothing and leaves context.tiling untouched.
		if (visibleWidth > 0 && visibleHeight > 0) {
			int startX = left - originX;
			int endX = startX + visibleWidth;
			int rowY = top - originY;
			int endY = rowY + visibleHeight;
			int rowStep;
			for (; rowY < endY; rowY += rowStep) {
				// rowY never starts above y after clipping, so this offset is never negative. Each
				// step runs to the next tile edge or to the end: with tileHeight 20, y 0 and rowY
				// 35, the offset is 15 and the step is 5, so the next row starts at 40.
				int tileOffsetY = (rowY - y) % tileHeight;
				int rowEnd;
				if (tileHeight < (rowEnd = endY - rowY + tileOffsetY)) {
					rowEnd = tileHeight;
				}
				rowStep = rowEnd - tileOffsetY;
				int destOffsetY;
				// A row that starts inside the top margin is pushed down to where the inner area
				// begins. Once past the margin, the source is skipped forward by the same amount
				// instead.
				if ((destOffsetY = marginY - tileOffsetY) < 0) {
					destOffsetY = 0;
				}
				int srcOffsetY;
				if ((srcOffsetY = tileOffsetY - marginY) < 0) {
					srcOffsetY = 0;
				}
				int srcEndY;
				if (innerHeight < (srcEndY = rowEnd - marginY)) {
					srcEndY = innerHeight;
				}
				int rowHeight;
				if ((rowHeight = srcEndY - srcOffsetY) < 0) {
					rowHeight = 0;
				}
				// When mirrored, the source is read from the opposite end of the inner area,
				// keeping the same height.
				if (flipY) {
					srcOffsetY = innerHeight - srcEndY;
				}
				int colStep;
				for (int colX = startX; colX < endX; colX += colStep) {
					int tileOffsetX = (colX - x) % tileWidth;
					int colEnd;
					if (tileWidth < (colEnd = endX - colX + tileOffsetX)) {
						colEnd = tileWidth;
					}
					colStep = colEnd - tileOffsetX;
					int destOffsetX;
					if ((destOffsetX = marginX - tileOffsetX) < 0) {
						destOffsetX = 0;
					}
					int srcOffsetX;
					if ((srcOffsetX = tileOffsetX - marginX) < 0) {
						srcOffsetX = 0;
					}
					int srcEndX;
					if (innerWidth < (srcEndX = colEnd - marginX)) {
						srcEndX = innerWidth;
					}
					int colWidth;
					if ((colWidth = srcEndX - srcOffsetX) < 0) {
						colWidth = 0;
					}
					if (flipX) {
						srcOffsetX = innerWidth - srcEndX;
					}
					context.tiling = true;
					drawRegion(image, (short) (colX + destOffsetX), (short) (rowY + destOffsetY),
							(short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) colWidth,
							(short) rowHeight, flags, context);
				}
			}
			context.tiling = false;
		}
	}

	/**
	 * Saves when mode is nonzero and loads otherwise, and returns true either way. The file holds
	 * the header mark, the version, then for each entry an int flag (1 or 0) followed by its key
	 * and data. The entry count is not stored, so loading assumes the queue has the same size it
	 * had when saved.
	 */
	public static boolean syncRecordStore(int mode, IndexQueue queue) {
		if (mode != 0) {
			int i = 0;
			boolean anyDirty;
			while (true) {
				if (i >= queue.size) {
					anyDirty = false;
					break;
				}
				if (queue.entries[i].dirty) {
					anyDirty = true;
					break;
				}
				i++;
			}
			// Nothing is written unless at least one entry is dirty. An unchanged queue keeps its
			// stored version.
			if (anyDirty) {
				int bufferSize = GameCore.getBufferSize(queue);
				ResourceReader writer = new ResourceReader(queue.name, (byte) 1, bufferSize, 0);
				// 文件头标记
				GameCore.writeInt(-535590024, writer);
				int version;
				// The version goes up before it is written, so each save stores a number one
				// higher than the last save or load.
				queue.version = version = queue.version + 1;
				GameCore.writeInt(version, writer);
				for (int j = 0; j < queue.size; j++) {
					ResourceReader entry;
					(entry = queue.entries[j]).mode = 1;
					entry.position = 0;
					int enabled;
					if (entry.enabled) {
						enabled = 1;
					} else {
						enabled = 0;
					}
					GameCore.writeInt(enabled, writer);
					GameCore.writeEntry(entry.key, entry.data, writer);
					entry.dirty = false;
				}
				closeReader(writer);
			}
			return true;
		}
		ByteString name = queue.name;
		RecordStore store = null;
		boolean exists = true;
		// The store is opened without creating it, only to test that it exists. Failing to open or
		// close it counts as missing, and the queue is left untouched.
		try {
			store = RecordStore.openRecordStore(getStoreName(name), false);
		} catch (Exception e) {
			exists = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			exists = false;
		}
		if (exists) {
			int bufferSize = GameCore.getBufferSize(queue);
			ResourceReader reader = new ResourceReader(queue.name, (byte) 0, bufferSize, 0);
			// This runs before the header is checked, so it also happens when the data turns out
			// to be invalid.
			clearTable(queue);
			boolean valid;
			switch (reader.kind) {
				case 0:
					valid = reader.enabled;
					break;
				case 3:
					valid = reader.content != null;
					break;
				case 4:
					if (reader.content == null) {
						valid = false;
					} else if (reader.enabled && !reader.dirty) {
						valid = false;
					} else {
						valid = true;
					}
					break;
				default:
					valid = true;
					break;
			}
			// The read order must mirror the write order above, and the header mark must equal the
			// one written on save.
			if (valid && readInt(reader) == -535590024) {
				queue.version = readInt(reader);
				for (int j = 0; j < queue.size; j++) {
					ResourceReader entry;
					(entry = queue.entries[j]).mode = 0;
					entry.position = 0;
					boolean enabled;
					if (readInt(reader) == 1) {
						enabled = true;
					} else {
						enabled = false;
					}
					setFlag(enabled, entry);
					readEntry(entry.key, entry.data, reader);
					entry.dirty = false;
				}
			}
			closeReader(reader);
		}
		return true;
	}

	/**
	 * This is a nine-slice layout. Frames 0–2 form the top row, 3/8/4 the middle and 5–7 the
	 * bottom. Only frames 1, 6 and 8 stretch horizontally, to middleWidth.
	 */
	public static void layoutToolbar(ContainerSprite container, ImageResource image, short x, short y, short width, short height) {
		short middleWidth = (short) (width - getFrameWidth(3, image) - getFrameWidth(4, image) - x * 2);
		short middleHeight = (short) (height - getFrameHeight(0, image) - getFrameHeight(5, image) - y);
		short pieceX = x;
		short rowY = 0;

		for (int i = 0; i < 3; i++) {
			Sprite sprite = new Sprite(0);
			drawFrame(image, sprite);
			if (i == 1) {
				sprite.stretchHorizontal = true;
				setSize(middleWidth, sprite.height, sprite);
			}
			setPosition(pieceX, y, sprite);
			GameCore.setFrame(i, sprite);
			GameCore.addChild(container, sprite);
			// The middle row starts under the last top piece drawn, so all top frames are expected
			// to share one height.
			rowY = (short) (y + sprite.height);
			pieceX = (short) (sprite.width + pieceX);
		}

		short columnX = x;
		for (int i = 0; i < 3; i++) {
			int frame;
			if (i == 0) {
				frame = 3;
			} else if (i == 1) {
				frame = 8;
			} else {
				frame = 4;
			}
			Sprite sprite = new Sprite(0);
			drawFrame(image, sprite);
			setPosition(columnX, rowY, sprite);
			GameCore.setFrame(frame, sprite);
			GameCore.addChild(container, sprite);
			short pieceWidth = sprite.width;
			if (frame == 8) {
				GameCore.stretchBoth(sprite);
				pieceWidth = middleWidth;
			} else {
				sprite.stretchVertical = true;
			}
			setSize(pieceWidth, middleHeight, sprite);
			columnX = (short) (sprite.width + columnX);
		}

		short bottomX = x;
		short bottomY = (short) (height - getFrameHeight(5, image));
		for (int i = 5; i < 8; i++) {
			Sprite sprite = new Sprite(0);
			drawFrame(image, sprite);
			if (i == 6) {
				sprite.stretchHorizontal = true;
				setSize(middleWidth, sprite.height, sprite);
			}
			setPosition(bottomX, bottomY, sprite);
			GameCore.setFrame(i, sprite);
			GameCore.addChild(container, sprite);
			bottomX = (short) (sprite.width + bottomX);
		}

		setSize(width, height, container);
	}

}
