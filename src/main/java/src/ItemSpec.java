/**
 * Plain holder: model is what getOrCreate reads parts from.
 */
public final class ItemSpec
{	public int record;
	public int record3 = 34;
	public Group2 model;

	public ItemSpec()
	{}

}
