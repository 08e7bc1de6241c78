/**
 * What a Tween shows for a press: the item sprite, released by CodeUtil.releaseCache.
 */
public final class TweenView extends InputHandler {
	public ShopItemSprite	item;
}
