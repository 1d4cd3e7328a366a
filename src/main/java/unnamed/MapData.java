/*
 * Loads a tile map from a resource. loadData reads the raw stream into data and tiles, then the
 * constructor copies data into grid, indexed as grid[column][row]. mapName is the resource name
 * with its last four characters removed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class MapData {

    public String mapName;
    private byte[] data;
    private byte[] tiles;
    public int[][] grid;
    public int width;
    public int height;
    public int scrollX;
    
    private MapData() {
    }

    public MapData(String resourceName) {
        try {
            InputStream is = getClass().getResourceAsStream(resourceName);
            if (is != null) {
                loadData(is);
                is.close();
            } else {
                System.out.println("Could not find map ");
            }
        } catch (IOException e) {
        }
        // The sizes are stored as signed bytes, so values above 127 come back negative and are
        // restored here. A stored -56 gives (-56 & 0x7f) + 128 = 72 + 128 = 200.
        if (data[0] < 0) {
            width = (data[0] & 0x7f) + 128;
        } else {
            width = data[0];
        }
        if (data[1] < 0) {
            height = (data[1] & 0x7f) + 128;
        } else {
            height = data[1];
        }
        grid = new int[width][height];
        // Assumes a four-character extension: "/level1.map" becomes "/level1".
        mapName = resourceName.substring(0, resourceName.length() - 4);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Cells follow the two size bytes in row-major order; for width 10, cell (3,2)
                // reads data[2*10+3+2] = data[25]. Cell bytes are signed, so values 128 to 255
                // enter grid as negatives.
                grid[j][i] = data[i * width + j + 2];
            }
        }

    }

    // Byte 1 is the width, byte 2 the height; from byte 5 on, each cell is a pair:
    // odd positions go to data (after the two size bytes), even positions to tiles.
    private void loadData(InputStream is) {
        int value = 0;
        int columns = 0;
        int rows = 0;
        data = null;
        int position = 0;
        try{
        while ((value = is.read()) != -1) {
            position++;
            if (position == 1) {
                columns = value;
                continue;
            }
            if (position == 2) {
                rows = value;
                // The arrays can be sized only once both dimensions are known. Stream positions 3
                // and 4 are read and discarded.
                data = new byte[columns * rows + 2];
                tiles = new byte[columns * rows];
                data[0] = (byte) columns;
                data[1] = (byte) rows;
                continue;
            }
            // Copies exactly columns*rows pairs. For a 2x2 map, positions 5 to 12 are used and any
            // later bytes are skipped.
            if (position > 4 && position < columns * rows * 2 + 5) {
                if (position % 2 == 1) {
                    // Stream position 5 goes to data[2] and 7 to data[3], so cell n sits at stream
                    // position 5+2n.
                    data[(position - 5) / 2 + 2] = (byte) value;
                } else {
                    // Even position 6 goes to tiles[0], position 8 to tiles[1], and so on.
                    tiles[(position - 6) / 2] = (byte) value;
                }
            }
        }
        }catch (IOException e){
        	// A read error ends loading early, and cells not yet read stay 0.
        	System.out.println("ft");
        }
    }
}
