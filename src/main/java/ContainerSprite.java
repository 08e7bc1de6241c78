/**
 * Groups child drawables under one origin with a scroll offset (offsetX, offsetY) and an optional
 * clip. paint shifts the camera by the container's position minus its scroll and draws the
 * children, inside the clip intersection when clipToParent is set. It then undoes the shift.
 * pickAt applies the same transform so hit tests reach the children from last to first. onBind
 * reads bounds, scroll, clip flag, group id and a counted list of children from a frame, in that
 * order, and attaches each child as it is read.
 */
public class ContainerSprite extends Drawable {

    public Drawable firstChild;
    public boolean clipToParent;
    public byte groupId;
    public short offsetX;
    public short offsetY;
    public Drawable lastChild;

    public ContainerSprite() {
        // Both constructors start groupId at -1, and onBind overwrites it with the byte it reads.
        groupId = -1;
    }

    public ContainerSprite(ContainerSprite parent) {
        groupId = -1;
        CodeUtil.attach(parent, this);
    }

    public void paint(Camera cam) {
        // dx and dy are position minus scroll, cast to short. For example, posX 100 with offsetX
        // 30 moves the camera origin by 70.
        short dx = (short) ((posX - offsetX));
        short dy = (short) ((posY - offsetY));
        cam.offsetX += dx;
        cam.offsetY += dy;
        if (clipToParent) {
            // Intersect the current clip with this container's visible area
            short savedX = (short) (cam.clipX - cam.offsetX);
            // The clip is converted into local coordinates.
            short savedY = (short) (cam.clipY - cam.offsetY);
            short savedW = cam.clipWidth;
            short savedH = cam.clipHeight;
            short newX = offsetX;
            short newY = offsetY;
            short newW = width;
            // The edges are summed in int, then the larger left and top and the smaller right and
            // bottom are kept. For example, clip 0..100 and container 20..150 give 20..100, a
            // width of 80.
            int right = savedX + savedW;
            int newRight = newX + newW;
            int bottom = savedY + savedH;
            int newBottom = newY + height;
            if (savedX > newX) {
                newX = savedX;
            }
            if (savedY > newY) {
                newY = savedY;
            }
            if (right < newRight) {
                newRight = right;
            }
            if (bottom < newBottom) {
                newBottom = bottom;
            }
            short interW = (short) ((newRight - newX));
            short interH = (short) ((newBottom - newY));
            // An empty or negative intersection skips the children entirely and leaves the clip
            // untouched.
            if (interW > 0 && interH > 0) {
                CodeUtil.setClip(newX, newY, interW, interH, cam);
                CodeUtil.drawChildren(cam, this);
                // The clip is restored from the saved local values before the camera shift is
                // undone below.
                CodeUtil.setClip(savedX, savedY, savedW, savedH, cam);
            }
        } else {
            CodeUtil.drawChildren(cam, this);
        }
        // Both branches reach this point, so the camera always leaves paint with the offset it
        // came in with.
        cam.offsetX += (short) -dx;
        cam.offsetY += (short) -dy;
    }

    public final void onSelect(boolean on) {
        // Walks the children from firstChild through their owner links, then posts event -122 with
        // 1 or 0.
        Drawable item = firstChild;
        while (item != null) {
            item.onSelect(on);
            item = item.owner;
        }
        super.onSelect(on);
        CodeUtil.notifyChain(this, -122, on ? 1 : 0, this);
    }

    public final void onEvent(int eventCode, boolean isEnter, PathSmoother smoother) {
        if (isEnter) {
            switch (eventCode) {
                case 14:
                    // On enter, event 14 takes x, y, width and height from the smoother and sets
                    // them as this container's bounds. It then calls moveBy with the distance from
                    // the position saved before setBounds.
                    short[] coords = CodeUtil.boundsOf(smoother);
                    short hitX = coords[0];
                    short hitY = coords[1];
                    short hitW = coords[2];
                    short hitH = coords[3];
                    short originX = posX;
                    short originY = posY;
                    CodeUtil.setBounds(hitX, hitY, hitW, hitH, this);
                    short relX = (short) ((hitX - originX));
                    short relY = (short) ((hitY - originY));
                    CodeUtil.moveBy(relX, relY, this);
                    return;
                default:
                    super.onEvent(eventCode, isEnter, smoother);
                    return;
            }
        } else {
            switch (eventCode) {
                case 14:
                    // On exit, event 14 writes the current position and size back into the
                    // smoother.
                    CodeUtil.setFourWords(posX, posY, width, height, smoother);
                    return;
                default:
                    super.onEvent(eventCode, isEnter, smoother);
                    return;
            }
        }
    }

    public Drawable pickAt(short x, short y) {
        if (visible && CodeUtil.containsPoint(x, y, this)) {
            // Converts to local coordinates, including the scroll offset. Children are tried from
            // the last painted back, the first hit wins, and the container's own test is only a
            // fallback.
            int lx = (short) ((x - posX + offsetX));
            int ly = (short) ((y - posY + offsetY));
            Drawable child = lastChild;
            while (child != null) {
                Drawable target = child.pickAt((short) lx, (short) ly);
                if (target != null) {
                    return target;
                }
                child = CodeUtil.findPrevious(child, this);
            }
            return super.pickAt(x, y);
        }
        return null;
    }

    public void onBind(SpriteFrame frame) {
        // The reads share one frame and run in a fixed order: bounds, two packed shorts for the
        // scroll, a clip byte, a group byte, then a child count.
        CodeUtil.readBounds(frame, this);
        offsetX = CodeUtil.readPackedShort(frame);
        offsetY = CodeUtil.readPackedShort(frame);
        // Any nonzero byte turns clipping on.
        clipToParent = CodeUtil.readByte(frame.anchor) == 0 ? false : true;
        groupId = CodeUtil.readByte(frame.anchor);
        short count = CodeUtil.readPackedShort(frame);
        int i = 0;
        while (i < count) {
            // Each child is produced by readValue with tag 67 and attached in read order, so the
            // last one read becomes the first tried by pickAt.
            CodeUtil.attach(this, (Drawable) CodeUtil.readValue((byte) 67, true, frame));
            i = i + 1;
        }
    }
}
