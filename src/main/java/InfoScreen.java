public final class InfoScreen extends BaseLayer2
{

    public InfoScreen()
    {
        super(15, 0xc0018);
    }

    public final void paintAll()
    {
        super.paintAll();
        // The body text is item 4, a newline, item 6, the version result, another newline, then
        // item 5, in that order.
        ByteString ldw = new ByteString('\0');
        SpriteFrame frame = this.source.texture;
        CodeUtil.setBytes(((ByteString)CodeUtil.getItem(4, frame)).bytes, ldw);
        CodeUtil.setBytes(new ByteString("\n").bytes, ldw);
        CodeUtil.setBytes(((ByteString)CodeUtil.getItem(6, frame)).bytes, ldw);
        ByteString ldw2 = new ByteString(CodeUtil.stringToBytes("."));
        ByteString ldw6 = new ByteString((byte)1);
        CodeUtil.setBytes(ldw2.bytes, ldw6);
        CodeUtil.setBytes(new ByteString((byte)25).bytes, ldw6);
        CodeUtil.setBytes(ldw2.bytes, ldw6);
        CodeUtil.setBytes(new ByteString().bytes, ldw6);
        ByteString ldw5 = new ByteString(ldw6);
        // The version built above is compared with the MIDlet-Version descriptor property. On a
        // mismatch, "-Error" is appended to the shown version.
        boolean flag = CodeUtil.equalBytes(ldw5, new ByteString(CodeUtil.readProperty(CodeUtil.stringToBytes("MIDlet-Version"))));
        ByteString obj = ldw5;
        if(!flag)
        {
            CodeUtil.setBytes(CodeUtil.stringToBytes("-Error").bytes, ldw5);
            obj = ldw5;
        }
        CodeUtil.setBytes(new ByteString(obj).bytes, ldw);
        CodeUtil.setBytes(new ByteString("\n").bytes, ldw);
        CodeUtil.setBytes(((ByteString)CodeUtil.getItem(5, frame)).bytes, ldw);
        ByteString ldw8 = new ByteString('\0');
        CodeUtil.appendBytes(new ByteString(CodeUtil.readPair(0x100020, 2)), ldw8);
        CodeUtil.trim(ldw8);
        MenuScreen4 menu = (MenuScreen4)content;
        ContainerSprite container = this.container;
        // selected is set first because the label array and the item count below are both sized
        // from it.
        menu.selected = 2;
        menu.frame2 = this;
        CodeUtil.initMenu(menu);
        CodeUtil.attach(container, (Drawable)menu);
        CodeUtil.setupMenu(CodeUtil.readPair(0xf801f, 12), menu);
        CodeUtil.setLayout(1, menu.lineInfo);
        CodeUtil.setMenuBounds(menu.footer, false, 6, 6, 5, 6);
        if(menu.labels != null)
        {
            menu.labels = null;
        }
        // Labels are rebuilt on every paint, and each gets a trailing space.
        menu.labels = CodeUtil.createLabels(menu.selected);
        for(int l = 0; l < menu.selected; l++)
        {
            ByteString ldw11 = menu.labels[l];
            CodeUtil.appendBytes(new ByteString(" "), ldw11);
        }

        CodeUtil.setCount(menu.selected, menu.items);
        ByteString ldw12 = (ByteString)CodeUtil.getItem(2, frame);
        ByteString ldw13 = (ByteString)CodeUtil.getItem(3, frame);
        ByteString ldw10 = new ByteString('\0');
        CodeUtil.appendBytes(ldw12, ldw10);
        CodeUtil.trim(ldw10);
        CodeUtil.setMenuText(ldw10, CodeUtil.copyBytes(new ByteString(ldw13)), menu);
        CodeUtil.setMenuText(ldw8, ldw, menu);
        menu.layout();
        CodeUtil.setValue(-1, 0, cellA);
        CodeUtil.setValue(0, -74, cellB);
    }

    public final ContentLayer createContent()
    {
        return new MenuScreen4();
    }
}
