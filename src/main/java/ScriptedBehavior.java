/**
 * Runs one of three per-tick behaviours, chosen by the mode given to the constructor, which also
 * builds that mode's fields. Mode 1 replays key codes from table into the focused drawable,
 * sending each one twice with a random cooldown between sends. Mode 2 moves BaseStage tasks
 * through numbered states: a pending task must finish its exit before a queued task becomes
 * active, and the world is switched off while an active task runs. Any other mode is a timer that
 * either fires a one-time switch after 3000 units or detaches itself.
 */
public final class ScriptedBehavior extends InputHandler {

    /**
     * Fixed at construction; it picks both the setup branch in the constructor and the branch
     * taken in onTick.
     */
    private short mode;

    // mode 1
    public int[][] table;       // demo key-event table
    public int[] steps;         // duration steps
    public int stage;           // current demo step
    /**
     * In mode 1 this is the column read from table[stage]. In other modes it accumulates delta
     * toward the 3000 detach limit.
     */
    public int counter;         // event pointer / elapsed
    /**
     * In mode 1 this counts down by delta between sends. In the default mode, only the value 17
     * enables the timeout path.
     */
    public int cooldown;        // delay until next key event
    public boolean finished;
    private boolean toggled;    // alternates press/release

    // mode 2
    public int phase;
    public BaseStage activeTask;            // currently running stage
    public BaseStage pendingTask;           // stage being closed
    public BaseStage lastTask;              // most recently shown stage
    public BaseStage queuedTask;            // next task to run after pending completes
    public ContainerSprite target;          // clipping container for task content
    public Sprite display;                  // overlay sprite
    /**
     * Caches the loaded sprite and tile nodes so that state 0 loads each set only once.
     */
    private GameState buffers;              // shared node handle table
    public int savedCursorMode;
    /**
     * Recorded from gfx.rect at state 0. At state 3, target is attached to the screen and display
     * detached only if target still has these dimensions.
     */
    private short targetWidth,                  // expected container width
            targetHeight;                // expected container height
    public boolean paused;

    public ScriptedBehavior(int mode) {
        this.mode = (short) mode;
        table = null;
        steps = null;
        this.cooldown = 0;

        switch (mode) {
            case 1:
                // Rows have length 1, and stage starts at -1, so stage must be set to 0 or 1
                // before finished turns on, or table[stage] fails.
                table = new int[2][1];
                steps = new int[1];
                steps[0] = 5;
                this.stage = -1;
                break;

            case 2: {
                buffers = new GameState(4);
                GameScreen screen = (GameScreen) CodeUtil.context.frame;
                short[] screenRect = CodeUtil.gfx.rect;
                target = new ContainerSprite();
                CodeUtil.setBounds(screenRect, target);
                CodeUtil.attach(screen, target);
                target.clipToParent = true;
                display = new Sprite(1);
                CodeUtil.setColor(CodeUtil.makeShortTriple(0, 0, 0), display);
                CodeUtil.setBounds(screenRect, display);
                CodeUtil.attach(screen, display);
                CodeUtil.moveToFirst(display);
                break;
            }

            default:
                steps = new int[13];
                break;
        }
    }

    // tick dispatcher
    public final void onTick(int time, int delta) {
        // The mode is read on every tick, but it never changes after construction.
        switch (this.mode) {
            case 1: {
                // Mode 1 acts only while finished is true and paused is false.
                if (!finished || paused) {
                    return;
                }

                // A send happens once cooldown goes negative. For example, cooldown 3 with delta 5
                // gives -2, so this tick sends.
                this.cooldown -= delta;

                if (this.cooldown >= 0) {
                    return;
                }

                Drawable screen = ((GameScreen) CodeUtil.context.frame).focus;
                int key = table[stage][counter];

                // Each key is first sent with -119, then with -121 on a later tick. Counter
                // advances only after the second send.
                if (toggled) {
                    CodeUtil.notifyChain(screen, -121, key, screen);
                    toggled = false;
                    counter++;
                } else {
                    CodeUtil.notifyChain(screen, -119, key, screen);
                    toggled = true;
                }

                this.cooldown = CodeUtil.randomUpTo((short) 1);

                // On row 0 the column snaps back to 0, so that row repeats its single key.
                if (counter > 0 && stage == 0) {
                    counter = 0;
                }
                break;
            }

            case 2: {
                GameScreen screen = (GameScreen) CodeUtil.context.frame;
                GameState world = CodeUtil.getWorld();
                BaseStage active = null;

                // queue execution
                // Pending task runs 5 → 6 (onExit) → 2 (world active) → 0 (released). It is a
                // separate track from activeTask.
                if (pendingTask != null) {
                    // In one tick a pending task can go from 5 to 6 and, if isDone already holds,
                    // on to 2. The else-if below keeps 2 to 0 for a later tick.
                    BaseStage pending = pendingTask;

                    if (pending.state == 5) {
                        pending.onExit();
                        pending.state = 6;
                    }

                    if (pending.state == 6 && pending.isDone()) {
                        CodeUtil.setActive(true, world);
                        pending.state = 2;
                    } else if (pending.state == 2 && pending.advance(1)) {
                        pending = pendingTask;
                        CodeUtil.attach((ContainerSprite) null, pending);
                        pending.release();
                        pending.state = 0;
                        pendingTask = null;
                        pending = null;
                    }

                    // Active is null here only when the pending task was released this tick. Only
                    // then is a queued task promoted to activeTask.
                    active = pending;

                    if (active == null) {
                        if (queuedTask != null) {
                            activeTask = queuedTask;
                            queuedTask = null;
                        }
                    }
                }

                // active stage state machine
                if (activeTask != null) {
                    // The active task does not advance while a pending task is still closing.
                    if (pendingTask == null) {
                        BaseStage task = activeTask;

                        if (task.state == 0) {
                            GameState library = CodeUtil.getLibrary();
                            boolean wasBusy = library.dirty;
                            // library.dirty is forced on only for the setup below and restored to
                            // its earlier value at the end of state 0.
                            library.dirty = true;

                            ClassRef[] spriteNodes = buffers.sprites;
                            // Slot 2 of the sprite nodes is also stored as the heap cursor.
                            if (spriteNodes[0] == null) {
                                spriteNodes[0] = CodeUtil.loadNode(1015839, (short) 19, 0, CodeUtil.getLibrary());
                                spriteNodes[1] = CodeUtil.loadNode(1114146, (short) 19, 0, CodeUtil.getLibrary());
                                ClassRef node = CodeUtil.loadNode(98307, (short) 19, 0, CodeUtil.getLibrary());
                                CodeUtil.getHeap().state.cursor = node;
                                spriteNodes[2] = node;
                            }

                            // With flag 4, the session is closed and reset and every cached tile
                            // is released. Otherwise the tiles are loaded once and slot 2 becomes
                            // the heap background.
                            if (CodeUtil.hasFlag(4, task)) {
                                GameSession session = CodeUtil.getHeap();
                                CodeUtil.closeSession(session);
                                CodeUtil.resetSession(session);
                                session.state.background = null;
                                ClassRef[] nodes = buffers.tiles;

                                for (int i = 0; i < 4; i++) {
                                    if (nodes[i] != null) {
                                        CodeUtil.releaseHandle(nodes[i]);
                                        nodes[i] = null;
                                    }
                                }
                            } else {
                                ClassRef[] nodes = buffers.tiles;
                                if (nodes[0] == null) {
                                    nodes[0] = CodeUtil.loadNode(32769, (short) 19, 0, CodeUtil.getLibrary());
                                    nodes[1] = CodeUtil.loadNode(1048608, (short) 19, 0, CodeUtil.getLibrary());
                                    ClassRef node = CodeUtil.loadNode(131076, (short) 19, 0, CodeUtil.getLibrary());
                                    CodeUtil.getHeap().state.background = node;
                                    nodes[2] = node;
                                }
                            }

                            task.onCommand(0);

                            GameState cursor = ((GameScreen) CodeUtil.context.frame).inputMode;

                            // Flag 4 wins over flag 1: flag 4 gives input mode 1, flag 1 gives 5,
                            // and anything else gives 4.
                            if (CodeUtil.hasFlag(4, task)) {
                                CodeUtil.setMode(1, cursor);
                            } else if (CodeUtil.hasFlag(1, task)) {
                                CodeUtil.setMode(5, cursor);
                            } else {
                                CodeUtil.setMode(4, cursor);
                            }

                            task.onEnter();
                            task.state = 1;
                            library.dirty = wasBusy;

                            short[] screenRect = CodeUtil.gfx.rect;
                            targetWidth = screenRect[2];
                            targetHeight = screenRect[3];
                        }

                        // A task can pass 0, 1 and 2 in one tick, but the else-if chain makes
                        // state 3 setup wait for the next tick.
                        if (task.state == 1 && task.isReady()) {
                            task.state = 2;
                        }

                        // Active task runs 0 → 1 (entered) → 2 (ready) → 3 (advanced) → 4 (running)
                        // → 5 (finished).
                        if (task.state == 2 && task.advance(0)) {
                            task.state = 3;
                        } else if (task.state == 3) {
                            // State 3 sizes the task to the screen, builds it and puts it inside
                            // target, then switches the world off until a pending task reaches
                            // state 6.
                            CodeUtil.setBounds(CodeUtil.gfx.rect, screen);
                            CodeUtil.setBounds(screen.posX, screen.posY, screen.width, screen.height, task);
                            task.prepare();
                            CodeUtil.attach(target, task);

                            if (target.width == targetWidth && target.height == targetHeight) {
                                CodeUtil.attach(
                                        (GameScreen) CodeUtil.context.frame, target);
                                CodeUtil.attach((ContainerSprite) null, display);
                            }

                            task.build();
                            CodeUtil.setActive(false, world);
                            task.state = 4;
                            task.start();
                        } else if (task.state == 4 && task.isComplete()) {
                            CodeUtil.resetCounts(screen);
                            lastTask = task;
                            activeTask = null;
                            task.state = 5;
                            if (queuedTask != null) {
                                CodeUtil.pushQueue(queuedTask, task, this);
                                queuedTask = null;
                            } else {
                                task.begin();
                            }
                        }
                    }
                }

                // Mode 2 removes itself whenever isRunnerBusy returns false.
                if (!CodeUtil.isRunnerBusy(this)) {
                    CodeUtil.detach(this);
                }
                break;
            }

            default: { // other modes: timeout check and detach

                // With cooldown 17, stage collects delta until it reaches 3000. For example, delta
                // 1000 fires on the third tick, saving the old input mode, setting it to 0 and
                // playing sound event 0.
                if (cooldown == 17 && !finished) {
                    stage += delta;
                    if (stage >= 3000) {
                        savedCursorMode = CodeUtil.setMode(0, ((GameScreen) CodeUtil.context.frame).inputMode);
                        finished = true;
                        phase = 0;
                        counter = 0;
                        CodeUtil.playSoundEvent(0, CodeUtil.getHeap());
                        break;
                    }
                } else if (cooldown != 17 && !finished) {
                    CodeUtil.detach(this);
                    break;
                }

                // Reached with cooldown other than 17 only once finished is set. Counter then
                // collects delta and detaches at 3000.
                if (cooldown != 17) {
                    counter += delta;
                    if (counter >= 3000) {
                        CodeUtil.detach(this);
                    }
                }
                break;
            }
        }
    }
}
