/*
 * Assembles GLSL fragment shader text. Each filter string defines colorFilter, clamping a
 * transformed rgb to 0..1 and keeping alpha. Each footer defines main, which filters the picture
 * colour and then composites the frame overlay on top. The renderer joins one filter and one
 * footer with the rest of its template.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

/**
 * GLSL ES 1.00 pieces of the renderer's fragment shader (the template of XRender.getStringShader).
 * getFilters holds the colour filters by filter id, in the order of the preview's filter list
 * (0 is none); each defines {@code vec4 colorFilter(vec4 c)}. A footer defines main: FOOTER
 * filters the transition between the two pictures, VIDEO_FOOTER the external video texture, and
 * both lay the frame texture (premultiplied alpha) over it.
 */
public class ShaderSources {
    private static final String GREY = "vec3(dot(c.rgb,vec3(.299,.587,.114)))";
    private static final String SEPIA = "vec3(dot(c.rgb,vec3(.393,.769,.189)),"
            + "dot(c.rgb,vec3(.349,.686,.168)),dot(c.rgb,vec3(.272,.534,.131)))";
    /**
     * The frame texture is read with y flipped. With premultiplied alpha, f.a = 1 shows only the
     * frame and f.a = 0 only the picture, and output alpha is always 1. The trailing brace ends
     * main, so FRAME must come last.
     */
    private static final String FRAME = "vec4 f=texture2D(frameX,vec2(_uv.x,1.-_uv.y));"
            + "gl_FragColor=vec4(c.rgb*(1.-f.a)+f.rgb,1.);}";
    /**
     * transition and _uv come from the template, outside this class.
     */
    public static final String FOOTER = "void main(){vec4 c=colorFilter(transition(_uv));" + FRAME;
    public static final String VIDEO_FOOTER = "void main(){"
            + "vec4 c=colorFilter(texture2D(videoTexture,vec2(_uv.x,1.-_uv.y)));" + FRAME;
    /**
     * List order is the filter id, so inserting an entry in the middle renumbers every later
     * filter. Arrays.asList gives a fixed-size list.
     */
    private static final List<String> FILTERS = Arrays.asList(
            filter("c.rgb"),
            filter(GREY),
            filter(SEPIA),
            filter("1.-c.rgb"),
            filter("c.rgb*vec3(1.1,1.,.85)"),
            filter("c.rgb*vec3(.85,1.,1.1)"),
            filter("mix(c.rgb," + SEPIA + ",.6)*.85+.08"),
            filter("c.rgb+.15"),
            filter("(c.rgb-.5)*1.4+.5"),
            filter("c.rgb*.7+.2"),
            filter("mix(" + GREY + ",c.rgb,1.6)"));

    /** The colour filters: none, grayscale, sepia, invert, warm, cool, vintage, bright, contrast, fade, vivid. */
    public static List<String> getFilters() {
        return FILTERS;
    }

    /**
     * Example: filter("1.-c.rgb") yields "vec4 colorFilter(vec4 c){return
     * vec4(clamp(1.-c.rgb,0.,1.),c.a);}".
     */
    private static String filter(String rgb) {
        return "vec4 colorFilter(vec4 c){return vec4(clamp(" + rgb + ",0.,1.),c.a);}";
    }
}
