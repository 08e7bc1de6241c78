/**
 * Help scene. build fills a HelpScreen content with a loaded title and four settings rows. Key
 * presses and releases are offered to the content first, then to the base layer. Command 1 syncs
 * the first save bundle to the record store, and setState with op 1 resets save entry 0.
 */
public final class LevelScene extends BaseLayer2 {

    public LevelScene(int id) {
        super(id, 819225);
    }

    /**
     * Attaches the help content to the container, titles it, and adds options 1, 0, 2 and 3
     * before it suspends.
     */
    public final void build() {
        super.build();
        HelpScreen content = (HelpScreen) this.content;
        content.renderer = this;
        CodeUtil.attach(this.container, content);
        CodeUtil.drawTextWithOffset(CodeUtil.loadString(1015839, 10), content);
        CodeUtil.addSettingsRow(1, content);
        CodeUtil.addSettingsRow(0, content);
        CodeUtil.addSettingsRow(2, content);
        CodeUtil.addSettingsRow(3, content);
        content.onLoaded();
    }

    public final boolean onKeyDown(int code) {
        boolean handled = false;
        // The key counts as handled if either side handles it. The base layer is asked only when
        // the content declines, because the && short-circuits.
        if (!this.content.onKeyPress(code) && !super.onKeyDown(code)) {
            handled = false;
        } else {
            handled = true;
        }
        return handled;
    }

    public final boolean onKeyUp(int code) {
        boolean handled = false;
        if (!this.content.onKeyHeld(code) && !super.onKeyUp(code)) {
            handled = false;
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Command 1 writes the save to the record store. All other commands go to super.
     */
    public final boolean acceptsKey(int op) {
        if (op != 1) {
            return super.acceptsKey(op);
        }
        return CodeUtil.syncRecordStore(1, CodeUtil.getSaveStore().bundles[0]);
    }

    public final void setState(int op) {
        // Any op other than 1 does nothing.
        if (op != 1) {
            return;
        }
        CodeUtil.resetEntry(0, CodeUtil.getSaveStore());
    }

    public final BaseScene createContent() {
        return new HelpScreen();
    }
}
