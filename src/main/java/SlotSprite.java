/**
 * A tray of slot panels, each holding a card as its first child, with the slot's button sprite at
 * child index plus 1. select and deselect restyle that button with a frame mode and move the card
 * down or up by 5. Their isDifferentPage guards are opposite, so for a given index only one of the
 * two acts.
 */
public final class SlotSprite extends Pawn {

    public SlotSprite() {
        super(1);
    }

    public final void restore(SpriteFrame source) {
        // active is cleared before the base restore runs.
        active = false;
        super.restore(source);
    }

    public final void select(short index, short mode) {
        if (CodeUtil.isDifferentPage(index, this)) return;
        ContainerSprite panel = slots[index];
        Sprite btn = (Sprite) CodeUtil.getChildAt(index + 1, this);
        // selected is recorded only after the page check passes, even if the panel is empty.
        selected = index;
        if (CodeUtil.countItems(panel) > 0) {
            Drawable icon = CodeUtil.getChildAt(0, panel);
            CodeUtil.applyFrame(btn, mode, null, this);
            CodeUtil.setPosition(icon.posX, (short) (icon.posY + 5), icon);
        }
    }

    public final void deselect(short index, short mode) {
        if (!CodeUtil.isDifferentPage(index, this)) return;
        ContainerSprite panel = slots[index];
        Sprite btn = (Sprite) CodeUtil.getChildAt(index + 1, this);
        if (CodeUtil.countItems(panel) > 0) {
            // Only deselect marks the index in enabled2.
            enabled2[index] = true;
            Drawable icon = CodeUtil.getChildAt(0, panel);
            CodeUtil.applyFrame(btn, mode, null, this);
            CodeUtil.setPosition(icon.posX, (short) (icon.posY - 5), icon);
        }
    }

    public final Element getSession() {
        return (Element) parent;
    }

    public final boolean isPlayerTurn() {
        // True while the game stage's pause menu is not open.
        return !CodeUtil.getStoryState().stage.paused;
    }
}
