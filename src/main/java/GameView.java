import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
	  public GameView()
	  {
	      // Passes false so key events reach keyPressed and keyReleased.
	      super(false);
	      setFullScreenMode(true);
	      screenGraphics = getGraphics();
	      renderer = CodeUtil.gfx;
	      // The renderer draws through this canvas's Graphics.
	      renderer.graphics = screenGraphics;
	  }

	  public final void hideNotify()
	  {
	      CodeUtil.startClock(CodeUtil.midlet);
	      // The screen stays locked after hiding; showNotify reactivates it.
	      CodeUtil.midlet.resumePending = true;
	  }

	  public final void showNotify()
	  {
	      // Shown again, the resume is no longer owed (as when the paused loop resumes), or the
	      // next hide would not suspend.
	      CodeUtil.midlet.resumePending = false;
	      CodeUtil.midlet.resumeGame();
	      CodeUtil.recordEvent((short)7, (short)0, (short)0, CodeUtil.midlet);
	  }

	  public final void sizeChanged(int width, int height)
	  {
	      // The canvas buffer is new at the new size. Width and height are cast to short, like
	      // pointer coordinates.
	      screenGraphics = getGraphics();
	      renderer.graphics = screenGraphics;
	      CodeUtil.recordEvent((short)12, (short)width, (short)height, CodeUtil.midlet);
	  }

	  public final void pointerDragged(int x, int y)
	  {
	      CodeUtil.recordEvent((short)10, (short)x, (short)y, CodeUtil.midlet);
	  }

	  public final void pointerPressed(int x, int y)
	  {
	      CodeUtil.recordEvent((short)9, (short)x, (short)y, CodeUtil.midlet);
	  }

	  public final void pointerReleased(int x, int y)
	  {
	      CodeUtil.recordEvent((short)11, (short)x, (short)y, CodeUtil.midlet);
	  }

	  public final void keyPressed(int keyCode)
	  {
	      // The key code is split into high and low 16 bits. For example, -5 sends -1 and -5.
	      CodeUtil.recordEvent((short)1, (short)(keyCode >> 16), (short)keyCode, CodeUtil.midlet);
	  }

	  public final void keyReleased(int keyCode)
	  {
	      CodeUtil.recordEvent((short)2, (short)(keyCode >> 16), (short)keyCode, CodeUtil.midlet);
	  }

	  public Camera renderer;
	  public Graphics screenGraphics;
	  public short regionX;
	  public short regionY;
	  public short regionW;
	  public short regionH;
	  public int lastTickTime;
}
