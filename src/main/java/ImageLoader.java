/*
 * Builds an Image by decoding imageLength bytes of imageData from imageOffset.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength, int yOffset) {
        return Image.createImage(imageData, imageOffset, imageLength);
    }
}
