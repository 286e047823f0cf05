#import "Common/ShaderLib/GLSLCompat.glsllib"

attribute vec4 inPosition;
attribute vec2 inTexCoord;

uniform vec2 m_ViewTan;
uniform vec3 m_CamRight;
uniform vec3 m_CamUp;
uniform vec3 m_CamDirection;

varying vec2 texCoord;
// World direction through the pixel, not normalized (interpolates linearly across the screen)
varying vec3 viewDirection;

void main() {
    vec2 pos = inPosition.xy * 2.0 - 1.0;
    gl_Position = vec4(pos, 0.0, 1.0);
    texCoord = inTexCoord;
    viewDirection = m_CamDirection + pos.x * m_ViewTan.x * m_CamRight + pos.y * m_ViewTan.y * m_CamUp;
}
