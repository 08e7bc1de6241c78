import java.util.Vector;

public final class ItemListScreen2 extends BaseLayer
{

    public ItemListScreen2(int id)
    {
        super(id);
        items = null;
        pose = -1;
        CodeUtil.setTaskField(layerIndex, 0, 0, this);
    }

    public final void activate()
    {
        super.activate();
        header = CodeUtil.copyRegion((short)layerIndex, (short)4004, CodeUtil.getStoryState().store);
        CodeUtil.getCode((short)layerIndex, (short)4003, CodeUtil.getStoryState().store);
        // There are 21 slots, one for each key pair from 4005 to 4045 in steps of 2.
        itemCount = 21;
        // The loadList grows by 32 when full. A slot with a linked cell adds two entries, so it can
        // exceed the reserved 21.
        Vector loadList = new Vector(0, 32);
        loadList.ensureCapacity(itemCount);
        ObjectPool pool = ((GameScreen)CodeUtil.context.frame).eventB;
        items = new Cell[itemCount];
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        // Each slot uses two keys: slotKey gives the cell and slotKey + 1 an optional linked cell. Key 4025
        // maps to slot (4025 - 4005) / 2 = 10. A slot whose first key returns -1 stays null.
        for(short slotKey = 4005; slotKey <= 4045; slotKey += 2)
        {
            short cellId;
            if((cellId = CodeUtil.getCode((short)layerIndex, slotKey, CodeUtil.getStoryState().store)) == -1)
                continue;
            short linkedId = CodeUtil.getCode((short)layerIndex, (short)(slotKey + 1), CodeUtil.getStoryState().store);
            short slot = (short)((short)(slotKey - 4005) / 2);
            if(linkedId != -1)
            {
                Cell linked = new Cell(linkedId, pool, (byte)0);
                items[slot] = new Cell(cellId, linked, pool);
                // The linked cell goes into the load list as well, ahead of its owner.
                loadList.addElement(linked);
            } else
            {
                items[slot] = new Cell(cellId, pool);
            }
            loadList.addElement(items[slot]);
        }

        // sort the cells by their order value
        int size = loadList.size();
        Cell cell;
        // The strict > keeps cells of equal order in insertion order. Passes repeat until one
        // makes no swap.
        for(boolean swapped = true; swapped;)
        {
            swapped = false;
            for(int index = 1; index < size; index++)
            {
                cell = (Cell)loadList.elementAt(index - 1);
                Cell next = (Cell)loadList.elementAt(index);
                if(cell.order > next.order)
                {
                    loadList.removeElementAt(index);
                    loadList.insertElementAt(next, index - 1);
                    swapped = true;
                }
            }

        }

        // keep loading until every cell is ready
        while(!loadList.isEmpty()) 
        {
            // index advances only past cells that are still not ready. A ready cell is removed, so
            // the next one shifts into index. The outer loop spins until every cell is ready.
            for(int index = 0; index < loadList.size();)
            {
                Cell pending = (Cell)loadList.elementAt(index);
                if(pending != null)
                {
                    if(!CodeUtil.hasCellPayload(pending))
                        CodeUtil.processBlock(pending);
                    if(CodeUtil.hasCellPayload(pending))
                        loadList.removeElementAt(index);
                    else
                        index++;
                }
            }
        }

        // After loading, every entry left in the pool is released and its pool dropped.
        // buffer.length is then zeroed so the pool starts empty.
        for(loadList.removeAllElements(); !pool.items.isEmpty();)
        {
            if((cell = (Cell)pool.items.elementAt(0)) != null)
            {
                CodeUtil.releaseCell(cell);
                cell.pool = null;
            }
            pool.items.removeElementAt(0);
            CodeUtil.clearEntry(0, pool.refCounts);
        }

        pool.items.removeAllElements();
        pool.refCounts.length = 0;
        System.gc();
        CodeUtil.clearTables();
        if(items[0] != null)
        {
            ImageResource firstImage = items[0].image;
            // The layer size comes from slot 0's image, so it stays unchanged when slot 0 had no
            // key.
            CodeUtil.setSize(CodeUtil.frameValue(0, firstImage), CodeUtil.frameHeight(0, firstImage), this);
        }
        // The 13 child sprites are created only on the first activation, and later activations
        // reuse them.
        if(CodeUtil.countItems(this) == 0)
        {
            for(short i = 0; i < 13; i++)
            {
                Sprite child = new Sprite(0);
                CodeUtil.attach(this, child);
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

    public final boolean isLoaded()
    {
        return items != null && header != null;
    }

    public final void onLoaded()
    {
        super.onLoaded();
        for(short childIndex = CodeUtil.codeIndex((short)4005); childIndex <= CodeUtil.codeIndex((short)4045); childIndex++)
        {
            // Footer children skip two index ranges. Children past the first gap map to an item
            // slot 4 higher, and past the second gap 8 higher.
            if(childIndex < CodeUtil.codeIndex((short)4011) || childIndex > CodeUtil.codeIndex((short)4019) && childIndex < CodeUtil.codeIndex((short)4023) || childIndex > CodeUtil.codeIndex((short)4031))
            {
                Sprite footer = (Sprite)CodeUtil.getChildAt(childIndex, this);
                int slotShift = 0;
                if(childIndex > CodeUtil.codeIndex((short)4023))
                    slotShift = 8;
                else
                if(childIndex > CodeUtil.codeIndex((short)4011))
                    slotShift = 4;
                short itemIndex = (short)(childIndex + slotShift);
                // The shift applies to the sum, so the key is 4005 + 2 * slot, as in activate.
                // Slot 3 gives 4011. items[itemIndex] is read only when that key exists.
                if(CodeUtil.getCode((short)layerIndex, (short)(4005 + (childIndex + slotShift << 1)), CodeUtil.getStoryState().store) != -1)
                {
                    CodeUtil.setImage(items[itemIndex].image, footer);
                    CodeUtil.setFrame(0, footer);
                    boolean shown = dirty;
                    // invalidate is called only when visibility actually changes.
                    if(footer.visible != shown)
                    {
                        footer.visible = shown;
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
    public int pose;
}
