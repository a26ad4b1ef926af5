/*
 * Wraps an LCDUI Image. fromRgb builds one from packed pixel data with Image.createRGBImage and
 * keeps alpha only when processAlpha is true.
 */
import javax.microedition.lcdui.Image;

public final class ImageWrapper
{
	Image image;
	public static ImageWrapper fromRgb(int rgbData[], int width, int height, boolean processAlpha) {
		return new ImageWrapper(Image.createRGBImage(rgbData, width, height, processAlpha));
	}

	ImageWrapper(Image image2)
	{
		image = image2;
	}

	public ImageWrapper()
	{
	}
}
