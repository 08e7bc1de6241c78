import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    static void show(String what) throws Exception {
        System.out.println("STAGES " + what + ": " + GameHarness.stages() + " focus " + GameHarness.read("CodeUtil", "context.frame.focus"));
    }
    @Test
    public void debug() throws Exception {
        GameHarness.start();
        Thread.sleep(6000); show("start");
        GameHarness.key(-5); Thread.sleep(2000); show("title select");
        GameHarness.key(-7); Thread.sleep(3000); show("menu back");
        Object top = GameHarness.top();
        System.out.println("level count " + GameHarness.get(top, "level.count") + " cursor " + GameHarness.get(top, "level.cursor") + " state " + GameHarness.get(top, "state"));
        GameHarness.key(-2); Thread.sleep(500); show("down");
        System.out.println("cursor " + GameHarness.get(top, "level.cursor"));
        GameHarness.key(-5); Thread.sleep(2000); show("fire");
    }
}
