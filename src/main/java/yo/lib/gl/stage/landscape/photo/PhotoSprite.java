/*
 * Draws the photo as one textured quad with its own GL program. The program is built in doInit and
 * doRender uses it. The setters only store values, and doRender reads them on each frame, so they
 * can be called at any time. Each frame picks parallax or flat drawing from isParallax and from
 * whether the depth texture binds. It then loads the shift, the focus, the step count and the
 * color transform into the shader uniforms.
 */
package yo.lib.gl.stage.landscape.photo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.render.BaseTexture;
import app.render.CustomRenderable;
import app.render.FrameRenderer;
import app.render.ShaderUtils;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The photo of a photo landscape, drawn with depth parallax: each pixel is shifted by the
 * parallax offset and radius in proportion to its distance from the focus depth, read from the
 * depth map (or the parallax map when there is one). Without either map, or at quality 0 and
 * below, the photo is drawn flat. The quality is the number of depth samples taken along the
 * shift to find the nearest surface. The renderer registers the sprite when it first draws it.
 */
public class PhotoSprite extends CustomRenderable {
	/**
	 * Filtering mode passed to bindBaseTexture for both the photo and the depth texture.
	 */
	private static final int FILTERING = 1;
	private final YoStageModel myStageModel;
	private final BaseTexture myPhoto;
	private final BaseTexture myDepth;
	private int myQuality = 0;
	private float myFocus = 0;
	private float myOffsetX = 0;
	private float myOffsetY = 0;
	private float myRadiusX = 0;
	private float myRadiusY = 0;
	private FloatBuffer myVertexBuffer;
	private int myProgram;
	private int myMatrixLocation;
	private int myPositionLocation;
	private int myPhotoLocation;
	private int myDepthLocation;
	private int myShiftLocation;
	private int myFocusLocation;
	private int myStepsLocation;
	private int myLightLocation;
	private int myCoverLocation;

	public PhotoSprite(FrameRenderer renderer, YoStageModel stageModel, DepthInfo depthInfo, BaseTexture photo, BaseTexture depth, BaseTexture parallax) {
		myStageModel = stageModel;
		myPhoto = photo;
		// When both are given, the parallax map is used as the depth source and the depth map is
		// ignored.
		myDepth = parallax != null ? parallax : depth;
		name = "PhotoSprite";
		myRenderable = true;
	}

	public void setParallaxQuality(int quality) {
		myQuality = quality;
	}

	/**
	 * Focus depth, 0 (near) to 1 (far), that stays in place while the rest moves.
	 */
	public void setParallaxFocus(float focus) {
		myFocus = focus;
	}

	public void setParallaxOffset(float x, float y) {
		myOffsetX = x;
		myOffsetY = y;
	}

	public void setParallaxRadius(float x, float y) {
		myRadiusX = x;
		myRadiusY = y;
	}

	/**
	 * Parallax needs a depth texture, a quality above 0, and a stage model that is animating photo
	 * landscapes.
	 */
	private boolean isParallax() {
		return myDepth != null && myQuality > 0 && myStageModel.toAnimatePhotoLanscapes();
	}

	@Override
	protected void doInit() {
		// aPosition.xy is the vertex position and aPosition.zw the texture coordinate, so one
		// 4-float attribute carries both.
		String vertexShader = "attribute vec4 aPosition;varying vec2 vTex;uniform mat4 uMVMatrix;"
			+ "void main(void) { vTex = aPosition.zw; gl_Position = uMVMatrix * vec4(aPosition.xy, 1, 1); }";
		// Each step samples the depth at the current coordinate and moves the coordinate to vTex +
		// shift × (focus − depth). A surface at the focus depth stays in place. Example: focus
		// 0.5, depth 0.8 and a shift of 0.01 move the sample by −0.003. The loop has a constant
		// bound of 16, as GLSL ES loops need, and uSteps ends it early.
		String pixelShader = "precision mediump float;varying vec2 vTex;uniform sampler2D uPhoto;uniform sampler2D uDepth;"
			+ "uniform vec2 uShift;uniform float uFocus;uniform int uSteps;uniform vec4 uLight;uniform vec4 uCover;"
			+ "void main(void) { vec2 tex = vTex;"
			+ " for (int i = 0; i < 16; i++) { if (i >= uSteps) break;"
			+ "  float depth = texture2D(uDepth, tex).r;"
			+ "  tex = vTex + uShift * (uFocus - depth); }"
			+ " vec4 c = texture2D(uPhoto, tex);"
			+ " gl_FragColor = vec4(c.rgb * uLight.rgb + uCover.rgb * c.a, c.a * uLight.a); }";
		int vs = ShaderUtils.compileShader(vertexShader, GLES20.GL_VERTEX_SHADER);
		int ps = ShaderUtils.compileShader(pixelShader, GLES20.GL_FRAGMENT_SHADER);
		myProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(myProgram, vs);
		GLES20.glAttachShader(myProgram, ps);
		GLES20.glLinkProgram(myProgram);
		myMatrixLocation = GLES20.glGetUniformLocation(myProgram, "uMVMatrix");
		myPositionLocation = GLES20.glGetAttribLocation(myProgram, "aPosition");
		myPhotoLocation = GLES20.glGetUniformLocation(myProgram, "uPhoto");
		myDepthLocation = GLES20.glGetUniformLocation(myProgram, "uDepth");
		myShiftLocation = GLES20.glGetUniformLocation(myProgram, "uShift");
		myFocusLocation = GLES20.glGetUniformLocation(myProgram, "uFocus");
		myStepsLocation = GLES20.glGetUniformLocation(myProgram, "uSteps");
		myLightLocation = GLES20.glGetUniformLocation(myProgram, "uLight");
		myCoverLocation = GLES20.glGetUniformLocation(myProgram, "uCover");
		// The vertices use the photo size read here; they are not rebuilt if the photo size
		// changes later.
		updateVertices();
	}

	/**
	 * One quad the size of the photo; z and w of each vertex carry the texture coordinates.
	 */
	private void updateVertices() {
		float w = myPhoto.getWidth();
		float h = myPhoto.getHeight();
		float[] v = {
			0, 0, 0, 0,
			w, 0, 1, 0,
			0, h, 0, 1,
			w, h, 1, 1
		};
		// GL reads vertex data from client memory, so the buffer must be direct and in native byte
		// order; 4 bytes per float.
		myVertexBuffer = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		myVertexBuffer.put(v);
		myVertexBuffer.position(0);
	}

	@Override
	protected void doRender(float[] mvMatrix) {
		// Nothing is drawn until doInit has built the vertex buffer.
		if (myVertexBuffer == null) return;
		boolean parallax = isParallax();
		GLES20.glUseProgram(myProgram);
		if (parallax) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			// The depth texture goes to unit 1. If it fails to bind, the frame is drawn flat, with
			// 0 steps, and is not skipped.
			if (!bindBaseTexture(myDepth, FILTERING)) parallax = false;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The photo goes to unit 0. Without the photo there is nothing to draw, so the frame is
		// skipped.
		if (!bindBaseTexture(myPhoto, FILTERING)) return;
		GLES20.glUniform1i(myPhotoLocation, 0);
		GLES20.glUniform1i(myDepthLocation, 1);
		GLES20.glUniformMatrix4fv(myMatrixLocation, 1, false, mvMatrix, 0);
		float w = myPhoto.getWidth();
		float h = myPhoto.getHeight();
		// The shift is in texture units: pixels over the photo size.
		GLES20.glUniform2f(myShiftLocation, (myOffsetX + myRadiusX) / w, (myOffsetY + myRadiusY) / h);
		GLES20.glUniform1f(myFocusLocation, myFocus);
		// With 0 steps the shader loop exits at once and samples the photo at vTex, which draws it
		// flat.
		GLES20.glUniform1i(myStepsLocation, parallax ? Math.min(16, myQuality) : 0);
		float[] ct = getCompositeColorTransform();
		// With no color transform the light is white at the world alpha and nothing is added.
		if (ct == null) {
			GLES20.glUniform4f(myLightLocation, 1, 1, 1, getWorldAlpha());
			GLES20.glUniform4f(myCoverLocation, 0, 0, 0, 0);
		} else {
			// The transform holds the rgb multipliers and alpha in its first four values and the
			// added cover color in the next four.
			GLES20.glUniform4f(myLightLocation, ct[0], ct[1], ct[2], ct[3] * getWorldAlpha());
			GLES20.glUniform4f(myCoverLocation, ct[4], ct[5], ct[6], ct[7]);
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnableVertexAttribArray(myPositionLocation);
		// The stride is 16 bytes: four floats per vertex. The quad is drawn as a 4-vertex triangle
		// strip.
		GLES20.glVertexAttribPointer(myPositionLocation, 4, GLES20.GL_FLOAT, false, 16, myVertexBuffer.position(0));
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(myPositionLocation);
	}
}
