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
        Object level = GameHarness.get(top, "level");
        Object[] items = (Object[]) GameHarness.get(level, "items");
        for (int i = 0; i < (Integer) GameHarness.get(level, "count"); i++) {
            Object it = items[i];
            System.out.println("item " + i + " id " + GameHarness.get(it, "id") + " pos " + GameHarness.get(it, "posX") + "," + GameHarness.get(it, "posY") + " size " + GameHarness.get(it, "width") + "x" + GameHarness.get(it, "height") + " vis " + GameHarness.get(it, "visible") + " parent " + GameHarness.get(it, "parent"));
        }
        Object content = GameHarness.get(level, "content");
        for (Object c = GameHarness.get(content, "firstChild"); c != null; c = GameHarness.get(c, "owner")) System.out.println("child " + c + " y " + GameHarness.get(c, "posY") + " vis " + GameHarness.get(c, "visible"));
        System.out.println("clip " + GameHarness.get(content, "clipToParent") + " " + GameHarness.get(level, "clipToParent") + " cam " + GameHarness.read("CodeUtil", "view.renderer.clipHeight"));
        System.out.println("level " + GameHarness.get(level, "posY") + " h " + GameHarness.get(level, "height") + " content h " + GameHarness.get(content, "height") + " offY " + GameHarness.get(content, "offsetY"));
        Object ov = GameHarness.get(top, "overlay");
        System.out.println("overlay vis " + GameHarness.get(ov, "visible") + " pos " + GameHarness.get(ov, "posY") + " " + GameHarness.get(ov, "width") + "x" + GameHarness.get(ov, "height") + " parent " + GameHarness.get(ov, "parent"));
    }
}
