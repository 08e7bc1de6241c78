import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The story script's rules (CodeUtil.advance, setLevelClamp): a value an element hands back is kept
 * in a variable and branched on, and a waiting step wakes only for what it waits for.
 */
public class StoryRulesTest {

    private ObjectState state;
    private SpriteData node;

    @Before
    public void script() {
        CodeUtil.context = new GameContext();
        CodeUtil.setupDisplay(CodeUtil.createView(360, 640, 24));
        GameScreen screen = new GameScreen();
        CodeUtil.context.frame = screen;
        state = screen.storyState;
        CodeUtil.initState(state);
        node = state.first;
    }

    /** Loads instructions as the loader does: an opcode each, and its short operand (0 without one). */
    private void load(int... pairs) {
        node.codeLength = (short) (pairs.length / 2);
        node.opcodes = new byte[node.codeLength];
        node.operands = new short[node.codeLength];
        for (int i = 0; i < node.codeLength; i++) {
            node.opcodes[i] = (byte) pairs[2 * i];
            node.operands[i] = (short) pairs[2 * i + 1];
        }
        node.pc = 0;
        node.top = 0;
    }

    private short variable(int group, int number) {
        return CodeUtil.getCode((short) group, (short) number, state.store);
    }

    @Test
    public void aChoiceIsKeptInAVariableAndBranchedOn() {
        // PUSH 1, PUSH 5, ASK 3 (a choice list), SET: (1,5) = the choice; if it is 2, (1,6) = 22.
        load(1, 1, 1, 5, 25, 3, 4, 0, 1, 1, 1, 5, 3, 0, 1, 2, 10, 0, 41, 14, 1, 1, 1, 6, 1, 22, 4, 0, 0, 0);
        assertTrue(CodeUtil.advance(node));
        assertEquals("waits for a value", 3, node.pending);
        assertEquals(3, state.builder.kind);
        assertEquals(25, node.style);
        assertEquals(-1, node.slot);
        node.kind = 3;
        CodeUtil.setLevelClamp((short) 2, node);
        assertEquals(0, node.kind);
        assertTrue(CodeUtil.advance(node));
        assertEquals(2, variable(1, 5));
        assertEquals(22, variable(1, 6));
        assertEquals("no next script: the chapter's end", 4, node.pending);

        load(1, 1, 1, 5, 25, 3, 4, 0, 1, 1, 1, 5, 3, 0, 1, 2, 10, 0, 41, 14, 1, 1, 1, 7, 1, 22, 4, 0, 0, 0);
        CodeUtil.advance(node);
        node.kind = 3;
        CodeUtil.setLevelClamp((short) 1, node);
        CodeUtil.advance(node);
        assertEquals(1, variable(1, 5));
        assertEquals("the other branch", -1, variable(1, 7));
    }

    @Test
    public void aWaitingStepWakesOnlyForWhatItWaitsFor() {
        node.kind = 3;
        CodeUtil.setLevelClamp((short) -1, node);
        assertEquals("a close does not end a wait for a value", 3, node.kind);
        CodeUtil.setLevelClamp((short) 0, node);
        assertEquals(0, node.kind);
        assertEquals("the value is on the stack", 0, node.stack[node.top - 1]);
        node.kind = 6;
        int top = node.top;
        CodeUtil.setLevelClamp((short) -1, node);
        assertEquals(0, node.kind);
        assertEquals("a close pushes nothing", top, node.top);
    }
}
