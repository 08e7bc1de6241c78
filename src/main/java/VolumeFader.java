public final class VolumeFader extends InputHandler {
    private ProgressAnimator source;  // notified when the fade stops
    private ButtonPanel target;       // list panel scrolled by the fling
    private int limit;                // stop limit checked against target
    private int accumulator;          // fractional accumulator (16.16)
    public int rate;          // value change per whole unit advance
    public int velocity;      // current animation speed (16.16)
    public int damping;       // deceleration (16.16) — subtracted from velocity, scaled by elapsed time

    public VolumeFader(ProgressAnimator source, ButtonPanel target, int limit) {
        this.source = source;
        this.target = target;
        this.limit = limit;
        this.accumulator = 0;
        this.velocity = 0;
        this.damping = 1000 << 16;
    }

    public VolumeFader() {
        this.accumulator = 0;
        this.velocity = 0;
        this.damping = 0;
    }

    public final void onTick(int state, int delta) {
        // velocity decreases by damping over time until it drops below the stop threshold
        velocity -= (int) ((long) ((delta << 16) / 1000) * damping >> 16);
        accumulator = (int) ((long) ((delta << 16) / 1000) * velocity >> 16) + accumulator;

        // barely moving → stop and remove this task
        if (velocity <= 131072 || CodeUtil.isBeforeStart(target) || CodeUtil.exceedsView(target, limit)) {
            CodeUtil.detach(this);
            CodeUtil.updateScroll(source);
            return;
        }

        // The test is strict, so exactly 1.0 waits one more tick. Only whole units are applied,
        // e.g. 0x28000 applies 2 and keeps 0x8000.
        if (accumulator > (1 << 16)) {
            int whole = accumulator >> 16;
            accumulator -= (whole << 16);
            // The offset is applied against the sign of rate and narrowed to short.
            CodeUtil.scrollBy(target, (short) (whole * -rate));
        }
    }
}
