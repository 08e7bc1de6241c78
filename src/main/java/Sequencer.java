public final class Sequencer extends Key {

    private short mode;
    public int stepCounter;
    public boolean paused;
    public int row;
    public int column;
    public int[][] pattern;
    public int repeat;
    public int[] counts;
    public int lastResult;

    public Item primaryCommand;
    public Item lastCommand;
    public Item activeCommand;
    public Item queuedCommand;

    private IntStack buffers;
    private boolean toggle;
    public boolean hold;

    public Sequencer(int mode) {
        // Mode picks which fields are set up here and which branch advance runs.
        this.mode = (short) mode;
        switch (mode) {
            case 1:
                pattern     = null;
                counts      = null;
                row         = -1;
                // Two rows of one column; row starts at -1 and must be set before the first step.
                pattern     = new int[2][1];
                counts      = new int[1];
                // Only mode 1 uses counts[0], set to 5 here.
                counts[0]   = 5;
                return;
            case 2:
                buffers     = new IntStack(4);
                return;
            default:
                counts      = null;
                stepCounter = 0;
                counts      = new int[13];
                return;
        }
    }

    public final void advance(int id, int deltaMs) {
        switch (mode) {
            case 1:
                // Steps run only while paused and not held.
                if (paused && !hold) {
                    stepCounter = stepCounter - deltaMs;
                    if (stepCounter < 0) {
                        Box  box      = ((Screen) CodeUtil.context.screen).focusBox;
                        int  byteVal  = pattern[row][column];
                        // Each value is sent twice, first with -119 and then with -121; column
                        // advances only after the second.
                        if (toggle) {
                            CodeUtil.walkChain(box, -121, byteVal, box);
                            toggle = false;
                            column++;
                        } else {
                            CodeUtil.walkChain(box, -119, byteVal, box);
                            toggle = true;
                        }
                        stepCounter = CodeUtil.nextInterval((short) 1);
                        // Row 0 keeps replaying its first column.
                        if (column > 0 && row == 0) {
                            column = 0;
                        }
                    }
                }
                return;

            case 2:
                Screen screen = (Screen) CodeUtil.context.screen;
                IntStack bufs = CodeUtil.currentBuffers();

                if (activeCommand != null) {
                    Item activeItem = activeCommand;
                    // Close sequence: 5 starts closing and becomes 6, 6 waits for closed and
                    // becomes 2, 2 waits for settled and detaches back to 0.
                    if (activeItem.state == 5) {
                        activeItem.startClose();
                        activeItem.state = 6;
                    }
                    if (activeItem.state == 6 && activeItem.isClosed()) {
                        CodeUtil.updateBuffers(true, bufs);
                        activeItem.state = 2;
                    } else if (activeItem.state == 2 && activeItem.isSettled(1)) {
                        Item removed = activeCommand;
                        CodeUtil.attach((Group) null, (Box) removed);
                        removed.hide();
                        removed.state = 0;
                        activeCommand = null;
                        activeItem   = null;
                    }
                    // A queued command is promoted only after the active one has fully detached.
                    if (activeItem == null && queuedCommand != null) {
                        primaryCommand = queuedCommand;
                        queuedCommand  = null;
                    }
                }

                if (primaryCommand == null) {
                    // nothing to start
                } else if (activeCommand != null) {
                    // wait until the running command has finished
                } else {
                    Item pc = primaryCommand;
                    if (pc.state == 0) {
                        IntStack storage = CodeUtil.sharedStorage();
                        // The prior lock value is restored at the end so an outer lock is not
                        // cleared.
                        boolean prev     = storage.locked;
                        storage.locked   = true;

                        ItemSpec[] spawned = buffers.primarySpecs;
                        // Primary specs are resolved once; slot 0 marks whether they are loaded.
                        if (spawned[0] == null) {
                            spawned[0] = CodeUtil.resolveNode(983070,  (short) 19, 0, CodeUtil.sharedStorage());
                            spawned[1] = CodeUtil.resolveNode(1081377, (short) 19, 0, CodeUtil.sharedStorage());
                            ItemSpec spec = CodeUtil.resolveNode(98307, (short) 19, 0, CodeUtil.sharedStorage());
                            CodeUtil.actorTable().overlay.primarySpec = spec;
                            spawned[2] = spec;
                        }

                        // Flag 4 frees every reserved secondary spec and clears the overlay
                        // reference; otherwise the secondaries are resolved once.
                        if (CodeUtil.hasFlag(4, pc)) {
                            IntStack b = buffers;
                            ActorTable tbl = CodeUtil.actorTable();
                            CodeUtil.prepareActors(tbl);
                            CodeUtil.refreshActors(tbl);
                            tbl.overlay.secondarySpec = null;
                            ItemSpec[] reserved = b.secondarySpecs;
                            for (int i = 0; i < 4; i++) {
                                if (reserved[i] != null) {
                                    CodeUtil.releaseSpec(reserved[i]);
                                    reserved[i] = null;
                                }
                            }
                        } else {
                            ItemSpec[] spawned2 = buffers.secondarySpecs;
                            if (spawned2[0] == null) {
                                spawned2[0] = CodeUtil.resolveNode(32769,  (short) 19, 0, CodeUtil.sharedStorage());
                                spawned2[1] = CodeUtil.resolveNode(1015839, (short) 19, 0, CodeUtil.sharedStorage());
                                ItemSpec spec = CodeUtil.resolveNode(131076, (short) 19, 0, CodeUtil.sharedStorage());
                                CodeUtil.actorTable().overlay.secondarySpec = spec;
                                spawned2[2] = spec;
                            }
                        }

                        pc.setStage(0);
                        IntStack stack = ((Screen) CodeUtil.context.screen).modeStack;

                        // Flag 4 takes precedence over flag 1; with neither, mode 4 is used.
                        if (CodeUtil.hasFlag(4, pc)) {
                            CodeUtil.setMode(1, stack);
                        } else if (CodeUtil.hasFlag(1, pc)) {
                            CodeUtil.setMode(5, stack);
                        } else {
                            CodeUtil.setMode(4, stack);
                        }

                        pc.beginLoad();
                        pc.state       = 1;
                        storage.locked = prev;
                    }

                    // Open sequence: 1 loaded, 2 settled, 3 placed and shown, 4 open, 5 active.
                    if (pc.state == 1 && pc.isLoaded()) {
                        pc.state = 2;
                    }
                    if (pc.state == 2 && pc.isSettled(0)) {
                        pc.state = 3;
                    } else if (pc.state == 3) {
                        CodeUtil.placeItem(screen.viewX, screen.viewY, screen.viewWidth, screen.viewHeight, pc);
                        pc.layout();
                        CodeUtil.attachItem((Screen) CodeUtil.context.screen, pc);
                        pc.show();
                        CodeUtil.updateBuffers(false, bufs);
                        pc.state = 4;
                        pc.startOpen();
                    } else if (pc.state == 4 && pc.isOpen()) {
                        CodeUtil.clearKeys(screen);
                        lastCommand    = pc;
                        primaryCommand = null;
                        pc.state = 5;
                        // A queued command replaces this one through a screen change instead of
                        // activating it.
                        if (queuedCommand != null) {
                            CodeUtil.changeScreen(queuedCommand, pc, this);
                            queuedCommand = null;
                        } else {
                            pc.activate();
                        }
                    }
                }

                // Checked every tick, so the sequencer drops itself as soon as the sequence stops.
                if (!CodeUtil.isSequenceRunning(this)) {
                    CodeUtil.context.screen.keys.removeChild(this);
                }
                return;

            default:
                // stepCounter 17 with no pause: row counts milliseconds and after 3000 resets the
                // mode and pauses.
                if (stepCounter == 17 && !paused) {
                    row = row + deltaMs;
                    if (row >= 3000) {
                        lastResult = CodeUtil.setMode(0, ((Screen) CodeUtil.context.screen).modeStack);
                        paused = true;
                        repeat = 0;
                        column = 0;
                        CodeUtil.resetActors(0, CodeUtil.actorTable());
                        return;
                    }
                } else if (stepCounter == 17 || paused) {
                    if (stepCounter != 17) {
                        column = column + deltaMs;
                        if (column >= 3000) {
                            CodeUtil.endSequence(this);
                        }
                    }
                } else {
                    CodeUtil.context.screen.keys.removeChild(this);
                }
                return;
        }
    }
}
