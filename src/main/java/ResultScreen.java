public final class ResultScreen extends SelectionScene {
    public ResultScreen(int id) {
        super(id);
        CodeUtil.setTaskField(id, 0, 0, this);
    }

    public final int getKind() {
        return 19;
    }

    public final void startClosing() {
        super.startClosing();
        CodeUtil.setFlag(true, CodeUtil.getInputMode());
    }

    public final void prepare() {
        super.prepare();
        AssetLoader loader;
        // Save section 0 is reset from the loader, then its first bundle is written to the record
        // store (syncRecordStore with a nonzero mode saves). The header flag is
        // cleared here and set again in startClosing.
        CodeUtil.resetEntry(0, loader = CodeUtil.getSaveStore());
        CodeUtil.syncRecordStore(1, loader.bundles[0]);
        CodeUtil.setFlag(false, CodeUtil.getInputMode());
    }

    public final boolean isLoaded() {
        return true;
    }

    public final int getConfirmCommand() {
        return -22;
    }
}
