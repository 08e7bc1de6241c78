/**
 * Runs a timed letter-picking round. runIntro flies the word's letters from letterBoard into
 * numbered tray slots, builds a dash-separated word view and sets state 3. buildRound optionally
 * walks through a tutorial, then fills the board and sets state 5 for play. During play a held
 * digit key takes a slot in onKeyHeld, which scores it against nextLetter, lights the matching
 * letter in the word view and queues a reward popup, while tickPlay counts down roundTimeLeft.
 * State 6 is set when endRound or a timeout closes the round. entries[step] supplies the rewards
 * and timings, and close disposes the shared board.
 */
public final class CombatUnit extends PlayScreen {
	/**
	 * Letter the next correct hold must pick up; starts at 0 and is advanced with readNextByte on
	 * letterBoard after each accepted take.
	 */
	public byte nextLetter;
	/**
	 * Tutorial progress from 0 up to 8, where 8 means the tutorial is over; isTutorialRunning
	 * treats 1 to 7 as running.
	 */
	public short tutorialStep;
	/**
	 * Round data indexed by step: x is the reward per letter, y the completion bonus, width the
	 * letter flight duration and height the round time.
	 */
	public TextEntry[] entries = null;
	private ContainerSprite frame;
	public ActionButton wordPrompt;
	private ByteString winText;
	public ByteString tutorialIntroText;
	private ByteString tutorialMoveText;
	private ByteString wordLettersText;
	private ByteString otherSlotsText;
	private ByteString tutorialEndText;
	public int promptTimer;
	/**
	 * Time since the last letter launch in runIntro; reset to 0 after each launch and after the
	 * word view is built.
	 */
	public int flightTimer;
	/**
	 * Accumulates in dealRound; at 2000 it is reset and play resumes.
	 */
	public int resumeTimer;
	/**
	 * Accumulates in resolveRound, which advances only after it reaches 2000.
	 */
	public int exitTimer;
	/**
	 * Remaining play time, loaded from entries[step].height and reduced by every tickPlay delta;
	 * at zero or below the round is lost.
	 */
	public int roundTimeLeft;
	/**
	 * Accepted takes; the round completes once this reaches the length of entries[step].pattern.
	 */
	public int lettersTaken;
	/**
	 * Set by a wrong-slot take, a miss or a timeout; when set, endRound plays only the retreat
	 * sound and gives no bonus.
	 */
	public boolean bonusLost;
	/**
	 * Board of the word's letters shared by the intro, the tutorial and the take logic; null after
	 * close.
	 */
	public Pawn letterBoard;

	public final void activate() {
		super.activate();
	}

	/**
	 * Runs close before anything else, then clears the tray slots, detaches the frame from its
	 * parent and drops winText before the parent's markDone.
	 */
	public final void markDone() {
		close();
		if (tray != null) {
			CodeUtil.clearSlots(tray);
		}
		if (letterBoard != null) {
			CodeUtil.disposePawn(letterBoard);
			letterBoard = null;
		}
		if (entries != null) {
			for (int i = 0; i < count; i++) {
				if (entries[i] != null) {
					TextEntry entry;
					if ((entry = entries[i]).text != null) {
						entry.text = null;
					}
					if (entry.pattern != null) {
						entry.pattern = null;
					}
					entries[i] = null;
				}
			}
			entries = null;
		}
		if (frame != null) {
			CodeUtil.attach((ContainerSprite) null, frame);
			frame = null;
		}
		if (winText != null) {
			winText = null;
		}
		super.markDone();
	}

	/**
	 * Pulls the frame and the text resources from the loaded table by fixed index, then builds a
	 * new letterBoard from pieceA and pieceB.
	 */
	public final void onLoaded() {
		super.onLoaded();
		SpriteFrame frames = entryRef.table;
		frame = (ContainerSprite) CodeUtil.getResource(0, frames);
		winText = (ByteString) CodeUtil.getResource(3, frames);
		tutorialIntroText = (ByteString) CodeUtil.getResource(4, frames);
		tutorialMoveText = (ByteString) CodeUtil.getResource(5, frames);
		wordLettersText = (ByteString) CodeUtil.getResource(6, frames);
		otherSlotsText = (ByteString) CodeUtil.getResource(7, frames);
		tutorialEndText = (ByteString) CodeUtil.getResource(8, frames);
		letterBoard = new Pawn(pieceA, pieceB);
	}

	/**
	 * During play (state 5) a digit key press highlights its slot with flag 1 unless enabled2
	 * marks it; the take itself happens in onKeyHeld, and the key is always passed on to the
	 * parent too.
	 */
	public final boolean onKeyPress(int key) {
		if (state == 5 && CodeUtil.isDigitKey(key)) {
			short index = CodeUtil.digitForKey(key);
			if (!tray.enabled2[index]) {
				tray.select(index, (short) 1);
			}
		}
		return super.onKeyPress(key);
	}

	/**
	 * Scores a held digit key during play. A take is accepted when the slot's first item carries
	 * nextLetter (outcome 1), or when the item sits in its own slot and is not among the first 9
	 * minus word-length entries of itemsB (outcome 0, which forfeits the bonus); anything else is
	 * a miss. Returns true whenever the key was acted on, false when the guards at the top fail.
	 */
	public final boolean onKeyHeld(int key) {
		boolean result = false;
		if (letterBoard != null && state == 5 && CodeUtil.isDigitKey(key)) {
			short index = CodeUtil.digitForKey(key);
			if (!tray.enabled2[index] && CodeUtil.isDifferentPage(index, tray)) {
				int outcome = -1;
				ContainerSprite slotSprite;
				// A missing or empty slot leaves outcome at -1, so it counts as a miss.
				if ((slotSprite = tray.slots[index]) != null && CodeUtil.countItems(slotSprite) > 0) {
					ShopItemSprite item;
					if ((item = (ShopItemSprite) CodeUtil.getChildAt(0, slotSprite)).letter == this.nextLetter) {
						lettersTaken++;
						this.nextLetter = CodeUtil.readNextByte(letterBoard);
						outcome = 1;
					} else if (item.slotIndex == index) {
						Pawn grid = letterBoard;
						// limit is the number of itemsB entries in use: a five-letter word gives
						// 4.
						int limit = 9 - CodeUtil.lengthOfZeroTerminated(grid.handler.pattern.bytes);
						int found = 0;
						for (int i = 0; i < limit; i++) {
							if (grid.itemsB[i] == item) {
								found = 1;
							}
						}
						if (found == 0) {
							lettersTaken++;
							this.nextLetter = CodeUtil.readNextByte(letterBoard);
							outcome = 0;
						}
					}
				}
				// A miss plays sound 8 here and then continues to the miss path below, since only
				// accepted takes return early.
				if (outcome == -1) {
					CodeUtil.playSoundEvent(8, ((GameScreen) CodeUtil.context.frame).soundSession);
				}
				result = true;
				if (outcome != -1) {
					if (outcome == 0) {
						bonusLost = true;
					}
					tray.deselect(index, (short) 3);
					// amount is the per-letter reward of the current entry.
					int amount = entries[step].x;
					Pawn grid = letterBoard;
					// Finds which occurrence of this colour in the word is being taken: letterIndex
					// becomes the position of the (earlier + 1)-th match, so repeated colours fill
					// successive positions.
					byte letter = ((ShopItemSprite) CodeUtil.getChildAt(0, CodeUtil.getStoryState().link.playScreen.tray.slots[index])).letter;
					int letterIndex = 0;
					int earlier = 0;
					for (int pos = CodeUtil.indexOfByte(letter, 0, grid.label); pos != -1; pos = CodeUtil.indexOfByte(letter, pos + 1, grid.label)) {
						earlier++;
					}
					// For example, with one 'A' already in label and pattern 'ABA', earlier is 1,
					// so the second match sets letterIndex to 2.
					int seen = 0;
					for (int pos = CodeUtil.indexOfByte(letter, 0, grid.handler.pattern); pos != -1; pos = CodeUtil.indexOfByte(letter, pos + 1, grid.handler.pattern)) {
						if (++seen > earlier) {
							letterIndex = pos;
							break;
						}
					}
					// The letter goes into label only after the count above, so it does not count
					// itself.
					CodeUtil.insertByte(0, letter, grid.label);
					SimpleView view;
					(view = grid.layout).counter = view.counter | 1 << letterIndex;
					int length = CodeUtil.lengthOfZeroTerminated(view.name.bytes);
					// Word letter k sits at index 2k of view.name, so bit starts at the last
					// letter: for 'A-B-A' the length is 5, bit becomes 2 and charIndex starts at
					// 4, then 2 with bit 1, then 0 with bit 0.
					int bit = length / 2 + 1;
					// The tags are applied to a fresh copy of name each time, so every set bit is
					// re-applied rather than stacked on earlier output.
					ByteString masked = new ByteString(view.name);
					int charIndex = length - 1;
					bit--;
					// every second character is matched against one bit of the collected mask
					while (charIndex >= 0) {
						if ((view.counter & 1 << bit) >> bit == 1) {
							CodeUtil.wrapInTag(masked, CodeUtil.substringBytes(charIndex, 1, masked), charIndex, false);
						}
						charIndex -= 2;
						bit--;
					}
					CodeUtil.setText(masked, view.banner);
					// As in endRound, each amount pushed is matched by a 1000 entry in
					// rewardDelays.
					CodeUtil.pushQueue(amount, rewardAmounts);
					CodeUtil.pushQueue(1000, rewardDelays);
					int wide;
					// Amounts of 100 or more pass 1 as the Pawn's third argument, smaller ones 0.
					if (amount >= 100) {
						wide = 1;
					} else {
						wide = 0;
					}
					Pawn popup = new Pawn(numberFont, new ByteString(amount), (short) wide);
					ContainerSprite slot = tray.slots[index];
					ShopItemSprite slotItem = (ShopItemSprite) CodeUtil.getChildAt(0, slot);
					// Centres the popup over the slot, then clamps it: a slot at x 300 and width
					// 40, a popup 30 wide and a queue 320 wide give centerX 305, whose right edge
					// 335 overflows, so popupX becomes 290. A centre at or left of 0 gives 0, and
					// the right-edge check runs last, so it wins if both apply.
					int centerX = CodeUtil.absoluteX(slot) + (slot.width - popup.width) / 2;
					int popupX = 0;
					if (centerX > 0) {
						popupX = centerX;
					}
					if (centerX + popup.width > queue.width) {
						popupX = queue.width - popup.width;
					}
					// The popup starts just above the slot and rises 44.
					int popupY = CodeUtil.absoluteY(slot) - popup.height;
					CodeUtil.attach(queue, popup);
					CodeUtil.setPosition((short) popupX, (short) popupY, popup);
					CodeUtil.animateMoveTo((short) popupX, (short) (popupY - 44), popup);
					CodeUtil.flashItem(slotItem);
					return result;
				}
				// Miss path: marks the slot with flag 2, takes 5000 ms off the clock and ticks it
				// five times.
				bonusLost = true;
				tray.deselect(index, (short) 2);
				Pawn clock;
				(clock = timer).remaining = clock.remaining - 5000;
				for (int i = 0; i < 5; i++) {
					CodeUtil.tick(clock);
				}
				CodeUtil.flashItem((ShopItemSprite) CodeUtil.getChildAt(0, tray.slots[index]));
			}
		}
		return result;
	}

	/**
	 * Creates the word prompt button, sets the stage state to 1 and resets step to -1.
	 */
	public final void prepare() {
		super.prepare();
		wordPrompt = (ActionButton) CodeUtil.createElement(9, 425997, 107, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
		CodeUtil.getStoryState().stage.state = 1;
		step = -1;
	}

	/**
	 * Acts only in state 2 and only when the pool's first ActionScreen entry exists: it clears the
	 * stage controller's current, previous, lastIndex and locked fields and closes that screen
	 * with openState 3.
	 */
	public final void startLevel() {
		BaseScene active;
		if (state == 2 && (active = (ActionScreen) CodeUtil.findEntry(0, ((GameScreen) CodeUtil.context.frame).elementPool)) != null) {
			ActionBuilder builder;
			(builder = CodeUtil.getStoryState().stage.stageController).current = null;
			builder.previous = null;
			builder.lastIndex = -1;
			builder.locked = false;
			active.startClosing();
			active.openState = 3;
		}
	}

	/**
	 * Success shows the entry bonus over the frame centre and starts the bomb effect; retreat only
	 * plays sound 9. Both end in state 6.
	 */
	public final void endRound(short reason) {
		// bonusLost decides the path, so a round completed after any wrong-slot take or miss still
		// gets only sound 9.
		if (!bonusLost) {
			CodeUtil.playSoundEvent(10, ((GameScreen) CodeUtil.context.frame).soundSession);
			int bonus;
			// bonus is the entry's y value, queued with a 1000 delay like a letter reward.
			CodeUtil.pushQueue(bonus = this.entries[step].y, rewardAmounts);
			CodeUtil.pushQueue(1000, rewardDelays);
			ByteString label = new ByteString(bonus);
			int wide;
			if (bonus >= 100) {
				wide = 1;
			} else {
				wide = 0;
			}
			Pawn popup = new Pawn(numberFont, label, (short) wide);
			// Centres the popup on the frame: a frame at x 20 and 200 wide with a popup 40 wide
			// gives popupX 100.
			int popupX = frame.posX + frame.width / 2 - popup.width / 2;
			int popupY = frame.posY + frame.height / 2 - popup.height / 2;
			CodeUtil.attach(queue, popup);
			CodeUtil.setPosition((short) popupX, (short) popupY, popup);
			CodeUtil.animateMoveTo((short) popupX, (short) (popupY - 44), popup);
			ObjectState storyState = CodeUtil.getStoryState();
			ByteString message = winText;
			TutorialStage stage = storyState.stage;
			Bomb bomb = (Bomb) CodeUtil.createElement(16, 425997, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
			CodeUtil.attach(this, bomb);
			ByteString messageCopy = new ByteString(message);
			CodeUtil.transformBytes(messageCopy);
			ClassRef ref = CodeUtil.loadNode(1114146, (short) 19, 0, CodeUtil.getLibrary());
			ImageResource image = (ImageResource) CodeUtil.getResource(2, ref.table);
			// The library node handle is released as soon as its image has been taken.
			CodeUtil.releaseHandle(ref);
			bomb.effect = CodeUtil.createSprite(messageCopy, image, bomb.screenBounds, false, (byte) 1, (short) 338);
			// The bomb carries the transformed win text and runs for 1000.
			bomb.timeLeft = 1000;
			stage.state = 1;
		} else {
			CodeUtil.playSoundEvent(9, ((GameScreen) CodeUtil.context.frame).soundSession);
		}
		state = 6;
	}

	/**
	 * Detaches letterBoard from its parent and closes its word view before the inherited timeout
	 * runs; the board itself stays set so close can dispose it.
	 */
	public final void onTimeUp() {
		Pawn grid = letterBoard;
		CodeUtil.attach((ContainerSprite) null, grid);
		if (grid.layout != null) {
			BaseScene view = grid.layout;
			view.startClosing();
			view.openState = 3;
			grid.layout = null;
		}
		super.onTimeUp();
	}

	public final int getKind() {
		return 35;
	}

	public final short getTutorialBoxId() {
		return 171;
	}

	/**
	 * && binds tighter than ||: true if the letter tutorial was never seen and tutorialMode is not
	 * 2, or if tutorialMode is 1 and tutorialStep has not reached 8. Mode 1 replays it even after
	 * it was seen, and mode 2 never shows it.
	 */
	public final boolean hasTutorial() {
		return !((GameScreen) CodeUtil.context.frame).resources.letterTutorialSeen && tutorialMode != 2 || tutorialStep != 8 && tutorialMode == 1;
	}

	public final boolean isTutorialRunning() {
		return tutorialStep > 0 && tutorialStep < 8;
	}

	/**
	 * Closes the word prompt, disposes letterBoard and clears the first count entries, leaving
	 * each field null so a second call skips them; the parent close runs last.
	 */
	public final void close() {
		if (wordPrompt != null) {
			wordPrompt.close();
			wordPrompt = null;
		}
		if (letterBoard != null) {
			CodeUtil.disposePawn(letterBoard);
			letterBoard = null;
		}
		if (entries != null) {
			for (int i = 0; i < count; i++) {
				if (entries[i] != null) {
					TextEntry entry;
					if ((entry = entries[i]).text != null) {
						entry.text = null;
					}
					if (entry.pattern != null) {
						entry.pattern = null;
					}
					entries[i] = null;
				}
			}
			entries = null;
		}
		entries = null;
		super.close();
	}

	/**
	 * Drives the intro with the elapsed time. While tutorialStep is neither 2 nor 8 it waits on
	 * the overlay, shows the word prompt at step 1 and, once the prompt is done, moves to step 2
	 * or 8. At step 2 or 8 it launches one letter from itemsA each time flightTimer reaches half
	 * of entries[step].width, and after the last letter it builds the word view and sets state 3.
	 */
	public final void runIntro(int elapsed) {
		if (this.tutorialStep != 8 && this.tutorialStep != 2) {
			if (this.overlay != null) {
				// A finished overlay is restarted rather than left done.
				if (CodeUtil.isOverlayDone(this.overlay)) {
					CodeUtil.restartScene(this.overlay);
				}
				if (this.tutorialStep == 1 && this.overlay.active) {
					BaseScene shown = this.overlay;
					shown.startClosing();
					shown.openState = 3;
					TextEntry entry = this.entries[step];
					ByteString text = new ByteString(entry.text);
					// The prompt text is the entry text with its pattern wrapped in a tag at index
					// 0.
					CodeUtil.wrapInTag(text, entry.pattern, 0, false);
					TutorialStage stage = CodeUtil.getStoryState().stage;
					this.wordPrompt.setup(this, text);
					ActionBuilder builder;
					(builder = stage.stageController).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					stage.state = 1;
					this.tutorialStep = 6;
				}
			}
			if (this.tutorialStep == 6 && CodeUtil.isOverlayDone(this.wordPrompt) && this.wordPrompt.isLoaded()) {
				// With the tutorial pending the intro stops at step 2, which buildRound turns into
				// the board walk-through; otherwise it goes straight to 8.
				if (hasTutorial()) {
					this.tutorialStep = 2;
				} else {
					this.tutorialStep = 8;
				}
				CodeUtil.restartScene(this.wordPrompt);
				return;
			}
		} else {
			if (CodeUtil.isOverlayDone(this.wordPrompt) && this.wordPrompt.isLoaded()) {
				CodeUtil.restartScene(this.wordPrompt);
			}
			// promptTimer counts up to 3000 and is then parked at -1, after which flightTimer takes
			// over.
			if (this.promptTimer >= 0) {
				this.promptTimer += elapsed;
			} else {
				flightTimer += elapsed;
			}
			if (this.promptTimer >= 3000) {
				this.promptTimer = -1;
				// If the prompt is not ready when 3000 is reached it stays open, since promptTimer
				// is parked and this check does not run again.
				if (CodeUtil.isOverlayReady(this.wordPrompt)) {
					ActionBuilder builder;
					(builder = CodeUtil.getStoryState().stage.stageController).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					BaseScene button = this.wordPrompt;
					button.startClosing();
					button.openState = 3;
					if (hasTutorial()) {
						Element shown = this.overlay;
						shown.lifecycle = 5;
						shown.showing = true;
						this.overlay.setup(this, tutorialMoveText);
						CodeUtil.getStoryState().stage.state = 1;
					}
				}
			}
			// Example: with width 1200 a letter launches whenever flightTimer reaches 600, and the
			// word view appears 1200 after the last launch.
			if (flightTimer >= this.entries[step].width / 2) {
				Pawn grid;
				int moved;
				// selected counts the letters already launched; once it reaches the word length
				// nothing is left to move.
				if ((grid = letterBoard).selected >= CodeUtil.lengthOfZeroTerminated(grid.handler.pattern.bytes)) {
					moved = 0;
				} else {
					ShopItemSprite item;
					short slotIndex = (item = grid.itemsA[grid.selected]).slotIndex;
					CodeUtil.moveTo(CodeUtil.computeRowOffsets(item, slotIndex), item);
					CodeUtil.attach(grid.chain, item);
					// Offsets from computeOffsets are added to values taken from the target slot
					// sprite to get the end point.
					short[] endPos = CodeUtil.copyPair(CodeUtil.computeOffsets(item, slotIndex));
					ContainerSprite slotSprite = CodeUtil.getStoryState().link.playScreen.tray.slots[slotIndex];
					short offsetX = endPos[0];
					endPos[0] = (short) (CodeUtil.absoluteX(slotSprite) + offsetX);
					short offsetY = endPos[1];
					endPos[1] = (short) (CodeUtil.absoluteY(slotSprite) + offsetY);
					short endX = endPos[0];
					short endY = endPos[1];
					// handler.width is the flight time of each letter.
					int travelTime = grid.handler.width;
					short startX = item.posX;
					short startY = item.posY;
					int quarter = travelTime / 4;
					int deltaX;
					int absX = deltaX = startX - endX;
					if (deltaX < 0) {
						absX = -deltaX;
					}
					int deltaY;
					int absY = deltaY = startY - endY;
					if (deltaY < 0) {
						absY = -deltaY;
					}
					int dirX;
					if (startX > endX) {
						dirX = -1;
					} else {
						dirX = 1;
					}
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
					CodeUtil.setKeyframe(0, 0, point, item.keyframes);
					// With start (100,200), end (20,40) and travelTime 800 the keyframes are
					// (100,200) at 0, (60,120) at 200, (40,80) at 400 and (20,40) at 800: half the
					// distance in the first quarter, three quarters by the halfway time, and the
					// rest over the second half.
					int halfX = absX / 2;
					int midX = halfX * dirX + startX;
					int halfY = absY / 2;
					int midY = startY + halfY * dirY;
					point[0] = midX;
					point[1] = midY;
					CodeUtil.setKeyframe(1, (short) quarter, point, item.keyframes);
					point[0] = halfX / 2 * dirX + midX;
					point[1] = midY + halfY / 2 * dirY;
					CodeUtil.setKeyframe(2, (short) (quarter << 1), point, item.keyframes);
					point[0] = endX;
					point[1] = endY;
					CodeUtil.setKeyframe(3, (short) travelTime, point, item.keyframes);
					// The track is emptied and given only the new path, lasting travelTime.
					CodeUtil.clearGroup(item.track);
					CodeUtil.addChildAt(item.path, travelTime, item.track);
					CodeUtil.notifyChange(item.track);
					// Advancing selected makes the next launch take the following letter.
					grid.selected++;
					moved = 1;
				}
				if (moved == 0) {
					// Returns without resetting flightTimer, so it keeps adding up towards the full
					// duration.
					if (flightTimer < this.entries[step].width) {
						return;
					}
					Pawn resetGrid;
					(resetGrid = letterBoard).selected = 0;
					TutorialStage stage = CodeUtil.getStoryState().stage;
					ByteString word = resetGrid.handler.pattern;
					ContainerSprite parent = resetGrid.partner;
					SimpleView view;
					(view = (SimpleView) CodeUtil.createElement(6, 327690, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool)).counter = 0;
					CodeUtil.attach(parent, view);
					CodeUtil.assignText(word, view.name);
					view.banner = new Sprite(3);
					ImageResource plainFont = view.getFont(15);
					ImageResource markedFont = view.getFont(19);
					ImageResource[] images;
					(images = new ImageResource[2])[0] = plainFont;
					images[1] = markedFont;
					CodeUtil.setImages(images, (short) 2, view.banner);
					// The name is rebuilt as the first letter, then a dash before each further
					// letter, so 'ABA' becomes 'A-B-A' and letter k sits at index 2k, which the
					// masking in onKeyHeld relies on.
					CodeUtil.assignText(CodeUtil.substringBytes(0, 1, word), view.name);
					// remaining characters, each preceded by a dash
					for (int i = 1; i < CodeUtil.lengthOfZeroTerminated(word.bytes); i++) {
						CodeUtil.appendBytes(new ByteString("-").bytes, view.name);
						CodeUtil.appendBytes(CodeUtil.substringBytes(i, 1, word).bytes, view.name);
					}
					CodeUtil.setText(new ByteString(view.name), view.banner);
					// The banner is 296 wide and one plain-font line high.
					short lineHeight = (short) CodeUtil.heightOf(plainFont);
					Sprite content;
					if ((content = view.banner).state != 1) {
						content.state = 1;
						CodeUtil.invalidate(content);
					}
					CodeUtil.setSize((short) 296, lineHeight, view.banner);
					CodeUtil.attach(view.screenBounds, view.banner);
					stage.state = 1;
					resetGrid.layout = view;
					state = 3;
				}
				flightTimer = 0;
			}
		}
	}

	/**
	 * While tutorialStep is below 8 it runs the tutorial walk-through, one step per call while the
	 * overlay is active; after that it fills the board and starts play. Whenever the overlay has
	 * finished it returns early, either restarting it or, at step 7, ending the tutorial.
	 */
	public final void buildRound() {
		TutorialStage stage = CodeUtil.getStoryState().stage;
		if (tutorialStep < 8) {
			if (CodeUtil.isOverlayDone(this.overlay)) {
				// Step 7 with the overlay done ends the tutorial: it is marked seen, step becomes
				// -1, state 6 is set and the input mode is set to 2.
				if (tutorialStep == 7) {
					this.overlay = null;
					((GameScreen) CodeUtil.context.frame).resources.letterTutorialSeen = true;
					tutorialStep = 8;
					ActionBuilder builder;
					(builder = stage.stageController).current = null;
					builder.previous = null;
					builder.lastIndex = -1;
					builder.locked = false;
					step = -1;
					state = 6;
					CodeUtil.setValue(-1, 0, stage.leftKey);
					CodeUtil.setMode(2, ((GameScreen) CodeUtil.context.frame).inputMode);
					return;
				}
				ActionBuilder builder;
				(builder = stage.stageController).current = null;
				builder.previous = null;
				builder.lastIndex = -1;
				builder.locked = false;
				CodeUtil.restartScene(this.overlay);
				return;
			}
			if (tutorialStep == 2) {
				// The slots are filled only once the frame ticker no longer contains letterBoard.
				if (!CodeUtil.contains(letterBoard, CodeUtil.context.frame.ticker)) {
					CodeUtil.populateSlots(letterBoard);
					tutorialStep = 3;
					return;
				}
			} else if (this.overlay.active && tutorialStep != 7) {
				switch (tutorialStep) {
					case 3:
						{
							// Flashes the word's letters and selects their slots with flag 3, and
							// hides the first 9 minus count entries of itemsB.
							Pawn grid = letterBoard;
							Pawn boardCursor = CodeUtil.getStoryState().link.playScreen.tray;
							int count = CodeUtil.lengthOfZeroTerminated(grid.handler.pattern.bytes);
							for (int i = 0; i < count; i++) {
								CodeUtil.flashItem(grid.itemsA[i]);
								boardCursor.select(grid.itemsA[i].slotIndex, (short) 3);
							}
							int remaining = 9 - count;
							for (int i = 0; i < remaining; i++) {
								CodeUtil.setActive(false, grid.itemsB[i]);
							}
							CodeUtil.setAndLoad(wordLettersText, (short) 107, this.overlay);
							tutorialStep = 4;
							return;
						}
					case 4:
						{
							// Undoes step 3: the word letters are hidden and deselected, and the
							// other items are shown, flashed and selected with flag 2.
							Pawn grid = letterBoard;
							Pawn boardCursor = CodeUtil.getStoryState().link.playScreen.tray;
							int count = CodeUtil.lengthOfZeroTerminated(grid.handler.pattern.bytes);
							for (int i = 0; i < count; i++) {
								CodeUtil.setActive(false, grid.itemsA[i]);
								boardCursor.deselect(grid.itemsA[i].slotIndex, (short) 0);
							}
							for (int i = 0; i < 9 - count; i++) {
								CodeUtil.setActive(true, grid.itemsB[i]);
								CodeUtil.flashItem(grid.itemsB[i]);
								boardCursor.select(grid.itemsB[i].slotIndex, (short) 2);
							}
							CodeUtil.setAndLoad(otherSlotsText, (short) 107, this.overlay);
							tutorialStep = 5;
							return;
						}
					case 5:
						CodeUtil.setAndLoad(tutorialEndText, (short) 107, this.overlay);
						tutorialStep = 6;
						return;
					case 6:
						{
							// Closes the overlay and takes the board and its word view off screen;
							// step 7 then waits for the overlay to finish.
							BaseScene shown = this.overlay;
							shown.startClosing();
							shown.openState = 3;
							Pawn grid = letterBoard;
							CodeUtil.attach((ContainerSprite) null, grid);
							if (grid.layout != null) {
								BaseScene view = grid.layout;
								view.startClosing();
								view.openState = 3;
								grid.layout = null;
							}
							tutorialStep = 7;
							break;
						}
					default:
						break;
				}
				return;
			}
		} else if (!CodeUtil.contains(letterBoard, CodeUtil.context.frame.ticker)) {
			CodeUtil.populateSlots(letterBoard);
			roundTimeLeft = entries[step].height;
			state = 5;
		}
	}

	/**
	 * Accumulates elapsed time; at 2000 it resets the counter, reloads the full round time, closes
	 * any overlay and returns to play in state 5.
	 */
	public final void dealRound(int elapsed) {
		resumeTimer += elapsed;
		if (resumeTimer >= 2000) {
			resumeTimer = 0;
			roundTimeLeft = entries[step].height;
			if (this.overlay != null) {
				ActionBuilder builder;
				(builder = CodeUtil.getStoryState().stage.stageController).current = null;
				builder.previous = null;
				builder.lastIndex = -1;
				builder.locked = false;
				BaseScene shown = this.overlay;
				shown.startClosing();
				shown.openState = 3;
			}
			state = 5;
		}
	}

	public final void tickPlay(int time, int delta) {
		super.tickPlay(time, delta);
		roundTimeLeft -= delta;
		// Completion is checked before time, so a last letter taken on the same tick the clock
		// runs out still ends the round through endRound.
		if (lettersTaken >= CodeUtil.lengthOfZeroTerminated(entries[step].pattern.bytes)) {
			endRound((short) -1);
			CodeUtil.lockSlots(tray);
			return;
		}
		// A timeout sets bonusLost and state 6 directly, without endRound's sound or popup.
		if (roundTimeLeft <= 0) {
			bonusLost = true;
			CodeUtil.lockSlots(tray);
			state = 6;
		}
	}

	/**
	 * Advances only after 2000 has passed, the word prompt can be disposed and the overlay is
	 * absent or done; until then each call just adds to the timer.
	 */
	public final void resolveRound(int elapsed) {
		exitTimer += elapsed;
		if (exitTimer >= 2000 && CodeUtil.isDisposable(wordPrompt) && (overlay == null || CodeUtil.isOverlayDone(overlay))) {
			CodeUtil.advanceUnit(this);
		}
	}

	/**
	 * Same readiness check as resolveRound, without the delay.
	 */
	public final void awaitNextEntry() {
		if (CodeUtil.isOverlayDone(wordPrompt) && (overlay == null || CodeUtil.isOverlayDone(overlay))) {
			CodeUtil.advanceUnit(this);
		}
	}

	public CombatUnit() {
		// tutorialStep 0 lies outside both the running range 1 to 7 and the finished value 8.
		super(557073);
		nextLetter = 0;
		tutorialStep = 0;
		CodeUtil.setTaskField(557073, 0, 0, this);
	}
}
