/*
 * One thread sets up the context, view and root screen on the first resume and then loops until
 * destroyed. Each pass sleeps 10 ms and drains queued packed commands under CodeUtil.lock: key
 * presses and releases, pause, resume, redraw, exit, touch and resize. While paused it only idles
 * 100 ms and may resume. Otherwise it advances the game clock, repeats a held key, ticks the
 * frame's ticker, renders when dirty and loads pending sprite frames. Game time is measured from
 * startTime, which resumeGame moves forward by the length of a pause.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that owns the single game thread. Lifecycle callbacks and input become commands that
 * run() applies on that thread while holding CodeUtil.lock.
 */
public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Base of game time; elapsed is always taken as a difference from it.
     */
    private long startTime;
    /**
     * -1 means no pause is recorded; while it is set, elapsed stays frozen at pausedAt minus
     * startTime.
     */
    public long pausedAt;
    /**
     * Eight packed entries, oldest at index 0; removing one shifts the rest down.
     */
    public long[] commandQueue;
    public int queueCount;
    public volatile boolean paused;
    public boolean starting;
    public volatile boolean backgrounded;
    public boolean muted;
    private long lastResumeTime;
    /**
     * Ends the game loop and keeps destroyApp's work from running twice.
     */
    public volatile boolean destroyed;
    public boolean frameReady;
    /**
     * Checked only while paused, and acted on once the view is shown.
     */
    public boolean resumePending;
    private Thread gameThread;

    public GameMidlet() {
        this.startTime = System.currentTimeMillis();
        this.pausedAt = -1L;
        this.commandQueue = new long[8];
        this.queueCount = 0;
        this.paused = false;
        this.starting = false;
        this.backgrounded = false;
        this.muted = false;
        this.lastResumeTime = System.currentTimeMillis();
        this.destroyed = false;
        this.frameReady = false;
        this.resumePending = false;
        this.gameThread = null;
        this.starting = true;
        CodeUtil.midlet = this;
        CodeUtil.midlet = this;
    }

    public void startApp() {
        this.resumeGame();
    }

    public final void resumeGame() {
        // For example, a pause recorded at 10 000 and a resume at 13 000 moves startTime 3 000
        // later, so game time goes on from where it stopped.
        if (this.pausedAt != -1L) {
            this.startTime += System.currentTimeMillis() - this.pausedAt;
            this.pausedAt = -1L;
        }

        // Runs on the first start only; context, view and root screen exist before the thread
        // starts, so run() can use them at once.
        if (this.gameThread == null && this.starting) {
            this.gameThread = new Thread(this);
            CodeUtil.context = new GameContext();
            CodeUtil.context.midlet = this;
            CodeUtil.setupDisplay(CodeUtil.createView(360, 640, 24));
            CodeUtil.rootScreen = new GameScreen();
            this.gameThread.start();
        } else if (this.backgrounded || this.paused) {
            CodeUtil.recordEvent((short)6, (short)0, (short)0, this);
        }
    }

    public void pauseApp() {
        CodeUtil.startClock(this);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The destroyed flag is set before onPause, so a second call does nothing.
        if (!this.destroyed) {
            this.destroyed = true;
            CodeUtil.rootScreen.onPause();
        }
    }

    public void run() {
        CodeUtil.view = new GameView();
        CodeUtil.dirty = false;
        Display.getDisplay(this).setCurrent(CodeUtil.view);
        Screen startFrame = CodeUtil.context.frame;
        CodeUtil.resizeScreen(CodeUtil.view.getWidth(), CodeUtil.view.getHeight(), startFrame);
        // Cleared after setup, so later resumeGame calls never create a second thread.
        this.starting = false;

        while (!this.destroyed) {
            long loopStart = System.currentTimeMillis();

            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }

            // Commands are applied under the same lock as the tick and frame loading, so a command
            // never interleaves with either.
            synchronized (CodeUtil.lock) {
                while (this.queueCount > 0) {
                    short command;
                    int keyValue;
                    short x;
                    short y;
                    // The queue array itself is the lock for reading and shifting entries.
                    synchronized (this.commandQueue) {
                        // Each entry packs the command in the top 16 bits and its arguments below.
                        long[] queue = this.commandQueue;
                        // The command is in bits 48 to 63, x in bits 32 to 47 and y in bits 16 to
                        // 31, and keyValue spans bits 16 to 47, so it covers both. For example,
                        // command 9 with x 120 and y 300 decodes to 9, 120 and 300.
                        command = (short)(queue[0] >>> 48);
                        keyValue = (int)((queue[0] & 0xffffffff0000L) >>> 16);
                        x = (short)((queue[0] & 0xffff00000000L) >>> 32);
                        y = (short)((queue[0] & 0xffff0000L) >>> 16);
                        // Slots 1 to 7 move down to 0 to 6 only when more than one entry is
                        // queued; slot 7 keeps its old value.
                        if (this.queueCount > 1) {
                            for (int index = 0; index < 7; ++index) {
                                queue[index] = queue[index + 1];
                            }
                        }

                        --this.queueCount;
                    }

                    // Codes 1 to 4 are keys, 5 pause, 6 resume, 7 redraw, 8 exit, 9 to 11 touch
                    // start, move and end, 12 resize; any other code is dropped.
                    switch (command) {
                        // Maps the key and matches recipes, then acts only when this key is not
                        // already the held key; codes 2 and 4 pass true instead of false.
                        case 1: {
                            int key = CodeUtil.mapKeyCode(keyValue);
                            CodeUtil.matchRecipes(key);
                            if (CodeUtil.rootScreen.heldKey != key) {
                                CodeUtil.handleAction(key, false, CodeUtil.rootScreen);
                            }
                            break;
                        }
                        case 2:
                            CodeUtil.handleAction(CodeUtil.mapKeyCode(keyValue), true, CodeUtil.rootScreen);
                            break;
                        // Same as code 1 but with the raw key value, without mapping or recipe
                        // matching.
                        case 3:
                            if (CodeUtil.rootScreen.heldKey != keyValue) {
                                CodeUtil.handleAction(keyValue, false, CodeUtil.rootScreen);
                            }
                            break;
                        case 4:
                            CodeUtil.handleAction(keyValue, true, CodeUtil.rootScreen);
                            break;
                        case 5: {
                            this.backgrounded = false;
                            this.paused = true;
                            Screen hidden;
                            // Only an active frame is deactivated, so its 31 held-key slots are
                            // released at most once per pause.
                            if ((hidden = CodeUtil.context.frame).active) {
                                hidden.active = false;
                                CodeUtil.activateScreen(hidden);
                                // Release every key that may still be held.
                                for (int index = 0; index < 31; ++index) {
                                    CodeUtil.handleAction(hidden.heldKeys[index], true, hidden);
                                }
                            }

                            Screen suspending;
                            // The suspended guard keeps the start of the first pause in times[1]
                            // if pause arrives twice.
                            if (!(suspending = CodeUtil.context.frame).suspended) {
                                suspending.suspended = true;
                                // times[1] records when suspension began. Resume adds the span to
                                // times[0].
                                suspending.times[1] = System.currentTimeMillis();
                                suspending.onPause();
                            }
                            break;
                        }
                        case 6:
                            // Updated even when not paused, which restarts the two-second redraw
                            // window.
                            this.lastResumeTime = System.currentTimeMillis();
                            if (this.paused) {
                                Screen shown;
                                if (!(shown = CodeUtil.context.frame).active) {
                                    shown.active = true;
                                    CodeUtil.activateScreen(shown);
                                    SaveSlot slot;
                                    // inputEnabled is set again after clearAll, so the slot keeps
                                    // accepting touches.
                                    if ((slot = CodeUtil.getSaveSlot()).inputEnabled) {
                                        CodeUtil.clearAll(slot);
                                        slot.inputEnabled = true;
                                    }
                                }

                                Screen resumed;
                                if ((resumed = CodeUtil.context.frame).suspended) {
                                    resumed.suspended = false;
                                    // For example, suspended at 5 000 and resumed at 8 000 adds 3 000 to
                                    // times[0].
                                    resumed.times[0] += System.currentTimeMillis() - resumed.times[1];
                                    resumed.times[1] = 0L;
                                    resumed.onResume();
                                    int width = CodeUtil.view.getWidth();
                                    int height = CodeUtil.view.getHeight();
                                    // Resizes only when the view's size differs from the screen's.
                                    if (!CodeUtil.isScreenSize(width, height)) {
                                        CodeUtil.resizeScreen(width, height, resumed);
                                    }
                                }

                                CodeUtil.getSoundSystem();
                                // The muted flag is copied into the sound system; settings are
                                // applied only when muted.
                                boolean mute = this.muted;
                                CodeUtil.getSoundSystem().muted = mute;
                                if (mute) {
                                    CodeUtil.applySettings(CodeUtil.getSoundSystem());
                                }

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ex) {
                                }

                                // Paused is cleared last, so ticking resumes on the next pass
                                // after the screen is fully restored.
                                this.paused = false;
                                this.frameReady = true;
                            }
                            break;
                        case 7:
                            CodeUtil.dirty = true;
                            CodeUtil.activateScreen(CodeUtil.context.frame);
                            break;
                        case 8:
                            CodeUtil.exit();
                            break;
                        case 9: {
                            SaveSlot slot = CodeUtil.getSaveSlot();
                            // Event -117 is the code Element.dispatchEvent treats as touch start.
                            int packed = CodeUtil.packPair(x, y);
                            if (slot.inputEnabled) {
                                slot.pointerPos[0] = x;
                                slot.pointerPos[1] = y;
                                slot.targets[0] = CodeUtil.context.frame.pickAt(x, y);
                                CodeUtil.applyToLayers(slot.targets[0], (byte)-117, packed, (byte)0, slot);
                            }
                            break;
                        }
                        case 10: {
                            SaveSlot slot;
                            // A move to the same point is ignored.
                            if ((slot = CodeUtil.getSaveSlot()).inputEnabled && (slot.pointerPos[0] != x || slot.pointerPos[1] != y)) {
                                slot.pointerPos[0] = x;
                                slot.pointerPos[1] = y;
                                Drawable hit = CodeUtil.context.frame.pickAt(x, y);
                                Drawable previous = slot.targets[0];
                                int packed = CodeUtil.packPair(x, y);
                                // When the pointer crosses onto another drawable, the previous one
                                // gets -115 with mode 2 before the new one gets the move (-116).
                                if (hit != previous) {
                                    CodeUtil.applyToLayers(previous, (byte)-115, packed, (byte)2, slot);
                                    slot.targets[0] = hit;
                                }

                                CodeUtil.applyToLayers(hit, (byte)-116, packed, (byte)0, slot);
                            }
                            break;
                        }
                        case 11: {
                            SaveSlot slot;
                            if ((slot = CodeUtil.getSaveSlot()).inputEnabled) {
                                // The touch end goes to the drawable picked at touch start, not to
                                // what lies under the release point.
                                CodeUtil.applyToLayers(slot.targets[0], (byte)-118, CodeUtil.packPair(x, y), (byte)0, slot);
                                slot.targets[0] = null;
                            }
                            break;
                        }
                        case 12:
                            // x and y carry the new width and height.
                            CodeUtil.resizeScreen(x, y, CodeUtil.context.frame);
                            break;
                        default:
                            break;
                    }
                }
            }

            if (this.paused) {
                // resumeGame adjusts startTime and, with backgrounded or paused set, posts another
                // resume command.
                if (this.resumePending && CodeUtil.view.isShown()) {
                    this.resumePending = false;
                    this.resumeGame();
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    // ignore
                }
                // Skips ticking, rendering and frame loading while paused.
                continue;
            }

            synchronized (CodeUtil.lock) {
                GameView view = CodeUtil.view;
                // For example, startTime 1 000 and now 61 000 give 60 000; with pausedAt at 31 000
                // it stays 30 000.
                int elapsed = this.pausedAt == -1L ? (int)(System.currentTimeMillis() - this.startTime) : (int)(this.pausedAt - this.startTime);
                int delta = elapsed - view.lastTickTime;
                Screen screen;
                int heldKey = (screen = CodeUtil.context.frame).heldKey;
                int repeatTimer = screen.repeatTimer;
                // A held key repeats every 150 ms after an initial delay.
                if (heldKey != 0) {
                    // Integer.MAX_VALUE marks a freshly held key: the timer starts at -350 without
                    // adding delta, so the first repeat comes once the added time exceeds 500 ms,
                    // and later ones each time it exceeds 150 ms.
                    if (repeatTimer == Integer.MAX_VALUE) {
                        repeatTimer = -350;
                    } else if ((repeatTimer += delta) > 150) {
                        int repeatCode = CodeUtil.resolveIndex(heldKey, screen);
                        // Sends event -119 with the resolved key code along the focus chain.
                        CodeUtil.notifyChain(screen.focus, -119, repeatCode, screen.focus);
                        repeatTimer = 0;
                    }
                }

                screen.repeatTimer = repeatTimer;
                screen.ticker.onTick(elapsed, delta);
                // Keeps this tick's time so the next pass can compute its delta.
                view.lastTickTime = elapsed;
                CodeUtil.dirty = true;
            }

            // A destroy during the tick skips rendering and returns at once.
            if (this.destroyed) {
                return;
            }

            // For two seconds after the last resume command, every pass reactivates the frame and
            // forces a redraw.
            if (loopStart - this.lastResumeTime < 2000L) {
                CodeUtil.dirty = true;
                CodeUtil.activateScreen(CodeUtil.context.frame);
            }

            if (CodeUtil.dirty && CodeUtil.context.frame.renderEnabled) {
                CodeUtil.renderView(CodeUtil.view);
            }

            synchronized (CodeUtil.lock) {
                Vector pending = CodeUtil.context.pendingFrames;

                // Frames load in queue order; the first one that fails stays at the head and is
                // retried on the next pass, and each is removed only after it loads.
                while (!pending.isEmpty()) {
                    SpriteFrame next;
                    CodeUtil.attachFrame(next = (SpriteFrame)pending.elementAt(0));
                    if (!CodeUtil.loadFrame(next)) {
                        break;
                    }

                    pending.removeElement(next);
                }
            }
        }

    }
}
