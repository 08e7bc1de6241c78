public final class LevelScene extends BaseLayer2 {

    public LevelScene(int id) {
        super(id, 819225);
    }

    /**
     * Attaches the help content to the container, titles it, and adds options 1, 0, 2 and 3
     * before it suspends.
     */
    public final void paintAll() {
        super.paintAll();
        int sceneId = 1015839;
        HelpScreen content = (HelpScreen) this.content;
        ContainerSprite root = this.container;
        content.renderer = this;
        CodeUtil.attach(root, content);
        CodeUtil.drawTextWithOffset(CodeUtil.loadString(sceneId, 10), content);
        int panelSlot = 1;
        int lblSlot = 0;
        int dimSlot = 2;
        int zoneSlot = 3;
        CodeUtil.addSettingsRow(panelSlot, content);
        CodeUtil.addSettingsRow(lblSlot, content);
        CodeUtil.addSettingsRow(dimSlot, content);
        CodeUtil.addSettingsRow(zoneSlot, content);
        content.suspend();
    }

    public final boolean onKeyDown(int code) {
        boolean handled = false;
        // The content sees the key first. Short-circuiting means super runs only when the content
        // declines the key.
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
        if (op != 1) {
            return;
        }
        CodeUtil.resetEntry(0, CodeUtil.getSaveStore());
    }

    public final BaseScene createContent() {
        return new HelpScreen();
    }
}
