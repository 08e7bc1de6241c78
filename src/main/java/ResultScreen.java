public final class ResultScreen extends SelectionScene {
    public ResultScreen(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind() {
        return 19;
    }

    public final void isDone() {
        super.isDone();
        CodeUtil.setFlag(true, CodeUtil.getHeader());
    }

    public final void prepare() {
        super.prepare();
        AssetLoader loader;
        // The loader is stored as slot 0 before its first bundle is used. The header flag is
        // cleared here and set again in isDone.
        CodeUtil.setLoader(0, loader = CodeUtil.getLoader());
        CodeUtil.setLoadedBundle(1, loader.bundles[0]);
        CodeUtil.setFlag(false, CodeUtil.getHeader());
    }

    public final boolean isReady2() {
        return true;
    }

    public final int runPhase1() {
        return -22;
    }
}
