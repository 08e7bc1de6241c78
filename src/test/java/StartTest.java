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
        System.out.println("size " + GameHarness.read("CodeUtil", "context.frame.width") + "x" + GameHarness.read("CodeUtil", "context.frame.height"));
        GameHarness.key(-5); Thread.sleep(2000); show("title select");
        GameHarness.key(-7); Thread.sleep(3000); show("menu back");
        Object slot = GameHarness.read("CodeUtil", "context.deck");
        System.out.println("slot " + GameHarness.get(slot, "dirty") + " " + GameHarness.get(slot, "enabled"));
        Object frame = GameHarness.read("CodeUtil", "context.frame");
        java.lang.reflect.Method m = frame.getClass().getMethod("pickAt", short.class, short.class);
        Object b = ((Object[]) GameHarness.get(GameHarness.top(), "level.items"))[2]; System.out.println("btn enabled " + GameHarness.get(b, "enabled") + " vis " + GameHarness.get(b, "visible") + " content vis " + GameHarness.get(GameHarness.top(), "level.content.visible") + " en " + GameHarness.get(GameHarness.top(), "level.content.enabled"));
        Object p = m.invoke(frame, (short) 180, (short) 250); System.out.println("pick " + p + " kind " + GameHarness.get(p, "kind") + " id " + GameHarness.get(p, "id") + " parent " + GameHarness.get(p, "parent") + " pp " + GameHarness.get(p, "parent.parent"));
        GameHarness.touch(180, 250); Thread.sleep(2000); show("touch");
    }
}
