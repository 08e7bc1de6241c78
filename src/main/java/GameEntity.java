/**
 * Game entity whose behaviour, construction and input handling are selected by its kind.
 */
public final class GameEntity extends ContainerSprite {
    /**
     * Selects the behaviour. onTick, handleDrop and the constructors each switch on it. The one-
     * and two-argument constructors store their type argument here, and the other constructors fix
     * it at 2, 14, 43 or 44.
     */
    public short kind;
    /**
     * resetBase and most constructors clear it to 0. Only the kind 43 and kind 44 constructors
     * store a value from the caller here.
     */
    public int state;
    /**
     * Holds -1 until storePoolKey packs the kind and id into it through CodeUtil.packInt. The
     * three-argument constructor also packs both phases. Kinds 43 and 44 store their target
     * argument here instead.
     */
    public int poolKey;
    public boolean active;
    /**
     * The layout id passed to a constructor. Kinds 21, 22, 23, 27, 36 and 38 ignore the argument
     * and use 425997, and kind 34 uses 458766.
     */
    public int id;
    /**
     * For the popup kinds this is the popup state that initSprite documents, and updateSprite
     * moves it from 1 to 2. For kinds 40 to 42 it is the fight step 1 to 7 that
     * handleBossFightController switches on. For kind 5 it is one of the two values passed to
     * CodeUtil.symmetricLevel.
     */
    public int phase;
    /**
     * For kind 5 it is the other symmetricLevel input; -1 means it is unset, which completeSlots
     * and rejectSlots check. For kind 6 it is the row index into texts. For kind 44 it is the base
     * that the cumulative thresholds start from.
     */
    public int phase2;
    public Sprite titleLabel;
    /**
     * The title sprite that initSprite creates as a child. updateSprite shows it when opening, and
     * hideTitle or the kind 32 to 34 tick hides it.
     */
    public Sprite overlayLabel;
    /**
     * For kind 6 it starts as an empty byte string. For kind 43 it receives the text that the
     * caption substitution is applied to.
     */
    public ByteString text;
    /**
     * For kinds 41 and 42 this is the tutorial step. Kind 41 treats 10 as "no lesson" and kind 42
     * treats 8 that way, both in hasGuide and in the phase handlers. Kind 44 stores a caller value
     * here.
     */
    public short level;
    /**
     * Kind 42 sets it when the order countdown runs out. completeOrder then plays sound 9 and
     * queues no reward. advance clears it for each new order.
     */
    public boolean dead;
    public ItemSpec assets;
    /**
     * For kind 5 this container holds two leading children, then one cell per level (see entryAt).
     * For the fight it collects the rising reward popups: the reward loop removes child 0 as each
     * amount lands, and phase 7 waits until it is empty.
     */
    public ContainerSprite effectGroup;
    /**
     * For kinds 30 and 31 it is the auto-close countdown in ms while the popup is open. For kinds
     * 32 to 34 it holds the index of the option row that was dropped on. For kind 44 it is the
     * first cumulative threshold.
     */
    public int timer;
    /**
     * For kind 5 it is the slot mode 0 to 5 that decides which cells animate. For kind 42 advance
     * stores the first byte of the order's pattern. selectTab picks the selected tab's colour by
     * whether it equals 2.
     */
    public byte mode;
    /**
     * Kind 5 animation group for the sliding cell row. rejectSlots builds it, and onTick clears it
     * and sets it to null once it has run past CodeUtil.tableValue(mode).
     */
    public ActorGroup firstItem;
    /**
     * Kind 5 group of per-cell paths, built by completeSlots and released by clearSecondSlot. Kind
     * 12 also reads its elapsed time to hide leftGroup after 500 ms.
     */
    public ActorGroup secondItem;
    /**
     * Three path tables for the kind 5 cells, all null at construction. completeSlots uses index 0
     * for modes 0, 2 and 5, index 1 for mode 1 and index 2 for modes 3 and 4.
     */
    public short[][] layers;
    public SpriteData sprite;
    /**
     * Kind 6 text grid in row-major order: row r, column c sits at c + r * span. Each entry is
     * read up to its zero terminator.
     */
    public ByteString[] texts;
    /**
     * Kind 6 uses it as the milliseconds spent revealing text. Kinds 10 to 12 use it as the tab
     * count. The fight uses it as the current round or order index, which starts at -1 so that
     * advance's increment gives 0. Kind 44 uses it as the second threshold.
     */
    public int counter;
    /**
     * Kind 6 uses it as columns per row. Kinds 10 to 12 use it as the selected tab. Kind 41 uses
     * it as the intro timer, and kind 42 uses it as the 3000 ms lead-in that is set to -1 once it
     * ends. Kind 44 uses it as the last threshold.
     */
    public int span;
    /**
     * Fight timer in ms. Kind 42 counts it toward the next letter launch, and kind 41 counts it
     * against the round's hideDelay. advance resets it.
     */
    public int elapsed;
    /**
     * Fight pause in ms: kind 41 waits 100 ms in phase 6 and kind 42 waits 2000 ms in phase 4.
     * Kind 6 starts it at -1, and kind 44 stores a caller value.
     */
    public int waitTime;
    /**
     * Kind 6 label sprites, one per column of the row being revealed.
     */
    public Sprite[] labels;
    /**
     * Kind 42 sprite that completeOrder centres the reward popup on.
     */
    public Drawable anchor;
    public Drawable attachment;
    public ContainerSprite leadParent;
    public ContainerSprite nodeB;
    public boolean busy;
    public boolean hidden;
    public short secondary;
    public short tertiary;
    public GameEntity linked;
    public boolean joined;
    public GameEntity partner;
    public boolean arrived;
    public GameEntity leader;
    public short[] pathX;
    public short[] pathY;
    /**
     * Kinds 32 to 34 keep one child row per option here, and handleDrop matches the dropped source
     * against these children by index.
     */
    public ContainerSprite options;
    public ContainerSprite optionsAlt;
    public GameEntity parent;
    /**
     * Kinds 10 to 12 tab panels, counter of them. selectTab colours and stacks them, and child 0
     * of each is its background sprite.
     */
    public ButtonPanel[] tabs;
    /**
     * The frame or button panel that initAnimated or initInput creates. handleSpriteEvent reacts
     * only to events whose source is this panel.
     */
    public ButtonPanel toggle;
    public ButtonPanel toggleGroup;
    public Sprite nameLabel;
    public Sprite subLabel;
    public Sprite infoLabel;
    public boolean ready;
    public short speed;
    public boolean locked;
    /**
     * Fight slot HUD. occupants 0 to 8 are the nine cells that tracks and sample boards attach to,
     * and the phases reset or close it.
     */
    public Building hud;
    public ByteString caption;
    /**
     * Kind 36 attaches this group and rightGroup into toggleGroup. Children 0 and 1 of rightGroup
     * are the buttons its toggle events enable. Kind 12 hides leftGroup once open.
     */
    public ContainerSprite leftGroup;
    public ContainerSprite rightGroup;
    public Sprite footerLabel;
    public Sprite headerLabel;
    public AudioPawn portrait;
    public ContainerSprite[] pages;
    public GameEntity[] children;
    public InputHandler handler;
    public ContainerSprite backGroup;
    public ContainerSprite frontGroup;
    public ScriptedBehavior animation;
    public ButtonPanel subPanel;
    public int[] offsetsX;
    public int[] offsetsY;
    public ByteString[][] textRows;
    public int[] scores;
    public int[] limits;
    /**
     * Tutorial guide button. The fight sets it to null when the lesson ends, and many checks treat
     * null as "no guide to wait for".
     */
    public ActionButton guide;
    public ImageResource font;
    /**
     * Reward amounts waiting to be added to progressBar. Each is pushed together with a 1000 ms
     * entry on delays.
     */
    public IndexQueue amounts;
    /**
     * Countdowns in ms that pair with amounts. The reward loop subtracts each tick's time and adds
     * an amount to the bar when a countdown drops below zero.
     */
    public IndexQueue delays;
    /**
     * Fight clock. resetTimer fills it, phase 5 ticks it, and once its progress reaches 0 the
     * fight goes to phase 7.
     */
    public Building scoreBoard;
    /**
     * Fight reward bar. cost is the collected total, speed is the full value, and the four quarter
     * layers and the phase 7 percentage are derived from the two.
     */
    public Building progressBar;
    /**
     * Fight timer in ms. In kind 41 phase 5 it counts to 750, and in kind 42 phase 6 it counts to
     * 2000. advance resets it.
     */
    public int ticks;
    public ByteString textIntro;
    public ByteString textDefend;
    public ByteString textRetreat;
    public ByteString textFirst;
    public ByteString textSecond;
    public ByteString textThird;
    /**
     * Kind 41 round table indexed by counter. Each round supplies the tile odds, icons, delays and
     * bonusReward.
     */
    public Tile[] rounds;
    /**
     * For kind 42 this is the letter board for the current order. For kind 41's tutorial it is a
     * sample board built at level 3.
     */
    public Building board;
    public Building badSampleTrack;
    public Building goodSampleTrack;
    /**
     * Kind 41 lead board. setupLead fills it each round, and its active flag decides whether phase
     * 6 pays a reward or deals again.
     */
    public Building lead;
    /**
     * The nine tracks attached to the HUD cells in kind 41 phase 4.
     */
    public Building[] tracks;
    /**
     * Kind 42 word orders. Each entry supplies text, pattern, width (launch interval), height
     * (countdown) and y (reward).
     */
    public TextEntry[] orders;
    /**
     * Order message button. The fight sets it up with the order caption and waits on its overlay
     * state.
     */
    public ActionButton pending;
    /**
     * Kind 42 time left for the current order in ms. It is set from orders[counter].height and
     * counted down in phase 5.
     */
    public int countdown;
    /**
     * Number of letters filled for the current kind 42 order. Phase 5 completes the order once it
     * reaches the pattern length, and advance resets it.
     */
    public int filled;
    public Tween startEffect;
    public Tween endEffect;
    public Tween[] effects;

    // ========== DISPATCH ==========

    public final void onTick(int type, int data) {
        // Kinds 0 to 4 ignore ticks. Most other kinds finish in updateSprite through one of the
        // update helpers, and some add their own step after it.
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return;
            case 5: {
                // The first slot counts as finished only while its group is running, is still
                // registered with the frame ticker, and has run longer than the table value for
                // the current mode.
                boolean firstReady = false;
                if (CodeUtil.isRunning(firstItem)) {
                    int limit = CodeUtil.tableValue(mode);
                    firstReady = firstItem == null
                            || (CodeUtil.contains(firstItem, CodeUtil.context.frame.ticker) && firstItem.elapsed > limit);
                }
                boolean secondReady = false;
                if (CodeUtil.isRunning(secondItem)) {
                    int limit = CodeUtil.cellTrackDuration(mode);
                    secondReady = secondItem == null
                            || (CodeUtil.contains(secondItem, CodeUtil.context.frame.ticker) && secondItem.elapsed > limit);
                }
                boolean completed = false;
                boolean rejected = false;
                // A finished first slot is cleared and the entity leaves the ticker. Modes 0 and 2
                // complete, mode 4 turns into 5 and completes, and modes 1 and 3 do nothing more
                // here.
                if (firstReady) {
                    CodeUtil.clearGroup(firstItem);
                    firstItem = null;
                    CodeUtil.detach(this);
                    if (mode != 0 && mode != 2) {
                        if (mode == 4) {
                            mode = 5;
                            completed = true;
                        }
                    } else {
                        completed = true;
                    }
                }
                // A finished second slot is always released. Modes 1 and 3 reject, and mode 4
                // completes as mode 5 only when both levels give the same symmetricLevel,
                // otherwise it rejects.
                if (secondReady) {
                    clearSecondSlot(mode, this);
                    if (mode != 1 && mode != 3) {
                        if (mode == 4) {
                            int expectedGroup = CodeUtil.symmetricLevel(phase2);
                            if (CodeUtil.symmetricLevel(phase) != expectedGroup) {
                                rejected = true;
                            } else {
                                mode = 5;
                                completed = true;
                            }
                        }
                    } else {
                        rejected = true;
                    }
                }
                // At most one flag is set per tick: a mode 4 completion in the first block turns
                // mode into 5 before the second block reads it.
                if (completed) {
                    completeSlots(mode, this);
                }
                if (rejected) {
                    rejectSlots(mode, this);
                }
                return;
            }
            case 6: {
                // Counts the characters of the current row, summed over its span columns up to
                // each zero terminator.
                int total = 0;
                for (int column = 0; column < span; column++) {
                    total += CodeUtil.lengthOfZeroTerminated(this.texts[column + phase2 * span].bytes);
                }
                counter += data;
                // One step past the total, so the reveal can overshoot the text by exactly one and
                // trigger the detach below.
                int limit = total + 1;
                int rate;
                // The options mode sets the reveal speed: 0 gives 20, 1 gives 40 and 2 gives 100
                // characters per second. Any other value gives 1 character per second.
                switch (((GameScreen) CodeUtil.context.frame).resources.mode) {
                    case 0:
                        rate = 20;
                        break;
                    case 1:
                        rate = 40;
                        break;
                    case 2:
                        rate = 100;
                        break;
                    default:
                        rate = 1;
                        break;
                }
                int shown;
                // Characters to show is rate times elapsed ms over 1000, capped at limit. For
                // example, at rate 20 with counter 1500 that is 30, and with a row of 25
                // characters it is capped to 26.
                if (limit < (shown = rate * counter / 1000)) {
                    shown = limit;
                }
                int remaining = shown;
                int consumed = 0;
                int column = 0;
                // Reveal the texts of the current row character by character
                while (column < span) {
                    int index = column + phase2 * span;
                    consumed += CodeUtil.lengthOfZeroTerminated(this.texts[index].bytes);
                    if (remaining > consumed) {
                        column++;
                        continue;
                    }
                    // Earlier columns are shown in full. Subtracting their lengths leaves
                    // remaining as the count of characters to show in the current column.
                    for (int previous = 0; previous < column; previous++) {
                        Sprite label = labels[previous];
                        int previousIndex;
                        CodeUtil.setText(new ByteString(this.texts[previousIndex = previous + phase2 * span]), label);
                        remaining -= CodeUtil.lengthOfZeroTerminated(this.texts[previousIndex].bytes);
                    }
                    ByteString part = new ByteString('\0');
                    CodeUtil.assignText(CodeUtil.substringBytes(0, remaining, this.texts[index]), part);
                    CodeUtil.setText(new ByteString(part), labels[column]);
                    break;
                }
                // remaining is still above total only when no column stopped the loop, which
                // happens once the cap at total + 1 is reached. The entity then leaves the ticker.
                if (remaining > total) {
                    CodeUtil.detach(this);
                }
                return;
            }
            case 7:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                updateSprite(data, this);
                return;
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
                updateAnimated(data, this);
                return;
            case 9:
                updateController(type, data, this);
                return;
            case 10:
                updatePanel(type, data, this);
                return;
            case 11:
                updateListPanel(type, data, this);
                return;
            // Kind 12 behaves like the list panels and also hides leftGroup while open, once
            // secondItem has run past 500 ms.
            case 12:
                updateListPanel(type, data, this);
                if (phase == 2 && secondItem != null && secondItem.elapsed > 500) {
                    CodeUtil.setActive(false, leftGroup);
                }
                return;
            // While open and active, kind 18 shows its toggle and portrait on every tick; once
            // closing it hides the toggle.
            case 18:
                if (phase == 2) {
                    if (isActive(this)) {
                        CodeUtil.setActive(true, toggle);
                        CodeUtil.setActive(true, portrait);
                        new ByteString(CodeUtil.getTileImage(portrait.textSprite));
                    }
                } else if (phase == 3) {
                    CodeUtil.setActive(false, toggle);
                }
                updateAnimated(data, this);
                return;
            // Auto-close: while open, timer drops by each tick's time, and the first negative
            // value starts closing. For example, 2000 ms at 16 ms per tick reaches 0 after 125
            // ticks and closes on the 126th.
            case 30:
                updateSprite(data, this);
                if (phase == 2) {
                    timer -= data;
                    if (timer < 0) {
                        hideTitle(this);
                        phase = 3;
                    }
                }
                return;
            case 31:
                updateSprite(data, this);
                if (phase == 2) {
                    timer -= data;
                    if (timer < 0) {
                        hideTitle(this);
                        phase = 3;
                    }
                }
                return;
            // When closing, the option rows and title are hidden once. The visible check stops
            // this from repeating on later ticks.
            case 32:
            case 33:
            case 34:
                updateSprite(data, this);
                if (phase == 3 && options.visible) {
                    CodeUtil.setActive(false, options);
                    CodeUtil.setActive(false, overlayLabel);
                }
                return;
            case 40: case 41: case 42: // the fight (kinds 40 to 42)
                handleBossFightController(type, data);
                return;
            case 43:
            case 44:
                super.onTick(type, data);
                return;
            // Other kinds follow the same closing rule as kinds 32 to 34, keyed on toggle instead
            // of options.
            default:
                updateSprite(data, this);
                if (phase == 3 && toggle.visible) {
                    CodeUtil.setActive(false, toggle);
                    CodeUtil.setActive(false, overlayLabel);
                }
                return;
        }
    }

    /**
     * Runs the fight for kinds 40 to 42 on each tick. It first lands queued rewards on
     * progressBar, then checks whether the clock has run out, and finally steps the current phase,
     * which only runs while the story stage state is 2.
     */
    private void handleBossFightController(int type, int data) {
        // Each step takes one delay off the queue. One still at or above zero after subtracting
        // this tick's time goes back at the end. One below zero pulls the next amount and adds it
        // to the bar.
        if (delays.size > 0) {
            for (int step = 0; step < delays.size; step++) {
                int left;
                if ((left = CodeUtil.dequeue(delays) - data) >= 0) {
                    CodeUtil.pushQueue(left, delays);
                    continue;
                }
                // Timer expired - add the pending amount to the progress bar
                Building bar = progressBar;
                // cost collects the landed rewards, and the bar's label shows the new total.
                bar.cost = CodeUtil.dequeue(amounts) + bar.cost;
                Sprite valueLabel = bar.target;
                CodeUtil.setText(new ByteString(bar.cost), valueLabel);
                // quarter is a quarter of bar.speed, rounded down. For example, a speed of 100
                // gives 25, so the layers start at values above 0, 25, 50 and 75.
                int quarter = bar.speed / 4;

                // Layer 1: first quarter
                if (bar.cost > 0) {
                    Sprite fill = (Sprite) CodeUtil.getChildAt(0, bar.owner);
                    // A quarter becomes 28x28 once its full share is reached. From half the share
                    // upward it is 14 high. With speed 100 that means full at 25 and half at
                    // 12.
                    if (bar.cost >= quarter) {
                        CodeUtil.setSize((short) 28, (short) 28, bar.owner);
                    } else if (bar.cost >= quarter / 2) {
                        if (!bar.owner.visible) {
                            CodeUtil.setActive(true, bar.owner);
                        }
                        CodeUtil.setSize((short) 28, (short) 14, bar.owner);
                    }
                    CodeUtil.setPosition((short) -28, (short) 0, fill);
                }
                // Layer 2: second quarter
                if (bar.cost > quarter) {
                    Sprite fill = (Sprite) CodeUtil.getChildAt(0, bar.host);
                    // The second quarter is full at twice quarter (50 for speed 100), drawn 28x28
                    // at 28,28. From quarter plus half a quarter (37) it shows once at 14x28, at x
                    // 42.
                    if (bar.cost >= quarter << 1) {
                        CodeUtil.setPosition((short) 28, (short) 28, bar.host);
                        CodeUtil.setSize((short) 28, (short) 28, bar.host);
                        CodeUtil.setPosition((short) -28, (short) -28, fill);
                    } else if (bar.cost >= quarter + quarter / 2 && !bar.host.visible) {
                        CodeUtil.setActive(true, bar.host);
                        CodeUtil.setPosition((short) 42, (short) 28, bar.host);
                        CodeUtil.setSize((short) 14, (short) 28, bar.host);
                        CodeUtil.setPosition((short) -42, (short) -28, fill);
                    }
                }
                // Layer 3: third quarter
                if (bar.cost > quarter << 1) {
                    Sprite fill = (Sprite) CodeUtil.getChildAt(0, bar.thirdQuarter);
                    // The third quarter is full at three quarters (75 for speed 100). From half a
                    // quarter below that (63) it shows once at 28x14, at y 42.
                    if (bar.cost >= quarter * 3) {
                        CodeUtil.setPosition((short) 0, (short) 28, bar.thirdQuarter);
                        CodeUtil.setSize((short) 28, (short) 28, bar.thirdQuarter);
                        CodeUtil.setPosition((short) 0, (short) -28, fill);
                    } else if (bar.cost >= quarter * 3 - quarter / 2 && !bar.thirdQuarter.visible) {
                        CodeUtil.setActive(true, bar.thirdQuarter);
                        CodeUtil.setPosition((short) 0, (short) 42, bar.thirdQuarter);
                        CodeUtil.setSize((short) 28, (short) 14, bar.thirdQuarter);
                        CodeUtil.setPosition((short) 0, (short) -42, fill);
                    }
                }
                // Layer 4: final completion
                if (bar.cost > quarter * 3) {
                    Sprite fill = (Sprite) CodeUtil.getChildAt(0, bar.fourthQuarter);
                    // The last quarter is full at speed itself. From half a quarter below speed
                    // (88 for speed 100) it shows once at 28x14, at y 14.
                    if (bar.cost >= bar.speed) {
                        CodeUtil.setPosition((short) 0, (short) 0, bar.fourthQuarter);
                        CodeUtil.setSize((short) 28, (short) 28, bar.fourthQuarter);
                        CodeUtil.setPosition((short) 0, (short) 0, fill);
                    } else if (bar.cost >= bar.speed - quarter / 2 && !bar.fourthQuarter.visible) {
                        CodeUtil.setActive(true, bar.fourthQuarter);
                        CodeUtil.setPosition((short) 0, (short) 14, bar.fourthQuarter);
                        CodeUtil.setSize((short) 28, (short) 14, bar.fourthQuarter);
                        CodeUtil.setPosition((short) 0, (short) -14, fill);
                    }
                }

                // Each landed amount also takes child 0 of effectGroup: its queue is detached and
                // it is attached to no parent. Phase 7 waits for this group to empty.
                Building popup = (Building) CodeUtil.getChildAt(0, effectGroup);
                CodeUtil.detach(popup.queue);
                CodeUtil.attach((ContainerSprite) null, popup);
            }
        }

        // The clock running out ends the fight only while no element of type 15 is in the pool.
        // While one is present, nothing happens this tick, because the phase step below sits in
        // the else branch.
        if (scoreBoard.progress <= 0 && phase != 7) {
            if (CodeUtil.findEntry(15, ((GameScreen) CodeUtil.context.frame).elementPool) == null) {
                CodeUtil.resetHud(this.hud);
                CodeUtil.setMode(1, ((GameScreen) CodeUtil.context.frame).inputMode);
                if (this.kind != 42) {
                    phase = 7;
                    return;
                }
                CodeUtil.hideBoard(this.board);
                phase = 7;
                return;
            }
        } else if (CodeUtil.getStoryState().stage.state == 2) {
            phaseSwitch:
            switch (phase) {
                // Kind 41 starts its first round at once. Kind 42 first waits for the pending
                // message and any guide to finish.
                case 1:
                    if (this.kind != 42) {
                        advance(this);
                        return;
                    }
                    if (CodeUtil.isOverlayDone(this.pending) && (this.guide == null || CodeUtil.isOverlayDone(this.guide))) {
                        advance(this);
                        return;
                    }
                    break;
                case 2:
                    if (this.kind != 42) {
                        // The guided branch runs only while a guide exists and guide is set.
                        // level is the tutorial step.
                        if (hasGuide(this) && this.guide != null) {
                            // Once the guide's overlay is done, level picks what it says next.
                            // Level 1 restarts its scene, 2 and 3 show the intro and defend lines,
                            // and 4, 6 and 7 wait for the lead's animation to leave the ticker,
                            // mark HUD slot 8, 7 or 6 and show the next line.
                            if (CodeUtil.isOverlayDone(this.guide)) {
                                TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                                switch (level) {
                                    case 1:
                                        CodeUtil.restartScene(this.guide);
                                        return;
                                    case 2: {
                                        ActionButton unit = this.guide;
                                        unit.lifecycle = 5;
                                        unit.showing = true;
                                        this.guide.id = 170;
                                        this.guide.setup(this, textIntro);
                                        CodeUtil.restartScene(this.guide);
                                        return;
                                    }
                                    case 3: {
                                        ActionButton unit = this.guide;
                                        unit.lifecycle = 5;
                                        unit.showing = true;
                                        this.guide.id = 56;
                                        this.guide.setup(this, textDefend);
                                        CodeUtil.restartScene(this.guide);
                                        return;
                                    }
                                    case 4:
                                        if (!CodeUtil.contains(this.lead.queue, CodeUtil.context.frame.ticker)) {
                                            CodeUtil.setSlotBase((short) 8, (short) 0, this.hud);
                                            ActionButton unit = this.guide;
                                            unit.lifecycle = 5;
                                            unit.showing = true;
                                            this.guide.setup(this, this.textRetreat);
                                            CodeUtil.restartScene(this.guide);
                                            return;
                                        }
                                        break phaseSwitch;
                                    case 6:
                                        if (!CodeUtil.contains(this.lead.queue, CodeUtil.context.frame.ticker)) {
                                            CodeUtil.setSlotBase((short) 7, (short) 0, this.hud);
                                            ActionButton unit = this.guide;
                                            unit.lifecycle = 5;
                                            unit.showing = true;
                                            this.guide.setup(this, this.textSecond);
                                            CodeUtil.restartScene(this.guide);
                                            return;
                                        }
                                        break phaseSwitch;
                                    case 7:
                                        if (!CodeUtil.contains(this.lead.queue, CodeUtil.context.frame.ticker)) {
                                            CodeUtil.setSlotBase((short) 6, (short) 0, this.hud);
                                            ActionButton unit = this.guide;
                                            unit.lifecycle = 5;
                                            unit.showing = true;
                                            this.guide.setup(this, textThird);
                                            CodeUtil.restartScene(this.guide);
                                            return;
                                        }
                                        break phaseSwitch;
                                    // Ends the tile lesson. Marking it seen with level 10 makes
                                    // hasGuide false, counter -1 lets advance start at round 0,
                                    // and the sample boards and lead are removed before the first
                                    // real round.
                                    case 9: {
                                        this.guide = null;
                                        ((GameScreen) CodeUtil.context.frame).resources.tileTutorialSeen = true;
                                        CodeUtil.setValue(-1, 0, tutorialStage.leftKey);
                                        CodeUtil.setMode(2, ((GameScreen) CodeUtil.context.frame).inputMode);
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        level = 10;
                                        counter = -1;
                                        CodeUtil.attach((ContainerSprite) null, this.board);
                                        CodeUtil.attach((ContainerSprite) null, goodSampleTrack);
                                        CodeUtil.attach((ContainerSprite) null, badSampleTrack);
                                        CodeUtil.closeBuilding(this.lead);
                                        advance(this);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                return;
                            }
                            // While the guide is active with its overlay ready, each level does
                            // its part and moves on. Most close the guide with openState 3, so the
                            // done branch above runs for the new level next.
                            if (this.guide.active && CodeUtil.isOverlayReady(this.guide)) {
                                TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                                switch (level) {
                                    case 1: {
                                        level = 2;
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        CodeUtil.setupLead(leadParent, rounds[counter], this.lead);
                                        CodeUtil.notifyChange(this.lead);
                                        return;
                                    }
                                    case 2: {
                                        level = 3;
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        // Level 2 builds the board and the two sample tracks from
                                        // the current round's icons, placed at HUD cells 6, 7 and
                                        // 8.
                                        this.board = new Building(37, 32, assets);
                                        CodeUtil.configure(2, (short) 2, (short) 8, this.board);
                                        CodeUtil.moveTo(CodeUtil.computeOffsets(this.board, (short) 6), this.board);
                                        CodeUtil.attach(this.hud.occupants[6], this.board);
                                        badSampleTrack = new Building(37, 32, assets);
                                        CodeUtil.configure(1, (short) 1, rounds[counter].badIcon, badSampleTrack);
                                        CodeUtil.moveTo(CodeUtil.computeOffsets(badSampleTrack, (short) 7), badSampleTrack);
                                        CodeUtil.attach(this.hud.occupants[7], badSampleTrack);
                                        goodSampleTrack = new Building(37, 32, assets);
                                        CodeUtil.configure(3, (short) 0, rounds[counter].goodIcon, goodSampleTrack);
                                        CodeUtil.moveTo(CodeUtil.computeOffsets(goodSampleTrack, (short) 8), goodSampleTrack);
                                        CodeUtil.attach(this.hud.occupants[8], goodSampleTrack);
                                        return;
                                    }
                                    case 3: {
                                        level = 4;
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        CodeUtil.setSlotState((short) 8, (short) 3, this.hud);
                                        CodeUtil.setStep(3, (short) -1, this.lead);
                                        return;
                                    }
                                    case 4: {
                                        level = 5;
                                        ActionButton unit = this.guide;
                                        ByteString line = this.textFirst;
                                        unit.id = 56;
                                        unit.onTextSet(line);
                                        unit.active = false;
                                        return;
                                    }
                                    case 5: {
                                        level = 6;
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        CodeUtil.setSlotState((short) 7, (short) 2, this.hud);
                                        CodeUtil.setStep(-1, (short) -1, this.lead);
                                        return;
                                    }
                                    case 6: {
                                        level = 7;
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        CodeUtil.setSlotState((short) 6, (short) 2, this.hud);
                                        CodeUtil.resetTally(this.lead);
                                        return;
                                    }
                                    case 7: {
                                        ActionBuilder selection = tutorialStage.stageController;
                                        selection.current = null;
                                        selection.previous = null;
                                        selection.lastIndex = -1;
                                        selection.locked = false;
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        level = 9;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Guided, but the guide is neither done nor ready: the fight waits on
                            // this tick.
                            break;
                        }
                        // Unguided kind 41 leaves the intro once no reward popups remain and the
                        // lead has left the ticker. Phase 4 then deals the tracks.
                        if (CodeUtil.countItems(effectGroup) <= 0
                                && !CodeUtil.contains(this.lead.queue, CodeUtil.context.frame.ticker)) {
                            phase = 4;
                            return;
                        }
                        break;
                    }
                    // Kind 42 at levels other than 8 and 2 still runs the order intro. Level 1
                    // shows the order through pending and moves to 6, and level 6 waits for
                    // pending before going on.
                    if (level != 8 && level != 2) {
                        if (this.guide != null) {
                            if (CodeUtil.isOverlayDone(this.guide)) {
                                ActionButton unit = this.guide;
                                unit.openState = 1;
                                unit.animTime = 0;
                                unit.moving = false;
                                CodeUtil.notifyChange(unit);
                            }
                            // When the guide reaches its spot at level 1, it stops, says the order
                            // caption built from orders[counter], and turns input off. level 6
                            // then waits for the pending unit.
                            if (level == 1 && this.guide.active) {
                                ActionButton unit = this.guide;
                                unit.startClosing();
                                unit.openState = 3;
                                TextEntry order = orders[counter];
                                ByteString line = new ByteString(order.text);
                                // The order caption is built from orders[counter]: its text with
                                // the pattern wrapped in a tag.
                                CodeUtil.wrapInTag(line, order.pattern, 0, false);
                                TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                                this.pending.setup(this, line);
                                ActionBuilder selection = tutorialStage.stageController;
                                selection.current = null;
                                selection.previous = null;
                                selection.lastIndex = -1;
                                selection.locked = false;
                                tutorialStage.state = 1;
                                level = 6;
                            }
                        }
                        // Level 2 keeps the guided letter lesson going, and level 8 is the plain
                        // game. Both then take the letter-launch path below on later ticks.
                        if (level == 6 && CodeUtil.isOverlayDone(this.pending) && this.pending.isLoaded()) {
                            if (hasGuide(this)) {
                                level = 2;
                            } else {
                                level = 8;
                            }
                            ActionButton waiting = this.pending;
                            waiting.openState = 1;
                            waiting.animTime = 0;
                            waiting.moving = false;
                            CodeUtil.notifyChange(waiting);
                            return;
                        }
                        break;
                    }
                    if (CodeUtil.isOverlayDone(this.pending) && this.pending.isLoaded()) {
                        ActionButton waiting = this.pending;
                        waiting.openState = 1;
                        waiting.animTime = 0;
                        waiting.moving = false;
                        CodeUtil.notifyChange(waiting);
                    }
                    // span counts the 3000 ms lead-in, after which it stays at -1 and elapsed
                    // counts instead. No letter launches before the lead-in ends.
                    if (span >= 0) {
                        span += data;
                    } else {
                        elapsed += data;
                    }
                    // When the lead-in ends, the order message closes if it is ready. With a
                    // guide, the defend line opens and stage state 1 holds the fight until it is
                    // handled.
                    if (span >= 3000) {
                        span = -1;
                        if (CodeUtil.isOverlayReady(this.pending)) {
                            ActionBuilder selection = CodeUtil.getStoryState().stage.stageController;
                            selection.current = null;
                            selection.previous = null;
                            selection.lastIndex = -1;
                            selection.locked = false;
                            ActionButton waiting = this.pending;
                            waiting.startClosing();
                            waiting.openState = 3;
                            if (hasGuide(this)) {
                                ActionButton unit = this.guide;
                                unit.lifecycle = 5;
                                unit.showing = true;
                                this.guide.setup(this, textDefend);
                                CodeUtil.getStoryState().stage.state = 1;
                            }
                        }
                    }
                    // One letter piece is launched every time elapsed reaches half of the order's
                    // width. elapsed is reset after each launch.
                    if (elapsed >= orders[counter].width / 2) {
                        Building board;
                        boolean placed;
                        // board.pendingTarget counts the letter pieces already launched. Once it
                        // reaches the caption length there is nothing left to place.
                        if ((board = this.board).pendingTarget >= CodeUtil.lengthOfZeroTerminated(board.order.pattern.bytes)) {
                            placed = false;
                        } else {
                            // Fly the next letter piece from its hud slot to its place on the board
                            ShopItemSprite piece = board.letterItems[board.pendingTarget];
                            short slot = piece.slotIndex;
                            // The piece starts at its row offsets inside the board owner. origin
                            // is its slot offset shifted by the absolute position of that tray
                            // slot.
                            CodeUtil.moveTo(CodeUtil.computeRowOffsets(piece, slot), piece);
                            CodeUtil.attach(board.owner, piece);
                            short[] origin = CodeUtil.copyPair(CodeUtil.computeOffsets(piece, slot));
                            ContainerSprite slotGroup = CodeUtil.getStoryState().link.playScreen.tray.slots[slot];
                            short baseX = origin[0];
                            origin[0] = (short) (CodeUtil.absoluteX(slotGroup) + baseX);
                            short baseY = origin[1];
                            origin[1] = (short) (CodeUtil.absoluteY(slotGroup) + baseY);
                            short startX = origin[0];
                            short startY = origin[1];
                            int duration = board.order.width;
                            short targetX = piece.posX;
                            short targetY = piece.posY;
                            int quarterTime = duration / 4;
                            // The keyframes run from the piece's board position at time 0 to the
                            // slot position at duration, through the points halfway and three
                            // quarters of the way there. For example, target x 100 and start x 20
                            // give 60 at a quarter of the time and 40 at half.
                            int distanceX = targetX - startX;
                            if (distanceX < 0) {
                                distanceX = -distanceX;
                            }
                            int distanceY = targetY - startY;
                            if (distanceY < 0) {
                                distanceY = -distanceY;
                            }
                            int signX;
                            // The sign points from the target back toward the start, since each
                            // keyframe moves the point away from the target.
                            if (targetX > startX) {
                                signX = -1;
                            } else {
                                signX = 1;
                            }
                            int signY;
                            if (targetY > startY) {
                                signY = -1;
                            } else {
                                signY = 1;
                            }
                            int[] point = new int[2];
                            point[0] = targetX;
                            point[1] = targetY;
                            CodeUtil.setKeyframe(0, 0, point, piece.keyframes);
                            int halfX = distanceX / 2;
                            int midX = halfX * signX + targetX;
                            int halfY = distanceY / 2;
                            int midY = targetY + halfY * signY;
                            point[0] = midX;
                            point[1] = midY;
                            CodeUtil.setKeyframe(1, (short) quarterTime, point, piece.keyframes);
                            point[0] = halfX / 2 * signX + midX;
                            point[1] = midY + halfY / 2 * signY;
                            CodeUtil.setKeyframe(2, (short) (quarterTime << 1), point, piece.keyframes);
                            point[0] = startX;
                            point[1] = startY;
                            CodeUtil.setKeyframe(3, (short) duration, point, piece.keyframes);
                            CodeUtil.clearGroup(piece.track);
                            CodeUtil.addChildAt(piece.path, duration, piece.track);
                            CodeUtil.notifyChange(piece.track);
                            // pendingTarget counts the launched pieces, so the next launch takes
                            // the next letter.
                            board.pendingTarget++;
                            placed = true;
                        }
                        if (!placed) {
                            // After the last piece, the board waits until a full width interval
                            // has passed since the previous launch. Then it builds the spelled-out
                            // word label and moves to phase 3.
                            if (elapsed < orders[counter].width) {
                                break;
                            }
                            Building finished = this.board;
                            finished.pendingTarget = 0;
                            TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                            ByteString word = finished.order.pattern;
                            ContainerSprite parentGroup = finished.host;
                            // The word label comes from the element pool. It gets a two-font
                            // banner 200 wide and one main-font line high, inside the label's
                            // screen bounds.
                            SimpleView label = (SimpleView) CodeUtil.createElement(6, 327690, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
                            label.counter = 0;
                            CodeUtil.attach(parentGroup, label);
                            CodeUtil.assignText(word, label.name);
                            label.banner = new Sprite(3);
                            ImageResource mainFont = label.getFont(15);
                            ImageResource sideFont = label.getFont(19);
                            ImageResource[] fonts = new ImageResource[2];
                            fonts[0] = mainFont;
                            fonts[1] = sideFont;
                            CodeUtil.setImages(fonts, (short) 2, label.banner);
                            CodeUtil.assignText(CodeUtil.substringBytes(0, 1, word), label.name);
                            // Spell the word out with dashes between the letters
                            for (int letter = 1; letter < CodeUtil.lengthOfZeroTerminated(word.bytes); letter++) {
                                CodeUtil.appendBytes(new ByteString("-").bytes, label.name);
                                CodeUtil.appendBytes(CodeUtil.substringBytes(letter, 1, word).bytes, label.name);
                            }
                            Sprite nameBox = label.banner;
                            CodeUtil.setText(new ByteString(label.name), nameBox);
                            short lineHeight = (short) CodeUtil.heightOf(mainFont);
                            Sprite box;
                            if ((box = label.banner).state != 1) {
                                box.state = 1;
                                CodeUtil.invalidate(box);
                            }
                            CodeUtil.setSize((short) 200, lineHeight, label.banner);
                            CodeUtil.attach(label.screenBounds, label.banner);
                            // The held stage state pauses the fight. wordView is kept so that
                            // advance can close the label when the next order starts.
                            tutorialStage.state = 1;
                            finished.wordView = label;
                            phase = 3;
                        }
                        // elapsed restarts after every launch and after the word is finished, so
                        // launches stay one half-width apart.
                        elapsed = 0;
                        return;
                    }
                    break;
                case 3: // Phase 3
                    // Only kind 42 acts in phase 3. Levels below 8 are the letter lesson, and
                    // level 8 and above wait for the board to finish before the countdown.
                    if (this.kind == 42) {
                        TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                        if (level < 8) {
                            if (CodeUtil.isOverlayDone(this.guide)) {
                                // Level 7 ends the letter lesson: it is marked seen and input mode
                                // 2 is set. Phase 6 then calls advance, and counter -1 makes that
                                // start at order 0.
                                if (level == 7) {
                                    this.guide = null;
                                    ((GameScreen) CodeUtil.context.frame).resources.letterTutorialSeen = true;
                                    level = 8;
                                    ActionBuilder selection = tutorialStage.stageController;
                                    selection.current = null;
                                    selection.previous = null;
                                    selection.lastIndex = -1;
                                    selection.locked = false;
                                    counter = -1;
                                    phase = 6;
                                    CodeUtil.setValue(-1, 0, tutorialStage.leftKey);
                                    CodeUtil.setMode(2, ((GameScreen) CodeUtil.context.frame).inputMode);
                                    return;
                                }
                                ActionBuilder selection = tutorialStage.stageController;
                                selection.current = null;
                                selection.previous = null;
                                selection.lastIndex = -1;
                                selection.locked = false;
                                ActionButton unit = this.guide;
                                unit.openState = 1;
                                unit.animTime = 0;
                                unit.moving = false;
                                CodeUtil.notifyChange(unit);
                                return;
                            }
                            // Level 2 waits for the board animation to leave the ticker, then
                            // finishes the board and moves to level 3.
                            if (level == 2) {
                                if (!CodeUtil.contains(this.board, CodeUtil.context.frame.ticker)) {
                                    CodeUtil.finishBoard(this.board);
                                    level = 3;
                                    return;
                                }
                                break;
                            }
                            if (this.guide.active && level != 7) {
                                switch (level) {
                                    // Level 3 flashes the word's letter pieces and selects their
                                    // tray slots with 3. It hides the spare pieces, 9 minus the
                                    // letter count.
                                    case 3: {
                                        Building board = this.board;
                                        Pawn stageHud = CodeUtil.getStoryState().link.playScreen.tray;
                                        int letterCount = CodeUtil.lengthOfZeroTerminated(board.order.pattern.bytes);
                                        for (int letter = 0; letter < letterCount; letter++) {
                                            CodeUtil.flashItem(board.letterItems[letter]);
                                            stageHud.select(board.letterItems[letter].slotIndex, (short) 3);
                                        }
                                        int spareCount = 9 - letterCount;
                                        for (int spare = 0; spare < spareCount; spare++) {
                                            CodeUtil.setActive(false, board.spareItems[spare]);
                                        }
                                        ActionButton unit = this.guide;
                                        ByteString line = this.textRetreat;
                                        unit.id = 112;
                                        unit.onTextSet(line);
                                        unit.active = false;
                                        level = 4;
                                        return;
                                    }
                                    // Level 4 swaps the view: the letter pieces are hidden and
                                    // deselected, and the spare pieces are shown, flashed and
                                    // selected with 2.
                                    case 4: {
                                        Building board = this.board;
                                        Pawn stageHud = CodeUtil.getStoryState().link.playScreen.tray;
                                        int letterCount = CodeUtil.lengthOfZeroTerminated(board.order.pattern.bytes);
                                        for (int letter = 0; letter < letterCount; letter++) {
                                            CodeUtil.setActive(false, board.letterItems[letter]);
                                            stageHud.deselect(board.letterItems[letter].slotIndex, (short) 0);
                                        }
                                        for (int spare = 0; spare < 9 - letterCount; spare++) {
                                            CodeUtil.setActive(true, board.spareItems[spare]);
                                            CodeUtil.flashItem(board.spareItems[spare]);
                                            stageHud.select(board.spareItems[spare].slotIndex, (short) 2);
                                        }
                                        ActionButton unit = this.guide;
                                        ByteString line = this.textFirst;
                                        unit.id = 112;
                                        unit.onTextSet(line);
                                        unit.active = false;
                                        level = 5;
                                        return;
                                    }
                                    case 5: {
                                        ActionButton unit = this.guide;
                                        ByteString line = this.textSecond;
                                        unit.id = 112;
                                        unit.onTextSet(line);
                                        unit.active = false;
                                        level = 6;
                                        return;
                                    }
                                    // Level 6 closes the guide and hides the board. The done
                                    // branch above then ends the lesson at level 7.
                                    case 6: {
                                        ActionButton unit = this.guide;
                                        unit.startClosing();
                                        unit.openState = 3;
                                        CodeUtil.hideBoard(this.board);
                                        level = 7;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                return;
                            }
                            break;
                        }
                        // Outside the tutorial, the countdown for the order starts from
                        // orders[counter].height once the board animation ends.
                        if (!CodeUtil.contains(this.board, CodeUtil.context.frame.ticker)) {
                            CodeUtil.finishBoard(this.board);
                            countdown = orders[counter].height;
                            phase = 5;
                            return;
                        }
                    }
                    break;
                case 4: // Phase 4
                    // Kind 41 phase 4 clears the timers and deals nine tracks into the HUD cells
                    // in a random cell order, then starts phase 5.
                    if (this.kind != 42) {
                        span = 0;
                        elapsed = 0;
                        this.waitTime = 0;
                        Building leadBoard = this.lead;
                        int placedAllies = 0;
                        int allies = leadBoard.tile.goodCount;
                        int tier = 1;
                        // The tracks dealt here are those of the story's play screen, read as a
                        // GameEntity.
                        GameEntity controller = (GameEntity) (ContainerSprite) CodeUtil.getStoryState().link.playScreen;
                        IndexQueue order = new IndexQueue(9);
                        for (int cell = 0; cell < 9; cell++) {
                            CodeUtil.pushQueue(cell, order);
                        }
                        CodeUtil.shuffle(order);
                        // Deal the nine tracks in random order
                        for (int dealt = 0; dealt < 9; dealt++) {
                            int roll = CodeUtil.randomBelow(99);
                            int status;
                            short colour;
                            // When the tracks left to deal are no more than the allies still owed,
                            // the track must be an ally. For example, with goodCount 3 and no ally
                            // yet, deals 6, 7 and 8 are forced allies.
                            if (9 - dealt <= allies) {
                                status = 0;
                                colour = leadBoard.tile.goodIcon;
                                placedAllies++;
                                allies--;
                            } else if (placedAllies >= leadBoard.tile.goodCount) {
                                // Status 2 is used when roll falls strictly between tier3Chance
                                // and specialChance. Otherwise the track is status 1 or an ally.
                                if (roll < leadBoard.tile.specialChance && roll > leadBoard.tile.tier3Chance) {
                                    status = 2;
                                    colour = leadBoard.tile.specialIcon;
                                } else {
                                    status = 1;
                                    colour = leadBoard.tile.badIcon;
                                }
                            } else if (roll < leadBoard.tile.specialChance && roll > leadBoard.tile.tier3Chance) {
                                status = 2;
                                colour = leadBoard.tile.specialIcon;
                            } else if (placedAllies <= leadBoard.tile.goodCount) {
                                status = 0;
                                colour = leadBoard.tile.goodIcon;
                                placedAllies++;
                                allies--;
                            } else {
                                status = 1;
                                colour = leadBoard.tile.badIcon;
                            }
                            // The tier comes from cumulative roll thresholds: tier1Chance, then
                            // tier2Chance, then tier3Chance. A roll at or above tier3Chance keeps
                            // the tier of the previous track, and the first track starts at 1.
                            if (roll < leadBoard.tile.tier1Chance) {
                                tier = 1;
                            } else if (roll < leadBoard.tile.tier2Chance) {
                                tier = 2;
                            } else if (roll < leadBoard.tile.tier3Chance) {
                                tier = 3;
                            }
                            short cell = (short) CodeUtil.dequeue(order);
                            Building track = controller.tracks[cell];
                            // Each track takes the tile's show and hide delays, its icon, its tier
                            // as progressTicks and its status as pendingTarget. It also gets a
                            // random start value below 649 in lastProgress.
                            track.cost = leadBoard.tile.showDelay;
                            track.progress = 0;
                            track.hideDelay = leadBoard.tile.hideDelay;
                            track.icon = colour;
                            track.progressTicks = tier;
                            track.pendingTarget = (short) status;
                            track.active = false;
                            CodeUtil.setActive(false, track.tierMark1);
                            CodeUtil.setActive(false, track.tierMark2);
                            CodeUtil.setActive(false, track.tierMark3);
                            CodeUtil.setSize((short) track.stage, (short) track.speed, track);
                            track.lastProgress = CodeUtil.randomBelow(649);
                        }
                        leadBoard.active = false;
                        CodeUtil.resetHud(this.hud);
                        // Each dealt track is attached to its HUD cell, positioned there, given
                        // frame 17 on a hidden target and shown.
                        for (int cell = 0; cell < 9; cell++) {
                            Building track = tracks[cell];
                            CodeUtil.attach(this.hud.occupants[(short) cell], track);
                            CodeUtil.moveTo(CodeUtil.computeOffsets(track, (short) cell), track);
                            CodeUtil.setFrame(17, track.target);
                            CodeUtil.setActive(false, track.target);
                            CodeUtil.notifyChange(track);
                            CodeUtil.setActive(true, track);
                        }
                        phase = 5;
                        return;
                    }
                    // Kind 42 phase 4 pauses 2000 ms, then starts the order countdown from the
                    // order's height and closes any guide.
                    this.waitTime += data;
                    if (this.waitTime >= 2000) {
                        this.waitTime = 0;
                        countdown = orders[counter].height;
                        if (this.guide != null) {
                            ActionBuilder selection = CodeUtil.getStoryState().stage.stageController;
                            selection.current = null;
                            selection.previous = null;
                            selection.lastIndex = -1;
                            selection.locked = false;
                            ActionButton unit = this.guide;
                            unit.startClosing();
                            unit.openState = 3;
                        }
                        phase = 5;
                        return;
                    }
                    break;
                case 5: { // Phase 5
                    short currentKind;
                    if ((currentKind = this.kind) != 41) {
                        if (currentKind != 42) {
                            scoreBoard.onTick(type, data);
                            return;
                        }
                        // The filled check comes before the countdown, so completing on the last
                        // tick still counts as a success.
                        scoreBoard.onTick(type, data);
                        countdown -= data;
                        if (filled >= CodeUtil.lengthOfZeroTerminated(orders[counter].pattern.bytes)) {
                            if (this.kind != 42) {
                                finishOrder((short) -1, this);
                            } else {
                                completeOrder(this);
                            }
                            CodeUtil.closeHud(this.hud);
                            return;
                        }
                        if (countdown <= 0) {
                            this.dead = true;
                            CodeUtil.closeHud(this.hud);
                            phase = 6;
                            return;
                        }
                        break;
                    }
                    // Kind 41 phase 5 ticks the clock and runs the round timers. ticks holds off
                    // for the first 750 ms by returning early.
                    scoreBoard.onTick(type, data);
                    // For kind 41, span counts up until the round's showDelay plus the 650 ms
                    // delay margin has passed. After that, elapsed (checked against hideDelay)
                    // limits how long the lead can stay unmatched.
                    if (span < rounds[counter].showDelay + 650) {
                        span += data;
                    } else {
                        elapsed += data;
                        if (elapsed > rounds[counter].hideDelay && !this.lead.active) {
                            phase = 6;
                            elapsed = 0;
                            for (int cell = 0; cell < 9; cell++) {
                                CodeUtil.stopTrack(tracks[cell]);
                            }
                        }
                    }
                    if (ticks < 750) {
                        ticks += data;
                        return;
                    }
                    break;
                }
                case 6: // Phase 6
                    // After a 100 ms pause, kind 41 judges the lead. A lead that is still active
                    // and no longer animating pays bonusReward and starts the next round; an
                    // inactive lead deals the tracks again.
                    if (this.kind != 42) {
                        this.waitTime += data;
                        if (this.waitTime > 100) {
                            if (this.lead.active && !CodeUtil.contains(this.lead.queue, CodeUtil.context.frame.ticker)) {
                                phase = 2;
                                int reward = rounds[counter].bonusReward;
                                CodeUtil.pushQueue(reward, amounts);
                                CodeUtil.pushQueue(1000, delays);
                                int large;
                                if (reward >= 100) {
                                    large = 1;
                                } else {
                                    large = 0;
                                }
                                Building popup = new Building(font, new ByteString(reward), (short) large);
                                // The popup is centred on the lead and then moves 36 pixels up.
                                // For example, a 40x40 lead at 100,200 with a 20x10 popup starts
                                // at 110,215.
                                int popupX = this.lead.posX + this.lead.width / 2 - popup.width / 2;
                                int popupY = this.lead.posY + this.lead.height / 2 - popup.height / 2;
                                CodeUtil.attach(effectGroup, popup);
                                CodeUtil.setPosition((short) popupX, (short) popupY, popup);
                                CodeUtil.moveTo((short) popupX, (short) (popupY - 36), popup);
                                CodeUtil.playSoundEvent(10, ((GameScreen) CodeUtil.context.frame).soundSession);
                                advance(this);
                                this.waitTime = 0;
                                return;
                            }
                            if (!this.lead.active) {
                                phase = 4;
                                this.waitTime = 0;
                                return;
                            }
                        }
                        break;
                    }
                    // Kind 42 moves to the next order once 2000 ms have passed, pending can be
                    // disposed of, and any guide is done.
                    ticks += data;
                    if (ticks >= 2000 && CodeUtil.isDisposable(this.pending)
                            && (this.guide == null || CodeUtil.isOverlayDone(this.guide))) {
                        advance(this);
                        return;
                    }
                    break;
                case 7: // Phase 7
                    // Phase 7 is reached each tick through the else branch above, because the
                    // clock check skips phase 7. It pays out once all popups are gone and no type
                    // 15 element remains.
                    if (CodeUtil.countItems(effectGroup) <= 0) {
                        boolean inputReady = CodeUtil.getStoryState().stage.state == 2;
                        if (inputReady && CodeUtil.findEntry(15, ((GameScreen) CodeUtil.context.frame).elementPool) == null) {
                            int reward = 0;
                            Building bar = progressBar;
                            // Reward tier from the bar's fill percentage
                            int percent;
                            // The shifts and divisions reduce to the fill percentage, floored:
                            // cost * 400 / (speed * 4) / 4 = cost * 100 / speed. For example,
                            // cost 49 with speed 50 gives 98, and cost 38 with speed 50 gives 76.
                            if ((percent = (int) (((long) (bar.cost * 100 << 2) << 2) / (bar.speed << 2)) >> 2 << 2 >> 2)
                                    >= 98) {
                                // 98% or more gives reward 2, above 75% gives 1, and anything else
                                // gives 0, before the HUD, bars and button link are reset.
                                reward = 2;
                            } else if (percent > 75) {
                                reward = 1;
                            }
                            CodeUtil.resetHud(this.hud);
                            CodeUtil.closeBuilding(progressBar);
                            CodeUtil.closeBuilding(scoreBoard);
                            CodeUtil.resetButtonLink(reward, CodeUtil.getStoryState().link);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ========== INPUT ==========

    public final boolean handleDrop(Drawable source, int event, int arg) {
        // Returns true when the drop was handled. Kinds 0 to 6 and 40 to 42 never handle drops.
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 40:
            case 41:
            case 42:
                return false;
            case 10:
            case 11:
            case 12: {
                boolean handled = false;
                switch (event) {
                    // Event 4 from a tab selects that tab and recolours the row. The event counts
                    // as handled even when the source is not a tab.
                    case 4:
                        for (int tab = 0; tab < counter; tab++) {
                            if (source == tabs[tab]) {
                                span = tab;
                                selectTab(this);
                            }
                        }
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled || handlePanelEvent(source, event, arg, this);
            }
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return handleSpriteEvent(source, event, arg, this);
            case 21: {
                boolean handled = false;
                // Event 1 confirms only while open. Event -105 goes to cancel in any phase.
                if (phase == 2) {
                    switch (event) {
                        case 1:
                            confirm(this);
                            handled = true;
                            break;
                        default:
                            break;
                    }
                }
                if (event == -105) {
                    cancel(this);
                }
                return handled || handleSpriteEvent(source, event, arg, this);
            }
            case 32:
            case 33:
            case 34: {
                boolean handled = false;
                // Event 3 on an option row stores its index in timer before applying and
                // refreshing. Any event 3 counts as handled.
                if (event == 3) {
                    for (int option = 0; option < CodeUtil.countItems(options); option++) {
                        if (source == CodeUtil.getChildAt(option, options)) {
                            timer = option;
                            applyOption(this);
                            refreshOptions(this);
                        }
                    }
                    handled = true;
                }
                return handled || handlePanelEvent(source, event, arg, this);
            }
            case 35:
            case 37:
            case 38:
                return handleSpriteEvent(source, event, arg, this);
            case 36: {
                boolean handled = false;
                switch (event) {
                    case -105:
                    case 2:
                        // From the frame panel, -105 enables and 2 disables every toggleGroup item
                        // and the first two rightGroup buttons. handleSpriteEvent then also runs
                        // for these events.
                        if ((ButtonPanel) source == toggle) {
                            boolean enabled = true;
                            if (event == 2) {
                                enabled = false;
                            }
                            for (int item = 0; item < toggleGroup.count; item++) {
                                toggleGroup.items[item].enabled = enabled;
                            }
                            Drawable first = (ButtonPanel) CodeUtil.getChildAt(0, rightGroup);
                            Drawable second = (ButtonPanel) CodeUtil.getChildAt(1, rightGroup);
                            first.enabled = enabled;
                            second.enabled = enabled;
                        }
                        break;
                    case 1:
                        closePopup(this);
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled || handleSpriteEvent(source, event, arg, this);
            }
            case 43:
            case 44:
                return super.handleDrop(source, event, arg);
            default:
                return handlePanelEvent(source, event, arg, this);
        }
    }

    // ========== BASE (constructor) DISPATCH ==========

    public GameEntity(int type) {
        // Kinds 43 and 44 set only the kind. Kinds 41 and 42 reset the base fields, clear their
        // own and store a packed key. Any other type gets the base fields and keeps pool key -1.
        this.kind = (short) type;
        switch (type) {
            default: {
                state = 0;
                poolKey = -1;
                active = true;
                break;
            }
            case 41: { // the fight
                // The base fields are set before the fight's own fields are cleared, and the pool
                // key is stored last.
                resetBase(589842, this);
                rounds = null;
                tracks = null;
                level = 0;
                storePoolKey(589842, this);
                break;
            }
            case 42: {
                resetBase(557073, this);
                orders = null;
                mode = 0;
                level = 0;
                storePoolKey(557073, this);
                break;
            }
            case 43: {
                break;
            }
            case 44: {
                break;
            }
        }
    }

    public GameEntity(int id, int type) {
        // Kinds 1 to 3 set the base fields inline. Most other kinds call one init helper that
        // chains down to resetBase, and some then store a packed pool key.
        kind = (short) type;
        switch (type) {
            case 1:
            case 2:
                state = 0;
                poolKey = -1;
                active = true;
                this.id = id;
                return;
            case 3:
                state = 0;
                poolKey = -1;
                active = true;
                this.id = id;
                effects = null;
                phase = -1;
                phase2 = -1;
                storePoolKey(this.id, this);
                return;
            case 4:
                initRenderer(id, this);
                return;
            case 5:
                initRenderer(id, this);
                // Kind 5 starts with three empty path tables and a new cell container. phase,
                // phase2, timer and mode are -1 until the levels are set.
                layers = new short[3][];
                effectGroup = new ContainerSprite();
                phase = -1;
                phase2 = -1;
                timer = -1;
                mode = -1;
                storePoolKey(id, this);
                for (int layer = 0; layer < 3; layer++) {
                    layers[layer] = null;
                }
                return;
            case 6: {
                initRenderer(id, this);
                texts = null;
                labels = null;
                phase = 0;
                level = 0;
                waitTime = -1;
                text = new ByteString('\0');
                storePoolKey(id, this);
                CodeUtil.assignText(new ByteString(""), text);
                return;
            }
            case 7:
            case 39:
                initSprite(id, this);
                return;
            case 8:
                initSprite(id, this);
                timer = -1;
                return;
            case 9:
                initController(id, this);
                return;
            case 10:
                initPanel(id, this);
                return;
            case 11:
                initPanel(id, this);
                speed = -1;
                storePoolKey(id, this);
                return;
            case 12:
                initPanel(id, this);
                speed = -1;
                storePoolKey(id, this);
                text = new ByteString('\0');
                caption = new ByteString('\0');
                // The pool key is stored a second time after the text fields exist.
                storePoolKey(id, this);
                return;
            case 13:
            case 14:
                initPortrait(id, this);
                return;
            case 15:
                initPortrait(id, this);
                storePoolKey(id, this);
                return;
            case 16:
                initPortrait(id, this);
                storePoolKey(id, this);
                return;
            case 17:
                initSprite(id, this);
                timer = -1;
                text = new ByteString(new ByteString(""));
                storePoolKey(id, this);
                return;
            case 18:
                initSprite(id, this);
                timer = -1;
                speed = -1;
                storePoolKey(id, this);
                return;
            case 19:
                initSprite(id, this);
                timer = -1;
                pages = null;
                children = null;
                options = new ContainerSprite();
                optionsAlt = new ContainerSprite();
                storePoolKey(id, this);
                return;
            case 20:
                initInput(id, this);
                return;
            case 21:
                initInput(425997, this);
                toggleGroup = new ButtonPanel(3);
                leftGroup = new ContainerSprite();
                rightGroup = new ContainerSprite();
                backGroup = new ContainerSprite();
                frontGroup = new ContainerSprite();
                subPanel = new ButtonPanel(4);
                storePoolKey(425997, this);
                animation = new ScriptedBehavior(1);
                return;
            case 22:
                initInput(425997, this);
                storePoolKey(425997, this);
                return;
            case 23:
                initInput(425997, this);
                storePoolKey(425997, this);
                return;
            case 24:
                initInput(id, this);
                storePoolKey(id, this);
                return;
            case 25:
                initInput(id, this);
                return;
            case 26:
                initInput(id, this);
                storePoolKey(id, this);
                return;
            case 27:
                initInput(425997, this);
                span = -74;
                storePoolKey(425997, this);
                return;
            case 28:
                initInput(id, this);
                storePoolKey(id, this);
                return;
            case 29:
                initInput(id, this);
                storePoolKey(id, this);
                return;
            case 30:
                initSprite(id, this);
                storePoolKey(id, this);
                return;
            case 31:
                initSprite(id, this);
                storePoolKey(id, this);
                return;
            case 32:
                initSelector(id, this);
                return;
            case 33:
                initSelector(id, this);
                storePoolKey(id, this);
                return;
            case 34:
                initSelector(458766, this);
                storePoolKey(458766, this);
                return;
            case 35:
                initAnimated(id, this);
                return;
            case 36:
                initAnimated(425997, this);
                texts = null;
                toggleGroup = new ButtonPanel(3);
                leftGroup = new ContainerSprite();
                rightGroup = new ContainerSprite();
                backGroup = new ContainerSprite();
                storePoolKey(425997, this);
                // toggleGroup gets the same flag bit 2 that initInput sets. leftGroup and
                // rightGroup are both attached into it, and only leftGroup clips to its parent.
                toggleGroup.selected = false;
                toggleGroup.flags |= 2;
                CodeUtil.attach(toggleGroup, leftGroup);
                CodeUtil.attach(toggleGroup, rightGroup);
                leftGroup.clipToParent = true;
                return;
            case 37:
                initAnimated(id, this);
                timer = 0;
                storePoolKey(id, this);
                return;
            case 38:
                initAnimated(425997, this);
                timer = 0;
                storePoolKey(425997, this);
                return;
            default:
                resetBase(id, this);
                return;
        }
    }

    // ========== OTHER CONSTRUCTORS ==========

    public GameEntity(int id, int phase, int phase2) {
        // Kind 2 packs id and both phases into the pool key, replacing -1. Like initSprite, it
        // starts hidden, clipped and 240 by 432, but it has no title label.
        kind = 2;
        state = 0;
        poolKey = -1;
        active = true;
        this.id = id;
        this.phase = phase;
        this.phase2 = phase2;
        poolKey = CodeUtil.packInt(kindOf(this), id, phase, phase2);
        clipToParent = true;
        CodeUtil.setSize((short) 240, (short) 432, this);
        CodeUtil.setActive(false, this);
    }

    public GameEntity(int id, short speed) {
        // Kind 14 is built as a portrait and also stores speed. It starts with dead cleared.
        kind = 14;
        initPortrait(id, this);
        this.speed = speed;
        storePoolKey(id, this);
        dead = false;
    }

    public GameEntity(ByteString newText, ByteString newCaption, int state, int target, int id, int phase) {
        // Kind 43 keeps the given text and caption. A trimmed copy of the caption, the caption and
        // the text are then passed to CodeUtil.replaceAll.
        kind = 43;
        this.text = newText;
        this.caption = newCaption;
        this.state = state;
        this.poolKey = target;
        this.id = id;
        this.phase = phase;
        ByteString trimmedCaption = new ByteString('\0');
        CodeUtil.assignText(this.caption, trimmedCaption);
        CodeUtil.trimBytes(trimmedCaption);
        CodeUtil.replaceAll(trimmedCaption, this.caption, text);
    }

    public GameEntity(int state, int target, int id, int phase, int level, int secondary, int tertiary, int phase2,
            int firstSpan, int secondSpan, int thirdSpan, int elapsed, int waitTime) {
        kind = 44;
        this.state = state;
        this.poolKey = target;
        this.id = id;
        this.phase = phase;
        this.phase2 = phase2;
        // Cumulative thresholds of the successive spans
        timer = phase2 + firstSpan;
        // For example, phase2 100 with spans 50, 30 and 20 gives timer 150, counter 180 and span
        // 200.
        counter = phase2 + firstSpan + secondSpan;
        span = phase2 + firstSpan + secondSpan + thirdSpan;
        this.elapsed = elapsed;
        this.waitTime = waitTime;
        this.level = (short) level;
        this.secondary = (short) secondary;
        this.tertiary = (short) tertiary;
    }

    // ========== RENDER ==========

    public final void paint(Camera canvas) {
        if (kind == 5) {
            super.paint(canvas);
            return;
        }
        super.paint(canvas);
    }

    // ========== BASE CONSTRUCTORS ==========

    /**
     * The element kind, as getKind gives it for a pool key.
     */
    private static int kindOf(GameEntity entity) {
        return entity.kind;
    }

    /**
     * Stores the entity's pool key in target, as setTaskField does for an Element.
     */
    private static void storePoolKey(int id, GameEntity entity) {
        // The two phase slots are packed as zeros. Only the three-argument constructor packs real
        // phase values.
        entity.poolKey = CodeUtil.packInt(kindOf(entity), id, 0, 0);
    }

    private static void initRenderer(int id, GameEntity entity) {
        // Every init helper below reaches resetBase through here.
        resetBase(id, entity);
    }

    /**
     * The popup base: phase is the popup state (0 closed, 1 opening, 2 open, 3 closing), the
     * entity starts hidden and clipped at the full 240 by 432 screen, and overlayLabel is its
     * empty title.
     */
    private static void initSprite(int id, GameEntity entity) {
        initRenderer(id, entity);
        entity.phase = 0;
        // The entity starts hidden. updateSprite shows it on the first tick with time after phase
        // becomes 1.
        CodeUtil.setActive(false, entity);
        entity.clipToParent = true;
        CodeUtil.setSize((short) 240, (short) 432, entity);
        entity.overlayLabel = new Sprite(3);
        CodeUtil.setText(new ByteString(""), entity.overlayLabel);
        CodeUtil.attach(entity, entity.overlayLabel);
    }

    private static void initPortrait(int id, GameEntity entity) {
        initSprite(id, entity);
        storePoolKey(id, entity);
    }

    private static void initPanel(int id, GameEntity entity) {
        initSprite(id, entity);
        storePoolKey(id, entity);
    }

    private static void initController(int id, GameEntity entity) {
        initSprite(id, entity);
    }

    /**
     * The framed popup: toggle is its pinned frame panel.
     */
    private static void initAnimated(int id, GameEntity entity) {
        initSprite(id, entity);
        entity.toggle = new ButtonPanel(1);
        entity.toggle.pinned = true;
    }

    /**
     * The option list: options holds one row per option.
     */
    private static void initSelector(int id, GameEntity entity) {
        initSprite(id, entity);
        entity.options = new ContainerSprite();
    }

    /**
     * The button dialog: toggle is its button panel, which does not scroll.
     */
    private static void initInput(int id, GameEntity entity) {
        initSprite(id, entity);
        entity.toggle = new ButtonPanel(3);
        entity.toggle.flags |= 2;
    }

    // ========== POPUP TICKS ==========

    /**
     * Opening shows the entity and leaves it open (phase 2) on the first tick with time; closing
     * hides it.
     */
    private static void updateSprite(int data, GameEntity entity) {
        // A zero-length tick leaves the popup in phase 1, so it opens only when time has passed.
        if (entity.phase == 1 && data != 0) {
            CodeUtil.setActive(true, entity);
            CodeUtil.setActive(true, entity.overlayLabel);
            entity.phase = 2;
        }
        // Closing hides the entity on every tick while phase stays 3. Nothing here moves it back
        // to 0.
        if (entity.phase == 3) {
            CodeUtil.setActive(false, entity);
        }
    }

    private static void updateAnimated(int data, GameEntity entity) {
        // The animated, controller, panel and list update paths all end here, so their kinds tick
        // exactly like updateSprite. The type argument is not used on the way.
        updateSprite(data, entity);
    }

    private static void updateController(int type, int data, GameEntity entity) {
        updateAnimated(data, entity);
    }

    private static void updatePanel(int type, int data, GameEntity entity) {
        updateAnimated(data, entity);
    }

    private static void updateListPanel(int type, int data, GameEntity entity) {
        updatePanel(type, data, entity);
    }

    /**
     * Starts closing: the title is hidden unless the entity is closing already. Callers set
     * phase 3 afterwards.
     */
    private static void hideTitle(GameEntity entity) {
        // On an entity that is already closing, the title is left alone. Calling this twice before
        // phase 3 is set just hides the label again.
        if (entity.phase != 3) {
            if (entity.overlayLabel != null) {
                CodeUtil.setActive(false, entity.overlayLabel);
            }
        }
    }

    private static boolean isActive(GameEntity entity) {
        return entity.active;
    }

    // ========== POPUP EVENTS ==========

    /**
     * The popup base passes events to its tween and popup list first; this class has neither.
     */
    private static boolean handlePanelEvent(Drawable source, int event, int arg, GameEntity entity) {
        return false;
    }

    /**
     * From the frame panel, event -105 enables both buttons of its second child row and event 2
     * disables them.
     */
    private static boolean handleSpriteEvent(Drawable source, int event, int arg, GameEntity entity) {
        switch (event) {
            case -105:
            case 2:
                if ((ButtonPanel) source == entity.toggle) {
                    boolean enabled = true;
                    if (event == 2) {
                        enabled = false;
                    }
                    // The two buttons are children 0 and 1 of the frame panel's second child.
                    ContainerSprite buttonRow = (ContainerSprite) CodeUtil.getChildAt(1, entity.toggle);
                    ButtonPanel firstButton = (ButtonPanel) CodeUtil.getChildAt(0, buttonRow);
                    ButtonPanel secondButton = (ButtonPanel) CodeUtil.getChildAt(1, buttonRow);
                    firstButton.enabled = enabled;
                    secondButton.enabled = enabled;
                }
                break;
            default:
                break;
        }
        return handlePanelEvent(source, event, arg, entity);
    }

    /**
     * Closes the popup.
     */
    private static void closePopup(GameEntity entity) {
        hideTitle(entity);
        entity.phase = 3;
    }

    private static void confirm(GameEntity entity) {
        hideTitle(entity);
        entity.phase = 3;
    }

    /**
     * Does nothing.
     */
    private static void cancel(GameEntity entity) {
    }

    /**
     * Colours the tabs (the selected one by mode) and stacks them with a 1-pixel gap from y 1.
     */
    private static void selectTab(GameEntity entity) {
        // Tabs stack from y 1 at x 12 with a 1-pixel gap. For example, three tabs 20 high sit at y
        // 1, 22 and 43, and only the tab at index span gets the selected colour.
        int y = 1;
        for (int i = 0; i < entity.counter; i++) {
            Sprite background = (Sprite) CodeUtil.getChildAt(0, entity.tabs[i]);
            short[] color;
            if (entity.span == i) {
                if (entity.mode == 2) {
                    color = CodeUtil.makeShortTriple(250, 235, 242);
                } else {
                    color = CodeUtil.makeShortTriple(231, 235, 241);
                }
            } else {
                color = CodeUtil.makeShortTriple(255, 250, 242);
            }
            CodeUtil.setColor(color, background);
            CodeUtil.setPosition((short) 12, (short) y, entity.tabs[i]);
            y += entity.tabs[i].height + 1;
        }
    }

    /**
     * Lays out the option rows around the chosen one; the row views and states are not fields of
     * this class.
     */
    private static void applyOption(GameEntity entity) {
    }

    /**
     * Applies changed option values to the settings; the saved and current values are not
     * fields of this class.
     */
    private static void refreshOptions(GameEntity entity) {
    }

    // ========== LEVEL SLOTS (kind 5) ==========

    /**
     * The level cells follow the two arrows in effectGroup.
     */
    private static Sprite entryAt(int index, GameEntity entity) {
        // Cell index 0 is child 2 of effectGroup, after the two leading children.
        return (Sprite) CodeUtil.getChildAt(index + 2, entity.effectGroup);
    }

    /**
     * Phase 3 hides the cells past the current level, phase 4 hides every cell up to the chosen
     * level; the second slot is released in every phase.
     */
    private static void clearSecondSlot(byte phase, GameEntity entity) {
        // For example, with symmetricLevel 5 for phase2 and 3 for phase, mode 3 hides cells 4 and
        // 3, while mode 4 hides cells 4 down to 0. Any mode then releases the second slot and
        // leaves the ticker.
        if (phase == 3) {
            int total = CodeUtil.symmetricLevel(entity.phase2);
            int hiddenCount = total - CodeUtil.symmetricLevel(entity.phase);
            for (int i = 0; i < hiddenCount; i++) {
                CodeUtil.setActive(false, entryAt(total - i - 1, entity));
            }
        } else if (phase == 4) {
            int total = CodeUtil.symmetricLevel(entity.phase2);
            for (int i = 0; i < total; i++) {
                CodeUtil.setActive(false, entryAt(total - i - 1, entity));
            }
        }
        CodeUtil.clearGroup(entity.secondItem);
        entity.secondItem = null;
        CodeUtil.detach(entity);
    }

    /**
     * Rebuilds the second slot with one path per cell that the mode reveals or hides.
     */
    private static void completeSlots(byte mode, GameEntity entity) {
        entity.mode = mode;
        // leftCount comes from phase2 and rightCount from phase. An existing second slot is
        // released first, which also takes the entity off the ticker.
        int leftCount = CodeUtil.symmetricLevel(entity.phase2);
        int rightCount = CodeUtil.symmetricLevel(entity.phase);
        if (entity.secondItem != null) {
            clearSecondSlot(entity.mode, entity);
        }
        entity.secondItem = new ActorGroup();
        switch (mode) {
            case 0: {
                // Mode 0 reveals the first cells with table 0, counting from phase2 unless it is
                // unset (-1), in which case it counts from phase.
                int size = (entity.phase2 != -1) ? leftCount : rightCount;
                for (int i = 0; i < size; i++) {
                    addCellPath(entryAt(i, entity), entity.layers[0], entity);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < rightCount; i++) {
                    addCellPath(entryAt(i, entity), entity.layers[1], entity);
                }
                break;
            }
            case 2: {
                // Mode 2 animates the cells between the two counts, from the highest down. For
                // example, left 2 and right 5 give cells 4, 3 and 2. A negative difference
                // animates nothing.
                for (int j = 0, size = rightCount - leftCount; j < size; j++) {
                    addCellPath(entryAt(rightCount - j - 1, entity), entity.layers[0], entity);
                }
                break;
            }
            case 3: {
                // Mode 3 animates the cells from leftCount - 1 down to rightCount with table 2.
                for (int k = 0, size = leftCount - rightCount; k < size; k++) {
                    addCellPath(entryAt(leftCount - k - 1, entity), entity.layers[2], entity);
                }
                break;
            }
            case 4: {
                for (int l = 0; l < leftCount; l++) {
                    addCellPath(entryAt(leftCount - l - 1, entity), entity.layers[2], entity);
                }
                break;
            }
            case 5: {
                for (int j = 0; j < rightCount; j++) {
                    addCellPath(entryAt(rightCount - j - 1, entity), entity.layers[0], entity);
                }
                break;
            }
            default:
                break;
        }
        // The new group restarts at time 0 and unpaused. notifyChange on the entity registers the
        // update.
        entity.secondItem.elapsed = 0;
        CodeUtil.notifyChange(entity.secondItem);
        entity.secondItem.paused = false;
        CodeUtil.notifyChange(entity);
    }

    private static void addCellPath(Sprite sprite, short[] table, GameEntity entity) {
        PathSmoother path = new PathSmoother();
        // Each path makes its cell visible, binds to the cell's owner state with scroll type 7,
        // and uses the given table.
        CodeUtil.setActive(true, sprite);
        CodeUtil.setOwnerState(sprite, path.easingType, path);
        CodeUtil.updateScroll(7, path);
        path.table = table;
        entity.secondItem.addChild(path);
    }

    /**
     * Slides the cell row in the first slot: four keyframes, at startX, twice at 90% of the end and
     * at the end. The cell width comes from the first cell's image.
     */
    private static void rejectSlots(byte mode, GameEntity entity) {
        entity.mode = mode;
        int leftCount = CodeUtil.symmetricLevel(entity.phase2);
        int endCount = CodeUtil.symmetricLevel(entity.phase);
        int startCount;
        // Mode 0 slides from no cells to the end count, mode 1 from the end count to none, and
        // other modes from leftCount to the phase count. A count of 0 keeps the entity's width as
        // the X position.
        if (mode == 0) {
            startCount = 0;
            if (entity.phase2 != -1) {
                endCount = leftCount;
            }
        } else if (mode == 1) {
            startCount = endCount;
            endCount = 0;
        } else {
            startCount = leftCount;
        }
        int[] point = new int[2];
        Drawable root = entity.effectGroup;
        short cellWidth = entryAt(0, entity).image.frames[2];
        // For example, a cell image 30 wide gives rowWidth 4 * 32 + 14 = 142 and lastCellX 142 -
        // 34 - 12 = 96. Three cells then start at 96 - 2 * 32 = 32.
        short rowWidth = (short) (((cellWidth + 2) << 2) + 12 + 2);
        short arrowW = 2;
        short arrowH = 12;
        short startX = entity.width;
        short lastCellX = (short) (rowWidth - (arrowW + cellWidth + arrowW) - arrowH);
        short endX = startX;
        if (startCount != 0) {
            startX = (short) (lastCellX - (startCount - 1) * (cellWidth + arrowW));
        }
        if (endCount != 0) {
            endX = (short) (lastCellX - (endCount - 1) * (cellWidth + arrowW));
        }
        short midX = 0;
        // midX is 90% of the end (mode 0) or of the start (mode 1), rounded down. For example, 96
        // gives 87. Other modes leave midX at 0.
        if (entity.mode == 0) {
            midX = (short) (endX - (endX * 10) / 100);
        } else if (entity.mode == 1) {
            midX = (short) (startX - (startX * 10) / 100);
        }
        short endTime = (short) CodeUtil.tableValue(entity.mode);
        short[] keyframes = CodeUtil.createBuffer((short) (5 - 1));
        point[0] = startX;
        point[1] = root.posY;
        CodeUtil.setKeyframe(0, 0, point, keyframes);
        point[0] = midX;
        // The row reaches midX at 55 and holds it until 95, then ends at the mode's table time.
        CodeUtil.setKeyframe(1, 55, point, keyframes);
        CodeUtil.setKeyframe(2, 95, point, keyframes);
        point[0] = endX;
        CodeUtil.setKeyframe(3, endTime, point, keyframes);
        keyframes[5] = 1;
        PathSmoother scroll = new PathSmoother();
        CodeUtil.setOwnerState(entity.effectGroup, scroll.easingType, scroll);
        CodeUtil.updateScroll(1, scroll);
        scroll.table = keyframes;
        entity.firstItem = new ActorGroup();
        entity.firstItem.addChild(scroll);
        entity.firstItem.elapsed = 0;
        CodeUtil.notifyChange(entity.firstItem);
        entity.firstItem.paused = false;
        CodeUtil.notifyChange(entity);
    }

    // ========== FIGHT (kinds 41 and 42) ==========

    /**
     * The tutorial guide runs while its lesson is unseen and the option mode is not 2, or while
     * the lesson is unfinished and the mode is 1.
     */
    private static boolean hasGuide(GameEntity fight) {
        int optionMode = ((GameScreen) CodeUtil.context.frame).resources.mode;
        if (fight.kind != 42) {
            // For example, with option mode 1 the guide keeps running after the lesson is seen,
            // until level reaches 10 for kind 41 or 8 for kind 42.
            return !((GameScreen) CodeUtil.context.frame).resources.tileTutorialSeen && optionMode != 2 || fight.level != 10 && optionMode == 1;
        }
        return !((GameScreen) CodeUtil.context.frame).resources.letterTutorialSeen && optionMode != 2 || fight.level != 8 && optionMode == 1;
    }

    /**
     * Sets the clock back to its full limit.
     */
    private static void resetTimer(Building clock) {
        clock.speed = clock.cost;
        clock.progress = clock.cost;
        clock.level = 9;
        clock.lastProgress = 9;
    }

    /**
     * Starts the next round: the next entry (a random one past the last), with the guide's
     * lesson or straight into the intro (phase 2).
     */
    private static void advance(GameEntity fight) {
        if (fight.kind != 42) {
            resetTimer(fight.scoreBoard);
            // Kind 41 moves to the next round. Past the last one, a random index below length - 1
            // is used. For example, with 5 rounds a counter of 5 becomes randomBelow(4).
            ++fight.counter;
            if (fight.counter > fight.rounds.length - 1) {
                fight.counter = CodeUtil.randomBelow(fight.rounds.length - 1);
            }
            fight.span = 0;
            fight.elapsed = 0;
            fight.ticks = 0;
            fight.hud.pendingTarget = -1;
            // With a guide, the round waits at level 1 with stage state 1. Without one, the lead
            // is set up at once and level 10 marks the plain game.
            if (hasGuide(fight)) {
                TutorialStage tutorialStage = CodeUtil.getStoryState().stage;
                ActionBuilder selection = tutorialStage.stageController;
                selection.current = null;
                selection.previous = null;
                selection.lastIndex = -1;
                selection.locked = false;
                tutorialStage.state = 1;
                fight.level = 1;
            } else {
                CodeUtil.setupLead(fight.leadParent, fight.rounds[fight.counter], fight.lead);
                CodeUtil.notifyChange(fight.lead);
                fight.level = 10;
            }
            fight.phase = 2;
            return;
        }
        // Counter -1 means no previous order, so only a real previous board and its word label are
        // removed.
        if (fight.counter >= 0) {
            Building board = fight.board;
            CodeUtil.attach((ContainerSprite) null, board);
            if (board.wordView != null) {
                SimpleView scene = board.wordView;
                scene.startClosing();
                scene.openState = 3;
                board.wordView = null;
            }
        }
        fight.counter++;
        CodeUtil.detach(fight.board);
        int index = fight.counter;
        // Past the last order, the entry is chosen at random below length - 1, while counter
        // itself keeps counting up.
        if (fight.counter > fight.orders.length - 1) {
            index = CodeUtil.randomBelow(fight.orders.length - 1);
        }
        TextEntry entry = fight.orders[index];
        int letterCount = CodeUtil.lengthOfZeroTerminated(entry.pattern.bytes);
        ShopItemSprite[] letterItems = new ShopItemSprite[letterCount];
        ShopItemSprite[] spareItems = new ShopItemSprite[9 - letterCount];
        Drawable root = fight;
        Building dest = fight.board;
        if (dest.letterItems != null && dest.spareItems != null) {
            CodeUtil.clearItems(dest);
        }
        dest.order = entry;
        dest.letterItems = letterItems;
        dest.spareItems = spareItems;
        dest.pendingTarget = 0;
        ByteString labelText = dest.label;
        CodeUtil.assignText(CodeUtil.toByteString("\0"), labelText);
        int patternLength = CodeUtil.lengthOfZeroTerminated(dest.order.pattern.bytes);
        CodeUtil.setBounds((short) 0, (short) 0, root.width, root.height, dest);
        CodeUtil.attach(dest.owner, dest);
        int letterIndex = 0;
        IndexQueue cellOrder = new IndexQueue(9);
        boolean fixedOrder = ((GameScreen) CodeUtil.context.frame).resources.enabled;
        // Cells are queued from 8 down to 0. With the fixed order, cell 7 moves to just before 0,
        // giving 8, 6, 5, 4, 3, 2, 1, 7, 0; otherwise the queue is shuffled.
        for (int i = 8; i >= 0; i--) {
            if (i == 7 && fixedOrder) {
                continue;
            }
            if (i == 0 && fixedOrder) {
                CodeUtil.pushQueue(7, cellOrder);
            }
            CodeUtil.pushQueue(i, cellOrder);
        }
        if (!fixedOrder) {
            CodeUtil.shuffle(cellOrder);
        }
        // Each letter takes the next queued cell. For example, "CAT" in the fixed order gets cells
        // 8, 6 and 5.
        for (int i = 0; i < patternLength; i++) {
            ByteString letter = new ByteString(CodeUtil.substringBytes(letterIndex, 1, dest.order.pattern));
            ByteString letterCopy = new ByteString(letter);
            dest.letterItems[letterIndex] = new ShopItemSprite(CodeUtil.loadIcon(0), letterCopy, (short) CodeUtil.dequeue(cellOrder));
            letterIndex++;
        }
        fight.span = 0;
        fight.elapsed = 0;
        fight.waitTime = 0;
        fight.ticks = 0;
        fight.countdown = 0;
        fight.filled = 0;
        fight.dead = false;
        fight.mode = entry.pattern.bytes[0];
        TutorialStage stage = CodeUtil.getStoryState().stage;
        ActionBuilder actionBuilder = stage.stageController;
        actionBuilder.current = null;
        actionBuilder.previous = null;
        actionBuilder.lastIndex = -1;
        actionBuilder.locked = false;
        // With a guide, level 1 opens the intro line. Otherwise level 8 opens the order caption
        // through pending, with the caller-set lifecycle 5 and showing.
        if (hasGuide(fight)) {
            fight.level = 1;
            fight.guide.setup(fight, fight.textIntro);
        } else {
            fight.level = 8;
            ByteString orderLine = new ByteString(entry.text);
            CodeUtil.wrapInTag(orderLine, entry.pattern, 0, true);
            fight.pending.lifecycle = 5;
            fight.pending.showing = true;
            fight.pending.setup(fight, orderLine);
        }
        stage.state = 1;
        fight.phase = 2;
    }

    /**
     * The order is spelled: unless the fight is lost, its reward is queued with a 1000 ms delay
     * and a rising popup, and the reward message opens. The fight moves to phase 6.
     */
    private static void completeOrder(GameEntity fight) {
        if (!fight.dead) {
            CodeUtil.playSoundEvent(10, ((GameScreen) CodeUtil.context.frame).soundSession);
            int reward;
            // The reward is the order's y value. It is queued with a 1000 ms delay, so progressBar
            // grows after the popup has risen.
            CodeUtil.pushQueue(reward = fight.orders[fight.counter].y, fight.amounts);
            CodeUtil.pushQueue(1000, fight.delays);
            ByteString label = new ByteString(reward);
            int wide;
            if (reward >= 100) {
                wide = 1;
            } else {
                wide = 0;
            }
            Building popup = new Building(fight.font, label, (short) wide);
            Drawable frame = fight.anchor;
            int popupX = frame.posX + frame.width / 2 - popup.width / 2;
            int popupY = frame.posY + frame.height / 2 - popup.height / 2;
            CodeUtil.attach(fight.effectGroup, popup);
            CodeUtil.setPosition((short) popupX, (short) popupY, popup);
            CodeUtil.moveTo((short) popupX, (short) (popupY - 36), popup);
            ObjectState storyState = CodeUtil.getStoryState();
            ByteString message = fight.textThird;
            TutorialStage stage = storyState.stage;
            // A type 16 pool element shows a transformed copy of textThird for 1000 ms. stage
            // state 1 holds the fight until it ends.
            Bomb bomb = (Bomb) CodeUtil.createElement(16, 425997, 0, 0, ((GameScreen) CodeUtil.context.frame).elementPool);
            CodeUtil.attach(fight, bomb);
            ByteString messageCopy = new ByteString(message);
            CodeUtil.transformBytes(messageCopy);
            ClassRef ref = CodeUtil.loadNode(1114146, (short) 19, 0, CodeUtil.getLibrary());
            ImageResource image = (ImageResource) CodeUtil.getResource(2, ref.table);
            CodeUtil.releaseHandle(ref);
            bomb.effect = CodeUtil.createSprite(messageCopy, image, bomb.screenBounds, false, (byte) 1, (short) 338);
            bomb.timeLeft = 1000;
            stage.state = 1;
        } else {
            CodeUtil.playSoundEvent(9, ((GameScreen) CodeUtil.context.frame).soundSession);
        }
        fight.phase = 6;
    }

    /**
     * Fades every track except index and moves the fight to phase 6.
     */
    private static void finishOrder(short index, GameEntity fight) {
        for (int i = 0; i < 9; i++) {
            if ((short) i != index) {
                CodeUtil.stopTrack(fight.tracks[i]);
            }
        }
        fight.phase = 6;
    }

    /**
     * Resets an entity as every kind starts: state 0, no target, active, with its layout id.
     */
    private static void resetBase(int id, GameEntity entity) {
        entity.state = 0;
        entity.poolKey = -1;
        entity.active = true;
        entity.id = id;
    }
}
