/*
 * Wraps a Player with a name, data, playback fields and next and child links. Mode 1 sets volume
 * 255, and mode 2 adds a child built with mode 0. Any other mode sets an empty name and null data.
 */
import javax.microedition.media.Player;

public final class SoundClip {

    public Player player;
    public String name;
    public byte[] data;
    public SoundClip next;
    public SoundClip child;
    public short volume;
    public boolean looping;
    public boolean playing;
    public int priority;

    public SoundClip(int mode) { switch (mode) { case 1:
    {
        this.volume = 255;
        break;
    } case 2:
    {
        this.child = new SoundClip(0);
        break;
    }
        default:
        {
            this.name = new String();
            this.data = null;
        }
    } }

    public boolean restarting;
    public int retries;

    public int position;
}
