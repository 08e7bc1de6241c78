/**
 * Holds up to ten BaseStage records, with a count kept separately.
 */
public final class RecordBuffer
{

    public RecordBuffer()
    {
        records = null;
        records = new BaseStage[10];
    }

    public BaseStage records[];
    public int count;
}
