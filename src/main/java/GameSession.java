public final class GameSession {
    /**
     * Mode 5 sets no GameState fields. music is the first clip of the audio lock.
     */
    public GameState state = new GameState(5);
    public SoundClip music;
    public boolean running = true;

    public GameSession() {
        TableState audioLock;
        audioLock = CodeUtil.getSoundSystem();
        music = audioLock.tracks[0];
    }

}
