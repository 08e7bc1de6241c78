/**
 * A node that holds an int value. CodeUtil.setLinkValue repaints it on a change while it is
 * attached to a container.
 */
public final class Link extends ContainerSprite {
    public int value;

    public boolean isAttached() {
        return parent != null;
    }
}
