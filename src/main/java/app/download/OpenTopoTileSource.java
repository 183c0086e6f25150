/*
 * Builds an osmdroid XYTileSource named "OpenTopo" for zoom 9 to 16 from one base URL;
 * TileSourceInfo reports the same range, source id 4 and name.
 */
package app.download;

public class OpenTopoTileSource implements TileSourceInfo {

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource createTileSource() {
        // Tiles are 256-pixel .png images; keep these limits equal to getMinZoom and getMaxZoom.
        return new org.osmdroid.tileprovider.tilesource.XYTileSource(
                "OpenTopo"// name
                , 9// min
                , 16// max
                , 256, ".png"
                , new String[]{"https://opentopomap.org/"});
    }

    @Override
    public int getMinZoom() {
        return 9;
    }


    @Override
    public int getMaxZoom() {
        return 16;
    }

    @Override
    public int getSourceId() {
        return 4;
    }


    @Override
    public String getName() {
        return "OpenTopo";
    }

}
