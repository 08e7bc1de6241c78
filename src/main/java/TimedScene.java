/**
 * Base for scenes that load a resource node when activated and release it when done. activate
 * stores the handle in entryRef, isLoaded polls it, and markDone detaches the scene and releases
 * the handle before calling super.
 */
public abstract class TimedScene extends Element {

    private int sceneId;
    public ClassRef entryRef;

    public TimedScene(int sceneId) {
        this.sceneId = sceneId;
    }

    public void activate() {
        super.activate();
        // Starts loading the node with tag 19. isLoaded reports when it has loaded.
        entryRef = CodeUtil.loadNode(sceneId, (short) 19, 0, CodeUtil.getLibrary());
    }

    /**
     * This stays false until the node started in activate has loaded.
     */
    public boolean isLoaded() {
        return CodeUtil.isLoaded(entryRef);
    }

    public void markDone() {
        CodeUtil.attach((ContainerSprite) null, this);
        if (entryRef != null) {
            CodeUtil.releaseHandle(entryRef);
            entryRef = null;
        }
        super.markDone();
    }
}
