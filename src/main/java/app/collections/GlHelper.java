package app.collections;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

/**
 * GL helpers of the renderer, and the GLSL ES 1.00 bodies of the transitions. A body defines
 * {@code vec4 transition(vec2 uv)} (and the helpers trRand, trIn) over the shader template's
 * {@code progress}, {@code ratio}, {@code luma}, {@code getFromColor} and {@code getToColor}; uv
 * (0, 0) is the bottom left. trRand keeps its numbers small, so it still varies at mediump (half
 * float) precision.
 */
public class GlHelper {
    private static final String TAG = "GlHelper";
    private static final String HEAD =
            "float trRand(vec2 c){return fract(sin(dot(c,vec2(12.9898,4.1414)))*43.7585);}"
            + "float trIn(vec2 q){vec2 g=step(0.,q)*step(q,vec2(1.));return g.x*g.y;}"
            + "vec4 transition(vec2 uv){float p=progress;vec2 d=(uv-.5)*vec2(ratio,1.);"
            + "float r=length(d)/length(vec2(ratio,1.))*2.;float a=atan(d.y,d.x);";
    private static final String[] BODIES = new String[71];

    static {
        String[] s = BODIES;
        Arrays.fill(s, "");
        s[0] = mask("texture2D(luma,uv).r");
        s[1] = mask("a/6.2831853+.5");
        s[2] = body("float o=(1.-p)*(1.-p)*abs(cos(p*11.));vec2 q=uv+vec2(0.,o);"
                + "return q.y>1.?getFromColor(uv):getToColor(q);");
        s[3] = mask("abs(uv.y-.5)-abs(uv.x-.5)+.5");
        s[4] = mask("abs(uv.x-.5)-abs(uv.y-.5)+.5");
        s[5] = body("vec2 q=uv+(uv-.5)*sin(p*3.1415927)*.2*cos(a*4.+r*12.-p*8.);"
                + "return mix(getFromColor(q),getToColor(q),p);");
        s[7] = mask("min(r*.6/(.1+.9*(1.+sin(a))*.5*(.3+.7*abs(cos(a*3.5)))),1.)");
        s[8] = body("vec4 c=p<.5?getFromColor(uv):getToColor(uv);"
                + "return r<abs(p*2.-1.)?c:vec4(0.,0.,0.,1.);");
        s[9] = mask("r");
        s[10] = body("return mix(getFromColor(uv),getToColor(uv),"
                + "smoothstep(vec4(0.,.2,.4,0.),vec4(.6,.8,1.,1.),vec4(p)));");
        s[11] = body("vec4 f=getFromColor(uv),t=getToColor(uv);"
                + "return mix(f,t,clamp((p*1.4-distance(f.rgb,t.rgb)/1.7320508)/.4,0.,1.));");
        s[12] = body("vec2 q=uv+sin(p*3.1415927)*.08*vec2(sin(uv.y*12.+p*9.)+cos(a*3.),"
                + "cos(uv.x*14.-p*7.)+sin(a*5.));return mix(getFromColor(q),getToColor(q),p);");
        s[14] = mask("min(abs(fract((uv.x+uv.y)*8.)-.5),abs(fract((uv.x-uv.y)*8.)-.5))*2.");
        s[15] = body("float s=smoothstep(uv.x*.5,uv.x*.5+.5,p);"
                + "return mix(getFromColor(.5+(uv-.5)*(1.-.5*s)),getToColor(.5+(uv-.5)*(.5+.5*s)),s);");
        // Cube: the outgoing face turns away to the left, the incoming one in from the right.
        s[16] = body("float b=1.-p;if(uv.x<b){float u=uv.x/b;vec2 q=vec2(u,(uv.y-.5)/(1.-.3*p*(1.-u))+.5);"
                + "return vec4(getFromColor(q).rgb*trIn(q)*(1.-.4*p),1.);}"
                + "float u=(uv.x-b)/max(p,1e-4);vec2 q=vec2(u,(uv.y-.5)/(1.-.3*b*u)+.5);"
                + "return vec4(getToColor(q).rgb*trIn(q)*(.6+.4*p),1.);");
        s[17] = push("0.,-1.");
        s[18] = body("float m=smoothstep(0.,.2,p*1.2-(uv.x+1.-uv.y)*.5);vec2 w=vec2(.15,-.15);"
                + "return mix(getFromColor(uv-w*m),getToColor(uv+w*(1.-m)),m);");
        s[19] = mask("(uv.x+1.-uv.y)*.5");
        // Doom screen: the columns of the outgoing image melt down at their own speed.
        s[20] = body("float o=trRand(vec2(floor(uv.x*40.),3.))*.5;"
                + "vec2 q=uv+vec2(0.,clamp(p*1.5-o*(1.-p),0.,1.)*1.01);"
                + "return q.y>1.?getToColor(uv):getFromColor(q);");
        s[21] = body("float w=.5*(1.-p),k=max(1.-p,1e-4);"
                + "if(uv.x<w)return getFromColor(vec2(uv.x/k,uv.y));"
                + "if(uv.x>1.-w)return getFromColor(vec2(1.-(1.-uv.x)/k,uv.y));"
                + "return getToColor(.5+(uv-.5)*(.6+.4*p));");
        s[22] = body("float z=sin(p*3.1415927)*.3,c=cos(z),s=sin(z);vec2 q=.5+mat2(c,s,-s,c)*(uv-.5)*(1.-z);"
                + "return mix(getFromColor(q),getToColor(q),smoothstep(.3,.7,p));");
        s[23] = body("return mix(getFromColor(uv),getToColor(uv),p);");
        s[24] = body("vec4 k=vec4(0.,0.,0.,1.);"
                + "return p<.5?mix(getFromColor(uv),k,p*2.):mix(k,getToColor(uv),p*2.-1.);");
        s[25] = body("vec4 m=mix(getFromColor(uv),getToColor(uv),p);"
                + "return mix(m,vec4(vec3(dot(m.rgb,vec3(.299,.587,.114))),m.a),sin(p*3.1415927));");
        s[26] = body("vec2 q=uv+(fract(uv*vec2(ratio,1.)*16.)-.5)*sin(p*3.1415927)*.12;"
                + "return mix(getFromColor(q),getToColor(q),p);");
        s[27] = body("vec2 q=uv+vec2((trRand(vec2(floor(uv.y*24.),floor(p*12.)))-.5)*.3*sin(p*3.1415927),0.);"
                + "return mix(getFromColor(q),getToColor(q),step(.5,p));");
        s[28] = body("vec2 o=vec2(sin(p*3.1415927)*.04*sin(uv.y*40.+p*20.),0.);"
                + "vec4 c=mix(getFromColor(uv),getToColor(uv),p);"
                + "c.r=mix(getFromColor(uv+o),getToColor(uv+o),p).r;"
                + "c.b=mix(getFromColor(uv-o),getToColor(uv-o),p).b;return c;");
        // Grid flip: each cell turns over at its own time, showing the incoming image on its back.
        s[29] = body("vec2 n=vec2(6.,4.),c=floor(uv*n),f=fract(uv*n);float t=clamp(p*2.-trRand(c),0.,1.),"
                + "x=(f.x-.5)/max(abs(cos(t*3.1415927)),1e-3)+.5;vec2 q=(c+vec2(x,f.y))/n;"
                + "vec4 k=t<.5?getFromColor(q):getToColor(q);return x<0.||x>1.?vec4(0.,0.,0.,1.):k;");
        // Heart: the incoming image shows inside a growing heart, (x^2 + y^2 - 1)^3 < x^2 y^3.
        s[30] = body("vec2 h=d/(p*1.5+1e-4);h.y+=.25;float q=dot(h,h)-1.;"
                + "return q*q*q-h.x*h.x*h.y*h.y*h.y<0.?getToColor(uv):getFromColor(uv);");
        // Hexagonalize: both images turn into hexagon cells, largest halfway.
        s[31] = body("float s=sin(p*3.1415927);if(s<.01)return mix(getFromColor(uv),getToColor(uv),p);"
                + "float n=mix(120.,10.,s);vec2 k=vec2(1.,1.7320508),h=uv*vec2(ratio,1.)*n,"
                + "g=mod(h,k)-k*.5,j=mod(h-k*.5,k)-k*.5,q=(h-(dot(g,g)<dot(j,j)?g:j))/n/vec2(ratio,1.);"
                + "return mix(getFromColor(q),getToColor(q),p);");
        s[32] = body("float b=abs(mod(a,2.0943951)-1.0471976);"
                + "vec2 q=mix(uv,.5+length(uv-.5)*vec2(cos(b),sin(b)),sin(p*3.1415927));"
                + "return mix(getFromColor(q),getToColor(q),p);");
        s[34] = body("float l=dot(getFromColor(uv).rgb,vec3(.299,.587,.114));"
                + "return mix(getFromColor(uv+vec2(0.,p*p*.4*l)),getToColor(uv),smoothstep(0.,.1,p*1.1-l));");
        s[35] = body("vec2 o=(getFromColor(uv).rg-getToColor(uv).rg)*.15;"
                + "return mix(getFromColor(uv+o*p),getToColor(uv-o*(1.-p)),p);");
        s[37] = body("vec4 f=getFromColor(uv),t=getToColor(uv),m=f*t;"
                + "return p<.5?mix(f,m,p*2.):mix(m,t,p*2.-1.);");
        s[39] = mask("fract(a/1.5707963)");
        s[40] = mask("min(r/(.6+.4*cos(a*5.)),1.)");
        s[41] = mask("length(fract(uv*vec2(ratio,1.)*12.)-.5)*.7+(1.-uv.y)*.5");
        s[42] = mask("abs(atan(d.x,d.y))/3.1415927");
        s[43] = mask("trRand(floor(uv*vec2(ratio,1.)*10.))");
        s[44] = body("vec2 o=uv-.5,q=uv+normalize(o+1e-5)*sin(length(o)*40.-p*30.)*.03*sin(p*3.1415927);"
                + "return mix(getFromColor(q),getToColor(q),p);");
        s[46] = body("vec2 q=.5+(uv-.5)*(1.-smoothstep(0.,1.,p)*.8);"
                + "return mix(getFromColor(q),getToColor(uv),smoothstep(.6,1.,p));");
        s[47] = mask("max(abs(fract(uv.x*10.)-.5),abs(fract(uv.y*10.)-.5))"
                + "+(floor(uv.x*10.)+floor(uv.y*10.))*.025");
        s[48] = body("vec2 q=vec2(uv.x,(uv.y-.5)/max(1.-p,1e-4)+.5);"
                + "return trIn(q)>0.?getFromColor(q):getToColor(uv);");
        // Stereo viewer: both images as cards side by side, sliding past at a smaller scale.
        s[49] = body("vec2 w=.5+(uv-.5)/(1.-.4*sin(p*3.1415927))+vec2(p*1.1,0.),t=w-vec2(1.1,0.);"
                + "return trIn(w)>0.?getFromColor(w):trIn(t)>0.?getToColor(t):vec4(0.,0.,0.,1.);");
        // Swap: the images change places, the front one going back while the other comes forward.
        s[50] = body("float s=sin(p*3.1415927);vec2 f=.5+(uv-.5-vec2(s*.3,0.))/(1.-.5*p),"
                + "t=.5+(uv-.5+vec2(s*.3,0.))/(.5+.5*p);float i=trIn(f),j=trIn(t);vec4 k=vec4(0.,0.,0.,1.);"
                + "if(p<.5)return i>0.?getFromColor(f):j>0.?getToColor(t):k;"
                + "return j>0.?getToColor(t):i>0.?getFromColor(f):k;");
        s[51] = body("float t=sin(p*3.1415927)*(1.-min(r,1.))*6.,c=cos(t),s=sin(t);"
                + "vec2 q=.5+mat2(c,s,-s,c)*(uv-.5);return mix(getFromColor(q),getToColor(q),p);");
        s[52] = body("float e=min(r*.9+.05+.05*sin(a*8.+p*10.),1.),m=smoothstep(0.,.05,p*1.05-e),"
                + "g=(1.-smoothstep(0.,.06,abs(p*1.05-e-.025)))*sin(p*3.1415927);"
                + "return mix(getFromColor(uv),getToColor(uv),m)+vec4(1.,.45,0.,0.)*g;");
        s[53] = body("if(r>p)return getFromColor(uv);"
                + "return getToColor(uv+(uv-.5)*sin((r-p)*40.)*.05*(1.-p));");
        s[54] = mask("(1.-uv.x)*.7+trRand(vec2(floor(uv.y*90.),1.))*.3");
        s[55] = mask("fract(uv.y*10.)");
        s[56] = mask("fract(uv.x*10.)*.5+uv.x*.5");
        s[57] = mask("1.-uv.y");
        s[58] = mask("1.-uv.x");
        s[59] = mask("uv.x");
        s[60] = mask("uv.y");
        s[61] = push("-1.,0.");
        s[62] = push("0.,1.");
        s[63] = push("1.,0.");
        // Displacement: the luma texture shifts both images while they cross.
        s[64] = body("float l=texture2D(luma,uv).r;vec2 o=vec2(l-.5,.5-l)*.4;"
                + "return mix(getFromColor(uv+o*p),getToColor(uv-o*(1.-p)),p);");
        s[66] = mask("abs(uv.x-.5)+abs(uv.y-.5)");
        s[67] = mask("abs(uv.x-.5)*2.");
        s[70] = body("return mix(getFromColor(.5+(uv-.5)*(1.-.1*p)),getToColor(uv),p);");
    }

    /**
     * A body made of the statements of transition(uv), which see p (progress), d (uv from the
     * centre, in proportion), r (0 at the centre to 1 at the corners) and a (the angle of d).
     */
    private static String body(String code) {
        return HEAD + code + "}";
    }

    /** Switches each pixel, with a soft edge, once progress passes e, a value from 0 to 1. */
    private static String mask(String e) {
        return body("float e=" + e + ";return mix(getFromColor(uv),getToColor(uv),smoothstep(0.,.05,p*1.05-e));");
    }

    /** Pushes the outgoing image out along m while the incoming one follows it in. */
    private static String push(String m) {
        return body("vec2 m=vec2(" + m + "),f=uv-m*p;return trIn(f)>0.?getFromColor(f):getToColor(f+m);");
    }

    /** The transition bodies 0 to count - 1; an index no transition uses holds "". */
    public static String[] loadSources(int count) {
        String[] sources = new String[count];
        for (int i = 0; i < count; i++) {
            sources[i] = i < BODIES.length ? BODIES[i] : "";
        }
        return sources;
    }

    /** A full-screen quad as two triangles, two coordinates per vertex. */
    public static float[] createVertexCoords() {
        return new float[]{-1f, -1f, 1f, -1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f, 1f};
    }

    /**
     * Logs the pending GL error, if any, and goes on: the renderer sets some GLES 3 pixel-store
     * values that a GLES 2 context refuses.
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.w(TAG, "GL error 0x" + Integer.toHexString(error));
        }
    }

    /** Sends the frame's GL commands on; the width is not needed for that. */
    public static void flushFrame(int width) {
        GLES20.glFlush();
    }
}
