/**
 * Nine-tile grid level with a scripted tutorial. tutorialStep drives the tutorial from 1 to 9, and 10
 * means it has finished. dealRound deals the tiles, and onKeyHeld pays out on a selected tile.
 */
public final class PuzzleLevel extends PlayScreen {

    /**
     * Unlike texts 2 to 7, tutorialText1 is loaded from frame resource 10 but never passed to the
     * overlay here.
     */
    public ByteString tutorialText1;
    /**
     * Holds nine tile pawns indexed by grid slot 0 to 8. They are created in onLoaded, then
     * released and nulled in close.
     */
    private Pawn[] tiles;
    /**
     * The tally card's active flag and its presence in the ticker decide when a round ends and
     * when tutorial steps 4, 6 and 7 may continue.
     */
    public Pawn tallyCard;
    /**
     * This array is indexed by step. Each entry supplies the round's delays, rewards and icons.
     */
    public Tile[] levelConfigs;
    /**
     * resolveRound adds delta to tickCounter and acts only once it passes 100. dealRound and a
     * payout reset it.
     */
    public int tickCounter;
    /**
     * stageTimer counts up to the step's showDelay plus 650. After that, cooldownTimer counts
     * toward hideDelay.
     */
    public int stageTimer;
    public int cooldownTimer;
    /**
     * onKeyHeld resets elapsedTicks to 0 after a payout, and tickPlay adds delta until it reaches
     * 750.
     */
    public int elapsedTicks;
    /**
     * tutorialStep is 0 before the tutorial, 1 to 9 while it runs, and 10 once it has finished.
     */
    public short tutorialStep;

    private ByteString tutorialText2;
    private ByteString tutorialText3;
    private ByteString tutorialText4;
    private ByteString tutorialText5;
    private ByteString tutorialText6;
    private ByteString tutorialText7;
    /**
     * The three tutorial demo cards are created at tutorial step 2 and placed in slots 6, 7 and 8.
     * They are detached at step 9 and disposed in markDone.
     */
    private Pawn cardTop;
    private Pawn cardMid;
    private Pawn cardBottom;

    public PuzzleLevel() {
        super(0x90012);
        tiles = null;
        levelConfigs = null;
        tutorialStep = 0;
        CodeUtil.setTaskField(589842, 0, 0, this);
    }

    public final void activate() {
        super.activate();
    }

    /**
     * close runs first and already disposes and nulls tallyCard, so the tallyCard check below
     * finds null after it.
     */
    public final void markDone() {
        close();
        if (tray != null) {
            CodeUtil.clearSlots(tray);
        }
        if (tallyCard != null) {
            CodeUtil.disposePawn(tallyCard);
            tallyCard = null;
        }
        if (cardTop != null) {
            CodeUtil.disposePawn(cardTop);
            cardTop = null;
        }
        if (cardMid != null) {
            CodeUtil.disposePawn(cardMid);
            cardMid = null;
        }
        if (cardBottom != null) {
            CodeUtil.disposePawn(cardBottom);
            cardBottom = null;
        }
        super.markDone();
    }

    public final void onLoaded() {
        super.onLoaded();
        SpriteFrame frameSet = entryRef.table;
        tiles = new Pawn[9];
        // Resource 0 is a container that serves as the prototype for every tile's size and
        // starting position.
        Drawable proto = (ContainerSprite) CodeUtil.getResource(0, frameSet);
        short tileWidth = proto.width;
        short tileHeight = proto.height;
        for (int i = 0; i < 9; i++) {
            Pawn tile = new Pawn(tileWidth, tileHeight, entryRef);
            // Each tile's bounds are 13 wider and taller than the prototype. For example, a 52 by
            // 45 prototype gives 65 by 58.
            CodeUtil.setBounds(proto.posX, proto.posY, (short) (tileWidth + 13), (short) (tileHeight + 13), tile);
            // computeOffsets is called twice for slot i. x is taken from element 0 of the first
            // call, and y from element 1 of the second.
            CodeUtil.setPosition(CodeUtil.computeOffsets(tile, (short) i)[0], tile.posY, tile);
            CodeUtil.setPosition(tile.posX, CodeUtil.computeOffsets(tile, (short) i)[1], tile);
            tiles[i] = tile;
        }
        tutorialText1 = (ByteString) CodeUtil.getResource(10, frameSet);
        tutorialText2 = (ByteString) CodeUtil.getResource(11, frameSet);
        tutorialText3 = (ByteString) CodeUtil.getResource(12, frameSet);
        tutorialText4 = (ByteString) CodeUtil.getResource(13, frameSet);
        tutorialText5 = (ByteString) CodeUtil.getResource(14, frameSet);
        tutorialText6 = (ByteString) CodeUtil.getResource(15, frameSet);
        tutorialText7 = (ByteString) CodeUtil.getResource(16, frameSet);
        // The tally card is built from the same entry and invalidated straight away.
        tallyCard = new Pawn(entryRef);
        CodeUtil.invalidate(tallyCard);
    }

    public final boolean onKeyPress(int code) {
        // Grid keys act only in state 5, and only once isBusy() is false, that is after 750
        // elapsed ticks. The key is always passed on to super.
        if (state == 5 && !isBusy() && CodeUtil.isDigitKey(code)) {
            // The digit is used directly as an index into the nine tiles, so it must map to 0 to
            // 8.
            short slot = CodeUtil.digitForKey(code);
            Pawn tile = tiles[slot];
            // A tile that is still in the frame ticker is left alone.
            if (!CodeUtil.contains(tile, CodeUtil.context.frame.ticker)) {
                // A press selects the slot only where isDifferentPage is false, and onKeyHeld acts
                // only where it is true.
                if (!CodeUtil.isDifferentPage(slot, tray)) {
                    tray.select(slot, (short) 1);
                }
            }
        }
        return super.onKeyPress(code);
    }

    /**
     * Releasing a grid key pays out or penalises according to the card in that slot, then fades
     * the other eight tiles. The slot is always lowered again with deselect.
     */
    public final boolean onKeyHeld(int key) {
        boolean handled = false;
        if (state == 5 && !isBusy() && CodeUtil.isDigitKey(key)) {
            short slot = CodeUtil.digitForKey(key);
            int count = 0;
            Pawn tile = tiles[slot];
            if (!CodeUtil.contains(tile, CodeUtil.context.frame.ticker) && CodeUtil.isDifferentPage(slot, tray)) {
                // count becomes the frame mode for deselect: 3 when the tile's selected is 0,
                // otherwise 2. It stays 0 when the tile is skipped.
                if (tile.selected == 0) {
                    count = 3;
                } else {
                    count = 2;
                }
                ContainerSprite cell = tray.slots[slot];
                if (cell != null) {
                    // After dealRound this card is tiles[slot]. Its tickCounter holds the mode and
                    // its selected field holds the shape dealt to it.
                    Pawn slotCard = (Pawn) CodeUtil.getChildAt(0, cell);
                    int level = slotCard.tickCounter;
                    short shape = slotCard.selected;
                    // Shape 0 advances the tally by the card's mode and sends a reward popup up
                    // from the slot.
                    if (shape == 0) {
                        CodeUtil.advanceScroll(level, slot, tallyCard);
                        Tile config = levelConfigs[step];
                        int baseReward = config.multiplier;
                        CodeUtil.pushQueue(1000, rewardDelays);
                        ContainerSprite target = tray.slots[slot];
                        Pawn card = (Pawn) CodeUtil.getChildAt(0, target);
                        // The reward is the step's multiplier times the card's mode. For example,
                        // multiplier 20 and mode 3 queue 60 with a delay of 1000, drawn in font 0
                        // because it is under 100.
                        int totalReward = baseReward * card.tickCounter;
                        CodeUtil.pushQueue(totalReward, rewardAmounts);
                        short fontId = (totalReward >= 100) ? (short) 1 : 0;
                        ByteString rewardText = new ByteString(totalReward);
                        Pawn popup = new Pawn(numberFont, rewardText, fontId);
                        // Center the popup over the slot, keeping it inside the queue area
                        int centeredX = CodeUtil.absoluteX(target) + (target.width - popup.width) / 2;
                        // popX starts at 0, so a negative centre clamps to the left edge. A popup
                        // that would run past queue.width is pulled back so that its right edge
                        // meets it.
                        int popX = 0;
                        if (centeredX > 0) {
                            popX = centeredX;
                        }
                        if (centeredX + popup.width > queue.width) {
                            popX = queue.width - popup.width;
                        }
                        // The popup starts just above the slot and animates 44 pixels further up.
                        int popY = CodeUtil.absoluteY(target) - popup.height;
                        CodeUtil.attach(queue, popup);
                        CodeUtil.setPosition((short) popX, (short) popY, popup);
                        CodeUtil.animateMoveTo((short) popX, (short) (popY - 44), popup);
                    } else if (shape == 1) {
                        CodeUtil.advanceScroll(-level, slot, tallyCard);
                        CodeUtil.playSoundEvent(8, ((GameScreen) CodeUtil.context.frame).soundSession);
                    } else {
                        CodeUtil.playSoundEvent(8, ((GameScreen) CodeUtil.context.frame).soundSession);
                        CodeUtil.resetTally(tallyCard);
                    }
                    int total = 9;
                    int j = 0;
                    while (j < total) {
                        short other = (short) j;
                        if (other != slot) {
                            CodeUtil.fadeOut(tiles[other]);
                            state = 6;
                        }
                        j++;
                    }
                    // Restarting the count makes isBusy() true again, which blocks grid input for
                    // the next 750 ticks.
                    elapsedTicks = 0;
                }
            }
            // handled and deselect apply to any grid key that passed the outer test, even when the
            // tile was in the ticker or the page check failed. In those cases count stays 0.
            handled = true;
            tray.deselect(slot, (short) count);
        }
        return handled;
    }

    public final void prepare() {
        super.prepare();
        // step is set to -1 after the base preparation, overriding any value super.prepare leaves.
        step = -1;
    }

    public final void startLevel() {
    }

    /**
     * Fades every tile except index and moves to state 6. An index outside 0 to 8 fades all nine.
     */
    public final void endRound(short index) {
        int total = 9;
        for (int i = 0; i < total; i++) {
            short j = (short) i;
            if (j != index) {
                Pawn tile = tiles[j];
                CodeUtil.fadeOut(tile);
            }
        }
        state = 6;
    }

    public final int getKind() {
        return 36;
    }

    public final short getTutorialBoxId() {
        return 158;
    }

    /**
     * For example, an unseen tutorial with mode 0 gives true. A seen tutorial with mode 1 and
     * tutorialStep 3 also gives true. A seen tutorial at tutorialStep 10 gives false.
     */
    public final boolean hasTutorial() {
        boolean showTutorial = false;
        // && binds tighter than ||, so this is true when (the tutorial is unseen and lives != 2)
        // or (tutorialStep != 10 and lives == 1).
        if (!((GameScreen) CodeUtil.context.frame).resources.tileTutorialSeen && tutorialMode != 2 || tutorialStep != 10 && tutorialMode == 1) {
            showTutorial = true;
        }
        return showTutorial;
    }

    public final boolean isTutorialRunning() {
        // True only while the tutorial is mid-way, with tutorialStep between 1 and 9.
        return tutorialStep > 0 && tutorialStep < 10;
    }

    public final boolean isBusy() {
        return elapsedTicks < 750;
    }

    /**
     * Each array and card is nulled once released, so a second call finds nothing to release.
     */
    public final void close() {
        if (tiles != null) {
            int len = 9;
            for (int i = 0; i < len; i++) {
                CodeUtil.disposePawn(tiles[i]);
                tiles[i] = null;
            }
            tiles = null;
        }
        if (tallyCard != null) {
            CodeUtil.disposePawn(tallyCard);
            tallyCard = null;
        }
        if (levelConfigs != null) {
            // Only the first count entries are cleared, whatever the length of the array.
            int len = count;
            for (int i = 0; i < len; i++) {
                levelConfigs[i] = null;
            }
            levelConfigs = null;
        }
        super.close();
    }

    /**
     * In the tutorial, the first switch shows the icon for the current step once the overlay has
     * finished. The second switch advances tutorialStep when the overlay is ready. Steps run 1, 2, 3, 4,
     * 5, 6, 7, 9, 10. Outside the tutorial, the level falls to state 4 once the popups have gone.
     */
    public final void runIntro(int tick) {
        // When hasTutorial is true but overlay is null, this test fails and the else branch below
        // runs instead.
        if (hasTutorial() && overlay != null) {
            // Every path through this switch returns, so the ready switch below is reached only
            // while the overlay is not done.
            if (CodeUtil.isOverlayDone(overlay)) {
                TutorialStage stage = CodeUtil.getStoryState().stage;
                switch (tutorialStep) {
                    case 1:
                        CodeUtil.restartScene(overlay);
                        return;
                    case 2:
                        // Each later box is reopened with the stage in state 1, so the pool loads
                        // it again (startLevel clears the answer the last box took).
                        overlay.lifecycle = 5;
                        overlay.showing = true;
                        overlay.id = 158;
                        overlay.setup(this, tutorialText2);
                        CodeUtil.restartScene(overlay);
                        stage.state = 1;
                        return;
                    case 3:
                        overlay.lifecycle = 5;
                        overlay.showing = true;
                        overlay.id = 82;
                        overlay.setup(this, tutorialText3);
                        CodeUtil.restartScene(overlay);
                        stage.state = 1;
                        return;
                    case 4:
                        // Steps 4, 6 and 7 wait until the tally card has left the ticker. They
                        // then lower slot 8, 7 or 6 with mode 0 and open the next text.
                        if (!CodeUtil.contains(tallyCard.state, CodeUtil.context.frame.ticker)) {
                            tray.deselect((short) 8, (short) 0);
                            overlay.lifecycle = 5;
                            overlay.showing = true;
                            overlay.setup(this, tutorialText4);
                            CodeUtil.restartScene(overlay);
                            stage.state = 1;
                            return;
                        }
                        return;
                    case 5:
                    default:
                        return;
                    case 6:
                        if (!CodeUtil.contains(tallyCard.state, CodeUtil.context.frame.ticker)) {
                            tray.deselect((short) 7, (short) 0);
                            overlay.lifecycle = 5;
                            overlay.showing = true;
                            overlay.setup(this, tutorialText6);
                            CodeUtil.restartScene(overlay);
                            stage.state = 1;
                            return;
                        }
                        return;
                    case 7:
                        if (!CodeUtil.contains(tallyCard.state, CodeUtil.context.frame.ticker)) {
                            tray.deselect((short) 6, (short) 0);
                            overlay.lifecycle = 5;
                            overlay.showing = true;
                            overlay.setup(this, tutorialText7);
                            CodeUtil.restartScene(overlay);
                            stage.state = 1;
                            return;
                        }
                        return;
                    case 9:
                        // This is the final step. It marks the tutorial seen and sets tutorialStep to 10,
                        // so hasTutorial() stays false after this (until tileTutorialSeen is cleared).
                        overlay = null;
                        ((GameScreen) CodeUtil.context.frame).resources.tileTutorialSeen = true;
                        // Before marking the tutorial finished, this clears the stage's left key,
                        // sets input mode 2 and resets the stage controller as the other steps do.
                        CodeUtil.setValue(-1, 0, stage.leftKey);
                        CodeUtil.setMode(2, ((GameScreen) CodeUtil.context.frame).inputMode);
                        stage.stageController.current = null;
                        stage.stageController.previous = null;
                        stage.stageController.lastIndex = -1;
                        stage.stageController.locked = false;
                        tutorialStep = 10;
                        step = -1;
                        // Attaching to null detaches the three demo cards from their slots, and
                        // markDone disposes them later.
                        CodeUtil.attach((ContainerSprite) null, cardTop);
                        CodeUtil.attach((ContainerSprite) null, cardBottom);
                        CodeUtil.attach((ContainerSprite) null, cardMid);
                        CodeUtil.invalidate(tallyCard);
                        CodeUtil.restartPuzzle(this);
                        return;
                }
            }
            // In the ready switch, each case moves tutorialStep to its next value and acts out one
            // part of the lesson.
            if (overlay.active && CodeUtil.isOverlayReady(overlay)) {
                TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                switch (tutorialStep) {
                    case 1:
                        tutorialStep = 2;
                        // Each advancing step clears the stage controller before closing the
                        // overlay with openState 3.
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        CodeUtil.attachSprite(pieceA, levelConfigs[step], tallyCard);
                        CodeUtil.notifyChange(tallyCard);
                        return;
                    case 2:
                        tutorialStep = 3;
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        // The three 52 by 45 demo cards go into slots 6, 7 and 8. The cards in
                        // slots 7 and 8 take the current step's bad and good icons.
                        cardTop = new Pawn(52, 45, entryRef);
                        CodeUtil.setupCard(2, (short) 2, (short) 8, cardTop);
                        CodeUtil.moveTo(CodeUtil.computeOffsets(cardTop, (short) 6), cardTop);
                        ContainerSprite panel6 = tray.slots[6];
                        CodeUtil.attach(panel6, cardTop);
                        cardMid = new Pawn(52, 45, entryRef);
                        CodeUtil.setupCard(1, (short) 1, levelConfigs[step].badIcon, cardMid);
                        CodeUtil.moveTo(CodeUtil.computeOffsets(cardMid, (short) 7), cardMid);
                        ContainerSprite panel7 = tray.slots[7];
                        CodeUtil.attach(panel7, cardMid);
                        cardBottom = new Pawn(52, 45, entryRef);
                        CodeUtil.setupCard(3, (short) 0, levelConfigs[step].goodIcon, cardBottom);
                        CodeUtil.moveTo(CodeUtil.computeOffsets(cardBottom, (short) 8), cardBottom);
                        ContainerSprite panel8 = tray.slots[8];
                        CodeUtil.attach(panel8, cardBottom);
                        return;
                    case 3:
                        tutorialStep = 4;
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        // This shows a payout: slot 8 is selected with mode 3 and the tally
                        // advances by 3, with slot -1.
                        tray.select((short) 8, (short) 3);
                        CodeUtil.advanceScroll(3, (short) -1, tallyCard);
                        return;
                    case 4:
                        tutorialStep = 5;
                        // Step 4 does not close the overlay. It loads text 5 into it with id 82
                        // instead.
                        CodeUtil.setAndLoad(tutorialText5, (short) 82, overlay);
                        return;
                    case 5:
                        tutorialStep = 6;
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        // This shows a penalty: slot 7 is selected with mode 2 and the tally moves
                        // back by 1.
                        tray.select((short) 7, (short) 2);
                        CodeUtil.advanceScroll(-1, (short) -1, tallyCard);
                        return;
                    case 6:
                        tutorialStep = 7;
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        // This shows the third case: slot 6 is selected with mode 2 and the tally
                        // is reset.
                        tray.select((short) 6, (short) 2);
                        CodeUtil.resetTally(tallyCard);
                        return;
                    case 7:
                        tutorialStage.stageController.current = null;
                        tutorialStage.stageController.previous = null;
                        tutorialStage.stageController.lastIndex = -1;
                        tutorialStage.stageController.locked = false;
                        overlay.startClosing();
                        overlay.openState = 3;
                        tutorialStep = 9;
                        return;
                }
                return;
            }
        } else if (CodeUtil.countItems(queue) <= 0 && !CodeUtil.contains(tallyCard.state, CodeUtil.context.frame.ticker)) {
            // countItems(queue) counts the reward popups still attached to the queue container.
            state = 4;
        }
    }

    public final void buildRound() {
    }

    public final void dealRound(int delta) {
        stageTimer = 0;
        cooldownTimer = 0;
        tickCounter = 0;
        Pawn tally = tallyCard;
        int goodDealt = 0;
        // remaining counts the good tiles still owed. Once the deals left (9 minus idx) are no
        // more than remaining, every later tile is forced good. So exactly goodCount good tiles
        // are dealt when goodCount is between 0 and 9. For example, with goodCount 3 and none
        // dealt by deal 6, deals 6, 7 and 8 are good.
        int remaining = tally.effect.goodCount;
        int mode = 1;
        byte shape = 0;
        short iconId = 0;
        // Tiles are written through the level held by the story link's playScreen, while the
        // attach loop below reads this level's own tiles.
        PuzzleLevel cachedLevel = (PuzzleLevel) CodeUtil.getStoryState().link.playScreen;
        int slotCount = 9;
        // Shuffle the slot order, then deal one tile into each slot
        IndexQueue order = new IndexQueue(slotCount);
        for (int i = 0; i < slotCount; i++) {
            CodeUtil.pushQueue(i, order);
        }
        // Each deal goes to the next index taken from the shuffled queue, so the good tiles forced
        // on the last deals land in random slots.
        CodeUtil.shuffle(order);
        for (int i = 0; i < slotCount; i++) {
            int idx = i;
            // A single roll per tile decides both its shape and its mode.
            int roll = CodeUtil.randomBelow(99);
            if (slotCount - idx <= remaining) {
                shape = 0;
                iconId = tally.effect.goodIcon;
                goodDealt++;
                remaining = remaining - 1;
            } else if (goodDealt >= tally.effect.goodCount) {
                // A special tile needs a roll strictly between tier3Chance and specialChance.
                if (roll < tally.effect.specialChance && roll > tally.effect.tier3Chance) {
                    shape = 2;
                    iconId = tally.effect.specialIcon;
                } else {
                    shape = 1;
                    iconId = tally.effect.badIcon;
                }
            } else if (roll < tally.effect.specialChance && roll > tally.effect.tier3Chance) {
                shape = 2;
                iconId = tally.effect.specialIcon;
            } else if (goodDealt <= tally.effect.goodCount) {
                shape = 0;
                iconId = tally.effect.goodIcon;
                goodDealt++;
                remaining = remaining - 1;
            } else {
                shape = 1;
                iconId = tally.effect.badIcon;
            }
            // The tiers are tested in order. For example, with tiers 30, 60 and 90, a roll of 45
            // gives mode 2. A roll at or above tier3Chance keeps the previous tile's mode, which
            // starts at 1.
            if (roll < tally.effect.tier1Chance) {
                mode = 1;
            } else if (roll < tally.effect.tier2Chance) {
                mode = 2;
            } else if (roll < tally.effect.tier3Chance) {
                mode = 3;
            }
            int nextSlot = CodeUtil.dequeue(order);
            short tileIndex = (short) nextSlot;
            Pawn tile = cachedLevel.tiles[tileIndex];
            // Each tile gets the step's show and hide delays, its icon, mode and shape, and starts
            // inactive with its three buttons off.
            tile.limit = tally.effect.showDelay;
            tile.remaining = 0;
            tile.locked = tally.effect.hideDelay;
            tile.slot = iconId;
            tile.tickCounter = mode;
            tile.selected = shape;
            tile.active = false;
            CodeUtil.setActive(false, tile.buttonA2);
            CodeUtil.setActive(false, tile.buttonB2);
            CodeUtil.setActive(false, tile.buttonC);
            CodeUtil.setSize((short) tile.pulse, (short) tile.capacity, tile);
            tile.level = CodeUtil.randomBelow(649);
        }
        tally.active = false;
        // The slots are emptied first, then each tile is reattached to the panel of the same
        // index, moved to its offsets and activated.
        CodeUtil.clearSlots(tray);
        for (int i = 0; i < slotCount; i++) {
            short idx = (short) i;
            Pawn tile = tiles[idx];
            ContainerSprite panel = tray.slots[idx];
            CodeUtil.attach(panel, tile);
            CodeUtil.moveTo(CodeUtil.computeOffsets(tile, idx), tile);
            CodeUtil.setFrame(17, tile.target);
            CodeUtil.setActive(false, tile.target);
            CodeUtil.notifyChange(tile);
            CodeUtil.setActive(true, tile);
        }
        // State 5 is the only state in which the key handlers accept grid input.
        state = 5;
    }

    public final void tickPlay(int time, int delta) {
        super.tickPlay(time, delta);
        // For example, with showDelay 1000 stageTimer runs to 1650. After that, cooldownTimer
        // grows, and once it passes hideDelay while the tally card is inactive, all nine tiles
        // fade and the state becomes 6.
        if (stageTimer < levelConfigs[step].showDelay + 650) {
            stageTimer += delta;
        } else {
            cooldownTimer += delta;
            if (cooldownTimer > levelConfigs[step].hideDelay && !tallyCard.active) {
                state = 6;
                cooldownTimer = 0;
                int tileCount = 9;
                for (int i = 0; i < tileCount; i++) {
                    CodeUtil.fadeOut(tiles[i]);
                }
            }
        }
        // Growth stops once 750 is reached, which is the point where isBusy turns false.
        if (elapsedTicks < 750) {
            elapsedTicks += delta;
        }
    }

    public final void resolveRound(int delta) {
        tickCounter += delta;
        if (tickCounter <= 100) {
            return;
        }
        // An active tally card that has left the ticker earns the step's bonusReward. It sets
        // state 2, raises a popup centred on the card by 44 pixels, plays sound 10 and restarts
        // the puzzle.
        if (tallyCard.active && !CodeUtil.contains(tallyCard.state, CodeUtil.context.frame.ticker)) {
            state = 2;
            Tile config = levelConfigs[step];
            int baseReward = config.bonusReward;
            CodeUtil.pushQueue(baseReward, rewardAmounts);
            CodeUtil.pushQueue(1000, rewardDelays);
            int totalReward = baseReward;
            short fontId = (totalReward >= 100) ? (short) 1 : 0;
            ByteString rewardStr = new ByteString(baseReward);
            Pawn popupLabel = new Pawn(numberFont, rewardStr, fontId);
            int cardX = tallyCard.posX;
            int cardWidth = tallyCard.width;
            // Centring example: a card at x 100 with width 60 and a popup of width 20 gives 100 +
            // 30 - 10 = 120.
            int halfCardWidth = cardWidth / 2;
            int popupX = cardX + halfCardWidth;
            int popupWidth = popupLabel.width;
            int halfPopupWidth = popupWidth / 2;
            popupX = popupX - halfPopupWidth;
            int cardY = tallyCard.posY;
            int halfCardHeight = tallyCard.height / 2;
            int popupY = cardY + halfCardHeight;
            int popupHeight = popupLabel.height;
            int halfPopupHeight = popupHeight / 2;
            popupY = popupY - halfPopupHeight;
            CodeUtil.attach(queue, popupLabel);
            CodeUtil.setPosition((short) popupX, (short) popupY, popupLabel);
            int riseX = popupX;
            int riseY = popupY - 44;
            CodeUtil.animateMoveTo((short) riseX, (short) riseY, popupLabel);
            CodeUtil.playSoundEvent(10, ((GameScreen) CodeUtil.context.frame).soundSession);
            CodeUtil.restartPuzzle(this);
            tickCounter = 0;
            return;
        }
        // An inactive tally ends the round in state 4. An active tally still in the ticker keeps
        // waiting, and tickCounter keeps growing.
        if (!tallyCard.active) {
            state = 4;
            tickCounter = 0;
        }
    }

    public final void awaitNextEntry() {
        CodeUtil.restartPuzzle(this);
    }
}
