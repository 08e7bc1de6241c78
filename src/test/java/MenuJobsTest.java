/*
 * Drives the running game through GameHarness, by keys, touches, canvas calls and display resizes,
 * from start-up through the menus into a chapter's story and its two mini-games, and checks the
 * stage stack, fields, saved records and drawn pixels. JUnit runs the tests in name order, so the
 * letter prefixes fix the sequence and every test after a_ relies on the stage its predecessor
 * left open. Private helpers wrap the common steps: press and open give input only once the top
 * stage's state is 5, opened and shown wait for content or a story element to reach openState 2,
 * and each wait asserts, so a stuck screen fails at that step.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-up, title and main-menu jobs, run in MicroEmulator's headless host at 360x640 with the
 * library pack and the descriptor: each test goes on from the screen the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * The stage stack right after start-up, bottom first; c_ expects it again once portrait
     * returns.
     */
    private static final String FIRST = "ListScreen MenuScreen DialogScreen";

    /** The pack's font colour. */
    private static final int ORANGE = 0xff6030;

    @BeforeClass
    public static void start() throws Exception {
        // GameHarness starts the host only once per JVM, so this class joins a game that may
        // already be running.
        GameHarness.start();
    }

    @Test
    public void a_bootStepsStackTheFirstStagesAndEnterTheTitle() throws Exception {
        // Twenty seconds for the boot; the stage names are the failure message, so a stall shows
        // the stack it stopped at.
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST, 20000));
        opened();
        assertEquals(5, GameHarness.get(GameHarness.top(), "state"));
    }

    @Test
    public void b_hideAndShowSuspendAndResume() throws Exception {
        // hideNotify and showNotify are the canvas calls the device makes when the game leaves and
        // regains the screen; each must flip context.frame.suspended within 5 s.
        GameHarness.canvas("hideNotify");
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.suspended", true, 5000));
        GameHarness.canvas("showNotify");
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.suspended", false, 5000));
    }

    @Test
    public void c_landscapeShowsTheDeviceNoticeUntilPortraitReturns() throws Exception {
        // A landscape size pushes LevelScreen over the first stages, and restoring 360x640 pops it
        // again.
        GameHarness.resize(640, 360);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST + " LevelScreen", 10000));
        GameHarness.resize(360, 640);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST, 10000));
    }

    @Test
    public void d_titleButtonThenBackLeadThroughTheStackedStages() throws Exception {
        opened();
        // Fire on the title pops DialogScreen; the right soft key (-7) then pops MenuScreen,
        // leaving the main menu's ListScreen.
        press(-5, "ListScreen MenuScreen");
        press(-7, "ListScreen");
    }

    @Test
    public void e_mainMenuHidesContinueWithoutASaveAndMovesTheCursor() throws Exception {
        // The main menu as start-up leaves it: five rows, event 37 (the one openEvent(37) opens
        // the chapter list with) first, and the focus starting on row 0.
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        Object list = GameHarness.get(GameHarness.top(), "buttonList");
        assertEquals(5, GameHarness.get(list, "count"));
        Object[] items = (Object[]) GameHarness.get(list, "items");
        assertEquals((short) 37, GameHarness.get(items[0], "id"));
        assertEquals((short) -31, GameHarness.get(items[3], "id"));
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.focus", items[0], 10000));
        // A centred one-line label is drawn centred on its button (x 30..330).
        Object label = GameHarness.call("CodeUtil", "getChildAt", 2, items[0]);
        // Child 2 of the first button is its label; the rows slide in, so the drawing is checked
        // only once the label has reached its final x of 40.
        assertTrue("the buttons slide in", GameHarness.waitUntil((short) 40, () -> GameHarness.call("CodeUtil", "absoluteX", label), 5000));
        // Time for a frame to be drawn after the slide ends.
        Thread.sleep(300);
        // The ink strip spans the button, x 30 to 330, and 24 pixels down from the label's top.
        // Centred means leftmost plus rightmost close to 360, twice the centre 180: text drawn
        // from 150 to 210 sums to exactly 360, and the tolerance of 4 allows 2 pixels of drift.
        int[] drawn = GameHarness.ink(30, (Short) GameHarness.call("CodeUtil", "absoluteY", label), 300, 24, ORANGE);
        assertTrue("the label is drawn", drawn != null);
        assertTrue("centred on its button: " + drawn[0] + ".." + drawn[1], Math.abs(drawn[0] + drawn[1] - 360) <= 4);
        // Down (-2) moves the cursor and the focus together to row 1; up (-1) goes back, and a
        // second up stays on row 0.
        GameHarness.key(-2);
        assertEquals(1, GameHarness.get(list, "cursor"));
        assertSame(items[1], GameHarness.read("CodeUtil", "context.frame.focus"));
        GameHarness.key(-1);
        assertEquals(0, GameHarness.get(list, "cursor"));
        GameHarness.key(-1);
        assertEquals("the list does not wrap", 0, GameHarness.get(list, "cursor"));
        // Rows start at y 110 and lie 56 pixels apart; 20 more lands inside row 4, at y 354, and x
        // 180 is the screen's centre.
        GameHarness.touch(180, 110 + 56 * 4 + 20);
        assertEquals(4, GameHarness.get(list, "cursor"));
    }

    @Test
    public void f_fireSendsTheFocusedEventAndBackReturnsToTheWholeMenu() throws Exception {
        // e_ left the cursor on row 4; fire sends that row's event, which opens a MessageBox over
        // ListScreen, and back must bring all five rows back.
        press(-5, "ListScreen MessageBox");
        opened();
        press(-7, "ListScreen");
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        assertEquals(5, GameHarness.get(GameHarness.top(), "buttonList.count"));
    }

    /**
     * Touches a main-menu row by the same 110 + 56 * item + 20 geometry as e_, once the top stage
     * takes input, and waits for the stack that row opens.
     */
    private static void open(int item, String stages) throws Exception {
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        GameHarness.touch(180, 110 + 56 * item + 20);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(stages, 10000));
    }

    /** Presses a key and waits for the stages it leads to; opened waits for the top one's content. */
    private static void press(int key, String stages) throws Exception {
        // The key is given only to an entered stage (state 5), so it lands on the stage the caller
        // means.
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        GameHarness.key(key);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(stages, 10000));
    }

    private static void opened() throws Exception {
        // openState is read from the top stage's content field, not from the stage itself; 2 is
        // the open value waited on throughout.
        assertTrue(GameHarness.waitForTop("content.openState", 2, 10000));
    }

    @Test
    public void g_settingsStepTheValuesMuteTheSoundAndConfirmTheReset() throws Exception {
        // Row 1 opens the settings stage, LevelScene.
        open(1, "ListScreen LevelScene");
        opened();
        // Each row view keeps its label in child 3 and its value in child 4; the texts are
        // compared exactly as the pack holds them.
        Object row = ((Object[]) GameHarness.get(GameHarness.top(), "content.rowViews"))[0];
        assertEquals("a row's label", "31.21", childText(3, row));
        assertEquals("and its value", "31.22", childText(4, row));
        // Right (-4) steps the first value, and the profile's valueA follows it to 1.
        GameHarness.key(-4);
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.resources.valueA", 1, 5000));
        assertEquals("a step shows the next value", "31.23", childText(4, row));
        // Down to the next row, where left (-3) stops the sound session and right starts it again.
        GameHarness.key(-2);
        GameHarness.key(-3);
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.soundSession.running", false, 5000));
        GameHarness.key(-4);
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.soundSession.running", true, 5000));
        // Two more downs reach the reset row: the left soft key asks with a MessageBox, fire
        // confirms into FormPanel, and each soft key after that closes one level until the main
        // menu is back.
        GameHarness.key(-2);
        GameHarness.key(-2);
        press(-6, "ListScreen LevelScene MessageBox");
        opened();
        press(-5, "ListScreen LevelScene FormPanel");
        opened();
        press(-6, "ListScreen LevelScene");
        opened();
        press(-7, "ListScreen");
    }

    /** The text of a row's child sprite. */
    private static String childText(int child, Object row) throws Exception {
        return GameHarness.text(GameHarness.get(GameHarness.call("CodeUtil", "getChildAt", child, row), "buffer"));
    }

    @Test
    public void h_aboutTurnsItsPagesAndShowsTheVersion() throws Exception {
        // Row 2 opens the about stage.
        open(2, "ListScreen InfoScreen");
        opened();
        Object content = GameHarness.get(GameHarness.top(), "content");
        Object[] labels = (Object[]) GameHarness.get(content, "labels");
        // Label 1 holds the version line; the failure message shows the whole label.
        assertTrue(GameHarness.text(labels[1]), GameHarness.text(labels[1]).contains("1.25.92\n"));
        // Right turns to page 1, which moves the header to offsetY 40; a second right goes past
        // the last page back to page 0.
        GameHarness.key(-4);
        assertEquals(1, GameHarness.get(content, "page"));
        assertEquals((short) 40, GameHarness.get(content, "header.offsetY"));
        GameHarness.key(-4);
        assertEquals("the pages wrap", 0, GameHarness.get(content, "page"));
        press(-7, "ListScreen");
    }

    @Test
    public void i_webLinkOffersTheLinkAndItsConfirmation() throws Exception {
        // Row 3 opens EndOpcode, which puts its link text in the hud's staticInfo.
        open(3, "ListScreen EndOpcode");
        opened();
        assertEquals("http://localhost/22.1", GameHarness.text(GameHarness.read("CodeUtil", "context.frame.hud.staticInfo")));
        // Fire opens the confirmation MessageBox, and two backs return to ListScreen.
        press(-5, "ListScreen EndOpcode MessageBox");
        opened();
        press(-7, "ListScreen EndOpcode");
        opened();
        press(-7, "ListScreen");
    }

    /** Types digits on the keypad. */
    private static void type(String digits) throws Exception {
        // A digit's character code is its key code, as GameJobsTest hands '5' to mapKeyCode.
        for (char c : digits.toCharArray()) {
            GameHarness.key(c);
        }
    }

    @Test
    public void j_aTypedKeypadCodeTurnsItsEntryOn() throws Exception {
        // The typed code turns only its own entry on: recipes[25] becomes active while recipes[21]
        // stays off.
        Object[] recipes = (Object[]) GameHarness.read("CodeUtil", "context.frame.recipes");
        type("185625");
        assertEquals(true, GameHarness.get(recipes[25], "active"));
        assertEquals(false, GameHarness.get(recipes[21], "active"));
    }

    @Test
    public void k_aboutMarksAVersionThatDiffersFromTheDescriptor() throws Exception {
        // The emulator keeps the descriptor as a Manifest in its jad field; changing
        // MIDlet-Version there makes the about page mark its version as differing.
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) GameHarness.get(
                org.microemu.MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        String version = jad.getValue("MIDlet-Version");
        jad.putValue("MIDlet-Version", "1.0.0");
        // The finally block restores the descriptor's version, so a failed assert does not leave
        // the changed one for the tests that follow.
        try {
            open(2, "ListScreen InfoScreen");
            opened();
            Object[] labels = (Object[]) GameHarness.get(GameHarness.top(), "content.labels");
            assertTrue(GameHarness.text(labels[1]), GameHarness.text(labels[1]).contains("1.25.92-Error\n"));
        } finally {
            jad.putValue("MIDlet-Version", version);
        }
        // Back is pressed only after the version has been restored.
        press(-7, "ListScreen");
    }

    /** Loads the save as the start does and returns the loaded valueA. */
    private static Object load() throws Exception {
        // valueA is zeroed first, so a refused load leaves 0 and only an accepted one returns the
        // saved value.
        resources().getClass().getField("valueA").set(resources(), 0);
        Object loader = GameHarness.call("CodeUtil", "getSaveStore");
        GameHarness.call("CodeUtil", "syncRecordStore", 0, ((Object[]) GameHarness.get(loader, "bundles"))[0]);
        GameHarness.call("CodeUtil", "runLoadStep", 0, loader);
        return GameHarness.read("CodeUtil", "context.frame.resources.valueA");
    }

    /** Reads the save's one record, or replaces it with data. */
    private static byte[] record(byte[] data) throws Exception {
        // The save lives in the record store named "a"; false keeps openRecordStore from creating
        // it when it is missing.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("a", false);
        try {
            // The newest record's id is the next id minus 1, and the save is taken to be that
            // record.
            int id = store.getNextRecordID() - 1;
            if (data != null) {
                store.setRecord(id, data, 0, data.length);
            }
            return store.getRecord(id);
        } finally {
            // Closed in finally, so a failed read or write does not leave the store open.
            store.closeRecordStore();
        }
    }

    @Test
    public void l_theSaveIsLoadedOnlyWithItsChecksumAndMark() throws Exception {
        // valueA 2 is written into section 0, and the sync with 1 puts it into the record.
        resources().getClass().getField("valueA").set(resources(), 2);
        Object loader = GameHarness.call("CodeUtil", "getSaveStore");
        GameHarness.call("CodeUtil", "resetEntry", 0, loader);
        GameHarness.call("CodeUtil", "syncRecordStore", 1, ((Object[]) GameHarness.get(loader, "bundles"))[0]);
        byte[] good = record(null);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The checksum covers every byte after the first four: CRC32 from byte 4 to the end.
        crc.update(good, 4, good.length - 4);
        java.nio.ByteBuffer record = java.nio.ByteBuffer.wrap(good.clone());
        // It sits big-endian in bytes 0 to 3 (ByteBuffer's default order), as the low 32 bits of
        // CRC32's long value.
        assertEquals((int) crc.getValue(), record.getInt(0));
        // Bytes 4 to 7 hold a fixed mark.
        assertEquals(0xE0138B78, record.getInt(4));
        // The untouched record loads, so valueA comes back as 2.
        assertEquals(2, load());
        // Flipping the lowest bit of byte 20 leaves the stored checksum stale, so the load is
        // refused and valueA stays at the 0 that load() set.
        record.put(20, (byte) (record.get(20) ^ 1));
        record(record.array());
        assertEquals("a checksum that does not match", 0, load());
        // Byte 20 is restored and the mark replaced, then the checksum is recomputed, so only the
        // mark is wrong.
        record.put(20, good[20]).putInt(4, 0x12345678);
        crc.reset();
        crc.update(record.array(), 4, good.length - 4);
        record.putInt(0, (int) crc.getValue());
        record(record.array());
        assertEquals("a wrong mark", 0, load());
        // The good record is written back for the tests that follow.
        record(good);
    }

    private static Object resources() throws Exception {
        // The profile object, the same Options that GameJobsTest reaches as screen.resources.
        return GameHarness.read("CodeUtil", "context.frame.resources");
    }

    /** Touches the main menu's item with this event. */
    private static void openEvent(int event, String stages) throws Exception {
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        Object list = GameHarness.get(GameHarness.top(), "buttonList");
        Object[] items = (Object[]) GameHarness.get(list, "items");
        // Rows are searched by id over the list's count; an id the menu lacks fails the test with
        // that id.
        for (int i = 0; i < (Integer) GameHarness.get(list, "count"); i++) {
            if (GameHarness.get(items[i], "id").equals((short) event)) {
                open(i, stages);
                return;
            }
        }
        fail("no item " + event);
    }

    @Test
    public void m_chaptersListTheEpisodesAndTheDetailPageShowsTheSelectedOne() throws Exception {
        // Event 37 replaces the whole stack with ToggleMenuScreen, the chapter list of five rows.
        openEvent(37, "ToggleMenuScreen");
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        assertEquals(5, GameHarness.get(GameHarness.top(), "buttonList.count"));
        // Down and fire open the detail page, ShopScreen, after which the chapters' currentSlot is
        // 2.
        GameHarness.key(-2);
        press(-5, "ToggleMenuScreen ShopScreen");
        opened();
        assertEquals(2, GameHarness.read("CodeUtil", "context.frame.chapters.currentSlot"));
        Object content = GameHarness.get(GameHarness.top(), "content");
        assertTrue(GameHarness.text(GameHarness.get(content, "infoText.buffer")).startsWith("21.7 "));
        // list is the clipping box: its height is below the description's full height, so part of
        // the text is hidden.
        Object box = GameHarness.get(content, "list");
        assertTrue("the description is cut to the page", (Short) GameHarness.get(box, "height") < (Short) GameHarness.get(content, "infoText.height"));
        // Polls for up to 5 s for the box to scroll on its own; offsetY above 0 means it has
        // moved.
        long end = System.currentTimeMillis() + 5000;
        while ((Short) GameHarness.get(box, "offsetY") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the description scrolls", (Short) GameHarness.get(box, "offsetY") > 0);
        // Back twice: to the chapter list, then to the main menu.
        press(-7, "ToggleMenuScreen");
        press(-7, "ListScreen");
    }

    @Test
    public void n_continueOffersTheCurrentChapter() throws Exception {
        // tileTutorialSeen is set in the profile, then the chapter list is opened and closed;
        // after that the main menu has a row with event 18, which opens a MessageBox with the
        // expected caption.
        resources().getClass().getField("tileTutorialSeen").set(resources(), true);
        openEvent(37, "ToggleMenuScreen");
        press(-7, "ListScreen");
        openEvent(18, "ListScreen MessageBox");
        opened();
        assertEquals("21.6", GameHarness.text(GameHarness.get(GameHarness.top(), "caption")));
        press(-7, "ListScreen");
    }

    @Test
    public void o_theOtherNoticesOpenAndCloseWithTheirSoftKeys() throws Exception {
        // Each event is sent through the top stage's runCommand, not by a key, and opens the stage
        // at the same index; keys holds the soft key that closes it: left for the three
        // FormPanels, right for ScreenLayer.
        int[] events = {41, 42, -34, -15};
        String[] stages = {"FormPanel", "FormPanel", "FormPanel", "ScreenLayer"};
        int[] keys = {-6, -6, -7, -7};
        for (int i = 0; i < events.length; i++) {
            assertTrue(GameHarness.waitForTop("state", 5, 10000));
            GameHarness.callOn(GameHarness.top(), "runCommand", events[i]);
            assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen " + stages[i], 10000));
            // Only the FormPanels are waited on for open content; ScreenLayer is closed as soon as
            // it is stacked.
            if (i < 3) {
                opened();
            }
            // The first two notices must keep style 4 on their left soft key.
            if (i < 2) {
                assertEquals("the notice's left soft key keeps its label", (byte) 4, GameHarness.get(GameHarness.top(), "leftKey.style"));
            }
            press(keys[i], "ListScreen");
        }
    }

    /** Opens the chapter list and reads whether chapters 1, 3 and 5 are marked (enabled). */
    private static String chapterMarks() throws Exception {
        openEvent(37, "ToggleMenuScreen");
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        // The chapters' listeners hold one entry per chapter; indexes 0, 2 and 4 are chapters 1, 3
        // and 5, and enabled is their mark.
        java.util.Vector<?> entries = (java.util.Vector<?>) GameHarness.read("CodeUtil", "context.frame.chapters.listeners");
        String marks = "";
        for (int i : new int[] {0, 2, 4}) {
            marks += GameHarness.get(entries.get(i), "enabled") + " ";
        }
        press(-7, "ListScreen");
        // For example "false true true": the marks of chapters 1, 3 and 5, with the trailing space
        // trimmed.
        return marks.trim();
    }

    @Test
    public void p_theTableConditionsMarkChaptersThreeAndFiveAndTheKeypadCodeClearsAll() throws Exception {
        Object hud = GameHarness.read("CodeUtil", "context.frame.hud");
        // hud.indices decides the marks: null marks chapters 3 and 5, {1, 2} only 5, and {4} only
        // 3.
        java.lang.reflect.Field indices = hud.getClass().getField("indices");
        indices.set(hud, null);
        assertEquals("false true true", chapterMarks());
        indices.set(hud, new int[] {1, 2});
        assertEquals("false false true", chapterMarks());
        indices.set(hud, new int[] {4});
        assertEquals("false true false", chapterMarks());
        // Typing 85625 clears every mark and turns recipes[25] back off as well.
        type("85625");
        assertEquals("false false false", chapterMarks());
        Object[] recipes = (Object[]) GameHarness.read("CodeUtil", "context.frame.recipes");
        assertEquals("the chapter list resets the code", false, GameHarness.get(recipes[25], "active"));
        // indices goes back to null for the tests after this one.
        indices.set(hud, null);
    }

    @Test
    public void z_aChapterStartAsksOverAProgressAndANewOneEntersTheGameStage() throws Exception {
        Object renderer = GameHarness.call("CodeUtil", "getStoryState");
        Object[] sections = (Object[]) GameHarness.get(GameHarness.call("CodeUtil", "getSaveStore"), "bundles");
        Object progress = ((Object[]) GameHarness.get(sections[0], "entries"))[2];
        // With the progress entry marked dirty and a saved chapter of 270, starting a chapter asks
        // first, with MessageBox id 29.
        GameHarness.call("CodeUtil", "setFlagDirty", true, progress);
        renderer.getClass().getField("savedChapter").set(renderer, (short) 270);
        openEvent(37, "ToggleMenuScreen");
        press(-5, "ToggleMenuScreen ShopScreen");
        opened();
        GameHarness.key(-2);
        press(-5, "ToggleMenuScreen ShopScreen MessageBox");
        assertEquals(29, GameHarness.get(GameHarness.top(), "id"));
        opened();
        // Back from that question; with savedChapter 0, the next start asks with id 31 instead.
        press(-7, "ToggleMenuScreen ShopScreen");
        opened();
        renderer.getClass().getField("savedChapter").set(renderer, (short) 0);
        GameHarness.key(-2);
        press(-5, "ToggleMenuScreen ShopScreen MessageBox");
        assertEquals(31, GameHarness.get(GameHarness.top(), "id"));
        opened();
        // Fire, then the left soft key, replace the whole stack with TutorialStage, whose
        // renderer's chapter is then 270.
        press(-5, "ToggleMenuScreen ShopScreen FormPanel");
        opened();
        press(-6, "TutorialStage");
        assertEquals("the current chapter's level", (short) 270, GameHarness.get(renderer, "chapter"));
        // A suspend while the stage enters opens the pause menu once it is entered.
        pauseAndResume(null, true);
    }

    /** The story's element of this kind, once it is open (state3 2) and the script waits at style. */
    private static Object shown(int kind, int style) throws Exception {
        // first is the story's script node, and its style tells where the script waits.
        Object node = GameHarness.get(GameHarness.call("CodeUtil", "getStoryState"), "first");
        // The script's style is polled first, and only then must the element of that kind be open.
        assertTrue("the script waits at " + style, GameHarness.waitUntil(style, () -> GameHarness.get(node, "style"), 10000));
        return openElement(kind);
    }

    /** The element of this kind, once it is open (state3 2). */
    private static Object openElement(int kind) throws Exception {
        Object pool = GameHarness.read("CodeUtil", "context.frame.elementPool");
        // A kind not in the pool yet reads as null, which never equals 2, so the wait goes on.
        assertTrue("kind " + kind + " opens", GameHarness.waitUntil(2, () -> {
            Object element = GameHarness.call("CodeUtil", "findEntry", kind, pool);
            return element == null ? null : GameHarness.get(element, "openState");
        }, 10000));
        // The element is looked up again, so the caller gets the one that was seen open.
        return GameHarness.call("CodeUtil", "findEntry", kind, pool);
    }

    private static short variable(int group, int number) throws Exception {
        Object store = GameHarness.get(GameHarness.call("CodeUtil", "getStoryState"), "store");
        // The story's code at (group, number), as a short; the tests read their results from group
        // 9.
        return (Short) GameHarness.call("CodeUtil", "getCode", (short) group, (short) number, store);
    }

    /** Each row of a list element lies inside its panel, and so on the screen. */
    private static void rowsInside(Object list) throws Exception {
        // The panel's absolute top and its height bound every row, and the panel's bottom must lie
        // within the 640-pixel screen.
        Object panel = GameHarness.get(list, "screenBounds");
        int top = (Short) GameHarness.call("CodeUtil", "absoluteY", panel);
        int bottom = top + (Short) GameHarness.get(panel, "height");
        Object[] slots = (Object[]) GameHarness.get(list, "slots");
        // Only the first itemCount slots are rows in use.
        for (int i = 0; i < (Integer) GameHarness.get(list, "itemCount"); i++) {
            int y = (Short) GameHarness.call("CodeUtil", "absoluteY", slots[i]);
            int height = (Short) GameHarness.get(slots[i], "height");
            assertTrue("row " + i + " at " + y + " lies in its panel, " + top + " to " + bottom, y >= top && y + height <= bottom && bottom <= 640);
        }
    }

    @Test
    public void za_theStorySpeaksAndKeepsTheChoiceItBranchesOn() throws Exception {
        // The first element, kind 0 at style 32, carries the level selector, which must become
        // visible and hold more than two children.
        Object selector = GameHarness.get(shown(0, 32), "selector");
        assertTrue("the Guide's level selector slides in", GameHarness.waitUntil(true, () -> GameHarness.get(selector, "visible"), 5000));
        assertTrue("with cells after its cap and bar", (Short) GameHarness.call("CodeUtil", "countItems", GameHarness.get(selector, "model")) > 2);
        // A pause by the right soft key; there is no game clock to check here.
        pauseAndResume(null, false);
        // The left soft key moves the story on.
        GameHarness.key(-6);
        // The text entry: a key's next press within 800 ms cycles its letters, the first
        // letter is raised, the right soft key deletes, the left one commits to the Hero's name.
        Object entry = shown(7, 32);
        // Key 2 twice within 800 ms gives its second letter, raised as the first: B; key 6 three
        // times gives o. GameHarness.key sleeps 300 ms per press, so these presses stay within
        // that window.
        for (int key : new int[] {'2', '2', '6', '6', '6'}) {
            GameHarness.key(key);
        }
        // After 1000 ms the next 6 starts a new letter, m, which makes Bom.
        Thread.sleep(1000);
        GameHarness.key('6');
        Object typed = GameHarness.get(entry, "textField.textSprite");
        assertEquals("the digit keys type letters, a press after 800 ms a new one", "Bom", GameHarness.text(GameHarness.call("CodeUtil", "getTileImage", typed)));
        // The right soft key deletes the last letter.
        GameHarness.key(-7);
        assertEquals("the right soft key deletes", "Bo", GameHarness.text(GameHarness.call("CodeUtil", "getTileImage", typed)));
        // The left soft key commits: the name is stored as text (1, 4004), and the next panel's
        // title shows it.
        GameHarness.key(-6);
        Object panel = shown(0, 32);
        Object store = GameHarness.get(GameHarness.call("CodeUtil", "getStoryState"), "store");
        assertEquals("the name is kept", "Bo", GameHarness.text(GameHarness.call("CodeUtil", "lookupText", (short) 1, (short) 4004, store)));
        assertEquals("and the Hero's panel shows it", "Bo", GameHarness.text(GameHarness.get(panel, "titleSprite.buffer")));
        GameHarness.key(-6);
        // A list, kind 3 at style 25, whose rows must all lie inside its panel.
        Object list = shown(3, 25);
        rowsInside(list);
        GameHarness.key(-2);
        assertEquals("down moves the highlight", 1, GameHarness.get(list, "selectedIndex"));
        Object first = ((Object[]) GameHarness.get(list, "slots"))[0];
        // A tap 20 pixels right and 5 down into row 0 selects that row.
        GameHarness.touch((Short) GameHarness.call("CodeUtil", "absoluteX", first) + 20, (Short) GameHarness.call("CodeUtil", "absoluteY", first) + 5);
        assertTrue("a tap on a row picks it", GameHarness.waitUntil(0, () -> GameHarness.get(list, "selectedIndex"), 3000));
        // Down to row 1 and the left soft key commit it: the script keeps 1 in (9, 1), and row 0
        // gives up all its child sprites.
        GameHarness.key(-2);
        GameHarness.key(-6);
        shown(5, 32);
        assertEquals("the choice is kept", 1, variable(9, 1));
        assertEquals("its rows let all their sprites go", (short) 0, GameHarness.call("CodeUtil", "countItems", first));
        // The item picker: right moves to the last item and stops there, F1 hands its index on.
        GameHarness.key(-6);
        // The item picker, kind 8 at style 25: two rights stop on index 1, and the left soft key
        // stores that index in (9, 8).
        Object picker = shown(8, 25);
        GameHarness.key(-4);
        GameHarness.key(-4);
        assertEquals("the picker stops at its last item", 1, GameHarness.get(picker, "selectedIndex"));
        GameHarness.key(-6);
        shown(5, 32);
        assertEquals("the picked item is kept", 1, variable(9, 8));
    }

    /** Moves the pause menu's cursor to the button and presses fire. */
    private static void pick(Object menu, int button) throws Exception {
        // Starts from the dialog's current cursor and steps down or up one key at a time to the
        // button, so it works from any cursor position.
        int cursor = (Integer) GameHarness.get(menu, "dialog.cursor");
        for (; cursor < button; cursor++) {
            GameHarness.key(-2);
        }
        for (; cursor > button; cursor--) {
            GameHarness.key(-1);
        }
        GameHarness.key(-5);
    }

    @Test
    public void zb_thePauseMenuOpensItsFourScreensAndResumes() throws Exception {
        // Pause-menu buttons 1 to 4 open kinds 19, 14, 24 and 25 in order; the right soft key both
        // opens the menu and closes each screen.
        int[] kinds = {19, 14, 24, 25};
        for (int i = 0; i < kinds.length; i++) {
            GameHarness.key(-7);
            Object menu = shown(21, 32);
            Object[] items = (Object[]) GameHarness.get(menu, "dialog.items");
            // The five buttons' ids are checked on every opening, so the order that pick relies on
            // holds each time.
            assertEquals((short) 3, GameHarness.get(items[0], "id"));
            assertEquals((short) -24, GameHarness.get(items[1], "id"));
            assertEquals((short) 4, GameHarness.get(items[2], "id"));
            assertEquals((short) -28, GameHarness.get(items[3], "id"));
            assertEquals((short) -27, GameHarness.get(items[4], "id"));
            pick(menu, i + 1);
            shown(kinds[i], 32);
            GameHarness.key(-7);
        }
        // Button 0 resumes, and the top stage's paused turns false.
        pick(shown(21, 32), 0);
        assertTrue("resumed", GameHarness.waitUntil(false, () -> GameHarness.get(GameHarness.top(), "paused"), 10000));
    }

    @Test
    public void zc_theCounterTheNoticeTheInfoAndTheMenuAnswerAndTheSceneEndSavesWhereAContinueResumes() throws Exception {
        // Keys pressed while the counter opens are dropped (up, at its first row, would move
        // nothing once it is open); the story goes on.
        GameHarness.key(-6);
        // Three ups are sent after the left soft key, while the next element is still opening.
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-1);
        }
        Object counter = shown(10, 25);
        rowsInside(counter);
        // The kind-0 element's selector switches to mode 5 for the new state.
        Object selector = GameHarness.get(openElement(0), "selector");
        assertTrue("the selector changes mode to its new state", GameHarness.waitUntil((byte) 5, () -> GameHarness.get(selector, "mode"), 5000));
        // Paused once by key and once by suspend, with no game clock.
        pauseAndResume(null, false);
        pauseAndResume(null, true);
        // Down and the left soft key commit the counter, whose value reaches (9, 3) as 11.
        GameHarness.key(-2);
        GameHarness.key(-6);
        Object notice = shown(28, 32);
        assertEquals("the counter's values count on from its depth", 11, variable(9, 3));
        // lines is the notice's caption sprite; it must have a size, and the panel must be taller
        // than it.
        Object caption = GameHarness.get(notice, "lines");
        assertTrue("the notice lays out its caption", (Short) GameHarness.get(caption, "height") > 0
                && (Short) GameHarness.get(caption, "width") > 0);
        assertTrue("in its panel", (Short) GameHarness.get(notice, "screenBounds.height") > (Short) GameHarness.get(caption, "height"));
        GameHarness.key(-6);
        // Kind 2, the narration box, with its linked view in the story builder's overlay.
        shown(2, 32);
        // The info page's linked view replaces the one shown before it, and goes with the page.
        Object overlay = GameHarness.get(GameHarness.call("CodeUtil", "getStoryState"), "builder.overlay");
        assertEquals("one linked view", (short) 1, GameHarness.call("CodeUtil", "countItems", overlay));
        GameHarness.key(-6);
        // Closing it with the left soft key, on to kind 9, empties the overlay, since
        // StatusBar2.close closes the linked view.
        shown(9, 32);
        assertEquals("the view goes with its page", (short) 0, GameHarness.call("CodeUtil", "countItems", overlay));
        GameHarness.key(-6);
        // The value box: select steps the total by the highlighted row (+1, -2), never below 0;
        // the right soft key hands the total to the script.
        Object box = shown(1, 25);
        // rightBox shows the value box's total; it must be visible and lie wholly within the
        // 360x640 screen.
        Object total = GameHarness.get(box, "rightBox");
        assertTrue("the total box shows", GameHarness.waitUntil(true, () -> GameHarness.get(total, "visible"), 3000));
        int x = (Short) GameHarness.call("CodeUtil", "absoluteX", total);
        int y = (Short) GameHarness.call("CodeUtil", "absoluteY", total);
        assertTrue("the total box at " + x + "," + y + " lies within the screen", x >= 0 && y >= 0
                && x + (Short) GameHarness.get(total, "width") <= 360 && y + (Short) GameHarness.get(total, "height") <= 640);
        assertEquals("0", totalShown(box));
        // Trace: row 0 steps +1, so two presses give 1 and then 2; down to row 1 and a press give
        // 0; a further press leaves 0 with the highlight back on row 0; up and a press give 1.
        GameHarness.key(-6);
        assertEquals("+1 steps the total shown", "1", totalShown(box));
        GameHarness.key(-6);
        assertEquals("2", totalShown(box));
        GameHarness.key(-2);
        GameHarness.key(-6);
        assertEquals("-2 steps it back", "0", totalShown(box));
        GameHarness.key(-6);
        assertEquals("a step below 0 stops at 0", 0, GameHarness.get(box, "selectedRow"));
        assertEquals("0", totalShown(box));
        GameHarness.key(-1);
        GameHarness.key(-6);
        assertEquals("1", totalShown(box));
        // The right soft key hands 1 to (9, 7), and kind 27 follows.
        GameHarness.key(-7);
        shown(27, 25);
        assertEquals("the value box hands its total", 1, variable(9, 7));
        // Down and fire start the letter pick, whose result must be 2.
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertEquals("the letter pick's result reaches the script", 2, playLetterPick());
        // After two kind-5 steps the script holds 1 in (9, 4), runs scene 301 and marks the
        // progress entry enabled as saved.
        shown(5, 32);
        GameHarness.key(-6);
        shown(5, 32);
        assertEquals(1, variable(9, 4));
        Object renderer = GameHarness.call("CodeUtil", "getStoryState");
        assertEquals("the next scene runs", (short) 301, GameHarness.get(renderer, "scene"));
        Object[] sections = (Object[]) GameHarness.get(GameHarness.call("CodeUtil", "getSaveStore"), "bundles");
        assertEquals("saved", true, GameHarness.get(((Object[]) GameHarness.get(sections[0], "entries"))[2], "enabled"));

        // Pause-menu button 3 opens kind 24, and its fire leaves for the main menu.
        GameHarness.key(-7);
        pick(shown(21, 32), 3);
        shown(24, 32);
        GameHarness.key(-5);
        assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen", 10000));
        // Starting the chapter again asks once and goes straight to TutorialStage, back in scene
        // 301.
        openEvent(37, "ToggleMenuScreen");
        press(-5, "ToggleMenuScreen ShopScreen");
        opened();
        GameHarness.key(-2);
        press(-5, "ToggleMenuScreen ShopScreen MessageBox");
        opened();
        press(-5, "TutorialStage");
        shown(5, 32);
        assertEquals("resumed at the saved scene", (short) 301, GameHarness.get(renderer, "scene"));

        // The tile pick, after the page: its keys reach it. A good tile (shape 0) pays the
        // multiplier (5) times its tier and moves the tally on by the tier, a bad one (1) takes
        // its tier back, any other resets the tally; the coins give the top result when the clock
        // ends it.
        resources().getClass().getField("tileTutorialSeen").set(resources(), false);
        // With tileTutorialSeen cleared, the tile pick plays its tutorial; link.active shows that
        // it deals, and link.playScreen is the game.
        GameHarness.key(-6);
        Object pool = GameHarness.read("CodeUtil", "context.frame.elementPool");
        assertTrue("the tile pick opens", GameHarness.waitUntil(true, () -> GameHarness.call("CodeUtil", "findEntry", 36, pool) != null, 10000));
        assertTrue("it deals", GameHarness.waitUntil(true, () -> GameHarness.get(renderer, "link.active"), 10000));
        Object puzzle = GameHarness.get(renderer, "link.playScreen");
        // Its tutorial: each box shows its own text and waits for the left soft key.
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Each open, unanswered box is read and answered with the left soft key, within 60 s,
        // until tutorialStep reaches 10.
        long end = System.currentTimeMillis() + 60000;
        // tutorialStep is a short, so it is compared with Short.valueOf(10).
        while (System.currentTimeMillis() < end && !Short.valueOf((short) 10).equals(GameHarness.get(puzzle, "tutorialStep"))) {
            Object message = GameHarness.get(puzzle, "overlay");
            if (unanswered(message)) {
                texts.add(boxText(message));
                GameHarness.key(-6);
            }
            Thread.sleep(100);
        }
        assertEquals("each tutorial step shows its own text", java.util.Arrays.asList("18.10", "18.11", "18.12", "18.13", "18.14", "18.15", "18.16"), texts);
        // Slot 0 gets a good tile (shape 0) of tier 2: the tally goes from 0 to 2 and progress to
        // 5 * 2 = 10.
        pickTile(puzzle, 0, 0, 2);
        assertTrue("a good tile moves the tally on by its tier", GameHarness.waitUntil(2, () -> GameHarness.get(puzzle, "tallyCard.idleTimer"), 3000));
        assertTrue("and pays 5 x its tier", GameHarness.waitUntil(10, () -> GameHarness.get(puzzle, "progress"), 3000));
        // A suspend in the middle of the game must stop the clock.
        pauseAndResume(puzzle, true);
        // Slot 1 gets a bad tile of tier 1, so the tally drops to 2 - 1 = 1; slot 2, shape 2,
        // resets it to 0, and progress stays at 10.
        pickTile(puzzle, 1, 1, 1);
        assertTrue("a bad tile takes its tier back", GameHarness.waitUntil(1, () -> GameHarness.get(puzzle, "tallyCard.idleTimer"), 3000));
        pickTile(puzzle, 2, 2, 1);
        assertTrue("any other resets the tally", GameHarness.waitUntil(0, () -> GameHarness.get(puzzle, "tallyCard.idleTimer"), 3000));
        assertEquals("the bad ones pay nothing", 10, GameHarness.get(puzzle, "progress"));
        // Up to 40 s for the clock to end the game and for the script to store the top result, 2,
        // in (9, 6).
        assertTrue("its result reaches the script", GameHarness.waitUntil((short) 2, () -> variable(9, 6), 40000));
        shown(5, 32);
    }

    /**
     * Pauses: hides and shows the canvas (suspend), or presses the right soft key; a game's clock
     * (none with game null: a story element) stands while it is paused. Either way the game
     * stage's pause menu is open then, and its first button resumes.
     */
    private static void pauseAndResume(Object game, boolean suspend) throws Exception {
        // Suspend through the canvas, or pause with the right soft key.
        if (suspend) {
            GameHarness.canvas("hideNotify");
            assertTrue("suspended", GameHarness.waitFor("CodeUtil", "context.frame.suspended", true, 5000));
        } else {
            GameHarness.key(-7);
        }
        if (game != null) {
            // remaining is read twice, a second apart; any tick while paused would change it.
            Object clock = GameHarness.get(game, "timer.remaining");
            Thread.sleep(1000);
            assertEquals("the clock stands", clock, GameHarness.get(game, "timer.remaining"));
        }
        if (suspend) {
            GameHarness.canvas("showNotify");
            assertTrue("resumed", GameHarness.waitFor("CodeUtil", "context.frame.suspended", false, 5000));
        }
        // Button 0 of the pause menu, kind 21, resumes.
        pick(openElement(21), 0);
        assertTrue("the story goes on", GameHarness.waitUntil(false, () -> GameHarness.get(GameHarness.top(), "paused"), 10000));
    }

    /** The text the value box's total box shows. */
    private static String totalShown(Object box) throws Exception {
        return GameHarness.text(GameHarness.get(box, "rightLabel.buffer"));
    }

    /** A mini-game's message box that is open and waits for the left soft key. */
    private static boolean unanswered(Object box) throws Exception {
        // Open (openState 2) and not active: a box that waits for the left soft key.
        return box != null && Integer.valueOf(2).equals(GameHarness.get(box, "openState")) && Boolean.FALSE.equals(GameHarness.get(box, "active"));
    }

    /**
     * The text of a mini-game's open message box, once its first row shows all of it; a box that
     * only flashes its text (answered before it was read) shows none.
     */
    private static String boxText(Object box) throws Exception {
        Object clip = GameHarness.get(box, "textClip");
        Object row = ((Object[]) GameHarness.get(clip, "rowSprites"))[0];
        String text = GameHarness.text(GameHarness.get(clip, "text"));
        // Waits until the row's typed part, its first frameIndex letters, equals the whole clip
        // text; the min keeps substring in range once frameIndex passes the end of the line.
        assertTrue("the box shows " + text, GameHarness.waitUntil(text, () -> {
            String line = GameHarness.text(GameHarness.get(row, "buffer"));
            return line.substring(0, Math.min(line.length(), (Integer) GameHarness.get(row, "frameIndex")));
        }, 3000));
        assertEquals("and waits for the left soft key", false, GameHarness.get(box, "active"));
        return text;
    }

    /**
     * Deals the tile pick's slot a tile of the given shape and tier once the game takes picks, and
     * picks it with one press of its digit key.
     */
    private static void pickTile(Object puzzle, int slot, int shape, int tier) throws Exception {
        // Picks are taken in state 5, the play phase, and only once elapsedTicks is at least 750.
        assertTrue("the tiles take picks", GameHarness.waitUntil(true, () -> Integer.valueOf(5).equals(GameHarness.get(puzzle, "state"))
                && (Integer) GameHarness.get(puzzle, "elapsedTicks") >= 750, 10000));
        Object tile = ((Object[]) GameHarness.get(puzzle, "tiles"))[slot];
        // The tile's selected and tickCounter fields are set directly to the shape and tier the
        // caller wants.
        tile.getClass().getField("selected").set(tile, (short) shape);
        tile.getClass().getField("tickCounter").set(tile, tier);
        // Key code 49 is '1', so slot 0 is picked with key 1.
        GameHarness.key(49 + slot);
    }

    /**
     * Plays the letter pick (element 35) until the script takes its result: the left soft key
     * goes on through the tutorial's boxes, and in play the digit key of the slot that holds the
     * letter asked for is pressed once, after a pause through the pause menu. The clock (12 s of
     * play) ends it; a word taken without a miss gives the top result.
     */
    private static int playLetterPick() throws Exception {
        Object renderer = GameHarness.call("CodeUtil", "getStoryState");
        Object node = GameHarness.get(renderer, "first");
        Object pool = GameHarness.read("CodeUtil", "context.frame.elementPool");
        // The letter pick is element 35 in the pool.
        assertTrue("the letter pick opens", GameHarness.waitUntil(true, () -> GameHarness.call("CodeUtil", "findEntry", 35, pool) != null, 10000));
        // PLAY waits at style 36 for the build's acknowledgement; RESULT then waits there for a value (kind 3).
        assertTrue("the script waits for its result", GameHarness.waitUntil(true,
                () -> Integer.valueOf(36).equals(GameHarness.get(node, "style")) && Byte.valueOf((byte) 3).equals(GameHarness.get(node, "kind")), 20000));
        // texts collects the tutorial boxes; missed, paused and flew record the steps already
        // done, and banner keeps the word bar once play starts.
        java.util.List<String> texts = new java.util.ArrayList<>();
        boolean missed = false;
        boolean paused = false;
        boolean flew = false;
        Object banner = null;
        long end = System.currentTimeMillis() + 120000;
        // Runs while the script node still waits for a value (kind 3), for at most 120 s.
        while (System.currentTimeMillis() < end && Byte.valueOf((byte) 3).equals(GameHarness.get(node, "kind"))) {
            Object unit = GameHarness.get(renderer, "link.playScreen");
            // Outside a game, link.playScreen is null, so the loop only waits.
            if (unit == null) {
                Thread.sleep(100);
                continue;
            }
            Object overlay = GameHarness.get(unit, "overlay");
            if (unanswered(overlay)) {
                String text = boxText(overlay);
                texts.add(text);
                // The tutorial flashes the word's letters in their slots (17.6), then marks the
                // other slots (17.7): each in a font of its own.
                boolean flash = text.equals("17.6");
                // Box 17.6 must give fonts to the first 3 items of itemsA, and 17.7 to 6 items of
                // itemsB.
                if (flash || text.equals("17.7")) {
                    Object[] items = (Object[]) GameHarness.get(unit, flash ? "letterBoard.itemsA" : "letterBoard.itemsB");
                    for (int i = 0; i < (flash ? 3 : 6); i++) {
                        assertNotNull("slot items of " + text + " have a font", GameHarness.get(items[i], "font"));
                    }
                }
                GameHarness.key(-6);
            } else if (Integer.valueOf(2).equals(GameHarness.get(unit, "state")) && GameHarness.get(unit, "letterBoard") != null
                    && GameHarness.get(unit, "letterBoard.itemsA") != null) {
                // A letter on its way to its slot, between the clock and the tray, is seen: the
                // fills drawn before it (the clock's last) do not cut it away.
                for (Object item : (Object[]) GameHarness.get(unit, "letterBoard.itemsA")) {
                    // An item counts as seen in flight when it lies within the screen's width and
                    // between y 70 and 340, and orange ink shows in its box widened by 10 pixels
                    // above and below.
                    int x = (Short) GameHarness.call("CodeUtil", "absoluteX", item);
                    int y = (Short) GameHarness.call("CodeUtil", "absoluteY", item);
                    int w = (Short) GameHarness.get(item, "width");
                    int h = (Short) GameHarness.get(item, "height");
                    if (x >= 0 && x + w <= 360 && y >= 70 && y + h < 340 && GameHarness.ink(x, y - 10, w, h + 20, ORANGE) != null) {
                        flew = true;
                    }
                }
            } else if (Integer.valueOf(5).equals(GameHarness.get(unit, "state"))) {
                // The word bar is kept from the first play tick, for the checks after the game
                // closes.
                if (banner == null) {
                    banner = GameHarness.get(unit, "letterBoard.layout.banner");
                }
                // The first play tick pauses once with the right soft key, which also checks that
                // the clock stands.
                if (!paused) {
                    pauseAndResume(unit, false);
                    paused = true;
                    continue;
                }
                // nextLetter is the letter the game asks for.
                byte stance = (Byte) GameHarness.get(unit, "nextLetter");
                Object[] slots = (Object[]) GameHarness.get(unit, "tray.slots");
                boolean[] taken = (boolean[]) GameHarness.get(unit, "tray.enabled2");
                // Of the nine tray slots, any that is taken or empty is skipped.
                for (int i = 0; i < 9; i++) {
                    if (taken[i] || ((Number) GameHarness.call("CodeUtil", "countItems", slots[i])).intValue() == 0) {
                        continue;
                    }
                    byte letter = (Byte) GameHarness.get(GameHarness.call("CodeUtil", "getChildAt", 0, slots[i]), "letter");
                    // First a slot holding X is pressed, a miss that must take at least 5000 ms
                    // off the clock; after that only the slot of the asked letter is pressed, one
                    // key per poll.
                    if (!missed && letter == 'X') {
                        int clock = (Integer) GameHarness.get(unit, "timer.remaining");
                        GameHarness.key(49 + i);
                        assertTrue("a miss takes 5 s off the clock", (Integer) GameHarness.get(unit, "timer.remaining") <= clock - 5000);
                        missed = true;
                        break;
                    }
                    if (letter == stance && missed) {
                        GameHarness.key(49 + i);
                        break;
                    }
                }
            }
            Thread.sleep(100);
        }
        assertEquals("each tutorial step shows its own text", java.util.Arrays.asList("17.4", "17.5", "17.6", "17.7", "17.8"), texts);
        assertTrue("a miss was tried", missed);
        assertTrue("the letters are seen flying to their slots", flew);
        // The word bar shows the word without its tags, the letters taken in the marked font (1).
        assertEquals("C-A-T", GameHarness.text(GameHarness.get(banner, "buffer")));
        // findSegment gives the run holding a character: the letters at even places, C, A and T,
        // must use font 1 and the dashes font 0.
        byte[] fonts = (byte[]) GameHarness.get(banner, "runFonts");
        for (int i = 0; i < 5; i++) {
            int run = (Integer) GameHarness.call("CodeUtil", "findSegment", (short) i, banner);
            assertEquals("the run of character " + i, i % 2 == 0 ? 1 : 0, fonts[run]);
        }
        // The game is gone, and the result is read once (9, 5) is no longer -1.
        assertNull("the game is closed", GameHarness.get(renderer, "link.playScreen"));
        assertTrue("the script keeps the result", GameHarness.waitUntil(false, () -> variable(9, 5) == -1, 5000));
        return variable(9, 5);
    }
}
