import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that owns the single game thread. Lifecycle callbacks and input become commands that
 * run() applies on that thread while holding GameCore.lock.
 */
public class GameMidlet extends MIDlet implements Runnable {
    private long startTime;
    public long pausedAt;
    public long[] keyQueue;
    public int queueCount;
    public volatile boolean paused;
    public boolean started;
    public volatile boolean backgrounded;
    public boolean muted;
    private long lastInputTime;
    public volatile boolean destroyed;
    public boolean frameReady;
    public boolean resumePending;
    private Thread gameThread;

    public GameMidlet() {
        this.startTime = System.currentTimeMillis();
        // -1 means "not paused". resumeGame and the tick clock both test for this exact value.
        this.pausedAt = -1L;
        // Holds up to 8 packed commands. run() consumes entry 0 and shifts the rest down.
        this.keyQueue = new long[8];
        this.queueCount = 0;
        this.paused = false;
        this.started = false;
        this.backgrounded = false;
        this.muted = false;
        this.lastInputTime = System.currentTimeMillis();
        this.destroyed = false;
        this.frameReady = false;
        this.resumePending = false;
        this.gameThread = null;
        // resumeGame creates the game thread only while this is true. run() clears it once the
        // first view is laid out.
        this.started = true;
        GameCore.gameState = this;
        GameCore.app = this;
    }

    public void startApp() {
        this.resumeGame();
    }

    public final void resumeGame() {
        // Move startTime forward by the paused span so elapsed game time skips it. For example,
        // paused at 10 000 and resumed at 13 000 moves startTime 3 000 later.
        if (this.pausedAt != -1L) {
            this.startTime += System.currentTimeMillis() - this.pausedAt;
            this.pausedAt = -1L;
        }

        // The first call builds the context, display and audio player and starts the thread. Later
        // calls only post command 6 so the resume runs on the game thread.
        if (this.gameThread == null && this.started) {
            this.gameThread = new Thread(this);
            GameCore.gameHolder = new GameContext();
            GameCore.gameHolder.screen = this;
            GameCore.setupDisplay(GameCore.createView(360, 640, 24));
            GameCore.audioPlayer = new GameScreen();
            this.gameThread.start();
        } else if (this.backgrounded || this.paused) {
            CodeUtil.postCommand((short)6, (short)0, (short)0, this);
        }
    }

    public void pauseApp() {
        CodeUtil.pauseGame(this);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The flag makes repeated destroy calls run the pause hook only once. run() also stops
        // looping on it.
        if (!this.destroyed) {
            this.destroyed = true;
            GameCore.audioPlayer.onPause();
        }
    }

    /**
     * Game loop, about every 10 ms: drain queued commands, tick the current screen, render when
     * dirty, then load pending frames.
     */
    public void run() {
        GameCore.midlet = new GameView();
        GameCore.dirty = false;
        Display.getDisplay(this).setCurrent(GameCore.midlet);
        Screen startFrame = GameCore.gameHolder.frame;
        CodeUtil.layoutScreen(GameCore.midlet.getWidth(), GameCore.midlet.getHeight(), startFrame);
        this.started = false;

        while (!this.destroyed) {
            long loopStart = System.currentTimeMillis();

            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }

            synchronized (GameCore.lock) {
                while (this.queueCount > 0) {
                    short command;
                    int keyValue;
                    short x;
                    short y;
                    synchronized (this.keyQueue) {
                        // Each entry packs the command in the top 16 bits and its arguments below.
                        long[] queue = this.keyQueue;
                        command = (short)((int)(queue[0] >>> 48));
                        keyValue = (int)((queue[0] & 0xffffffff0000L) >>> 16);
                        x = (short)((int)((queue[0] & 0xffff00000000L) >>> 32));
                        y = (short)((int)((queue[0] & 0xffff0000L) >>> 16));
                        // The shift always covers 8 slots. Only the first queueCount entries count
                        // as pending.
                        if (this.queueCount > 1) {
                            for (int index = 0; index < 7; ++index) {
                                queue[index] = queue[index + 1];
                            }
                        }

                        --this.queueCount;
                    }

                    // 1 to 4 are key press and release (1 and 2 go through keyCode, 3 and 4 are
                    // raw). 5 suspends and 6 resumes. 7 forces a redraw and 8 exits. 9 to 11 are
                    // touch start, move and end. 12 lays out at x by y.
                    switch (command) {
                        case 1: {
                            int key = CodeUtil.keyCode(keyValue);
                            // A press for the key already held is not dispatched again, so repeats
                            // come only from the tick timer below.
                            if (GameCore.audioPlayer.pressedKey != key) {
                                CodeUtil.dispatchKey(key, false, GameCore.audioPlayer);
                            }
                            break;
                        }
                        case 2:
                            CodeUtil.dispatchKey(CodeUtil.keyCode(keyValue), true, GameCore.audioPlayer);
                            break;
                        case 3:
                            if (GameCore.audioPlayer.pressedKey != keyValue) {
                                CodeUtil.dispatchKey(keyValue, false, GameCore.audioPlayer);
                            }
                            break;
                        case 4:
                            CodeUtil.dispatchKey(keyValue, true, GameCore.audioPlayer);
                            break;
                        case 5: {
                            this.backgrounded = false;
                            this.paused = true;
                            Screen hidden;
                            // The active and suspended flags make suspend idempotent. A second
                            // command 5 without a resume in between does nothing.
                            if ((hidden = GameCore.gameHolder.frame).active) {
                                hidden.active = false;
                                GameCore.activateScreen(hidden);
                                // Release every key that may still be held.
                                for (int index = 0; index < 31; ++index) {
                                    CodeUtil.dispatchKey(hidden.heldKeys[index], true, hidden);
                                }
                            }

                            Screen suspending;
                            if (!(suspending = GameCore.gameHolder.frame).suspended) {
                                suspending.suspended = true;
                                // pauseClock[1] records when suspension began. Resume adds the
                                // span to pauseClock[0].
                                suspending.pauseClock[1] = System.currentTimeMillis();
                                suspending.onSuspend();
                            }
                            break;
                        }
                        case 6:
                            this.lastInputTime = System.currentTimeMillis();
                            if (this.paused) {
                                Screen shown;
                                if (!(shown = GameCore.gameHolder.frame).active) {
                                    shown.active = true;
                                    GameCore.activateScreen(shown);
                                    SaveSlot slot;
                                    if ((slot = CodeUtil.getSlot()).dirty) {
                                        CodeUtil.flushSlot(slot);
                                        slot.dirty = true;
                                    }
                                }

                                Screen resumed;
                                if ((resumed = GameCore.gameHolder.frame).suspended) {
                                    resumed.suspended = false;
                                    // For example, suspended at 5 000 and resumed at 8 000 adds 3
                                    // 000 to pauseClock[0].
                                    resumed.pauseClock[0] += System.currentTimeMillis() - resumed.pauseClock[1];
                                    resumed.pauseClock[1] = 0L;
                                    resumed.onResume();
                                    int width = GameCore.midlet.getWidth();
                                    int height = GameCore.midlet.getHeight();
                                    // The display may have changed size while hidden, so layout is
                                    // redone only when it no longer matches.
                                    if (!CodeUtil.matchesLayout(width, height)) {
                                        CodeUtil.layoutScreen(width, height, resumed);
                                    }
                                }

                                GameCore.getSettings();
                                boolean mute = this.muted;
                                GameCore.getSettings().muted = mute;
                                if (mute) {
                                    CodeUtil.applySettings(GameCore.getSettings());
                                }

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                }

                                this.paused = false;
                                this.frameReady = true;
                            }
                            break;
                        case 7:
                            GameCore.dirty = true;
                            GameCore.activateScreen(GameCore.gameHolder.frame);
                            break;
                        case 8:
                            GameCore.exit();
                            break;
                        case 9: {
                            SaveSlot slot = CodeUtil.getSlot();
                            int packed = CodeUtil.packTouch(x, y);
                            // Touch commands have no effect unless the slot's dirty flag is set.
                            if (slot.dirty) {
                                slot.position[0] = x;
                                slot.position[1] = y;
                                slot.targets[0] = GameCore.gameHolder.frame.hitTest(x, y);
                                CodeUtil.dispatchTouch(slot.targets[0], (byte)-117, packed, (byte)0, slot);
                            }
                            break;
                        }
                        case 10: {
                            SaveSlot slot;
                            // A move to the same coordinates is dropped.
                            if ((slot = CodeUtil.getSlot()).dirty && (slot.position[0] != x || slot.position[1] != y)) {
                                slot.position[0] = x;
                                slot.position[1] = y;
                                Drawable hit = GameCore.gameHolder.frame.hitTest(x, y);
                                Drawable previous = slot.targets[0];
                                int packed = CodeUtil.packTouch(x, y);
                                // When the pointer crosses onto another target, the old target
                                // first gets event -115, then the new one becomes current.
                                if (hit != previous) {
                                    CodeUtil.dispatchTouch(previous, (byte)-115, packed, (byte)2, slot);
                                    slot.targets[0] = hit;
                                }

                                CodeUtil.dispatchTouch(hit, (byte)-116, packed, (byte)0, slot);
                            }
                            break;
                        }
                        case 11: {
                            SaveSlot slot;
                            if ((slot = CodeUtil.getSlot()).dirty) {
                                CodeUtil.dispatchTouch(slot.targets[0], (byte)-118, CodeUtil.packTouch(x, y), (byte)0, slot);
                                // Clearing the target ends the gesture, so later moves cannot
                                // reach it.
                                slot.targets[0] = null;
                            }
                            break;
                        }
                        case 12:
                            CodeUtil.layoutScreen((int)x, (int)y, GameCore.gameHolder.frame);
                            break;
                        default:
                            break;
                    }
                }
            }

            // While paused, the loop polls every 100 ms and retries resume once the view is shown
            // again.
            if (this.paused) {
                if (this.resumePending && GameCore.midlet.isShown()) {
                    this.resumePending = false;
                    this.resumeGame();
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    // ignore
                }
                continue;
            }

            synchronized (GameCore.lock) {
                GameView view = GameCore.midlet;
                // While a pause timestamp is set, game time stays frozen at that moment.
                int elapsed = this.pausedAt == -1L ? (int)(System.currentTimeMillis() - this.startTime) : (int)(this.pausedAt - this.startTime);
                int tickTime = elapsed;
                // delta is the time since the tick stored on the view by the previous pass.
                int delta = elapsed - view.lastTick;
                Screen screen;
                int heldKey = (screen = GameCore.gameHolder.frame).pressedKey;
                int repeatTimer = screen.repeatTimer;
                // A held key repeats every 150 ms after an initial delay.
                if (heldKey != 0) {
                    // Integer.MAX_VALUE marks a fresh press. Starting at -350 means the first
                    // repeat comes just over 500 ms later (350 + 150), then one about every 150
                    // ms.
                    if (repeatTimer == Integer.MAX_VALUE) {
                        repeatTimer = -350;
                    } else if ((repeatTimer += delta) > 150) {
                        int repeatCode = CodeUtil.lookupSlot(heldKey, screen);
                        CodeUtil.postEvent(screen.focusTarget, -119, repeatCode, screen.focusTarget);
                        repeatTimer = 0;
                    }
                }

                screen.repeatTimer = repeatTimer;
                screen.controller.onTick(elapsed, delta);
                view.lastTick = tickTime;
                GameCore.dirty = true;
            }

            if (this.destroyed) {
                return;
            }

            // For 2 s after the last resume command, the screen is redrawn on every pass.
            if (loopStart - this.lastInputTime < 2000L) {
                GameCore.dirty = true;
                GameCore.activateScreen(GameCore.gameHolder.frame);
            }

            if (GameCore.dirty && GameCore.gameHolder.frame.visible4) {
                GameCore.renderView(GameCore.midlet);
            }

            synchronized (GameCore.lock) {
                Vector pending = GameCore.gameHolder.history;

                // Pending frames load in order. A frame that fails to load stays at the head and
                // is retried on the next pass.
                while (!pending.isEmpty()) {
                    SpriteFrame next;
                    GameCore.attachFrame(next = (SpriteFrame)pending.elementAt(0));
                    if (!CodeUtil.loadFrame(next)) {
                        break;
                    }

                    pending.removeElement(next);
                }
            }
        }

    }
}
