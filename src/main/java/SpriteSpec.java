/**
 * Copies the given name, leaves indices null, then calls CodeUtil.ensureLoaded.
 */
public final class SpriteSpec
{

	public ByteString name;
	public int[] indices;
	public ResourceReader bounds;

	public SpriteSpec(ByteString nameRaw)
	{
		this.indices = null;
		this.name = new ByteString(nameRaw);

		CodeUtil.ensureLoaded(this);
	}
}
