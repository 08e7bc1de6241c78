import java.util.Vector;

public final class ItemListScreen2 extends BaseLayer
{

    public ItemListScreen2(int k)
    {
        super(k);
        items = null;
        selectedItem = -1;
        CodeUtil.setTaskField(layerIndex, 0, 0, this);
    }

    public final void activate()
    {
        super.activate();
        CodeUtil owner = CodeUtil.getStoryState().owner;
        header = CodeUtil.copyRegion((short)layerIndex, (short)4004, owner);
        CodeUtil owner1 = CodeUtil.getStoryState().owner;
        CodeUtil.getCode((short)layerIndex, (short)4003, owner1);
        // There are 21 slots, one for each key pair from 4005 to 4045 in steps of 2.
        itemCount = 21;
        short k1 = itemCount;
        // The vector grows by 32 when full. A slot with a linked cell adds two entries, so it can
        // exceed the reserved 21.
        Vector vector = new Vector(0, 32);
        vector.ensureCapacity(k1);
        ObjectPool obj1 = ((GameScreen)CodeUtil.context.frame).eventB;
        items = new Cell[itemCount];
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        // Each slot uses two keys: i1 gives the cell and i1 + 1 an optional linked cell. Key 4025
        // maps to slot (4025 - 4005) / 2 = 10. A slot whose first key returns -1 stays null.
        for(short i1 = 4005; i1 <= 4045; i1 += 2)
        {
            CodeUtil owner2 = CodeUtil.getStoryState().owner;
            short word0;
            if((word0 = CodeUtil.getCode((short)layerIndex, i1, owner2)) == -1)
                continue;
            CodeUtil owner3 = CodeUtil.getStoryState().owner;
            short word1 = CodeUtil.getCode((short)layerIndex, (short)(i1 + 1), owner3);
            short slot = (short)((short)(i1 - 4005) / 2);
            if(word1 != -1)
            {
                Cell linked = new Cell(word1, obj1, (byte)0);
                items[slot] = new Cell(word0, linked, obj1);
                // The linked cell goes into the load list as well, ahead of its owner.
                vector.addElement(linked);
            } else
            {
                items[slot] = new Cell(word0, obj1);
            }
            vector.addElement(items[slot]);
        }

        // sort the cells by their order value
        int size = vector.size();
        Cell ldj1;
        // The strict > keeps cells of equal order in insertion order. Passes repeat until one
        // makes no swap.
        for(boolean flag = true; flag;)
        {
            flag = false;
            for(int j1 = 1; j1 < size; j1++)
            {
                ldj1 = (Cell)vector.elementAt(j1 - 1);
                Cell ldj3 = (Cell)vector.elementAt(j1);
                if(ldj1.order > ldj3.order)
                {
                    vector.removeElementAt(j1);
                    vector.insertElementAt(ldj3, j1 - 1);
                    flag = true;
                }
            }

        }

        // keep loading until every cell is ready
        while(!vector.isEmpty()) 
        {
            // j1 advances only past cells that are still not ready. A ready cell is removed, so
            // the next one shifts into j1. The outer loop spins until every cell is ready.
            for(int j1 = 0; j1 < vector.size();)
            {
                Cell ldj2 = (Cell)vector.elementAt(j1);
                if(ldj2 != null)
                {
                    if(!CodeUtil.hasCellPayload(ldj2))
                        CodeUtil.processBlock(ldj2);
                    if(CodeUtil.hasCellPayload(ldj2))
                        vector.removeElementAt(j1);
                    else
                        j1++;
                }
            }
        }

        // After loading, every entry left in the pool is released and its pool dropped.
        // buffer.length is then zeroed so the pool starts empty.
        for(vector.removeAllElements(); !obj1.items.isEmpty();)
        {
            if((ldj1 = (Cell)obj1.items.elementAt(0)) != null)
            {
                CodeUtil.releaseCell(ldj1);
                ldj1.pool = null;
            }
            obj1.items.removeElementAt(0);
            CodeUtil.clearEntry(0, obj1.buffer);
        }

        obj1.items.removeAllElements();
        obj1.buffer.length = 0;
        System.gc();
        CodeUtil.clearTables();
        if(items[0] != null)
        {
            ImageResource tsnapshot = items[0].image;
            // The layer size comes from slot 0's image, so it stays unchanged when slot 0 had no
            // key.
            CodeUtil.setSize(CodeUtil.frameValue(0, tsnapshot), CodeUtil.frameHeight(0, tsnapshot), this);
        }
        // The 13 child sprites are created only on the first activation, and later activations
        // reuse them.
        if(CodeUtil.countItems(this) == 0)
        {
            for(short i = 0; i < 13; i++)
            {
                Sprite ldv = new Sprite(0);
                CodeUtil.attach(this, ldv);
            }

        }
    }

    public final void markDone()
    {
        CodeUtil.releaseCellLinks(this);
        CodeUtil.freeItems(this);
        CodeUtil.purgeEntries(((GameScreen)CodeUtil.context.frame).eventB);
        if(header != null)
        {
            header = null;
        }
        super.markDone();
    }

    public final boolean isReady2()
    {
        return items != null && header != null;
    }

    public final void suspend()
    {
        super.suspend();
        for(short word0 = CodeUtil.codeIndex((short)4005); word0 <= CodeUtil.codeIndex((short)4045); word0++)
        {
            // Footer children skip two index ranges. Children past the first gap map to an item
            // slot 4 higher, and past the second gap 8 higher.
            if(word0 < CodeUtil.codeIndex((short)4011) || word0 > CodeUtil.codeIndex((short)4019) && word0 < CodeUtil.codeIndex((short)4023) || word0 > CodeUtil.codeIndex((short)4031))
            {
                Sprite footer = (Sprite)CodeUtil.getChildAt(word0, this);
                int byte0 = 0;
                if(word0 > CodeUtil.codeIndex((short)4023))
                    byte0 = 8;
                else
                if(word0 > CodeUtil.codeIndex((short)4011))
                    byte0 = 4;
                short word1 = (short)(word0 + byte0);
                CodeUtil handle = CodeUtil.getStoryState().owner;
                // The shift applies to the sum, so the key is 4005 + 2 * slot, as in activate.
                // Slot 3 gives 4011. items[word1] is read only when that key exists.
                if(CodeUtil.getCode((short)layerIndex, (short)(4005 + (word0 + byte0 << 1)), handle) != -1)
                {
                    CodeUtil.setImage(items[word1].image, footer);
                    CodeUtil.setFrame(0, footer);
                    boolean flag = dirty;
                    // notifyVisible is called only when visibility actually changes.
                    if(footer.visible != flag)
                    {
                        footer.visible = flag;
                        CodeUtil.invalidate(footer);
                    }
                }
            }
        }

        CodeUtil.invalidate(this);
    }

    public final void reset()
    {
        CodeUtil.releaseCellLinks(this);
        CodeUtil.freeItems(this);
        CodeUtil.purgeEntries(((GameScreen)CodeUtil.context.frame).eventB);
        super.reset();
    }

    public final void close()
    {
        super.close();
    }

    public final int getKind()
    {
        return 31;
    }

    public final void onHide()
    {
        CodeUtil.setActive(false, this);
        super.close();
    }

    public short itemCount;
    private ByteString header;
    public boolean dirty;
    public Cell items[];
    public int selectedItem;
}
