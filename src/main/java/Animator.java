/**
 * The two tracks an animation plays. CodeUtil.releaseRefs stops both and lets them go.
 */
public final class Animator {
    public Track primary;
    public Track secondary;
}
