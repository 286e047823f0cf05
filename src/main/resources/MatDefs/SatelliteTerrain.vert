#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;
uniform vec4 m_SatelliteTransform;
uniform float m_SideShade;

attribute vec3 inPosition;
attribute vec3 inNormal;
attribute vec2 inTexCoord;
attribute vec4 inColor;

varying vec2 texCoord;
varying vec2 satelliteCoord;
varying vec2 modelXZ;
varying float shade;
varying vec4 vertColor;

void main() {
    texCoord = inTexCoord;
    satelliteCoord = inPosition.xz * m_SatelliteTransform.xy + m_SatelliteTransform.zw;
    modelXZ = inPosition.xz;
    shade = abs(inNormal.y) > 0.5 ? 1.0 : m_SideShade;
    #ifdef HAS_VERTEXCOLOR
        vertColor = inColor;
    #endif
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
