/**
 * Holds public state fields, and the constructor argument picks which group of them is set up. 1
 * clears the data, item, image and grid arrays; 2 resets the selection, tab, grid, text and
 * field-name values of a panel; 3 gives the three info strings empty values; any other value fills
 * the info strings from text literals. Fields outside the chosen group keep Java defaults (null,
 * 0, false), so a caller should read only the group it asked for.
 */
public final class ConfigState
{

    public ConfigState(int k)
    {
        // The default branch is written first but runs only for values other than 1, 2 and 3. Each
        // branch ends in return, so no case falls into another.
        switch(k)
        {
        default:
            staticInfo = new ByteString(CodeUtil.toByteString("static"));
            wapInfo = new ByteString(CodeUtil.toByteString("wap"));
            wapStaticInfo = new ByteString(CodeUtil.toByteString("wapstatic"));
            new ByteString(CodeUtil.toByteString(""));
            nullInfo = new ByteString(CodeUtil.toByteString("NULL"));
            return;

        case 3: // '\003'
            // mode is set to 0 only in branches 2 and 3; the default and branch 1 leave it at the
            // Java default, which is also 0.
            mode = 0;
            staticInfo = new ByteString('\0');
            wapInfo = new ByteString('\0');
            wapStaticInfo = new ByteString('\0');
            return;

        case 2: // '\002'
            mode = 0;
            // Both indices start at -1, meaning no row is selected, so code that indexes with them
            // must check for -1 first.
            selectedIndex = -1;
            lastIndex = -1;
            labels = null;
            shortsA = null;
            shortsB = null;
            codes = null;
            indices = null;
            titles = null;
            String as[] = null;
            values = as;
            // flags and tabs are the only arrays this branch allocates, both with 11 slots
            // (indices 0 to 10), while tabCount starts at 0.
            flags = new short[11];
            tabs = new PackedString[11];
            tabCount = 0;
            enabled = false;
            // visible is the only flag set to true here; enabled stays false until something turns
            // it on.
            visible = true;
            offsetX = 0;
            offsetY = 0;
            String s1 = null;
            title = s1;
            subtitle = s1;
            // focusX and focusY are shorts, and -1 in each marks that no focus cell is set.
            focusX = -1;
            focusY = -1;
            leftTab = null;
            rightTab = null;
            centerTab = null;
            counter = 0;
            short aword0[][] = (short[][])null;
            grid = aword0;
            gridBackup = aword0;
            rowFlags = null;
            maskGrid = aword0;
            textGrid = (String[][])null;
            tabArray = null;
            activeTab = null;
            pageIndex = 0;
            String as1[] = null;
            String as2[] = null;
            fieldNames = as1;
            fieldValues = as2;
            return;

        case 1: // '\001'
            data = null;
            items = null;
            images = null;
            shortsA = null;
            shortsB = null;
            indices = null;
            pageGrid = (ImageResource[][])null;
            gridA = (ByteString[][])null;
            gridB = (ByteString[][])null;
            return;
        }
    }

    public byte data[];
    public ByteString items[];
    public ImageResource images[];
    public short shortsA[];
    public short shortsB[];
    public int indices[];
    public ByteString gridA[][];
    public ImageResource pageGrid[][];
    public ByteString gridB[][];
    public int mode;
    public int selectedIndex;
    public int lastIndex;
    public String labels[];
    public ByteString staticInfo;
    public ByteString wapInfo;
    public ByteString wapStaticInfo;
    public ByteString nullInfo;
    public short codes[];
    public String titles[];
    public String values[];
    public short flags[];
    public PackedString tabs[];
    public int tabCount;
    public boolean enabled;
    public boolean visible;
    public int offsetX;
    public int offsetY;
    public String title;
    public String subtitle;
    public short focusX;
    public short focusY;
    public PackedString leftTab;
    public PackedString rightTab;
    public PackedString centerTab;
    public int counter;
    public short grid[][];
    public short gridBackup[][];
    public short rowFlags[];
    public short maskGrid[][];
    public String textGrid[][];
    public PackedString tabArray[];
    public PackedString activeTab;
    public int pageIndex;
    public String fieldNames[];
    public String fieldValues[];

    public boolean choiceAvailable;
}
