/**
 * Each tick lowers level by decayRate per elapsed second in 16.16 fixed point, adds level times
 * elapsed time to residue, and scrolls source by -step for each whole unit of residue. The timer
 * leaves the frame ticker and updates owner's scroll once level is 2.0 or below, or once CodeUtil
 * reports source before its start or past the view for ownerTag.
 */
public final class DecayTimer extends InputHandler {
    private ProgressAnimator  owner;
    private ButtonPanel source;
    private int    ownerTag;

    private int residue;     // 16.16 fractional carry
    public  int level;       // current value in 16.16 fixed point
    public  int decayRate;   // 1000.0 in 16.16 fixed point
    public  int step;        // distance moved per whole unit of residue

    public DecayTimer(ProgressAnimator owner, ButtonPanel source, int ownerTag) {
        this.owner    = owner;
        this.source   = source;
        this.ownerTag = ownerTag;
        this.residue  = 0;
        this.level    = 0;
        this.decayRate = 1000 << 16;
    }

    public final void onTick(int time, int deltaMs) {
        // deltaMs becomes seconds in 16.16: 16 ms gives (16 << 16) / 1000 = 1048, and with
        // decayRate 1000.0 level drops by 1048000, about 16.0.
        int dtFixed  = (deltaMs << 16) / 1000;
        int dLevel   = (int) ((long) dtFixed * decayRate >> 16);
        level        = level - dLevel;
        residue      = residue + (int) ((long) dtFixed * level >> 16);
        boolean done = level <= 2 << 16;
        if (!done && !CodeUtil.isBeforeStart(source) && !CodeUtil.exceedsView(source, ownerTag)) {
            // Residue must exceed 1.0, not just equal it, and only its fraction is kept after the
            // scroll.
            if (residue > 1 << 16) {
                int whole = residue >> 16;
                residue   = residue - (whole << 16);
                CodeUtil.scrollBy(source, (short)(-step * whole));
            }
            return;
        }
        CodeUtil.context.frame.ticker.removeChild(this);
        CodeUtil.updateScroll(owner);
    }

    public DecayTimer() {
        this.residue   = 0;
        this.level     = 0;
        this.decayRate = 0;
    }
}
