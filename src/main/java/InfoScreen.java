/**
 * Builds a text screen shown in a MenuScreen4. Its body is resource text 4, a newline, resource
 * text 6, a version string, another newline and resource text 5. The version is built as 1, a dot,
 * 25, a dot, and the bytes of a default ByteString, then compared with the MIDlet-Version
 * application property; if they differ, "-Error" is appended before it goes into the body. The
 * menu gets two single-space labels and two messages, and both soft keys are set last.
 */
public final class InfoScreen extends BaseLayer2
{

    public InfoScreen()
    {
        super(15, 0xc0018);
    }

    public final void build()
    {
        super.build();
        ByteString body = new ByteString('\0');
        SpriteFrame frame = this.resources.table;
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(4, frame)).bytes, body);
        CodeUtil.appendBytes(new ByteString("\n").bytes, body);
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(6, frame)).bytes, body);
        ByteString dot = new ByteString(CodeUtil.toByteString("."));
        ByteString version = new ByteString((byte)1);
        CodeUtil.appendBytes(dot.bytes, version);
        CodeUtil.appendBytes(new ByteString((byte)25).bytes, version);
        CodeUtil.appendBytes(dot.bytes, version);
        CodeUtil.appendBytes(new ByteString().bytes, version);
        ByteString shownVersion = new ByteString(version);
        boolean versionMatches = CodeUtil.equalBytes(shownVersion, new ByteString(CodeUtil.readAppProperty(CodeUtil.toByteString("MIDlet-Version"))));
        if(!versionMatches)
        {
            CodeUtil.appendBytes(CodeUtil.toByteString("-Error").bytes, shownVersion);
        }
        CodeUtil.appendBytes(new ByteString(shownVersion).bytes, body);
        CodeUtil.appendBytes(new ByteString("\n").bytes, body);
        CodeUtil.appendBytes(((ByteString)CodeUtil.getResource(5, frame)).bytes, body);
        ByteString bodyCaption = new ByteString('\0');
        // The second caption comes from a loaded string and is trimmed; it heads the built body in
        // the second showMessage.
        CodeUtil.concatBytes(new ByteString(CodeUtil.loadString(0x100020, 2)), bodyCaption);
        CodeUtil.trimBytes(bodyCaption);
        MenuScreen4 menu = (MenuScreen4)content;
        ContainerSprite container = this.container;
        // labelCount must be set before newByteStrings and resizeItems, because both take their
        // size from it.
        menu.labelCount = 2;
        menu.hostStage = this;
        CodeUtil.removeAllChildren(menu.menuGroup);
        CodeUtil.attach(container, menu);
        CodeUtil.drawTextWithOffset(CodeUtil.loadString(0xf801f, 12), menu);
        CodeUtil.setAlignment(1, menu.titleSprite);
        CodeUtil.buildSlots(menu.footer, false, 6, 6, 5, 6);
        if(menu.labels != null)
        {
            menu.labels = null;
        }
        menu.labels = CodeUtil.newByteStrings(menu.labelCount);
        for(int i = 0; i < menu.labelCount; i++)
        {
            ByteString label = menu.labels[i];
            CodeUtil.concatBytes(new ByteString(" "), label);
        }

        CodeUtil.resizeItems(menu.labelCount, menu.menuGroup);
        ByteString rawCaption = (ByteString)CodeUtil.getResource(2, frame);
        ByteString message = (ByteString)CodeUtil.getResource(3, frame);
        ByteString caption = new ByteString('\0');
        CodeUtil.concatBytes(rawCaption, caption);
        CodeUtil.trimBytes(caption);
        // The first message pairs the trimmed resource caption 2 with a transformed copy of
        // resource 3; the second pairs the loaded caption with the built body.
        CodeUtil.showMessage(caption, CodeUtil.transformBytes(new ByteString(message)), menu);
        CodeUtil.showMessage(bodyCaption, body, menu);
        menu.onLoaded();
        CodeUtil.setValue(-1, 0, leftKey);
        CodeUtil.setValue(0, -74, rightKey);
    }

    public final BaseScene createContent()
    {
        return new MenuScreen4();
    }
}
