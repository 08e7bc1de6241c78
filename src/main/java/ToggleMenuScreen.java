public final class ToggleMenuScreen extends LevelScene2 {

    /**
     * Entry 3 is enabled unless the table is a valid pair, and entry 5 unless it is locked. A
     * changed sprite 25 disables every listener, overriding both, and is then reset.
     */
    public final void prepare() {
        GameState gameState = ((GameScreen)CodeUtil.context.frame).cursorD;
        CacheEntry firstEntry = CodeUtil.getEntry(3, gameState);
        boolean enabled = !CodeUtil.isValidPair(CodeUtil.getTable());
        firstEntry.enabled = enabled;
        CacheEntry secondEntry = CodeUtil.getEntry(5, gameState);
        enabled = !CodeUtil.hasChannel(CodeUtil.getTable());
        secondEntry.enabled = enabled;
        FrameInfo toggleSprite = CodeUtil.getSpriteArray()[25];
        if(toggleSprite.active) {
            for(int idx=0;idx<gameState.listeners.size();idx++){
                ((CacheEntry)gameState.listeners.elementAt(idx)).enabled = false;
            }
            CodeUtil.resetFrameInfo(toggleSprite);
        }

        super.prepare();
    }

}
