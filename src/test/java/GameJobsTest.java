/*
 * Checks single jobs of the game in this JVM, without the emulator host, by building the game's
 * objects directly, calling CodeUtil's static entry points on them and reading their fields back.
 * Before each test the setup gives CodeUtil a new GameContext and a 360x640 view, because
 * CodeUtil.context is static and several calls reach the frame and the display through it. Each
 * test builds the midlet, screen, queue, frame or buffer it checks for itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, through the game's own code: the command queue that input and suspend go
 * through, key input on the root screen, the start event that stacks the menu stages, the saved profile, the mini-games' index queue, a paged text's typing, the library entry loader, and the
 * compressed block reader the resource packs use.
 */
public class GameJobsTest {

    @Before
    public void display() {
        // A new context for every test, so a frame or pool left by one test is not the next one's.
        CodeUtil.context = new GameContext();
        CodeUtil.setupDisplay(CodeUtil.createView(360, 640, 24));
    }

    @Test
    public void aSuspendDropsQueuedInputAndOnlyResumeGetsThrough() {
        GameMidlet midlet = new GameMidlet();
        // Event type 1 with the character '5' is queued as input; type 5, the suspend, then leaves
        // only itself in the queue, so the digit queued before it is dropped.
        CodeUtil.recordEvent((short) 1, (short) 0, (short) '5', midlet);
        CodeUtil.recordEvent((short) 5, (short) 0, (short) 0, midlet);
        assertEquals(1, midlet.queueCount);
        // A command keeps its event type in the top 16 bits of the long, read here with an
        // unsigned shift.
        assertEquals(5, midlet.commandQueue[0] >>> 48);
        assertTrue(CodeUtil.getSoundSystem().muted);

        // While suspended, further input is not queued: the count stays 1.
        CodeUtil.recordEvent((short) 1, (short) 0, (short) '5', midlet);
        assertEquals(1, midlet.queueCount);
        // The resume, type 6, is still queued, after the suspend, and lifts the mute that the
        // suspend set.
        CodeUtil.recordEvent((short) 6, (short) 0, (short) 0, midlet);
        assertEquals(2, midlet.queueCount);
        assertEquals(6, midlet.commandQueue[1] >>> 48);
        assertEquals(false, CodeUtil.getSoundSystem().muted);

        // A sound muted before the suspend is still muted after the resume.
        GameMidlet muted = new GameMidlet();
        // The sound is muted before the suspend here, so the resume must leave it muted instead of
        // always unmuting.
        CodeUtil.getSoundSystem().muted = true;
        CodeUtil.recordEvent((short) 5, (short) 0, (short) 0, muted);
        CodeUtil.recordEvent((short) 6, (short) 0, (short) 0, muted);
        assertTrue(CodeUtil.getSoundSystem().muted);
    }

    @Test
    public void aDigitKeyIsHeldUntilItIsReleased() {
        Screen screen = new Screen();
        // The digit is passed as its character code, as the canvas receives it, and maps to action
        // 22.
        int action = CodeUtil.mapKeyCode('5');
        assertEquals(22, action);

        // false is the press: the action is held and repeatTimer is set to Integer.MAX_VALUE; the
        // call with true below is the release and clears heldKey to 0.
        CodeUtil.handleAction(action, false, screen);
        assertEquals(action, screen.heldKey);
        assertEquals(Integer.MAX_VALUE, screen.repeatTimer);

        CodeUtil.handleAction(action, true, screen);
        assertEquals(0, screen.heldKey);
    }

    @Test
    public void theStartEventStacksTheMenuStages() {
        GameScreen screen = new GameScreen();
        // Opcode -86 on the screen's view pushes the three menu stages; records lists them bottom
        // first, in the order MenuJobsTest's FIRST also expects.
        CodeUtil.executeOpcode(-86, screen.view);
        RecordBuffer stages = screen.view.resource;
        assertEquals(3, stages.count);
        assertTrue(stages.records[0] instanceof ListScreen);
        assertTrue(stages.records[1] instanceof MenuScreen);
        assertTrue(stages.records[2] instanceof DialogScreen);
    }

    @Test
    public void theProfileSectionIsReadBackAsItWasWritten() {
        GameScreen screen = new GameScreen();
        Options profile = screen.resources;
        profile.tileTutorialSeen = true;
        profile.valueA = 2;
        profile.valueB = 1;
        // resetEntry writes profile section 0 from screen.resources into saveStore.
        CodeUtil.resetEntry(0, screen.saveStore);

        // A fresh Options replaces the profile, so the asserts can pass only if runLoadStep fills
        // it from the stored section.
        Options restored = new Options();
        screen.resources = restored;
        CodeUtil.runLoadStep(0, screen.saveStore);
        assertTrue(restored.tileTutorialSeen);
        // letterTutorialSeen was never set, so it must come back false.
        assertEquals(false, restored.letterTutorialSeen);
        assertEquals(2, restored.valueA);
        assertEquals(1, restored.valueB);
    }

    @Test
    public void theMiniGamesIndexQueueIsFirstInFirstOutAndBounded() {
        IndexQueue queue = new IndexQueue(3);
        // Capacity 3: three pushes fit, and the fourth returns false and is not stored.
        assertTrue(CodeUtil.pushQueue(7, queue));
        assertTrue(CodeUtil.pushQueue(8, queue));
        assertTrue(CodeUtil.pushQueue(9, queue));
        assertEquals(false, CodeUtil.pushQueue(10, queue));
        assertEquals(7, CodeUtil.dequeue(queue));
        // One dequeue frees a slot; 10 then comes out after 8 and 9, in push order.
        assertTrue(CodeUtil.pushQueue(10, queue));
        assertEquals(8, CodeUtil.dequeue(queue));
        assertEquals(9, CodeUtil.dequeue(queue));
        assertEquals(10, CodeUtil.dequeue(queue));
        // An empty queue dequeues -1.
        assertEquals(-1, CodeUtil.dequeue(queue));
    }

    @Test
    public void aLibraryEntryExportsItsValuesAndBackReferences() {
        byte[] entry = {
            4,              // value slots: 2
            4,              // exported values: 2
            0, 35, 6, 'h', 'i', 0, // inline text of 3 bytes (with its terminator)
            4               // back-reference to slot 0
        };
        // The reader's buffer is sized to the entry and filled by copy; the frame reads from it as
        // its anchor, with an empty children array.
        ResourceReader reader = new ResourceReader(entry.length);
        System.arraycopy(entry, 0, reader.buffer, 0, entry.length);
        SpriteFrame frame = new SpriteFrame();
        frame.anchor = reader;
        frame.children = new SpriteFrame[0];

        assertTrue(CodeUtil.loadFrame(frame));
        assertEquals("hi", CodeUtil.toJavaString((ByteString) CodeUtil.getResource(0, frame)));
        // Slot 1 is a back-reference to slot 0, so it yields the very same object, not an equal
        // copy.
        assertSame(CodeUtil.getResource(0, frame), CodeUtil.getResource(1, frame));
        assertTrue(CodeUtil.isFinishedFrame(frame));
    }

    @Test
    public void aPagedTextTypesItsLettersOutWithoutItsTags() {
        ClipSource box = new ClipSource(34);
        CodeUtil.assignText(new ByteString("A <1>CAT</>"), box.lines[0]);
        // One tick of 100 ms: at 40 letters a second that is 40 * 100 / 1000 = 4 letters shown,
        // while the buffer already holds the whole line with the <1> and </> tags removed.
        box.onTick(0, 100);
        Sprite row = box.rowSprites[0];
        assertEquals("A CAT", CodeUtil.toJavaString(row.buffer));
        assertEquals("40 letters a second: 4 shown", 4, row.frameIndex);
    }

    @Test
    public void aCompressedBlockInflatesToItsBytes() throws Exception {
        byte[] original = new byte[3000];
        for (int i = 0; i < original.length; i++) {
            // The eleven-character pattern is raised by i / 700, so the bytes shift every 700
            // positions (by 0 to 4) and the data is not one plain repeat.
            original[i] = (byte) ("block pack " .charAt(i % 11) + i / 700);
        }
        // nowrap true gives raw deflate data, without the zlib header and checksum, and that is
        // what Buffer is handed here.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(original);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        // deflate fills at most 512 bytes per call, so the loop runs until finished() to write the
        // whole stream.
        while (!deflater.finished()) {
            packed.write(chunk, 0, deflater.deflate(chunk));
        }

        Buffer input = new Buffer(new ByteArrayInputStream(packed.toByteArray()));
        byte[] out = new byte[original.length];
        int offset = 0;
        // read may return fewer bytes than asked for, so it is called again until out is full.
        while (offset < out.length) {
            offset += input.read(out, offset, out.length - offset);
        }
        input.close();
        // ISO-8859-1 maps every byte to one char, so the strings are equal exactly when the bytes
        // are.
        assertEquals(new String(original, "ISO-8859-1"), new String(out, "ISO-8859-1"));
    }
}
