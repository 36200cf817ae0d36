/*
 * Draws an arc band, the ring between radius minus and plus half the width, from startAngle to
 * endAngle, as a triangle list in a direct float buffer. updateVertices rebuilds that buffer on
 * the CPU whenever a setter changes the geometry, so setters work before or after doInit. doInit
 * links the shader program and looks up its locations. Each vertex holds x, y, a band coordinate
 * (0 inner, 1 outer) used as the texture's u, and an opacity that fades to 0 over fadeAngle at
 * both arc ends. doRender draws the same triangles twice with different uniform colors and blend
 * settings.
 */
package rs.lib.gl.effect;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.render.BaseTexture;
import app.render.CustomRenderable;
import app.render.ShaderUtils;

public class SweepEffect extends CustomRenderable {

    private FloatBuffer vertexBuffer;
    private int mvMatrixLocation;
    private int positionLocation;
    private int colorLocation;
    /**
     * Four floats per vertex: x, y, band coordinate and fade opacity.
     */
    private float[] vertices;
    private int program;
    private final BaseTexture texture;
    private float radius = 300.0F;
    private float width = 150.0F;
    /**
     * Angles are in radians; the defaults span half a circle, from -π to 0.
     */
    private float startAngle = (float) -Math.PI;
    private float endAngle = 0.0F;
    /**
     * Fade length at each arc end, twice the segment step; 0 turns fading off.
     */
    private float fadeAngle = 0.17453294F;

    public SweepEffect(BaseTexture texture) {
        this.texture = texture;
    }

    public void setRadius(float radius) {
        // Equal values skip the rebuild; any change reallocates the vertex array and buffer.
        if (this.radius == radius) {
            return;
        } else {
            this.radius = radius;
            this.updateVertices();
        }
    }

    public void setWidth(float width) {
        if (this.width == width) {
            return;
        } else {
            this.width = width;
            this.updateVertices();
        }
    }

    private void createProgramAndUpload() {
        // The vertex shader shifts x by 0.3 before applying uMVMatrix and passes z and w through
        // as vTex.
        String vertexShader = "attribute vec4 aVertexPosition;varying vec2 vTex;uniform mat4 uMVMatrix;void main(void) {    vTex = aVertexPosition.zw;    gl_Position = uMVMatrix * vec4(aVertexPosition.xy-vec2(0.3,0), 1, 1);}";
        // The fragment shader samples the texture along the band at v 0, scales its alpha by the
        // fade and by uColor's alpha, and mixes texture color with uColor by that opacity.
        String pixelShader = "precision mediump float;varying vec2 vTex;uniform sampler2D uTexture;uniform vec4 uColor;void main(void) {vec4 Color = texture2D(uTexture, vec2( vTex.x, 0 ));float Opacity = vTex.y * Color.a * uColor.a;gl_FragColor = vec4( Color.rgb * Opacity + uColor.rgb * (1.0-Opacity), 1.0 );}";
        int vs = ShaderUtils.compileShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        int ps = ShaderUtils.compileShader(pixelShader, GLES20.GL_FRAGMENT_SHADER);
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vs);
        GLES20.glAttachShader(this.program, ps);
        GLES20.glLinkProgram(this.program);
    }

    private void updateVertices() {
        // Each segment covers 5 degrees and is drawn as two triangles.
        float d = 0.08726647F;
        float r0 = this.radius - this.width * 0.5F;
        float r1 = this.radius + this.width * 0.5F;

        // Segment count rounds up so the whole arc is covered: a 0.2 rad span gives 0.2 / 0.0873 ≈
        // 2.29, so c is 2 and segments 3, needing 3 × 24 = 72 floats for 18 vertices. Equal angles
        // give zero segments and an empty buffer.
        float segmentCount = (this.endAngle - this.startAngle) / d;
        int c = (int)segmentCount;
        int segments = c + ((segmentCount != (float)c) ? 1 : 0);
        int nvert = segments * 6 * 4;
        this.vertices = new float[nvert];

        double df;
        int vi = 0;
        float ang1 = this.startAngle;

        for (int i = 0; i < segments; ++i) {
            // Math.min clips the last segment to endAngle; in the 0.2 rad example it spans only
            // about 0.025 rad.
            float ang2 = Math.min(ang1 + d, this.endAngle);
            df = (double)ang1;
            float ox1 = (float)Math.cos(df);
            float oy1 = (float)Math.sin(df);
            df = (double)ang2;
            float ox2 = (float)Math.cos(df);
            float oy2 = (float)Math.sin(df);


            // Opacity at ang1 is the smaller of two ramps, distance from the start and distance to
            // the end, each divided by fadeAngle and capped at 1; 0.0873 rad past the start gives
            // 0.0873 / 0.1745 = 0.5, and the first vertex gets 0.
            float a1 = this.fadeAngle != 0.0F ? (ang1 - this.startAngle <= this.fadeAngle ? (ang1 - this.startAngle) / this.fadeAngle : 1.0F) : 1.0F;
            float a2 = this.fadeAngle != 0.0F ? (this.endAngle - ang1 <= this.fadeAngle ? (this.endAngle - ang1) / this.fadeAngle : 1.0F) : 1.0F;
            a1 = Math.min(a1, a2);
            // Same ramps for ang2, reusing a2 for the start ramp.
            a2 = this.fadeAngle != 0.0F ? (ang2 - this.startAngle <= this.fadeAngle ? (ang2 - this.startAngle) / this.fadeAngle : 1.0F) : 1.0F;
            float a3 = this.fadeAngle != 0.0F ? (this.endAngle - ang2 <= this.fadeAngle ? (this.endAngle - ang2) / this.fadeAngle : 1.0F) : 1.0F;
            a2 = Math.min(a2, a3);
            float[] verts = this.vertices;
            // Two triangles per segment: inner-1, outer-1, outer-2, then inner-1, outer-2,
            // inner-2.
            verts[vi + 0] = ox1 * r0;
            verts[vi + 1] = oy1 * r0;
            verts[vi + 2] = 0.0F;
            verts[vi + 3] = a1;
            vi += 4;
            verts[vi + 0] = ox1 * r1;
            verts[vi + 1] = oy1 * r1;
            verts[vi + 2] = 1.0F;
            verts[vi + 3] = a1;
            vi += 4;
            verts[vi + 0] = ox2 * r1;
            verts[vi + 1] = oy2 * r1;
            verts[vi + 2] = 1.0F;
            verts[vi + 3] = a2;
            vi += 4;
            verts[vi + 0] = ox1 * r0;
            verts[vi + 1] = oy1 * r0;
            verts[vi + 2] = 0.0F;
            verts[vi + 3] = a1;
            vi += 4;
            verts[vi + 0] = ox2 * r1;
            verts[vi + 1] = oy2 * r1;
            verts[vi + 2] = 1.0F;
            verts[vi + 3] = a2;
            vi += 4;
            verts[vi + 0] = ox2 * r0;
            verts[vi + 1] = oy2 * r0;
            verts[vi + 2] = 0.0F;
            verts[vi + 3] = a2;
            vi += 4;
            ang1 = ang2;
        }

        ByteOrder order = ByteOrder.nativeOrder();
        // vi counts the floats written, so vi * 4 bytes; rewinding to 0 lets the GL pointer read
        // from the first vertex.
        this.vertexBuffer = ByteBuffer.allocateDirect(vi * 4).order(order).asFloatBuffer();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);
    }

    @Override
    public void doInit() {
        // The program must be linked before its locations are looked up; vertices are built here
        // too in case no setter ran.
        this.createProgramAndUpload();
        this.updateVertices();
        this.mvMatrixLocation = GLES20.glGetUniformLocation(this.program, "uMVMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "aVertexPosition");
        this.colorLocation = GLES20.glGetUniformLocation(this.program, "uColor");
    }

    @Override
    public void doRender(float[] mvMatrix) {
        // Nothing is drawn when bindBaseTexture on unit 2 returns false or the vertices were never
        // built.
        if (!this.bindBaseTexture(this.texture, 2)) {
            return;
        } else if (this.vertexBuffer == null) {
            return;
        } else {
            GLES20.glUseProgram(this.program);
            GLES20.glUniformMatrix4fv(this.mvMatrixLocation, 1, false, mvMatrix, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glEnableVertexAttribArray(this.positionLocation);
            // A stride of 16 bytes is the four floats of each vertex; position(0) returns the same
            // buffer, rewound.
            GLES20.glVertexAttribPointer(this.positionLocation, 4, GLES20.GL_FLOAT, false, 16, this.vertexBuffer.position(0));

            this.requestColorTransform();
            // First pass uses white at 0.4 of the effect alpha, second pass black at 0.5, each
            // with its own blend factors over the same vertices; the vertex count is capacity / 4.
            GLES20.glUniform4f(this.colorLocation, 1.0F, 1.0F, 1.0F, 0.4F * this.myAlpha);
            GLES20.glBlendFunc(774, 0);
            GLES20.glDrawArrays(4, 0, this.vertexBuffer.capacity() / 4);
            GLES20.glUniform4f(this.colorLocation, 0.0F, 0.0F, 0.0F, 0.5F * this.myAlpha);
            GLES20.glBlendFunc(1, 1);
            GLES20.glDrawArrays(4, 0, this.vertexBuffer.capacity() / 4);
            GLES20.glDisableVertexAttribArray(this.positionLocation);
        }
    }

    public void setAngles(float sa, float ea) {
        // Rebuilds only when either angle changes, and sets both before the single rebuild.
        if (this.startAngle == sa && this.endAngle == ea) {
            return;
        } else {
            this.startAngle = sa;
            this.endAngle = ea;
            this.updateVertices();
        }
    }

}
