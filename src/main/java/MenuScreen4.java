public final class MenuScreen4 extends PanelScreen {
    public BaseStage hostStage;
    public ContainerSprite header;
    public ContainerSprite footer;
    private ContainerSprite pageDots;
    public ByteString[] labels;
    public int labelCount;
    public ButtonPanel menuGroup;
    public int page;

    public MenuScreen4() {
        super(425997);
        this.labels = null;
        this.menuGroup = new ButtonPanel(3);
        this.header = new ContainerSprite();
        this.footer = new ContainerSprite();
        this.pageDots = new ContainerSprite();
        CodeUtil.setTaskField(425997, 0, 0, this);
        this.menuGroup.selected = false;
        this.menuGroup.flags |= 2;
        CodeUtil.attach(this.menuGroup, this.header);
        CodeUtil.attach(this.menuGroup, this.footer);
        this.header.clipToParent = true;
    }

    public final int getKind() {
        return 13;
    }

    public final boolean onCommand(int command) {
        boolean handled = false;
        if (command == 6 || command == 5) {
            requestClose();
            handled = true;
        }

        return handled || super.onCommand(command);
    }

    public final void markDone() {
        if (this.menuGroup != null) {
            CodeUtil.attach(this.screenBounds, this.frame);
            CodeUtil.attach((ContainerSprite)null, this.menuGroup);
            CodeUtil.removeAllChildren(this.menuGroup);
            this.menuGroup.count = 0;
            if (this.footer != null) {
                CodeUtil.freeAll(this.footer);
                this.footer = null;
            }

            if (this.pageDots != null) {
                CodeUtil.attach((ContainerSprite)null, this.pageDots);

                for(int index = CodeUtil.countItems(this.pageDots) - 1; index >= 0; --index) {
                    Sprite dot;
                    CodeUtil.setImage((ImageResource)null, dot = (Sprite)CodeUtil.getChildAt(index, this.pageDots));
                    CodeUtil.attach((ContainerSprite)null, dot);
                }

                this.pageDots = null;
            }

            if (this.header != null) {
                CodeUtil.attach((ContainerSprite)null, this.header);

                for(int index = CodeUtil.countItems(this.header) - 1; index >= 0; --index) {
                    CodeUtil.attach((ContainerSprite)null, CodeUtil.getChildAt(index, this.header));
                }

                this.header = null;
            }

            this.menuGroup = null;
        }

        this.labels = null;
        super.markDone();
    }

    public final boolean handleDrop(Drawable target, int event, int data) {
        boolean handled = false;
        switch (event) {
            case -105:
            case 2:
                if ((ButtonPanel)target == this.frame) {
                    boolean enabled = true;
                    if (event == 2) {
                        enabled = false;
                    }

                    for(int index = 0; index < this.menuGroup.count; ++index) {
                        CodeUtil.panelAt(index, this.menuGroup).enabled = enabled;
                    }

                    Drawable leftButton = (ButtonPanel)CodeUtil.getChildAt(0, this.footer);
                    Drawable rightButton = (ButtonPanel)CodeUtil.getChildAt(1, this.footer);
                    leftButton.enabled = enabled;
                    rightButton.enabled = enabled;
                }
                break;
            case 1:
                requestClose();
                handled = true;
                break;
            case -119:
                // Left and right turn the page, wrapping.
                if (openState == 2 && (data == 3 || data == 4)) {
                    showPage(page + (data == 3 ? -1 : 1));
                    handled = true;
                }
                break;
            case -118: {
                // A touch released on the tab row turns to the next page.
                short y = (short)(data >> 4 & 16383);
                short top = CodeUtil.absoluteY(this.header);
                if (openState == 2 && y >= top && y < top + this.header.height) {
                    showPage(page + 1);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.handleDrop(target, event, data);
    }

    public final boolean showsBackdrop() {
        return false;
    }

    public final void layoutContent() {
        super.layoutContent();
        CodeUtil.setAllEnabled(false, this.menuGroup);
        CodeUtil.setPosition((short)25, this.headerHeight(), this.menuGroup);
        // The group adds the tab row (40) and the dots (24) to the text's height, within the cap
        // PanelScreen.layoutContent puts on the frame.
        CodeUtil.setSize((short)(this.screenBounds.width - 50), (short)Math.min(this.frame.height + 40 + 24, this.height - this.getContentTop() - 25 - 26 - 39), this.menuGroup);
        Drawable first = CodeUtil.getChildAt(0, this.footer);
        Drawable second = CodeUtil.getChildAt(1, this.footer);
        CodeUtil.setPosition((short)(this.menuGroup.width / 2 - first.width), first.posY, first);
        short secondY = second.posY;
        CodeUtil.setPosition((short)(this.menuGroup.width / 2), secondY, second);
        CodeUtil.setSize(this.menuGroup.width, first.height, this.footer);
        short rowHeight = 40;

        for(int index = 0; index < this.menuGroup.count; ++index) {
            ButtonPanel item = CodeUtil.panelAt(index, this.menuGroup);
            item.anchor = this.frame;
            rowHeight = item.height;
        }

        CodeUtil.setSize(this.menuGroup.width, rowHeight, this.header);
        CodeUtil.attach(this.menuGroup, this.frame);
        CodeUtil.attach(this.menuGroup, this.pageDots);
        CodeUtil.setSize(this.menuGroup.width, (short)24, this.pageDots);
        CodeUtil.setPosition((short)0, this.header.height, this.pageDots);
        int pageCount = this.menuGroup.count;
        // Page indicator dots are 19 pixels apart and centred in the body.
        int dotX = (this.pageDots.width - pageCount * 19) / 2;

        for(int page = 0; page < pageCount; ++page) {
            Sprite dot = new Sprite(0);
            CodeUtil.setImage(getFont(7), dot);
            CodeUtil.setFrame(page == 0 ? 0 : 1, dot);
            CodeUtil.setPosition((short)dotX, (short)0, dot);
            CodeUtil.attach(this.pageDots, dot);
            dotX += 19;
        }

        CodeUtil.setSize(this.menuGroup.width, (short)(this.menuGroup.height - this.header.height - this.pageDots.height), this.frame);
        CodeUtil.setPosition((short)0, (short)(this.header.height + this.pageDots.height), this.frame);
        CodeUtil.attach(this.screenBounds, this.menuGroup);
        ByteString title = new ByteString('\u0000');
        CodeUtil.concatBytes(new ByteString(this.labels[0]), title);
        CodeUtil.setupPanelText(this.frame, title);
        CodeUtil.setSelection(0, true, this.menuGroup);
        if (CodeUtil.measureHeight(this) > super.titleNode.height) {
            int showButtons = CodeUtil.getChildAt(0, this.buttonNode).visible && this.buttonNode.visible ? 1 : 0;
            short oldHeight = this.frame.height;
            CodeUtil.setSize(this.frame.width, (short)(super.titleNode.height + (showButtons != 0 ? this.buttonNode.height : 0)), this.frame);
            CodeUtil.setPosition((short)0, (short)(this.frame.height - this.buttonNode.height), this.buttonNode);
            short shrink = (short)(oldHeight - this.frame.height);
            CodeUtil.setSize(this.menuGroup.width, (short)(this.menuGroup.height - shrink), this.menuGroup);
            CodeUtil.setSize(this.footer.width, (short)(this.footer.height - shrink), this.footer);
        }

        CodeUtil.deactivate(this.menuGroup);
        CodeUtil.adjustTitleHeight(this.menuGroup.height, this);
    }

    /**
     * Shows page pageIndex (wrapping): its tab in the header row, its text (labels[pageIndex]) in the frame and
     * its dot in frame 0, the others in frame 1.
     */
    public final void showPage(int pageIndex) {
        int count = this.menuGroup.count;
        this.page = (pageIndex % count + count) % count;
        CodeUtil.setSelection(this.page, true, this.menuGroup);
        this.header.offsetY = (short)(this.page * this.header.height);
        CodeUtil.invalidate(this.header);
        this.titleNode.offsetY = 0;
        CodeUtil.setupPanelText(this.frame, this.labels[this.page]);
        for (int i = 0; i < CodeUtil.countItems(this.pageDots); ++i) {
            CodeUtil.setFrame(i == this.page ? 0 : 1, (Sprite)CodeUtil.getChildAt(i, this.pageDots));
        }
        // The frame keeps the focus, so up and down scroll the text.
        CodeUtil.moveFocus(this.frame);
    }

    public final short headerHeight() {
        return (short)(42 + super.titleSprite.height);
    }

    public final void onOpened() {
        super.onOpened();
        CodeUtil.setAllEnabled(true, this.menuGroup);
    }

    public final void onShown() {
        CodeUtil.invalidate(this.menuGroup);
    }

    public final ImageResource getFont(int index) {
        ClassRef handle;
        SpriteFrame source = (handle = CodeUtil.loadNode(1114146, (short)19, 0, CodeUtil.getLibrary())).table;
        int kind = 2;
        switch (index) {
            case 0:
                kind = 0;
                break;
            case 2:
                kind = 2;
                break;
            case 7:
                kind = 20;
                break;
            default:
                break;
        }

        ImageResource image = (ImageResource)CodeUtil.getResource(kind, source);
        CodeUtil.releaseHandle(handle);
        return image;
    }
}
