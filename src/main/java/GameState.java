/*
 * Holds game state, and the constructor's mode picks which fields are filled. Mode 1 builds a
 * SpriteSpec from "gamelib" joined with a ByteString and makes 35 sprite refs. Mode 3 sets
 * currentSlot to 4, and mode 4 makes 8 sprite refs and 4 tile refs. Mode 7 and the no-argument
 * constructor call initVector. Modes 2, 5 and 6 set nothing, and any other mode gets the slot
 * setup below.
 */
import java.util.Vector;

public final class GameState {
    public int[] slots;
    public int currentSlot;
    public boolean dirty;

    public SpriteSpec world;
    public ClassRef[] sprites;
    public ClassRef cursor;
    public ClassRef[] tiles;
    public ClassRef background;
    public ClassRef overlay;
    public Vector listeners;

    public GameState() {
        CodeUtil.initVector(2, this);
    }

    public GameState(int mode) { switch (mode) { case 1:
    {
        sprites = null;
        ByteString bytes = new ByteString('\0');
        world = new SpriteSpec(CodeUtil.appendToCopy(CodeUtil.toByteString("gamelib"), bytes));
        sprites = new ClassRef[35];
        break;
    } case 2:
    {
        break;
    }
        case 3:
        {
            currentSlot = 4;
            break;
        }
        case 4:
        {
            sprites = null;
            tiles = null;
            sprites = new ClassRef[8];
            tiles = new ClassRef[4];
            break;
        }
        case 5:
        {
            break;
        }
        case 6:
        {
            break;
        }
        case 7:
        {
            CodeUtil.initVector(0, this);
            break;
        }
        default:
        {
            currentSlot = -1;
            slots = null;
            // slots exists and currentSlot is -1 before the five pushInt calls, which all receive
            // this object, run in the order 9, 8, 7, 4, 2.
            slots = new int[10];
            CodeUtil.pushInt(9, this);
            CodeUtil.pushInt(8, this);
            CodeUtil.pushInt(7, this);
            CodeUtil.pushInt(4, this);
            CodeUtil.pushInt(2, this);
        }
    } }


    public boolean vibrationEnabled;

    public int lockCount;
}
