#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2D m_ColorMap;
uniform sampler2D m_SatelliteMap;
uniform vec3 m_StockAverage;
uniform float m_Blend;

#ifdef USE_VEGETATION_MASK
    uniform sampler2D m_VegetationMask;
    uniform float m_ChunkWidth;
#endif

varying vec2 texCoord;
varying vec2 satelliteCoord;
varying vec2 modelXZ;
varying float shade;
varying vec4 vertColor;

void main() {
    vec4 stock = texture2D(m_ColorMap, texCoord);
    #ifdef HAS_VERTEXCOLOR
        stock *= vertColor;
    #endif
    vec3 satellite = texture2D(m_SatelliteMap, satelliteCoord).rgb;
    // The satellite colour carries the block texture's variation around its mean.
    vec3 detailed = clamp(satellite * stock.rgb / m_StockAverage, 0.0, 1.0);
    float blend = m_Blend;
    #ifdef USE_VEGETATION_MASK
        // Block x spans x - 0.5 .. x + 0.5, so floor(model + 0.5) is the column.
        vec2 column = floor(modelXZ + 0.5);
        blend *= 1.0 - texture2D(m_VegetationMask, (column + 0.5) / m_ChunkWidth).r;
    #endif
    gl_FragColor = vec4(mix(stock.rgb, detailed, blend) * shade, stock.a);
}
