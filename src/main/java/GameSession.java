public final class GameSession {
    /**
     * Mode 5 sets no GameState fields. music is the sound system's first clip (tracks[0]).
     */
    public GameState state = new GameState(5);
    public SoundClip music;
    public boolean running = true;

    public GameSession() {
        music = CodeUtil.getSoundSystem().tracks[0];
    }

}
