/**
 * Shop stage that shows the current chapter entry in an ItemMenu: its title, a dialog that gets
 * one option when it has none, and the entry's description as multiline text inside a fixed-width
 * panel. The panel's height is the vertical room left under the title and the dialog rows, cut to
 * whole text lines when the text is taller.
 */
public final class ShopScreen extends BaseLayer2 {
    public ShopScreen() {
        super(13, 753687);
    }

    public final BaseScene createContent() {
        return new ItemMenu();
    }

    public final void build() {
        super.build();
        CodeUtil.setValue(0, -74, this.rightKey);
        CacheEntry entry = CodeUtil.currentEntry(((GameScreen) CodeUtil.context.frame).chapters);

        ItemMenu menu = (ItemMenu) this.content;
        menu.resultStage = this;
        CodeUtil.attach(this.container, menu);
        menu.onTextSet(entry.title);
        // With an empty dialog, one option is created from a loaded string with command -93.
        if (menu.dialog.count == 0) {
            CodeUtil.setSelection(1, false, menu.dialog);
            CodeUtil.createDialogPanel(CodeUtil.loadString(1048608, 11), -93, menu);
        }
        ByteString description = entry.description;
        menu.infoText = new Sprite(3);
        CodeUtil.setMultiline(true, menu.infoText);
        CodeUtil.setImage(menu.getFont(2), menu.infoText);
        CodeUtil.setText(new ByteString(description), menu.infoText);
        CodeUtil.setSize((short) 288, (short) 0, menu.infoText);
        // The text top is 37 plus the title height plus 20; the list panel is later placed at the
        // same top.
        short top = (short) (37 + menu.titleSprite.height + 20);
        CodeUtil.setPosition((short) 25, top, menu.infoText);
        CodeUtil.attach(menu.screenBounds, menu.infoText);
        Sprite infoState = menu.infoText;
        if (infoState.state != 1) {
            infoState.state = 1;
            CodeUtil.invalidate(infoState);
        }
        CodeUtil.setActive(false, menu.infoText);
        menu.list = new ButtonPanel(4);
        CodeUtil.attach(menu.list, menu.infoText);
        // The text is attached to the list panel and placed at that panel's origin.
        CodeUtil.setPosition((short) 0, (short) 0, menu.infoText);
        // Each dialog row takes the font height plus 17; e.g. 3 rows with a 14-pixel font give 93.
        short listHeight = (short) (menu.dialog.count * (short) (12 + CodeUtil.heightOf(menu.getFont(0)) + 5));
        short space = (short) (601 - (short) (37 + menu.titleSprite.height + 20) - listHeight - 50 - menu.getPadX() - 26);
        short panelHeight;
        // the description panel gets the space that is left, cut to whole lines
        if (space < menu.infoText.height) {
            int lineHeight = CodeUtil.heightOf(menu.infoText.font);
            // Example: space 100 with a line height of 14 gives 7 whole lines, so the panel is 98
            // high.
            panelHeight = (short) (space / lineHeight * lineHeight);
        } else {
            panelHeight = menu.infoText.height;
        }
        CodeUtil.setPosition((short) 25, top, menu.list);
        CodeUtil.setSize((short) 288, panelHeight, menu.list);
        CodeUtil.setActive(false, menu.list);
        CodeUtil.attach(menu.screenBounds, menu.list);
        menu.onLoaded();
    }
}
