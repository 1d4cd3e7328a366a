package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapDataTest {
	@Test
	public void sizesOver127ReadUnsignedAndCellsFollowRowByRow() {
		// wide.map: 200 x 2, two skipped bytes, cell n holding n % 120 + 1, then trailing bytes.
		MapData map = new MapData("wide.map");
		// 200 fits only as an unsigned byte; read signed it would be -56.
		assertEquals(200, map.width);
		assertEquals(2, map.height);
		assertEquals("wide", map.mapName);
		assertEquals(1, map.grid[0][0]);
		assertEquals(4, map.grid[3][0]);
		// Row 1 starts at cell 200, so grid[3][1] is cell 203: 203 % 120 + 1 = 84.
		assertEquals(200 % 120 + 1 + 3, map.grid[3][1]);
		assertEquals(399 % 120 + 1, map.grid[199][1]);
	}

	@Test
	public void shippedLevelMapsCoverTheScrollWithTheTwoTiles() {
		for (int level = 1; level <= 3; level++) {
			MapData map = new MapData(level + ".map");
			assertEquals(String.valueOf(level), map.mapName);
			// drawBackground() reaches column 14 while the level scrolls to about -604.
			assertTrue(map.width >= 15);
			for (int column = 0; column < map.width; column++) {
				int tile = map.grid[column][0];
				assertTrue(tile == 1 || tile == 2);
			}
		}
	}
}
