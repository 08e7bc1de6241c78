/**
 * Runs a two-state tick handler. In state 1 it waits until the story stage's state is 2 and the
 * owner item is valid. It then resets the play screen's progress, sets its count, objective, mode
 * and a timer limit of timeLimit times 1000, and binds itself. Finally it attaches the screen to
 * the stage's main panel and posts process state 5. In state 2 it forwards ticks to the play
 * screen while the stage state is 2.
 */
public final class ButtonLink extends InputHandler {
    public int state;
    public PlayScreen playScreen;
    public ClassRef ownerRef;
    public int roundCount;
    public int timeLimit;
    public int goal;
    public int reward;
    public TextEntry[] entries = null;
    public int entryCount;
    public Tile[] tiles = null;
    public int tileCount;
    public boolean active = true;

    public ButtonLink() {
        this.state = 0;
    }

    public final void onTick(int time, int delta) {
        TutorialStage stage = CodeUtil.getStoryState().stage;
        if (this.state == 1) {
            if (stage.state == 2 && CodeUtil.isValidItem(this.ownerRef)) {
                this.playScreen.progress = 0;
                this.playScreen.count = this.roundCount;
                this.playScreen.objective = this.goal;
                this.playScreen.timer.limit = this.timeLimit * 1000;
                this.playScreen.tutorialMode = ((GameScreen)CodeUtil.context.frame).resources.mode;
                CodeUtil.bindHandler(this);
                CodeUtil.attach(stage.mainPanel, this.playScreen);
                CodeUtil.processState((byte)5, -1, CodeUtil.getStoryState());
            }
        } else if (this.state == 2) {
            if (stage.state == 2 && this.playScreen != null) {
                this.playScreen.onTick(time, delta);
            }
        }

    }
}
