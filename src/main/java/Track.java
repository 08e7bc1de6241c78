/**
 * A track of an Animator. It runs as a task of the ticker until it is stopped.
 */
public final class Track extends InputHandler {
    public Animator owner;
}
