import javax.microedition.lcdui.Graphics;

public final class Camera
{

	  public Camera(int dimensions[])
	  {
	      screenSize = CodeUtil.copyTriple(dimensions);
	      // dimensions needs at least three entries (copyTriple copies three): width, then height, each fitting a short.
	      rect = CodeUtil.makeRect((short)0, (short)0, (short)dimensions[0], (short)dimensions[1]);
	  }

	  public Graphics graphics;
	  public int screenSize[];
	  public int tickCount;
	  public boolean insideClip;
	  public short offsetX;
	  public short offsetY;
	  public short clipX;
	  public short clipY;
	  public short clipWidth;
	  public short clipHeight;
	  public short rect[];
}
