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
        SpriteFrame frame = this.resources.table;
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(4, frame)).bytes, ldw);
        CodeUtil.appendBytes(new ByteString("\n").bytes, ldw);
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(6, frame)).bytes, ldw);
        ByteString ldw2 = new ByteString(CodeUtil.toByteString("."));
        ByteString ldw6 = new ByteString((byte)1);
        CodeUtil.appendBytes(ldw2.bytes, ldw6);
        CodeUtil.appendBytes(new ByteString((byte)25).bytes, ldw6);
        CodeUtil.appendBytes(ldw2.bytes, ldw6);
        CodeUtil.appendBytes(new ByteString().bytes, ldw6);
        ByteString ldw5 = new ByteString(ldw6);
        // The version built above is compared with the MIDlet-Version descriptor property. On a
        // mismatch, "-Error" is appended to the shown version.
        boolean flag = CodeUtil.equalBytes(ldw5, new ByteString(CodeUtil.readAppProperty(CodeUtil.toByteString("MIDlet-Version"))));
        ByteString obj = ldw5;
        if(!flag)
        {
            CodeUtil.appendBytes(CodeUtil.toByteString("-Error").bytes, ldw5);
            obj = ldw5;
        }
        CodeUtil.appendBytes(new ByteString(obj).bytes, ldw);
        CodeUtil.appendBytes(new ByteString("\n").bytes, ldw);
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(5, frame)).bytes, ldw);
        ByteString ldw8 = new ByteString('\0');
        CodeUtil.concatBytes(new ByteString(CodeUtil.loadString(0x100020, 2)), ldw8);
        CodeUtil.trimBytes(ldw8);
        MenuScreen4 menu = (MenuScreen4)content;
        ContainerSprite container = this.container;
        // selected is set first because the label array and the item count below are both sized
        // from it.
        menu.selected = 2;
        menu.frame2 = this;
        CodeUtil.removeAllChildren(menu.menuGroup);
        CodeUtil.attach(container, menu);
        CodeUtil.drawTextWithOffset(CodeUtil.loadString(0xf801f, 12), menu);
        CodeUtil.setAlignment(1, menu.overlay2);
        CodeUtil.buildSlots(menu.footer, false, 6, 6, 5, 6);
        if(menu.labels != null)
        {
            menu.labels = null;
        }
        // Labels are rebuilt on every paint, and each gets a trailing space.
        menu.labels = CodeUtil.newByteStrings(menu.selected);
        for(int l = 0; l < menu.selected; l++)
        {
            ByteString ldw11 = menu.labels[l];
            CodeUtil.concatBytes(new ByteString(" "), ldw11);
        }

        CodeUtil.resizeItems(menu.selected, menu.menuGroup);
        ByteString ldw12 = (ByteString)CodeUtil.getResource(2, frame);
        ByteString ldw13 = (ByteString)CodeUtil.getResource(3, frame);
        ByteString ldw10 = new ByteString('\0');
        CodeUtil.concatBytes(ldw12, ldw10);
        CodeUtil.trimBytes(ldw10);
        CodeUtil.showMessage(ldw10, CodeUtil.transformBytes(new ByteString(ldw13)), menu);
        CodeUtil.showMessage(ldw8, ldw, menu);
        menu.suspend();
        CodeUtil.setValue(-1, 0, leftKey);
        CodeUtil.setValue(0, -74, rightKey);
    }

    public final BaseScene createContent()
    {
        return new MenuScreen4();
    }
}
