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

    private static final String FIRST = "ListScreen MenuScreen DialogScreen";

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void a_bootStepsStackTheFirstStagesAndEnterTheTitle() throws Exception {
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST, 20000));
        assertTrue(GameHarness.waitForTop("content.state3", 2, 10000));
        assertEquals(5, GameHarness.get(GameHarness.top(), "state"));
    }

    @Test
    public void b_hideAndShowSuspendAndResume() throws Exception {
        GameHarness.canvas("hideNotify");
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.locked", true, 5000));
        GameHarness.canvas("showNotify");
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.locked", false, 5000));
    }

    @Test
    public void c_landscapeShowsTheDeviceNoticeUntilPortraitReturns() throws Exception {
        GameHarness.resize(640, 360);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST + " LevelScreen", 10000));
        GameHarness.resize(360, 640);
        assertTrue(GameHarness.stages(), GameHarness.waitFor(FIRST, 10000));
    }

    @Test
    public void d_titleButtonThenBackLeadThroughTheStackedStages() throws Exception {
        assertTrue(GameHarness.waitForTop("content.state3", 2, 10000));
        GameHarness.key(-5);
        assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen MenuScreen", 10000));
        GameHarness.key(-7);
        assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen", 10000));
    }

    @Test
    public void e_mainMenuHidesContinueWithoutASaveAndMovesTheCursor() throws Exception {
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        Object list = GameHarness.get(GameHarness.top(), "level");
        assertEquals(5, GameHarness.get(list, "count"));
        Object[] items = (Object[]) GameHarness.get(list, "items");
        assertEquals((short) 37, GameHarness.get(items[0], "id"));
        assertEquals((short) -31, GameHarness.get(items[3], "id"));
        assertTrue(GameHarness.waitFor("CodeUtil", "context.frame.focus", items[0], 10000));
        GameHarness.key(-2);
        assertEquals(1, GameHarness.get(list, "cursor"));
        assertSame(items[1], GameHarness.read("CodeUtil", "context.frame.focus"));
        GameHarness.key(-1);
        assertEquals(0, GameHarness.get(list, "cursor"));
        GameHarness.key(-1);
        assertEquals("the list does not wrap", 0, GameHarness.get(list, "cursor"));
        GameHarness.touch(180, 110 + 56 * 4 + 20);
        assertEquals(4, GameHarness.get(list, "cursor"));
    }

    @Test
    public void f_fireSendsTheFocusedEventAndBackReturnsToTheWholeMenu() throws Exception {
        GameHarness.key(-5);
        assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen MessageBox", 10000));
        assertTrue(GameHarness.waitForTop("content.state3", 2, 10000));
        GameHarness.key(-7);
        assertTrue(GameHarness.stages(), GameHarness.waitFor("ListScreen", 10000));
        assertTrue(GameHarness.waitForTop("state", 5, 10000));
        assertEquals(5, GameHarness.get(GameHarness.top(), "level.count"));
    }
}
