import javax.microedition.lcdui.Image;

public final class ImageResource
{

    /**
     * type is stored in width. Only 2 and 3 skip initImage.
     */
    public ImageResource(int type)
    {
        width = (short)type;
        switch(type)
        {
        default:
            CodeUtil.resetImage(this);
            return;

        case 2: // '\002'
        case 3: // '\003'
            return;

        case 1: // '\001'
        case 4: // '\004'
            CodeUtil.resetImage(this);
            return;
        }
    }

    public ImageResource(ByteString name)
    {
        width = 1;
        CodeUtil.resetImage(this);
        String path = CodeUtil.toJavaString(name);
        // createImage resolves resource names from the root, so a leading '/' is added when
        // missing. An empty name throws here.
        if(path.charAt(0) != '/')
            path = (new StringBuffer()).append('/').append(path).toString();
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception exception) { }
        // If loading failed, image stays null and both sizes stay 0.
        if(image != null)
        {
            imageWidth = (short)image.getWidth();
            imageHeight = (short)image.getHeight();
        }
    }

    public short width;
    public byte rawBytes[];
    public short imageWidth;
    public short imageHeight;
    public short pixels[];
    public Image image;
    public ImageResource next;
    public ImageResource prev;
    public Drawable firstLayer;
    public Drawable secondLayer;
    public byte kindA;
    public byte kindB;
    public Drawable extra;
    public byte alignA;
    public byte alignB;
    public LookupTable owner;

    public ImageResource(byte data[])
    {
        width = 1;
        CodeUtil.resetImage(this);
        try
        {
            image = Image.createImage(data, 0, data.length);
        }
        catch(Exception exception) { }
        if(image != null)
        {
            imageWidth = (short)image.getWidth();
            imageHeight = (short)image.getHeight();
        }
    }
}
