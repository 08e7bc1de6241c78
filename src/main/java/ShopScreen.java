public final class ShopScreen extends BaseLayer2 {
    public ShopScreen() {
        super(13, 753687);
    }

    public final BaseScene createContent() {
        return new ItemMenu();
    }

    public final void paintAll() {
        super.paintAll();
        CodeUtil.offset(0, -74, this.header);
        CacheEntry entry = CodeUtil.currentEntry(((GameScreen) CodeUtil.context.frame).cursorD);

        ItemMenu menu = (ItemMenu) this.content;
        ContainerSprite parent = this.container;
        menu.screen = this;
        CodeUtil.addChild(parent, (Drawable) menu);
        menu.setTitle(entry.title);
        // An empty menu selects entry 1 and shows a message.
        if (!CodeUtil.hasItems(menu)) {
            CodeUtil.select(1, menu.entries);
            CodeUtil.showMessage(CodeUtil.getString(1048608, 11), -93, menu);
        }
        ByteString description = entry.description;
        menu.infoSprite = new Sprite(3);
        CodeUtil.setMultiline(true, menu.infoSprite);
        Sprite info = menu.infoSprite;
        CodeUtil.setFont(menu.getFont(2), info);
        Sprite infoText = menu.infoSprite;
        CodeUtil.assignText(new ByteString(description), infoText);
        CodeUtil.setSize((short) 288, (short) 0, menu.infoSprite);
        short top = (short) (37 + menu.titleBar.height + 20);
        CodeUtil.setPosition((short) 25, top, menu.infoSprite);
        CodeUtil.setAnchor(menu.anchor, menu.infoSprite);
        Sprite infoState = menu.infoSprite;
        if (infoState.state != 1) {
            infoState.state = (byte) 1;
            CodeUtil.invalidate((Drawable) infoState);
        }
        CodeUtil.setVisible(false, (Drawable) menu.infoSprite);
        menu.scrollPanel = new ButtonPanel(4);
        CodeUtil.attachScrollbar(menu.scrollPanel, menu.infoSprite);
        // Once attached to the scroll panel, the info sprite sits at 0,0, and the panel takes the
        // on-screen position.
        CodeUtil.setPosition((short) 0, (short) 0, menu.infoSprite);
        // Each list row is the default font height plus 17.
        short listHeight = (short) (menu.entries.size * (short) (12 + CodeUtil.fontHeight(CodeUtil.defaultFont(0)) + 5));
        // The description gets what is left of 601 after the title area, the rows, the footer and
        // fixed margins of 50 and 26.
        short space = (short) (601 - (short) (37 + menu.titleBar.height + 20) - listHeight - 50 - menu.getFooterHeight() - 26);
        short panelHeight;
        // the description panel gets the space that is left, cut to whole lines
        if (space < menu.infoSprite.height) {
            // Example: space 130 with line height 24 gives a panel height of 120.
            int lineHeight = CodeUtil.fontHeight(menu.infoSprite.overlay);
            panelHeight = (short) (space / lineHeight * lineHeight);
        } else {
            panelHeight = menu.infoSprite.height;
        }
        CodeUtil.setPosition((short) 25, top, menu.scrollPanel);
        CodeUtil.setSize((short) 288, panelHeight, menu.scrollPanel);
        CodeUtil.setVisible(false, (Drawable) menu.scrollPanel);
        CodeUtil.setAnchor(menu.anchor, (Drawable) menu.scrollPanel);
        menu.suspend();
    }
}
