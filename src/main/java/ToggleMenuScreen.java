public final class ToggleMenuScreen extends LevelScene2 {

    /**
     * Entry 3 is enabled unless the table is a valid pair, and entry 5 unless it is locked. A
     * changed sprite 25 disables every listener, overriding both, and is then reset.
     */
    public final void prepare() {
        GameState gameState = ((GameScreen)CodeUtil.context.frame).chapters;
        CacheEntry firstEntry = CodeUtil.getEntry(3, gameState);
        boolean enabled = !CodeUtil.isValidPair(CodeUtil.getTable());
        firstEntry.enabled = enabled;
        CacheEntry secondEntry = CodeUtil.getEntry(5, gameState);
        enabled = !CodeUtil.hasChannel(CodeUtil.getTable());
        secondEntry.enabled = enabled;
        FrameInfo toggleSprite = CodeUtil.getRecipes()[25];
        if(toggleSprite.active) {
            for(int idx=0;idx<gameState.listeners.size();idx++){
                ((CacheEntry)gameState.listeners.elementAt(idx)).enabled = false;
            }
            CodeUtil.resetFrameInfo(toggleSprite);
        }

        super.prepare();
        // The chapter list is the entry's second export; the first is the main menu's. Its cursor
        // starts on the current chapter.
        buttonList = CodeUtil.getButtonList(1, resources.table);
        savedIndex = Math.max(0, CodeUtil.indexOfItem(gameState.currentSlot, gameState));
    }

    /**
     * Shows the chapter list in place of the main menu's, which the base paint attaches, and lays
     * it out. This stage stands alone on the stack: back goes to a new main menu (-84).
     */
    public final void build() {
        super.build();
        CodeUtil.attach((ContainerSprite) null, (Drawable) resources.table.slots[0]);
        CodeUtil.attach(container, buttonList);
        CodeUtil.layoutPanel(buttonList, savedIndex);
        CodeUtil.setValue(-1, -84, rightKey);
    }

    /**
     * Leaving the list, the chapter under its cursor becomes the current one (chapters), which the
     * detail page, the start and the continue read.
     */
    public final void release() {
        if (buttonList != null && buttonList.count > 0) {
            GameState gameState = ((GameScreen)CodeUtil.context.frame).chapters;
            gameState.currentSlot = ((CacheEntry)gameState.listeners.elementAt(buttonList.cursor)).slotIndex;
        }
        super.release();
    }

}
