/**
 * Plain holder: model is the frame Building's kind 2 and kind 3 constructors read their parts from.
 */
public final class ItemSpec
{	public int record;
	public int record3 = 34;
	public SpriteFrame model;

	public ItemSpec()
	{}

}
