/*
 * Checks that a fire trail's partial road height snaps to whole steps of a resolution-6 block set:
 * 0.5 of 6 gives a three-step block, while 0.95 of 6 rounds up to six steps and yields the full
 * sand block.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jme3.asset.DesktopAssetManager;
import com.rvandoosselaer.blocks.BlocksConfig;

import org.junit.jupiter.api.Test;

class BlockTypesTest {

	@Test
	void roadFractionRoundingToTheFullHeightGetsTheFullBlock() {
		DesktopAssetManager assetManager = new DesktopAssetManager(true);
		BlocksConfig.initialize(assetManager);
		BlockTypes.registerCustomBlockTypes(assetManager, false);
		BlockTypes blockTypes = new BlockTypes(assetManager, new int[] {6});
		assertEquals("sand3res_6", blockTypes.getBlockFromHighwayType(HighwayType.FIRETRAIL, 0.5f, 6).getName());
		assertEquals("sand", blockTypes.getBlockFromHighwayType(HighwayType.FIRETRAIL, 0.95f, 6).getName());
	}
}
