public final class ListScreen extends LevelScene2 {

    public ActorGroup list;

    private short count;

    private int totalHeight;

    private ActorGroup titleSprite;

    /**
     * The five entries are added only while state.listeners is empty, so later calls with
     * listeners present add nothing.
     */
    public final void onExit() {
        super.onExit();
        titleSprite = (ActorGroup) CodeUtil.getResource(3, resources.frame);
        GameState state = ((GameScreen) CodeUtil.context.frame).cursorD;
        if (state.listeners.size() != 0) {
            return;
        }
        CodeUtil.addEntry(new CacheEntry(1, CodeUtil.getString(688149, 4), CodeUtil.getString(688149, 5), 277), state);
        CodeUtil.addEntry(new CacheEntry(2, CodeUtil.getString(688149, 6), CodeUtil.getString(688149, 7), 270), state);
        CodeUtil.addEntry(new CacheEntry(3, CodeUtil.getString(688149, 8), CodeUtil.getString(688149, 9), 288), state);
        CodeUtil.addEntry(new CacheEntry(4, CodeUtil.getString(688149, 10), CodeUtil.getString(688149, 11), 292), state);
        CodeUtil.addEntry(new CacheEntry(5, CodeUtil.getString(688149, 12), CodeUtil.getString(688149, 13), 296), state);
    }

    public final void paintAll() {
        super.paintAll();
        CodeUtil.offset(-1, -27, this.header);
        // Item 18 is dropped from the list when the profile is not unlocked, and item -31 when the
        // zoom level is 0.
        if (!CodeUtil.getProfile(CodeUtil.getSettings()).unlocked) {
            int found = CodeUtil.indexOf(this.cursor, 18);
            CodeUtil.removeAt(this.cursor, found);
        }
        int zoomed = ((GameScreen) CodeUtil.context.frame).zoom.level != 0 ? 1 : 0;
        int position;
        if (zoomed == 0 && (position = CodeUtil.indexOf(this.cursor, -31)) >= 0) {
            CodeUtil.removeAt(this.cursor, position);
        }
        CodeUtil.bindList(this.cursor, this.menu);
        CodeUtil.playSound(1, ((GameScreen) CodeUtil.context.frame).soundBank);
        this.list = new ActorGroup();
        count = 0;
        this.totalHeight = 0;
        for (int n = 0; n < this.cursor.childCount; n++) {
            Drawable child = CodeUtil.childAt(n, this.cursor);
            short top = CodeUtil.screenY(child);
            short listTop = CodeUtil.screenY((Drawable) this.cursor);
            short bottom = (short) (CodeUtil.screenY(child) + child.height);
            short listBottom = (short) (CodeUtil.screenY((Drawable) this.cursor) + this.cursor.height);
            // only entries fully inside the list slide in
            if (top >= listTop && bottom <= listBottom) {
                // Each track starts off-screen at -width, overshoots to posX + 18 at count * 167 -
                // 50, and settles at posX at count * 167. Entries therefore arrive one after
                // another; the third settles at 501.
                count++;
                int[] point = new int[2];
                short[] track = CodeUtil.newTrack((short) 4);
                track[5] = 1;
                point[0] = -child.width;
                point[1] = child.posY;
                CodeUtil.setKey(0, 0, point, track);
                CodeUtil.setKey(1, 0, point, track);
                point[0] = child.posX + 18;
                CodeUtil.setKey(2, count * 167 - 50, point, track);
                point[0] = child.posX;
                CodeUtil.setKey(3, count * 167, point, track);
                PathSmoother path = new PathSmoother();
                CodeUtil.bindTarget(child, path.slot, path);
                path.keyframes = track;
                CodeUtil.start(1, path);
                this.list.add(path);
            }
        }
        // totalHeight holds the time the last track ends, not a height. isReady3 and isDone
        // compare elapsed against it.
        this.totalHeight = count * 167;

        // The panel stays hidden until isReady3 sees the slide-in finish.
        CodeUtil.addChild(this.container, (Drawable) this.panel);
        CodeUtil.setVisible(false, this.panel);
        CodeUtil.attachList(this.cursor, this.panel);
    }

    /**
     * Rewinds both animations and marks them unfinished so they play again from the start.
     */
    public final void leave() {
        CodeUtil.rewind(this.titleSprite);
        this.titleSprite.finished = false;
        CodeUtil.rewind(this.list);
        this.list.finished = false;
        this.list.advance(0, 0);
    }

    /**
     * Plays the title backwards by negating its speed. It builds slide-out tracks that start at
     * posX, overshoot to posX + 18, and leave to -width.
     */
    public final void rebuild() {
        CodeUtil.register((InputHandler) this);
        CodeUtil.rewind(this.titleSprite);
        this.titleSprite.speed = -this.titleSprite.speed;
        this.titleSprite.finished = false;
        CodeUtil.unregister(this);
        this.list = new ActorGroup();
        count = 0;
        this.totalHeight = 0;
        for (int n = 0; n < this.cursor.childCount; n++) {
            Drawable child = CodeUtil.childAt(n, this.cursor);
            short top = CodeUtil.screenY(child);
            short listTop = CodeUtil.screenY((Drawable) this.cursor);
            short bottom = (short) (CodeUtil.screenY(child) + child.height);
            short listBottom = (short) (CodeUtil.screenY((Drawable) this.cursor) + this.cursor.height);
            // every entry that is at least partly visible slides out
            if (top >= listTop && bottom <= listBottom || bottom >= listTop && bottom <= listBottom || top >= listTop && top <= listBottom) {
                count++;
                int[] point = new int[2];
                short[] track = CodeUtil.newTrack((short) 4);
                track[5] = 1;
                point[0] = child.posX;
                point[1] = child.posY;
                CodeUtil.setKey(0, 0, point, track);
                CodeUtil.setKey(1, 0, point, track);
                point[0] = child.posX + 18;
                CodeUtil.setKey(2, count * 167 - 50, point, track);
                point[0] = -child.width;
                CodeUtil.setKey(3, count * 167, point, track);
                PathSmoother path = new PathSmoother();
                CodeUtil.bindTarget(child, path.slot, path);
                path.keyframes = track;
                CodeUtil.start(1, path);
                this.list.add(path);
            }
        }
        this.totalHeight = count * 167;
        this.list.finished = false;
        CodeUtil.rewind(this.list);
    }

    public final boolean isReady3() {
        if (list.elapsed >= totalHeight) {
            CodeUtil.detach((InputHandler) titleSprite);
            CodeUtil.detach((InputHandler) list);
            CodeUtil.setVisible(true, this.panel);
            return true;
        }
        return false;
    }

    /**
     * Done only when the list has reached its end time and the reversed title is back to elapsed 0
     * or less.
     */
    public final boolean isDone() {
        if (list.elapsed < totalHeight || titleSprite.elapsed > 0) {
            return false;
        }
        CodeUtil.detach((InputHandler) titleSprite);
        CodeUtil.detach((InputHandler) list);
        return true;
    }

    /**
     * Children are disposed before the cursor is cleared, and childCount is zeroed before the base
     * release.
     */
    public final void release() {
        CodeUtil.detach((InputHandler) this);
        if (titleSprite != null && CodeUtil.isAttached((InputHandler) this.titleSprite)) {
            CodeUtil.detach((InputHandler) titleSprite);
        }
        this.titleSprite = null;
        CodeUtil.unregister(this);
        if (this.cursor != null) {
            for (int n = 0; n < this.cursor.childCount; n++) {
                CodeUtil.dispose(CodeUtil.childAt(n, this.cursor));
            }
            CodeUtil.clear(this.cursor);
            this.cursor.childCount = 0;
        }
        super.release();
    }

    /**
     * Key 0 is answered from the first configured key.
     */
    public final boolean handleKey2(int i) {
        if (i == 0) {
            return CodeUtil.isPressed(1, CodeUtil.getSettings().keys[0]);
        }
        return super.handleKey2(i);
    }
}
