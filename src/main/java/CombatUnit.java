public final class CombatUnit extends PlayScreen {
	public byte stance;
	public short flags;
	public TextEntry[] slots = null;
	private ContainerSprite frame;
	public ActionButton target;
	private ByteString idleAnim;
	public ByteString attackAnim;
	private ByteString moveAnim;
	private ByteString hitAnim;
	private ByteString castAnim;
	private ByteString deathAnim;
	public int moveTimer;
	public int waitTimer;
	public int attackTimer;
	public int hitTimer;
	public int cooldown;
	public int kills;
	public boolean retreating;
	public Pawn battleGrid;

	/**
	 * Adds nothing beyond the parent's activation.
	 */
	public final void activate() {
		super.activate();
	}

	/**
	 * close() runs first, so the target and battle grid are released before the cursor and frame
	 * are detached.
	 */
	public final void markDone() {
		close();
		if (cursor != null) {
			CodeUtil.releaseCursor(cursor);
		}
		if (battleGrid != null) {
			CodeUtil.releasePawn(battleGrid);
			battleGrid = null;
		}
		if (slots != null) {
			for (int i = 0; i < timer; i++) {
				if (slots[i] != null) {
					TextEntry entry;
					if ((entry = slots[i]).title != null) {
						entry.title = null;
					}
					if (entry.subtitle != null) {
						entry.subtitle = null;
					}
					slots[i] = null;
				}
			}
			slots = null;
		}
		if (frame != null) {
			CodeUtil.setParent((ContainerSprite) null, (Drawable) frame);
			frame = null;
		}
		if (idleAnim != null) {
			idleAnim = null;
		}
		super.markDone();
	}

	/**
	 * Resolves the frame and six message strings from parts 0 and 3 to 8 of the result assets, and
	 * builds a fresh battle grid each time.
	 */
	public final void suspend() {
		super.suspend();
		AssetPack frames = CodeUtil.uiFrames;
		frame = (ContainerSprite) CodeUtil.getPart(0, frames);
		idleAnim = (ByteString) CodeUtil.getPart(3, frames);
		attackAnim = (ByteString) CodeUtil.getPart(4, frames);
		moveAnim = (ByteString) CodeUtil.getPart(5, frames);
		hitAnim = (ByteString) CodeUtil.getPart(6, frames);
		castAnim = (ByteString) CodeUtil.getPart(7, frames);
		deathAnim = (ByteString) CodeUtil.getPart(8, frames);
		battleGrid = new Pawn(pieceA, pieceB);
	}

	public final boolean onKeyPress(int key) {
		// In state 5 a digit key marks its slot, unless that slot is already disabled.
		if (state == 5 && CodeUtil.isDigitKey(key)) {
			short index = CodeUtil.mapKeyToIndex(key);
			if (!cursor.enabled2[index]) {
				cursor.select(index, (short) 1);
			}
		}
		return super.onKeyPress(key);
	}

	/**
	 * Resolves a held digit key against the current stance: outcome 1 when the slot's item colour
	 * equals the stance, 0 when the item sits in its own slot and is not among the unused items,
	 * otherwise -1 (a miss).
	 */
	public final boolean onKeyHeld(int key) {
		boolean result = false;
		if (battleGrid != null && state == 5 && CodeUtil.isDigitKey(key)) {
			short index = CodeUtil.mapKeyToIndex(key);
			if (!cursor.enabled2[index] && CodeUtil.isDifferentPage(index, cursor)) {
				int outcome = -1;
				ContainerSprite slotSprite;
				if ((slotSprite = cursor.slots[index]) != null && CodeUtil.countItems(slotSprite) > 0) {
					ItemSprite item;
					if ((item = (ItemSprite) CodeUtil.getChildAt(0, slotSprite)).colorIndex == this.stance) {
						kills++;
						this.stance = CodeUtil.readNextByte(battleGrid);
						outcome = 1;
					} else if (item.slotIndex == index) {
						Pawn grid = battleGrid;
						// Only the first 9 minus word-length entries of itemsB are in use.
						int limit = 9 - CodeUtil.lengthOfZeroTerminated(grid.handler.context.bytes);
						int found = 0;
						for (int i = 0; i < limit; i++) {
							if (grid.itemsB[i] == item) {
								found = 1;
							}
						}
						if (found == 0) {
							kills++;
							this.stance = CodeUtil.readNextByte(battleGrid);
							outcome = 0;
						}
					}
				}
				// A miss plays sound 8 but still reports the key as handled.
				if (outcome == -1) {
					CodeUtil.playSoundEvent(8, ((GameScreen) CodeUtil.context.screen).scene);
				}
				result = true;
				if (outcome != -1) {
					if (outcome == 0) {
						retreating = true;
					}
					cursor.setFlag(index, (short) 3);
					int amount = slots[step].limit;
					Pawn grid = battleGrid;
					// Finds which occurrence of this colour in the word is being taken: count
					// becomes the position of the (earlier + 1)-th match, so repeated colours fill
					// successive positions.
					byte kind = ((ItemSprite) CodeUtil.getChildAt(0, CodeUtil.getRenderer().board.context.cursor.slots[index])).colorIndex;
					int count = 0;
					int earlier = 0;
					for (int pos = CodeUtil.indexOf(kind, 0, grid.picked); pos != -1; pos = CodeUtil.indexOf(kind, pos + 1, grid.picked)) {
						earlier++;
					}
					int seen = 0;
					for (int pos = CodeUtil.indexOf(kind, 0, grid.handler.context); pos != -1; pos = CodeUtil.indexOf(kind, pos + 1, grid.handler.context)) {
						if (++seen > earlier) {
							count = pos;
							break;
						}
					}
					// Recorded only after counting, or this pick would be counted as an earlier
					// one.
					CodeUtil.putByte(0, kind, grid.picked);
					SimpleView view;
					(view = grid.layout).itemCount = view.itemCount | 1 << count;
					int length = CodeUtil.lengthOfZeroTerminated(view.name.bytes);
					// The mask has one bit per letter; for a name of length 5 (three letters with
					// two dashes) bits 2, 1, 0 map to characters 4, 2, 0.
					int bit = length / 2 + 1;
					ByteString masked = new ByteString(view.name);
					int charIndex = length - 1;
					bit--;
					// every second character is matched against one bit of the collected mask
					while (charIndex >= 0) {
						if ((view.itemCount & 1 << bit) >> bit == 1) {
							CodeUtil.writeBit(masked, CodeUtil.setAt(charIndex, 1, masked), charIndex, false);
						}
						charIndex -= 2;
						bit--;
					}
					CodeUtil.setText(masked, view.contentLabel);
					CodeUtil.setNumber(amount, scoreText);
					CodeUtil.setNumber(1000, bonusText);
					int wide;
					// Popups for values of 100 or more use the wide style.
					if (amount >= 100) {
						wide = 1;
					} else {
						wide = 0;
					}
					Pawn popup = new Pawn(palette, new ByteString(amount), (short) wide);
					ContainerSprite slot = cursor.slots[index];
					ItemSprite slotItem = (ItemSprite) CodeUtil.getChildAt(0, slot);
					int centerX = CodeUtil.countChildren((Drawable) slot) + (slot.width - popup.width) / 2;
					int popupX = 0;
					// Clamps the popup to the left edge and then the right edge of the queue.
					if (centerX > 0) {
						popupX = centerX;
					}
					if (centerX + popup.width > queue.width) {
						popupX = queue.width - popup.width;
					}
					int popupY = CodeUtil.screenY(slot) - popup.height;
					CodeUtil.setParent(queue, (Drawable) popup);
					CodeUtil.placeAt((short) popupX, (short) popupY, popup);
					// The popup drifts 44 pixels upward from where it was placed.
					CodeUtil.floatTo((short) popupX, (short) (popupY - 44), popup);
					CodeUtil.flashItem(slotItem);
					return result;
				}
				// Miss path: marks the slot with flag 2, takes 5000 from the back button's kill
				// value and ticks it five times.
				retreating = true;
				cursor.setFlag(index, (short) 2);
				Pawn button;
				(button = backButton).kill = button.kill - 5000;
				for (int i = 0; i < 5; i++) {
					CodeUtil.tick(button);
				}
				CodeUtil.flashItem((ItemSprite) CodeUtil.getChildAt(0, cursor.slots[index]));
			}
		}
		return result;
	}

	public final void prepare() {
		super.prepare();
		target = (ActionButton) CodeUtil.findChild(9, 425997, 107, ((GameScreen) CodeUtil.context.screen).cursor);
		CodeUtil.getRenderer().bank.state = 1;
		// -1 means no current entry; every slots[step] read later needs step to be a valid index
		// by then.
		step = -1;
	}

	/**
	 * Only in state 2 with an active screen: clears any pending action chain and closes that
	 * screen.
	 */
	public final void startLevel() {
		BaseScene active;
		if (state == 2 && (active = (ActionScreen) CodeUtil.getChildAt(0, ((GameScreen) CodeUtil.context.screen).cursor)) != null) {
			ActionBuilder builder;
			(builder = CodeUtil.getRenderer().bank.actions).current = null;
			builder.previous = null;
			builder.lastIndex = -1;
			builder.locked = false;
			active.isDone();
			active.state3 = 3;
		}
	}

	/**
	 * Success shows the entry count over the frame centre and starts the bomb effect; retreat only
	 * plays sound 9. Both end in state 6.
	 */
	public final void layout(short reason) {
		if (!retreating) {
			CodeUtil.playSoundEvent(10, ((GameScreen) CodeUtil.context.screen).scene);
			int count;
			CodeUtil.setNumber(count = this.slots[step].count, scoreText);
			CodeUtil.setNumber(1000, bonusText);
			ByteString label = new ByteString(count);
			int wide;
			if (count >= 100) {
				wide = 1;
			} else {
				wide = 0;
			}
			Pawn popup = new Pawn(palette, label, (short) wide);
			int popupX = frame.posX + frame.width / 2 - popup.width / 2;
			int popupY = frame.posY + frame.height / 2 - popup.height / 2;
			CodeUtil.setParent(queue, (Drawable) popup);
			CodeUtil.placeAt((short) popupX, (short) popupY, popup);
			CodeUtil.floatTo((short) popupX, (short) (popupY - 44), popup);
			ObjectState renderer = CodeUtil.getRenderer();
			ByteString message = idleAnim;
			TutorialStage stage = renderer.bank;
			Bomb bomb = (Bomb) CodeUtil.findChild(16, 425997, 0, ((GameScreen) CodeUtil.context.screen).cursor);
			CodeUtil.setParent((ContainerSprite) this, (Drawable) bomb);
			ByteString messageCopy = new ByteString(message);
			CodeUtil.prepareText(messageCopy);
			ClassRef ref = CodeUtil.lookupClass(1114146, (short) 19, 0, CodeUtil.getPageContext());
			ImageResource image = (ImageResource) CodeUtil.getPart(2, ref.target);
			CodeUtil.releaseRef(ref);
			bomb.effect = CodeUtil.createEffect(messageCopy, image, bomb.bounds, false, (byte) 1, (short) 338);
			bomb.timer2 = 1000;
			stage.state = 1;
		} else {
			CodeUtil.playSoundEvent(9, ((GameScreen) CodeUtil.context.screen).scene);
		}
		state = 6;
	}

	public final void resetLevel() {
		Pawn grid = battleGrid;
		CodeUtil.setParent((ContainerSprite) null, (Drawable) grid);
		if (grid.layout != null) {
			BaseScene view = grid.layout;
			view.isDone();
			view.state3 = 3;
			grid.layout = null;
		}
		super.resetLevel();
	}

	public final int getKind() {
		return 35;
	}

	public final short getTileId() {
		return 171;
	}

	public final boolean isReady() {
		boolean ready;
		// Ready when the player has not completed and lives is not 2, or when flags is not 8 and
		// lives is 1.
		if (!((GameScreen) CodeUtil.context.screen).player.completed && lives != 2 || flags != 8 && lives == 1) {
			ready = true;
		} else {
			ready = false;
		}
		return ready;
	}

	public final boolean isDone() {
		boolean done;
		// Flags 1 to 7 are the in-progress tutorial steps; 0 and 8 or above are not.
		if (flags > 0 && flags < 8) {
			done = true;
		} else {
			done = false;
		}
		return done;
	}

	public final void close() {
		if (target != null) {
			target.close();
			target = null;
		}
		if (battleGrid != null) {
			CodeUtil.releasePawn(battleGrid);
			battleGrid = null;
		}
		if (slots != null) {
			for (int i = 0; i < timer; i++) {
				if (slots[i] != null) {
					TextEntry entry;
					if ((entry = slots[i]).title != null) {
						entry.title = null;
					}
					if (entry.subtitle != null) {
						entry.subtitle = null;
					}
					slots[i] = null;
				}
			}
			slots = null;
		}
		slots = null;
		super.close();
	}

	/**
	 * Flags 1 shows the entry title and subtitle on the target, then 6; 6 waits for the target and
	 * picks 2 (ready) or 8. With 2 or 8 the items are replayed into their slots.
	 */
	public final void runPhase2(int elapsed) {
		if (this.flags != 8 && this.flags != 2) {
			if (this.overlay != null) {
				if (CodeUtil.isDone(this.overlay)) {
					CodeUtil.releaseOverlay(this.overlay);
				}
				if (this.flags == 1 && this.overlay.finished) {
					BaseScene shown = this.overlay;
					shown.isDone();
					shown.state3 = 3;
					TextEntry entry = this.slots[step];
					ByteString text = new ByteString(entry.title);
					CodeUtil.writeBit(text, entry.subtitle, 0, false);
					TutorialStage stage = CodeUtil.getRenderer().bank;
					this.target.attach(this, text);
					ActionBuilder builder;
					(builder = stage.actions).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					stage.state = 1;
					this.flags = 6;
				}
			}
			if (this.flags == 6 && CodeUtil.isDone(this.target) && CodeUtil.isDoneElement((Element) this.target)) {
				if (isReady()) {
					this.flags = 2;
				} else {
					this.flags = 8;
				}
				CodeUtil.releaseDrawable(this.target);
				return;
			}
		} else {
			if (CodeUtil.isDone(this.target) && CodeUtil.isDoneElement((Element) this.target)) {
				CodeUtil.releaseDrawable(this.target);
			}
			// moveTimer counts up to 3000 and is then parked at -1, after which waitTimer takes
			// over.
			if (this.moveTimer >= 0) {
				this.moveTimer += elapsed;
			} else {
				waitTimer += elapsed;
			}
			if (this.moveTimer >= 3000) {
				this.moveTimer = -1;
				if (CodeUtil.isDone(this.target)) {
					ActionBuilder builder;
					(builder = CodeUtil.getRenderer().bank.actions).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					BaseScene button = this.target;
					button.isDone();
					button.state3 = 3;
					if (isReady()) {
						Element shown = this.overlay;
						shown.state2 = 5;
						shown.visible2 = true;
						this.overlay.attach(this, moveAnim);
						CodeUtil.getRenderer().bank.state = 1;
					}
				}
			}
			// One item moves every half entry duration; once all have moved, the word view is
			// built only after the full duration.
			if (waitTimer >= this.slots[step].duration / 2) {
				Pawn grid;
				int moved;
				if ((grid = battleGrid).selected >= CodeUtil.lengthOfZeroTerminated(grid.handler.context.bytes)) {
					moved = 0;
				} else {
					ItemSprite item;
					short slotIndex = (item = grid.itemsA[grid.selected]).slotIndex;
					CodeUtil.applyLayout(CodeUtil.layoutFor(item, slotIndex), item);
					CodeUtil.attachItem(grid.chain, item);
					short[] endPos;
					// Offsets from positionFor are added to values taken from the target slot
					// sprite to get the end point.
					short[] endPosRef = endPos = CodeUtil.copyPosition(CodeUtil.positionFor(item, slotIndex));
					ContainerSprite slotSprite = CodeUtil.getRenderer().board.context.cursor.slots[slotIndex];
					short offsetX = endPos[0];
					endPos[0] = (short) (CodeUtil.countChildren((Drawable) slotSprite) + offsetX);
					short offsetY = endPos[1];
					endPosRef[1] = (short) (CodeUtil.screenY(slotSprite) + offsetY);
					short endX = endPos[0];
					short endY = endPos[1];
					int travelTime = grid.handler.moveDuration;
					short startX = item.posX;
					short startY = item.posY;
					// Keyframes fall at 0, 1/4 and 1/2 of the travel time and at its end, placing
					// the item at the start, midpoint, three-quarter point and slot. For a run
					// from 0 to 100 this gives 0, 50, 75 and 100, so the move slows down as it
					// ends.
					int quarter = travelTime / 4;
					int deltaX;
					int absX = deltaX = startX - endX;
					if (deltaX < 0) {
						absX = -deltaX;
					}
					int distX = absX;
					int deltaY;
					int absY = deltaY = startY - endY;
					if (deltaY < 0) {
						absY = -deltaY;
					}
					int distY = absY;
					int dirXValue;
					if (startX > endX) {
						dirXValue = -1;
					} else {
						dirXValue = 1;
					}
					int dirX = dirXValue;
					int dirY;
					if (startY > endY) {
						dirY = -1;
					} else {
						dirY = 1;
					}
					// four keyframes: start, halfway, three quarters, slot position
					int[] point;
					(point = new int[2])[0] = startX;
					point[1] = startY;
					CodeUtil.setKeyframe(0, 0, point, item.palette);
					int halfX = distX / 2;
					int midX = halfX * dirX + startX;
					int halfY;
					int midY;
					int midYValue = midY = startY + (halfY = distY / 2) * dirY;
					point[0] = midX;
					point[1] = midYValue;
					CodeUtil.setKeyframe(1, (short) quarter, point, item.palette);
					point[0] = halfX / 2 * dirX + midX;
					point[1] = midY + halfY / 2 * dirY;
					CodeUtil.setKeyframe(2, (short) (quarter << 1), point, item.palette);
					point[0] = endX;
					point[1] = endY;
					CodeUtil.setKeyframe(3, (short) travelTime, point, item.palette);
					CodeUtil.resetAnimation(item.cache);
					CodeUtil.setupAnimation(item.lookup, travelTime, item.cache);
					CodeUtil.startAnimation(item.cache);
					grid.selected++;
					moved = 1;
				}
				if (moved == 0) {
					// Returns without resetting waitTimer, so it keeps adding up towards the full
					// duration.
					if (waitTimer < this.slots[step].duration) {
						return;
					}
					Pawn resetGrid;
					(resetGrid = battleGrid).selected = 0;
					TutorialStage stage = CodeUtil.getRenderer().bank;
					ByteString word = resetGrid.handler.context;
					ContainerSprite parent = resetGrid.battleGrid;
					SimpleView view;
					(view = (SimpleView) CodeUtil.findChild(6, 327690, 0, ((GameScreen) CodeUtil.context.screen).cursor)).itemCount = 0;
					CodeUtil.setParent(parent, (Drawable) view);
					CodeUtil.copyText(word, view.name);
					view.contentLabel = new Sprite(3);
					ImageResource first = view.getImage(15);
					ImageResource second = view.getImage(19);
					ImageResource[] images;
					(images = new ImageResource[2])[0] = first;
					images[1] = second;
					CodeUtil.setImages(images, (short) 2, view.contentLabel);
					ByteString nameText = view.name;
					CodeUtil.copyText(CodeUtil.setAt(0, 1, word), nameText);
					// remaining characters, each preceded by a dash
					for (int i = 1; i < CodeUtil.lengthOfZeroTerminated(word.bytes); i++) {
						ByteString separatorTarget = view.name;
						CodeUtil.appendBytes(new ByteString("-").bytes, separatorTarget);
						ByteString letterTarget = view.name;
						CodeUtil.appendBytes(CodeUtil.setAt(i, 1, word).bytes, letterTarget);
					}
					Sprite label = view.contentLabel;
					CodeUtil.setText(new ByteString(view.name), label);
					short firstWidth = (short) CodeUtil.imageWidth(first);
					Sprite content;
					if ((content = view.contentLabel).state != 1) {
						content.state = 1;
						CodeUtil.invalidate((Drawable) content);
					}
					CodeUtil.setPosition((short) 296, firstWidth, view.contentLabel);
					CodeUtil.placeInside(view.bounds, view.contentLabel);
					stage.state = 1;
					resetGrid.layout = view;
					state = 3;
				}
				// Reached after every item move, so each move waits another half duration.
				waitTimer = 0;
			}
		}
	}

	/**
	 * Walks flags 2 to 7: clear the table, flash the word items (3), swap to the unused items (4),
	 * death message (5), remove the overlay and word view (6). When the overlay ends at 7 the
	 * player is marked completed and flags becomes 8.
	 */
	public final void runPhase3() {
		TutorialStage stage = CodeUtil.getRenderer().bank;
		if (flags < 8) {
			if (CodeUtil.isDone(this.overlay)) {
				if (flags == 7) {
					this.overlay = null;
					((GameScreen) CodeUtil.context.screen).player.completed = true;
					flags = 8;
					ActionBuilder builder;
					(builder = stage.actions).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					step = -1;
					state = 6;
					CodeUtil.resetStage(-1, 0, stage);
					CodeUtil.playSoundEvent(2, ((GameScreen) CodeUtil.context.screen).sounds);
					return;
				}
				ActionBuilder builder;
				(builder = stage.actions).current = null;
				builder.previous = null;
				builder.lastIndex = -1;
				builder.locked = false;
				CodeUtil.releaseOverlay(this.overlay);
				return;
			}
			if (flags == 2) {
				if (!CodeUtil.isEmptyMarker(battleGrid)) {
					CodeUtil.clearTable(battleGrid);
					flags = 3;
					return;
				}
			} else if (this.overlay.finished && flags != 7) {
				switch (flags) {
					case 3:
						{
							Pawn grid = battleGrid;
							Pawn boardCursor = CodeUtil.getRenderer().board.context.cursor;
							int count = CodeUtil.lengthOfZeroTerminated(grid.handler.context.bytes);
							for (int i = 0; i < count; i++) {
								CodeUtil.flashItem(grid.itemsA[i]);
								boardCursor.select(grid.itemsA[i].slotIndex, (short) 3);
							}
							int remaining = 9 - count;
							for (int i = 0; i < remaining; i++) {
								CodeUtil.setVisible(false, (Drawable) grid.itemsB[i]);
							}
							CodeUtil.showMessage(hitAnim, (short) 107, this.overlay);
							flags = 4;
							return;
						}
					case 4:
						{
							Pawn grid = battleGrid;
							Pawn boardCursor = CodeUtil.getRenderer().board.context.cursor;
							int count = CodeUtil.lengthOfZeroTerminated(grid.handler.context.bytes);
							for (int i = 0; i < count; i++) {
								CodeUtil.setVisible(false, (Drawable) grid.itemsA[i]);
								boardCursor.setFlag(grid.itemsA[i].slotIndex, (short) 0);
							}
							for (int i = 0; i < 9 - count; i++) {
								CodeUtil.setVisible(true, (Drawable) grid.itemsB[i]);
								CodeUtil.flashItem(grid.itemsB[i]);
								boardCursor.select(grid.itemsB[i].slotIndex, (short) 2);
							}
							CodeUtil.showMessage(castAnim, (short) 107, this.overlay);
							flags = 5;
							return;
						}
					case 5:
						CodeUtil.showMessage(deathAnim, (short) 107, this.overlay);
						flags = 6;
						return;
					case 6:
						{
							BaseScene shown = this.overlay;
							shown.isDone();
							shown.state3 = 3;
							Pawn grid = battleGrid;
							CodeUtil.setParent((ContainerSprite) null, (Drawable) grid);
							if (grid.layout != null) {
								BaseScene view = grid.layout;
								view.isDone();
								view.state3 = 3;
								grid.layout = null;
							}
							flags = 7;
							break;
						}
					default:
						break;
				}
				return;
			}
		} else if (!CodeUtil.isEmptyMarker(battleGrid)) {
			CodeUtil.clearTable(battleGrid);
			cooldown = slots[step].speed;
			state = 5;
		}
	}

	/**
	 * After 2000 ms the overlay is dismissed and play restarts in state 5 with the cooldown
	 * refilled.
	 */
	public final void runPhase4(int elapsed) {
		attackTimer += elapsed;
		if (attackTimer >= 2000) {
			attackTimer = 0;
			cooldown = slots[step].speed;
			if (this.overlay != null) {
				ActionBuilder builder;
				(builder = CodeUtil.getRenderer().bank.actions).current = null;
				builder.previous = null;
				builder.lastIndex = -1;
				builder.locked = false;
				BaseScene shown = this.overlay;
				shown.isDone();
				shown.state3 = 3;
			}
			state = 5;
		}
	}

	public final void onTick(int time, int delta) {
		super.onTick(time, delta);
		cooldown -= delta;
		// A kill count equal to the subtitle length wins. It is checked before the cooldown, so a
		// final kill in the same tick as expiry still succeeds.
		if (kills >= CodeUtil.lengthOfZeroTerminated(slots[step].subtitle.bytes)) {
			layout((short) -1);
			CodeUtil.releaseLayer(cursor);
			return;
		}
		if (cooldown <= 0) {
			retreating = true;
			CodeUtil.releaseLayer(cursor);
			state = 6;
		}
	}

	public final void runPhase6(int elapsed) {
		hitTimer += elapsed;
		// Leaves after at least 2000 ms, and only once the target and any overlay have finished.
		if (hitTimer >= 2000 && CodeUtil.isDone((Element) target) && (overlay == null || CodeUtil.isDone(overlay))) {
			CodeUtil.activate(this);
		}
	}

	public final void runPhase1() {
		if (CodeUtil.isDone(target) && (overlay == null || CodeUtil.isDone(overlay))) {
			CodeUtil.activate(this);
		}
	}

	public CombatUnit() {
		// The same id is passed to the parent and to setTaskField.
		super(557073);
		stance = 0;
		flags = 0;
		CodeUtil.setTaskField(557073, 0, 0, this);
	}
}
