import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class GameContext {

	public GameContext() {
		// Starts empty and grows 32 slots at a time.
		history = new Vector(0, 32);
	}

	public Screen frame;
	public AssetPreloader board;
	public int level;
	public TableState table;
	public SaveSlot deck;
	public GameMidlet screen;
	public GameCanvas canvas;
	public Vector history;
	public GameState dialog;
}
