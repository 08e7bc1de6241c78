/**
 * Samples a packed key table at a given time, optionally blending linearly between neighbouring
 * keys, writes up to four values into out and reports them to target. onBind reads the path header
 * and, in mode 1, the table; onTick then reads that table, so binding must come first. Mode 0
 * falls back to the base handler's tick. Scratch values live in the shared CodeUtil.sortedIndex
 * buffer, so they only hold during one tick.
 */
public final class PathSmoother extends InputHandler
{

    public final void onBind(SpriteFrame frame)
    {
        // Both branches read the header; only mode 1 also reads the table with key 89, so in other
        // modes table keeps whatever it held before.
        if(mode != 1)
        {
            CodeUtil.readPathHeader(frame, this);
            return;
        }
        CodeUtil.readPathHeader(frame, this);
        table = (short[])CodeUtil.readValue((byte)89, false, frame);
    }

    public final void onTick(int t, int dt)
    {
        if(mode != 0)
        {
            if(target != null)
            {
                short[] pathTable = table;
                int dstValues[] = out;

                int time = t;  // wrapped into the period by a positive modulo below.

                // Table layout as read here: entry 1 is the value count, 4 a shift, 5 the
                // interpolation flag, 6 the period base, and from 8 on the key times, each scaled
                // by the shift.
                int valueCount = pathTable[1];
                int periodBase = pathTable[6];
                int shift = pathTable[4];
                // For example, a period base of 10 with shift 4 gives a period of 160.
                int period = periodBase << shift;
                // A shared buffer. Slots 0 to 3 hold this segment's values and slots 4 to 7 hold
                // the next segment's, so valueCount must be at most 4.
                int valueBuffer[] = CodeUtil.sortedIndex;

                // A zero period leaves time unwrapped; otherwise, with period 160, t = -30 gives
                // -30 from Java's sign-keeping % and becomes 130.
                if(period != 0)
                {
                    time %= period;
                    if(time < 0)
                        time += period;
                }

                int index = CodeUtil.findIndexForTime(time, pathTable);
                CodeUtil.unpackBits(index, valueBuffer, 0, pathTable);

                // Flag 1 blends toward the next key; any other value holds the current key's
                // values unchanged.
                if(pathTable[5] == 1)
                {
                    CodeUtil.unpackBits(index + 1, valueBuffer, 4, pathTable);

                    int segment = CodeUtil.clampIndex(index, pathTable);
                    int nextSegment = CodeUtil.clampIndex(index + 1, pathTable);
                    int segmentStart = pathTable[8 + segment] << pathTable[4];
                    int segmentEnd = pathTable[nextSegment + 8] << pathTable[4];

                    // The last segment wraps to the first one, so its end and any earlier input
                    // are moved forward by one period to keep segmentStart <= time <=
                    // segmentEnd.
                    if(segment > nextSegment)
                    {
                        if(time < segmentEnd){
                            time += period;
                        }
                        segmentEnd += period;
                    }
                    // A zero span skips the blend, leaving the current key's values and avoiding a
                    // division by zero.
                    int span = segmentEnd - segmentStart;
                    if(span != 0)
                    {
                        // Linear interpolation between the two segment values, rounded by half the span.
                        int rounding = span >> 1;
                        if(rounding < 0)
                            rounding = -rounding;
                        for(int idx = 0; idx < valueCount; idx++)
                        {
                            // For example, segment 0..100, values 10 and 30, time 25: 75*10 +
                            // 25*30 = 1500, plus 50 gives 1550, divided by 100 gives 15. Negative
                            // sums take rounding - 1 away, so halves round upward on both sides of
                            // zero: -1550 becomes -1599, giving -15.
                            int num = (segmentEnd - time) * valueBuffer[idx] + (time - segmentStart) * valueBuffer[idx + 4];
                            if(num < 0)
                                num += -rounding + 1;
                            else
                                num += rounding;
                            valueBuffer[idx] = num / span;
                        }

                    }
                }

                // Only the first valueCount entries of out change; entries 8 to 11 keep the values
                // last reported to target.
                for(int idx = 0; idx < valueCount; idx++)
                    dstValues[idx] = valueBuffer[idx];

                if(target != null)
                {
                    // The first tick with a target sends onEvent with false once, and started then
                    // stops it repeating.
                    if(started == 0)
                    {
                        target.onEvent(easingType, false, this);
                        started = 1;
                    }

                    boolean callEvent;

                    // After a first report, onEvent with true fires only if one of out 0..3
                    // differs from its copy in 8..11; before that it fires unconditionally. All
                    // four slots are compared even when valueCount is smaller.
                    if(hasOutput != 0)
                    {
                        callEvent = false;
                        for(int outputIndex = 0; outputIndex < 4; outputIndex++)
                        {
                            if(out[outputIndex + 8] != out[outputIndex])
                            {
                                callEvent = true;
                                break;
                            }
                        }

                    } else
                    {
                        callEvent = true;
                    }
                    if(callEvent)
                    {
                        target.onEvent(easingType, true, this);
                        for(int outputIndex = 0; outputIndex < 4; outputIndex++)
                            out[outputIndex + 8] = out[outputIndex + 0];

                        hasOutput = 1;
                    }
                }
            }
            return;
        }
        super.onTick(t, dt);
    }

	public short mode = 1;
    public InputHandler target;
    public short table[];
    public int out[] = new int[12];
    public byte hasOutput;
    public int easingType;
    public byte started;
    public byte state;
}
