public abstract class TimedScene extends Element {

    private int sceneId;
    public ClassRef entryRef;

    public TimedScene(int sceneId) {
        this.sceneId = sceneId;
    }

    public void activate() {
        super.activate();
        int id = sceneId;
        short tag = 19;
        // Starts loading the node with tag 19. isReady2 reports when it has loaded.
        entryRef = CodeUtil.loadNode(id, tag, 0, CodeUtil.getLibrary());
    }

    public boolean isReady2() {
        ClassRef ref = entryRef;
        return CodeUtil.isLoaded(ref);
    }

    public void markDone() {
        CodeUtil.attach((ContainerSprite) null, this);
        // The handle is released once and then nulled, so repeated calls skip the release.
        if (entryRef != null) {
            ClassRef ref = entryRef;
            CodeUtil.releaseHandle(ref);
            entryRef = null;
        }
        super.markDone();
    }
}
