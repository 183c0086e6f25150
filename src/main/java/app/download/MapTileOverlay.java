/*
 * Extends the osmdroid tile overlay with a configure call that turns a colour mode into a colour
 * filter and a loading background. Only colorMode decides the result.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The map tiles drawn in the colour mode chosen by the user:
 * 1, 2 day (plain, grey), 3, 4 night (inverted, inverted and dimmed)
 */
public class MapTileOverlay extends TilesOverlay {
    public static final String ACTION_MAPTRIP_PATH = "gmin.app.p2proadinfo.MAPTRIP_PATH";

    public MapTileOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    public void configure(int providerId, int colorMode, int zoom) {
        ColorMatrix matrix = new ColorMatrix();
        switch (colorMode) {
            case 2:
                matrix.setSaturation(0);
                break;
            case 3:
            case 4:
                // The matrix maps each colour channel c to f*(255-c) and keeps alpha. Mode 3 (f=1)
                // turns white 255 into 0. Mode 4 (f=0.6) turns white into 0 and black into 153, a
                // dimmer inversion.
                float f = (colorMode == 3) ? 1.0f : 0.6f;
                matrix.set(new float[]{
                        -f, 0, 0, 0, 255 * f,
                        0, -f, 0, 0, 255 * f,
                        0, 0, -f, 0, 255 * f,
                        0, 0, 0, 1, 0});
                break;
            default:
                // Mode 1 and any unknown mode end here. They get no filter, and the early return
                // skips the filter and background set after the switch.
                setColorFilter(null);
                setLoadingBackgroundColor(Color.rgb(216, 208, 208));
                return;
        }
        setColorFilter(new ColorMatrixColorFilter(matrix));
        // Modes 3 and 4 load on black, mode 2 on light grey.
        setLoadingBackgroundColor(colorMode >= 3 ? Color.BLACK : Color.LTGRAY);
    }
}
