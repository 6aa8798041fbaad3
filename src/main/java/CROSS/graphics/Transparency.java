package CROSS.graphics;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Makes the pixels of one colour fully transparent.
 */
public class Transparency {

    public static Image makeColorTransparent( Image im, final Color color ) {
        // The alpha byte is ignored when comparing, so the colour matches whatever its opacity.
        final int markerRGB = color.getRGB() | 0xFF000000;
        RGBImageFilter filter = new RGBImageFilter() {
            @Override
            public final int filterRGB( int x, int y, int rgb ) {
                // With the alpha byte forced on both sides, only the RGB bytes decide the match.
                if( (rgb | 0xFF000000) == markerRGB ) {
                    // Only the alpha byte is cleared and RGB is kept, e.g. 0xFF112233 becomes
                    // 0x00112233.
                    return 0x00FFFFFF & rgb;
                }
                return rgb;
            }
        };
        // This returns a new image over a filtered source, and im itself is not modified.
        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(im.getSource(), filter));
    }
}
