import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Rules the start-up and menu jobs rest on: the pack's ints read from a stream, and a path setting
 * or moving a position (the menu's slide-in).
 */
public class MenuRulesTest {

    @Test
    public void anIntFromThePackStreamIsBigEndian() {
        ResourceReader reader = new ResourceReader();
        reader.format = 3;
        reader.buffer = new byte[4];
        reader.blockSize = 100;
        reader.stream = new ByteArrayInputStream(new byte[] {0, 0, 1, 2});
        assertEquals(258, CodeUtil.readInt2(reader));
    }

    @Test
    public void aForwardPathSetsThePositionAndABackwardOneMovesIt() {
        Sprite sprite = new Sprite(1);
        CodeUtil.setPosition((short) 30, (short) 50, sprite);
        PathSmoother path = new PathSmoother();
        path.out[0] = 5;
        path.out[1] = 7;
        sprite.onEvent(1, false, path);
        sprite.onEvent(1, true, path);
        assertEquals(5, sprite.posX);
        assertEquals(7, sprite.posY);
        path.state = 1;
        sprite.onEvent(1, false, path);
        sprite.onEvent(1, true, path);
        assertEquals(10, sprite.posX);
        assertEquals(14, sprite.posY);
    }
}
