/**
 * The sound channel table held by the sound system: the clip playing on each channel and the clock
 * value at which it started, so that the least recently started channel can be taken over.
 */
public final class CardHand {
    public SoundClip[] clips;
    public int[] stamps;
    public int clock;

    public CardHand() {
        clips = new SoundClip[CodeUtil.channelCount];
        stamps = new int[CodeUtil.channelCount];
        clock = 0;
    }
}
