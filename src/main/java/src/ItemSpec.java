/**
 * Plain holder: model is what getOrCreate reads parts from.
 */
public final class ItemSpec
{	public int record;
	public int record3 = 34;
	public SpriteFrame model;

	public ItemSpec()
	{}

}
