#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;

uniform vec3 m_CameraPosition;
uniform mat4 m_InverseViewProjection;
uniform float m_ObserverAltitude;
uniform float m_WorldScale;
uniform vec3 m_HorizonColors[24];
uniform vec3 m_SunHorizontal;

varying vec2 texCoord;

// Sea-level extinction coefficients (/km) of the Atmosphere model: Rayleigh per channel, Mie grey,
// with their scale heights (km).
const vec3 rayleighBeta = vec3(0.0058, 0.0135, 0.0331);
const float mieBeta = 0.0033;
const float rayleighScaleHeight = 8.0;
const float mieScaleHeight = 1.2;

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float depth = getDepth(m_DepthTexture, texCoord).r;
    // The sky (at the far plane) is left alone, and so is everything until the horizon colours exist.
    if (m_WorldScale <= 0.0 || depth >= 1.0) {
        gl_FragColor = color;
        return;
    }

    vec4 world = m_InverseViewProjection * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 offset = world.xyz / world.w - m_CameraPosition;
    float distanceKm = length(offset) * m_WorldScale;

    // Azimuth from the sun's horizontal direction (0 to pi) picks between the 24 horizon samples.
    float horizontalLength = length(offset.xz);
    float cosAzimuth = 1.0;
    if (horizontalLength > 0.0) {
        cosAzimuth = dot(offset.xz / horizontalLength, m_SunHorizontal.xz);
    }
    float position = acos(clamp(cosAzimuth, -1.0, 1.0)) * (23.0 / 3.14159265);
    float lower = min(floor(position), 23.0);
    int index = int(lower);
    int next = int(min(lower + 1.0, 23.0));
    vec3 horizonColor = mix(m_HorizonColors[index], m_HorizonColors[next], position - lower);

    // Beer-Lambert extinction along the view ray, at the density of the observer's altitude.
    vec3 beta = rayleighBeta * exp(-m_ObserverAltitude / rayleighScaleHeight)
            + mieBeta * exp(-m_ObserverAltitude / mieScaleHeight);
    vec3 extinction = 1.0 - exp(-beta * distanceKm);
    gl_FragColor = vec4(mix(color.rgb, horizonColor, extinction), color.a);
}
