/**
 * Base for anything placed on a screen: it holds position, size, visibility and an enabled flag,
 * and maps numbered events to reads or writes of them. onEvent either copies state into the
 * event's output slots 4 and 5 or takes new values from slots 0 and up, adding slots 4 and up when
 * the event's state is nonzero. Codes it does not handle go to the superclass. onSelect resets the
 * frame's focus when this drawable loses selection while holding it.
 */
public abstract class Drawable extends InputHandler {

    public Drawable owner;

    public short posX;

    public short posY;

    public short width;

    public short height;

    public boolean visible = true;

    public boolean enabled = true;

    public ContainerSprite parent;

    public boolean accepts(Drawable other, int event, int data) {
        return false;
    }

    public boolean handleDrop(Drawable other, int event, int data) {
        return false;
    }

    /**
     * Only deselection does anything: if the current frame's focus is this drawable, the focus is
     * reset so it does not stay on something no longer selected.
     */
    public void onSelect(boolean selected) {
        if (!selected) {
            Screen screen = CodeUtil.context.frame;
            if (screen.focus == this) {
                CodeUtil.resetFocus(screen);
            }
        }
    }

    public abstract void paint(Camera camera);

    public Drawable pickAt(short x, short y) {
        if (!this.enabled && this.visible && CodeUtil.containsPoint(x, y, this)) {
            return this;
        }
        return null;
    }

    /**
     * With write false, events read state into output 4 and 5: 1 gives the position, 2 and 3 the size,
     * 4 the rectangle, and 5 visibility as 0 or 1. With write true, they write it.
     */
    public void onEvent(int eventCode, boolean write, PathSmoother event) {
        if (!write) {
            switch (eventCode) {
                case 1: {
                    event.out[4] = posX;
                    event.out[5] = posY;
                    return;
                }
                case 3:
                case 2: {
                    event.out[4] = width;
                    event.out[5] = height;
                    return;
                }
                case 4: {
                    CodeUtil.setFourWords(posX, posY, width, height, event);
                    return;
                }
                case 5: {
                    int[] output = event.out;
                    output[4] = this.visible ? 1 : 0;
                    return;
                }
                default:
                    break;
            }
            super.onEvent(eventCode, write, event);
            return;
        }
        // For position and size writes, each coordinate is the base slot, or the base plus the
        // matching slot 4 or 5 when state is nonzero; e.g. out[0]=10 and out[4]=5 with state 1
        // give first=15.
        short first = 0;
        short second = 0;
        if (eventCode == 1 || eventCode == 2 || eventCode == 3) {
            int[] values = event.out;
            if (event.state != 0) {
                first = (short) (values[0] + values[4]);
            } else {
                first = (short) values[0];
            }
            if (event.state != 0) {
                second = (short) (values[1] + values[5]);
            } else {
                second = (short) values[1];
            }
        }
        switch (eventCode) {
            case 1: {
                CodeUtil.setPosition(first, second, this);
                return;
            }
            case 2: {
                CodeUtil.setSize(first, second, this);
                return;
            }
            case 3: {
                // resize around the current centre
                CodeUtil.setBounds((short) (posX + (width >> 1) - (first >> 1)), (short) (posY + (height >> 1) - (second >> 1)), first, second, this);
                return;
            }
            case 4: {
                // Case 4 takes the whole rectangle from the event as x, y, width and height.
                short[] rect = CodeUtil.boundsOf(event);
                CodeUtil.setBounds(rect[0], rect[1], rect[2], rect[3], this);
                return;
            }
            case 5: {
                int[] values = event.out;
                int value;
                if (event.state != 0) {
                    value = values[0] + values[4];
                } else {
                    value = values[0];
                }
                // Only the lowest bit counts: an odd value passes true and an even one false.
                CodeUtil.setActive((value & 1) != 0, this);
                return;
            }
            default:
                break;
        }
        // Codes outside 1 to 5 go to the superclass, as in the read path.
        super.onEvent(eventCode, write, event);
    }

    public void onExit() {
    }

    public void onEnter() {
    }

    public Drawable asDrawable() {
        return this;
    }
}
