/*
 * Holds one image resource: a format code, an optional decoded MIDP Image with its size, and
 * fields for sheets, layered drawables and a font table. The type constructor only records the
 * format, while the other two decode an image from a resource path or a byte array with format 1.
 * When decoding succeeds they copy its width and height.
 */
import javax.microedition.lcdui.Image;

public final class ImageResource
{

    /**
     * type is stored in format. Only 2 and 3 skip resetImage.
     */
    public ImageResource(int type)
    {
        format = (short)type;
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
        format = 1;
        CodeUtil.resetImage(this);
        String path = CodeUtil.toJavaString(name);
        // A name without a leading slash gets one, so "a.png" becomes "/a.png", an absolute
        // resource path for Image.createImage.
        if(path.charAt(0) != '/')
            path = (new StringBuffer()).append('/').append(path).toString();
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception exception) { }
        // If decoding throws, the exception is swallowed, leaving image null and both sizes at 0.
        if(image != null)
        {
            imageWidth = (short)image.getWidth();
            imageHeight = (short)image.getHeight();
        }
    }

    public short format;
    public byte rawBytes[];
    public short imageWidth;
    public short imageHeight;
    public short frames[];
    public Image image;
    public ImageResource sheet;
    public ImageResource glyphSheet;
    public Drawable firstLayer;
    public Drawable secondLayer;
    public byte secondLayerY;
    public byte secondLayerHeight;
    public Drawable thirdLayer;
    public byte thirdLayerY;
    public byte thirdLayerHeight;
    public LookupTable fontTable;

    public ImageResource(byte data[])
    {
        format = 1;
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
