/**
 * Menu list screen that fills a chapter list once, drops buttons that should not show, and slides
 * the visible buttons in and out. build makes one keyframe track per fully visible button and
 * start plays them with the title animation. onExit builds tracks in the other direction, and
 * isComplete and isDone poll the group's elapsed time against slideEndTime to end each phase.
 * release detaches the buttons and empties the list before the base class releases.
 */
public final class ListScreen extends LevelScene2 {

    /**
     * One PathSmoother per sliding button; both build and onExit replace the group, so it holds
     * only the tracks of the latest pass.
     */
    public ActorGroup slideTracks;

    /**
     * Number of buttons given a track in the latest pass; each one's track ends 167 later than the
     * one before.
     */
    private short count;

    private int slideEndTime;

    private ActorGroup titleAnimation;

    public final void prepare() {
        super.prepare();
        // The title animation is resource 3 of the table; start plays it as it is, and onExit
        // negates its scale before playing it again.
        titleAnimation = (ActorGroup) CodeUtil.getResource(3, resources.table);
        GameState state = ((GameScreen) CodeUtil.context.frame).chapters;
        // Returns early when the state's listener list is not empty, so the five entries below are
        // added only while it is empty.
        if (state.listeners.size() != 0) {
            return;
        }
        // Each entry takes an index 1 to 5, two strings loaded with the same first argument and
        // second arguments 4 through 13 in pairs, and a number.
        CodeUtil.addEntry(new CacheEntry(1, CodeUtil.loadString(688149, 4), CodeUtil.loadString(688149, 5), 277), state);
        CodeUtil.addEntry(new CacheEntry(2, CodeUtil.loadString(688149, 6), CodeUtil.loadString(688149, 7), 270), state);
        CodeUtil.addEntry(new CacheEntry(3, CodeUtil.loadString(688149, 8), CodeUtil.loadString(688149, 9), 288), state);
        CodeUtil.addEntry(new CacheEntry(4, CodeUtil.loadString(688149, 10), CodeUtil.loadString(688149, 11), 292), state);
        CodeUtil.addEntry(new CacheEntry(5, CodeUtil.loadString(688149, 12), CodeUtil.loadString(688149, 13), 296), state);
    }

    public final void build() {
        super.build();
        CodeUtil.setValue(-1, -27, this.rightKey);
        // Item 18 is dropped from the list when the progress is not unlocked, and item -31 when the
        // MG_Impl mode is 0.
        if (!((GameScreen) CodeUtil.context.frame).resources.tileTutorialSeen) {
            int found = CodeUtil.indexOf(this.buttonList, 18);
            CodeUtil.removeAt(found, this.buttonList);
        }
        // zoomed is 1 when the HUD mode is nonzero; only at 0 is -31 looked up, and it is removed
        // only when found at index 0 or above.
        int zoomed = ((GameScreen) CodeUtil.context.frame).hud.mode != 0 ? 1 : 0;
        int position;
        if (zoomed == 0 && (position = CodeUtil.indexOf(this.buttonList, -31)) >= 0) {
            CodeUtil.removeAt(position, this.buttonList);
        }
        // Layout runs after the removals, so the positions read below reflect the final list.
        CodeUtil.layoutPanel(this.buttonList, this.savedIndex);
        CodeUtil.playSoundEvent(1, ((GameScreen) CodeUtil.context.frame).soundSession);
        this.slideTracks = new ActorGroup();
        count = 0;
        this.slideEndTime = 0;
        // Each child's top and bottom are compared with the list's own absolute top and bottom.
        for (int n = 0; n < this.buttonList.count; n++) {
            Drawable child = CodeUtil.panelAt(n, this.buttonList);
            short top = CodeUtil.absoluteY(child);
            short listTop = CodeUtil.absoluteY(this.buttonList);
            short bottom = (short) (CodeUtil.absoluteY(child) + child.height);
            short listBottom = (short) (CodeUtil.absoluteY(this.buttonList) + this.buttonList.height);
            // only entries fully inside the list slide in
            if (top >= listTop && bottom <= listBottom) {
                count++;
                int[] point = new int[2];
                short[] track = CodeUtil.createBuffer((short) 4);
                track[5] = 1;
                // Keyframes 0 and 1 both hold the button off the left edge, at x = -width and its
                // own y.
                point[0] = -child.width;
                point[1] = child.posY;
                CodeUtil.setKeyframe(0, 0, point, track);
                CodeUtil.setKeyframe(1, 0, point, track);
                // The button overshoots 18 to the right 50 before its end time and settles on its
                // x at count*167; e.g. the second button overshoots at 284 and lands at 334.
                point[0] = child.posX + 18;
                CodeUtil.setKeyframe(2, count * 167 - 50, point, track);
                point[0] = child.posX;
                CodeUtil.setKeyframe(3, count * 167, point, track);
                PathSmoother path = new PathSmoother();
                // The path is bound to the child, so playing the group moves that button.
                CodeUtil.setOwnerState(child, path.mode, path);
                path.table = track;
                CodeUtil.setDirection(1, path);
                this.slideTracks.addChild(path);
            }
        }
        // slideEndTime holds the time the last track ends. isComplete and isDone
        // compare elapsed against it.
        this.slideEndTime = count * 167;

        // The panel stays hidden until isComplete sees the slide-in finish.
        CodeUtil.attach(this.container, this.overlay);
        CodeUtil.setActive(false, this.overlay);
        CodeUtil.setupLink(this.buttonList, this.overlay);
    }

    public final void start() {
        // Both groups are rewound and unpaused; slideTracks is also ticked once at 0 before the
        // first frame.
        CodeUtil.rewind(this.titleAnimation);
        this.titleAnimation.paused = false;
        CodeUtil.rewind(this.slideTracks);
        this.slideTracks.paused = false;
        this.slideTracks.onTick(0, 0);
    }

    public final void onExit() {
        CodeUtil.notifyChange(this);
        CodeUtil.rewind(this.titleAnimation);
        this.titleAnimation.scale = -this.titleAnimation.scale;
        this.titleAnimation.paused = false;
        CodeUtil.detach(this);
        this.slideTracks = new ActorGroup();
        count = 0;
        this.slideEndTime = 0;
        for (int n = 0; n < this.buttonList.count; n++) {
            Drawable child = CodeUtil.panelAt(n, this.buttonList);
            short top = CodeUtil.absoluteY(child);
            short listTop = CodeUtil.absoluteY(this.buttonList);
            short bottom = (short) (CodeUtil.absoluteY(child) + child.height);
            short listBottom = (short) (CodeUtil.absoluteY(this.buttonList) + this.buttonList.height);
            // every entry that is at least partly visible slides out
            if (top >= listTop && bottom <= listBottom || bottom >= listTop && bottom <= listBottom || top >= listTop && top <= listBottom) {
                count++;
                int[] point = new int[2];
                short[] track = CodeUtil.createBuffer((short) 4);
                track[5] = 1;
                // The exit track holds the current x, moves 18 right 50 before its end, then
                // leaves to x = -width, so buttons leave in list order 167 apart.
                point[0] = child.posX;
                point[1] = child.posY;
                CodeUtil.setKeyframe(0, 0, point, track);
                CodeUtil.setKeyframe(1, 0, point, track);
                point[0] = child.posX + 18;
                CodeUtil.setKeyframe(2, count * 167 - 50, point, track);
                point[0] = -child.width;
                CodeUtil.setKeyframe(3, count * 167, point, track);
                PathSmoother path = new PathSmoother();
                CodeUtil.setOwnerState(child, path.mode, path);
                path.table = track;
                CodeUtil.setDirection(1, path);
                this.slideTracks.addChild(path);
            }
        }
        this.slideEndTime = count * 167;
        // This group is rewound and unpaused but not ticked here.
        this.slideTracks.paused = false;
        CodeUtil.rewind(this.slideTracks);
    }

    public final boolean isComplete() {
        // With no tracks, slideEndTime is 0 and the first poll already succeeds; once it does,
        // both animations are detached and the overlay is made active.
        if (slideTracks.elapsed >= slideEndTime) {
            CodeUtil.detach(titleAnimation);
            CodeUtil.detach(slideTracks);
            CodeUtil.setActive(true, this.overlay);
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        // Unlike isComplete, this also waits until the title animation's elapsed is 0 or less, and
        // it leaves the overlay as it is.
        if (slideTracks.elapsed < slideEndTime || titleAnimation.elapsed > 0) {
            return false;
        }
        CodeUtil.detach(titleAnimation);
        CodeUtil.detach(slideTracks);
        return true;
    }

    /**
     * Buttons are detached before the list is cleared, and its count is zeroed before the base
     * release.
     */
    public final void release() {
        CodeUtil.detach(this);
        // The title animation is detached only when the frame's ticker still contains it.
        if (titleAnimation != null && CodeUtil.contains(this.titleAnimation, CodeUtil.context.frame.ticker)) {
            CodeUtil.detach(titleAnimation);
        }
        this.titleAnimation = null;
        CodeUtil.detach(this);
        if (this.buttonList != null) {
            for (int n = 0; n < this.buttonList.count; n++) {
                CodeUtil.attach((ContainerSprite) null, CodeUtil.panelAt(n, this.buttonList));
            }
            CodeUtil.removeAllChildren(this.buttonList);
            this.buttonList.count = 0;
        }
        super.release();
    }

    /**
     * Asked with 0 before the stage is entered: the save is written to the record store.
     */
    public final boolean onCommand(int command) {
        if (command == 0) {
            // For command 0, syncRecordStore's result on the save store's first bundle is returned
            // as the command's result.
            return CodeUtil.syncRecordStore(1, CodeUtil.getSaveStore().bundles[0]);
        }
        return super.onCommand(command);
    }
}
