#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;

uniform vec4 m_HazeColor;
uniform float m_HazeBottom;
uniform float m_HorizonBlend;

uniform vec3 m_SunDirection;
uniform vec2 m_SunGap;
uniform float m_SunGapStrength;
uniform vec3 m_MoonDirection;
uniform vec2 m_MoonGap;
uniform float m_MoonGapStrength;

varying vec2 texCoord;
varying vec3 viewDirection;

// 1 away from the body, falling to 1 - strength inside the gap's inner radius.
float gapFactor(vec3 direction, vec3 bodyDirection, vec2 gap, float strength) {
    float cosAngle = dot(direction, bodyDirection);
    return 1.0 - strength * smoothstep(gap.x, gap.y, cosAngle);
}

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    // Only the sky, drawn at the far plane, is hazed; geometry is left as rendered.
    float depth = getDepth(m_DepthTexture, texCoord).r;
    if (depth < 1.0) {
        gl_FragColor = color;
        return;
    }

    vec3 direction = normalize(viewDirection);
    float haze = 1.0 - smoothstep(m_HazeBottom, m_HazeBottom + m_HorizonBlend, direction.y);
    haze *= gapFactor(direction, m_SunDirection, m_SunGap, m_SunGapStrength);
    haze *= gapFactor(direction, m_MoonDirection, m_MoonGap, m_MoonGapStrength);
    gl_FragColor = vec4(mix(color.rgb, m_HazeColor.rgb, haze), color.a);
}
