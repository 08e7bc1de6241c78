/**
 * Runs one of three tick behaviours chosen by the constructor's mode. Mode 1 replays keys from
 * pattern to the focused drawable, sending two notification codes per key after random delays.
 * Mode 2 moves BaseStage commands through numbered states: the primary command is set up, made
 * ready, attached to the frame and started, while the closing slot steps a finishing command
 * through exit, release and reset and then promotes any queued command. Other modes time 3000 ms
 * windows with deltaMs and detach the handler.
 */
public final class Sequencer extends InputHandler {

    private short mode;
    public int stepCounter;
    public boolean paused;
    public int row;
    public int column;
    public int[][] pattern;
    public int repeat;
    public int[] counts;
    public int savedCursorMode;

    public BaseStage primaryCommand;
    public BaseStage lastCommand;
    public BaseStage closingCommand;
    public BaseStage queuedCommand;

    private GameState buffers;
    private boolean toggle;
    public boolean hold;

    public Sequencer(int mode) {
        // Mode picks which fields are set up here and which branch onTick runs.
        this.mode = (short) mode;
        switch (mode) {
            case 1:
                pattern     = null;
                counts      = null;
                // row starts at -1, so a mode 1 handler needs row set to 0 or 1 before it is
                // ticked while paused.
                row         = -1;
                pattern     = new int[2][1];
                counts      = new int[1];
                counts[0]   = 5;
                return;
            case 2:
                buffers     = new GameState(4);
                return;
            default:
                counts      = null;
                // With stepCounter 0 and paused false, the first default-mode tick detaches unless
                // stepCounter is first set to 17.
                stepCounter = 0;
                counts      = new int[13];
                return;
        }
    }

    public final void onTick(int time, int deltaMs) {
        switch (mode) {
            case 1:
                if (paused && !hold) {
                    stepCounter = stepCounter - deltaMs;
                    if (stepCounter < 0) {
                        Drawable focus = CodeUtil.context.frame.focus;
                        int  key  = pattern[row][column];
                        // Each key takes two expiries: -119 is sent first, then -121 for the same
                        // key, after which column moves on.
                        if (toggle) {
                            CodeUtil.notifyChain(focus, -121, key, focus);
                            toggle = false;
                            column++;
                        } else {
                            CodeUtil.notifyChain(focus, -119, key, focus);
                            toggle = true;
                        }
                        stepCounter = CodeUtil.randomUpTo((short) 1);
                        // Row 0 resets column after each -121, so its key repeats; other rows
                        // advance.
                        if (column > 0 && row == 0) {
                            column = 0;
                        }
                    }
                }
                return;

            case 2:
                Screen screen = CodeUtil.context.frame;
                GameState world = CodeUtil.getWorld();

                // Stepping the closing slot first lets a queued command promoted here be set up by
                // the primary logic in the same tick.
                if (closingCommand != null) {
                    BaseStage activeItem = closingCommand;
                    // A command that is done right after onExit goes from 5 to 2 in one tick.
                    if (activeItem.state == 5) {
                        activeItem.onExit();
                        activeItem.state = 6;
                    }
                    if (activeItem.state == 6 && activeItem.isDone()) {
                        CodeUtil.setActive(true, world);
                        activeItem.state = 2;
                    } else if (activeItem.state == 2 && activeItem.advance(1)) {
                        BaseStage removed = closingCommand;
                        CodeUtil.attach((ContainerSprite) null, removed);
                        removed.release();
                        removed.state = 0;
                        closingCommand = null;
                        // Clearing activeItem is what lets the queued command be promoted, so
                        // promotion happens only in the releasing tick.
                        activeItem   = null;
                    }
                    if (activeItem == null && queuedCommand != null) {
                        primaryCommand = queuedCommand;
                        queuedCommand  = null;
                    }
                }

                if (primaryCommand == null) {
                    // nothing to start
                } else if (closingCommand != null) {
                    // wait until the running command has finished
                } else {
                    BaseStage command = primaryCommand;
                    // State 0 setup runs once per command with library.dirty forced true, restored
                    // from prev at the end.
                    if (command.state == 0) {
                        GameState library = CodeUtil.getLibrary();
                        boolean prev     = library.dirty;
                        library.dirty    = true;

                        ClassRef[] spriteNodes = buffers.sprites;
                        // A null first slot means the nodes are not cached yet; the third node
                        // also becomes the heap cursor.
                        if (spriteNodes[0] == null) {
                            spriteNodes[0] = CodeUtil.loadNode(983070,  (short) 19, 0, CodeUtil.getLibrary());
                            spriteNodes[1] = CodeUtil.loadNode(1081377, (short) 19, 0, CodeUtil.getLibrary());
                            ClassRef spec = CodeUtil.loadNode(98307, (short) 19, 0, CodeUtil.getLibrary());
                            CodeUtil.getHeap().state.cursor = spec;
                            spriteNodes[2] = spec;
                        }

                        // Flag 4 releases every reserved tile handle and nulls its slot, so a
                        // later command without the flag reloads them.
                        if (CodeUtil.hasFlag(4, command)) {
                            GameSession session = CodeUtil.getHeap();
                            CodeUtil.closeSession(session);
                            CodeUtil.resetSession(session);
                            session.state.background = null;
                            ClassRef[] reserved = buffers.tiles;
                            for (int i = 0; i < 4; i++) {
                                if (reserved[i] != null) {
                                    CodeUtil.releaseHandle(reserved[i]);
                                    reserved[i] = null;
                                }
                            }
                        } else {
                            ClassRef[] tileNodes = buffers.tiles;
                            if (tileNodes[0] == null) {
                                tileNodes[0] = CodeUtil.loadNode(32769,  (short) 19, 0, CodeUtil.getLibrary());
                                tileNodes[1] = CodeUtil.loadNode(1015839, (short) 19, 0, CodeUtil.getLibrary());
                                ClassRef spec = CodeUtil.loadNode(131076, (short) 19, 0, CodeUtil.getLibrary());
                                CodeUtil.getHeap().state.background = spec;
                                tileNodes[2] = spec;
                            }
                        }

                        command.onCommand(0);
                        GameState cursor = ((GameScreen) CodeUtil.context.frame).inputMode;

                        // Flag 4 wins over flag 1 when both are set.
                        if (CodeUtil.hasFlag(4, command)) {
                            CodeUtil.setMode(1, cursor);
                        } else if (CodeUtil.hasFlag(1, command)) {
                            CodeUtil.setMode(5, cursor);
                        } else {
                            CodeUtil.setMode(4, cursor);
                        }

                        command.onEnter();
                        command.state       = 1;
                        library.dirty = prev;
                    }

                    // States 1 to 2 to 3 can pass in one tick, but the else chain leaves state 3
                    // setup for the next tick.
                    if (command.state == 1 && command.isReady()) {
                        command.state = 2;
                    }
                    if (command.state == 2 && command.advance(0)) {
                        command.state = 3;
                    } else if (command.state == 3) {
                        // The command takes the frame's position and size, is attached to the
                        // frame and started, and the world is deactivated meanwhile.
                        CodeUtil.setBounds(screen.posX, screen.posY, screen.width, screen.height, command);
                        command.prepare();
                        CodeUtil.attach(CodeUtil.context.frame, command);
                        command.build();
                        CodeUtil.setActive(false, world);
                        command.state = 4;
                        command.start();
                    } else if (command.state == 4 && command.isComplete()) {
                        CodeUtil.resetCounts(screen);
                        lastCommand    = command;
                        primaryCommand = null;
                        command.state = 5;
                        if (queuedCommand != null) {
                            CodeUtil.pushQueue(queuedCommand, command, this);
                            queuedCommand = null;
                        } else {
                            command.begin();
                        }
                    }
                }

                if (!CodeUtil.isRunnerBusy(this)) {
                    CodeUtil.detach(this);
                }
                return;

            default:
                // stepCounter 17 arms this mode: unpaused, row gathers deltaMs, and at 3000 the
                // previous input mode is saved, mode 0 is set, paused is set and sound event 0 is
                // played.
                if (stepCounter == 17 && !paused) {
                    row = row + deltaMs;
                    if (row >= 3000) {
                        savedCursorMode = CodeUtil.setMode(0, ((GameScreen) CodeUtil.context.frame).inputMode);
                        paused = true;
                        repeat = 0;
                        column = 0;
                        CodeUtil.playSoundEvent(0, CodeUtil.getHeap());
                        return;
                    }
                } else if (stepCounter == 17 || paused) {
                    if (stepCounter != 17) {
                        column = column + deltaMs;
                        if (column >= 3000) {
                            CodeUtil.detach(this);
                        }
                    }
                } else {
                    CodeUtil.detach(this);
                }
                return;
        }
    }
}
