public abstract class TimedScene extends Element {

    private int sceneId;
    public ClassRef timerHandle;

    public TimedScene(int sceneId) {
        this.sceneId = sceneId;
    }

    public void activate() {
        super.activate();
        int id = sceneId;
        short tag = 19;
        // Starts loading the node with tag 19. isReady2 reports when it has loaded.
        timerHandle = Engine.loadNode(id, tag, 0, Toolkit.getPageContext());
    }

    public boolean isReady2() {
        ClassRef ref = timerHandle;
        return Engine.isLoaded(ref);
    }

    public void markDone() {
        Toolkit.attach((ContainerSprite) null, (Drawable) this);
        // The handle is released once and then nulled, so repeated calls skip the release.
        if (timerHandle != null) {
            ClassRef ref = timerHandle;
            Engine.releaseRef(ref);
            timerHandle = null;
        }
        super.markDone();
    }
}
