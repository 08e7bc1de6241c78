/**
 * Builds the loader's first bundle queue from a path made by appending an empty byte string to
 * "a", with four readers of fixed sizes; the second bundle slot stays null.
 */
public final class AssetLoader {

    public IndexQueue[] bundles;

    public AssetLoader() {
        this.bundles = new IndexQueue[2];
        ByteString empty = new ByteString('\0');
        ByteString path = new ByteString(CodeUtil.appendToCopy(CodeUtil.toByteString("a"), empty));
        ResourceReader[] readers = new ResourceReader[4];
        readers[2] = new ResourceReader(18168);
        readers[3] = new ResourceReader(4260);
        readers[0] = new ResourceReader(26);
        readers[1] = new ResourceReader(600);
        bundles[0] = new IndexQueue(path, readers);
    }

}
