/*
 * Checks that the SatelliteTerrain material definition accepts every parameter the chunk texturer
 * sets and clears. It builds a material through a real asset manager and applies each parameter in
 * turn, so any undeclared name throws before the final assertion.
 */
package talveno.minecraft.core.satellite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.texture.Texture;

import org.junit.jupiter.api.Test;

class SatelliteTerrainMaterialTest {

    /**
     * jME throws for parameters the definition does not declare; these are the ones SatelliteChunkTexturer sets and
     * clears.
     */
    @Test
    void definitionDeclaresEveryParameterTheTexturerUses() {
        // The true argument loads jME's default locators and loaders, which the texture and .j3md
        // lookups below need.
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        Texture texture = assetManager.loadTexture("sandstone_64.png");
        Material material = new Material(assetManager, "MatDefs/SatelliteTerrain.j3md");
        material.setTexture("ColorMap", texture);
        material.setBoolean("VertexColor", true);
        material.setVector3("StockAverage", new Vector3f(0.5f, 0.5f, 0.5f));
        material.setVector4("SatelliteTransform", new Vector4f(0.1f, 0.1f, 0.05f, 0.05f));
        material.setFloat("SideShade", 0.75f);
        material.setFloat("ChunkWidth", 32);
        material.setTexture("SatelliteMap", texture);
        material.setFloat("Blend", 0.8f);
        material.setTexture("VegetationMask", texture);
        material.setBoolean("UseVegetationMask", true);
        // Clearing the mask pair after setting it exercises the removal path. The clone taken
        // afterwards must still carry Blend at 0.8.
        material.clearParam("UseVegetationMask");
        material.clearParam("VegetationMask");
        assertEquals(0.8f, (float) material.clone().getParamValue("Blend"));
    }
}
