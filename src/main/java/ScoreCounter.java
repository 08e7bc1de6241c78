/**
 * Starts at score 0 with multiplier 1, neither paused nor over.
 */
public final class ScoreCounter {
    public int score;
    public int multiplier;
    public boolean paused;
    public boolean over;

    public ScoreCounter() {
        score = 0;
        multiplier = 1;
        paused = false;
        over = false;
    }
}
