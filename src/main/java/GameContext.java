/*
 * Holds game-wide references: the current screen, canvas, midlet, save slot, settings and sound
 * table. pendingFrames starts empty and grows by 32.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class GameContext {

	public GameContext() {
		pendingFrames = new Vector(0, 32);
	}

	public Screen frame;
	public AssetPreloader preloader;
	public int randomSeed;
	public TableState soundSystem;
	public SaveSlot saveSlot;
	public GameMidlet midlet;
	public GameCanvas canvas;
	public Vector pendingFrames;
	public GameState settings;
}
