/**
 * Pairs a RecordBuffer and a ScriptedBehavior, both null after construction.
 */
public final class ResourceRef {

    public RecordBuffer resource;
    public ScriptedBehavior owner;

    public ResourceRef() {
    }
}
