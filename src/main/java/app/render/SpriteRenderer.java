/*
 * Batches textured and untextured quads from a display tree into one vertex array and draws each
 * batch with a single indexed GLES20 call. render() walks the stage depth-first through
 * renderNode. For each node, renderNode appends quads with addSpriteQuad or addShapeQuad, or lets
 * custom nodes and offscreen displays draw themselves, and it sets up stencil masks. All quads in
 * a batch share texture, blend mode, filtering and clip. A change to any of these, a full buffer,
 * or a node that draws itself first calls flush(), which uploads the pending quads and resets the
 * batch. The shader program is built on the first flush, and every flush uses the matrix passed to
 * render().
 */
package app.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;

class SpriteRenderer {
		
	/**
	 * 2048 quads make 8192 vertices, so every index fits in the unsigned shorts passed to
	 * glDrawElements.
	 */
	private static final int MAX_QUAD_COUNT = 2048;
	/**
	 * Per vertex: position 2, texture coordinate 2, light RGBA 4, cover RGBA 4; 12 floats are 48
	 * bytes, the stride used in flush.
	 */
	private static final int VERTEX_COMPONENT_COUNT = 12;
	
	/**
	 * Four vertices per quad: 12 * 4 * 2048 = 98304 floats.
	 */
	private final float[] vertexData = new float[VERTEX_COMPONENT_COUNT * 4 * MAX_QUAD_COUNT];
	private final FloatBuffer vertexBuffer;
	
	/**
	 * Six indices per quad, two triangles each; the constructor fills this once through
	 * createIndexBuffer.
	 */
	private final short[] indexData = new short[6 * MAX_QUAD_COUNT];
	private final ShortBuffer indexBuffer;
	
	/**
	 * Quads queued in the current batch; flush sets it back to 0 whether or not it draws.
	 */
	private int quadCount = 0;
	
	/**
	 * Projection set by render; flush uploads it, and its element 5 gives the height used for
	 * scissor boxes.
	 */
	private float[] matrix;
	
	/**
	 * -1 means the program is not built yet.
	 */
	private int programId = -1;
	
	private int positionLocation;
	private int texCoordLocation;
	private int lightLocation;
	private int coverLocation;
	private int matrixLocation;
	
	/**
	 * Counts the batches, custom renders and texture displays drawn in the current frame;
	 * lastDrawCount holds the published value.
	 */
	private int drawCount;
	private int lastDrawCount;
	
	/**
	 * Quads added this frame; render copies the total to lastFrameQuadCount at the end.
	 */
	private int frameQuadCount = 0;
	private int lastFrameQuadCount = 0;
	
	private FrameRenderer context;
	
	public SpriteRenderer(FrameRenderer context) {
		
		this.context = context;
		
		ByteOrder order = ByteOrder.nativeOrder();		
		// Direct buffer in native byte order, 4 bytes per float, so GL can read the vertex data
		// from it.
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(order).asFloatBuffer();	
		indexBuffer = createIndexBuffer();		
	}
	
	/**
	 * Batch key that incoming quads are compared against. flush resets texture and clip but keeps
	 * blend mode and filtering; -1 and null mean no value yet.
	 */
	private BaseTexture batchTexture = null;
	private Rectangle batchClip = null;
	private int batchBlendMode = -1;
	private int batchFiltering = -1;
	
	private void initProgram() {
		
		// Position gets z and w of 1 before the matrix is applied; texture coordinate, light and
		// cover pass straight to the fragment stage. The quad builders multiply world alpha into
		// light or cover on the CPU.
		String vertexSource = 
			"attribute vec2 aVertexPosition;" +
		    
			"attribute vec2 aTextureCoord;" +
			"attribute vec4 aLight;" +
			"attribute vec4 aCover;" +
			"attribute float aAlpha;" +
			
		    "uniform mat4 uMVMatrix;" +

		    "varying vec2 vTextureCoord;" +
			"varying vec4 vLight;" +
			"varying vec4 vCover;" +
			
		    "void main(void) {" +
		        "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);" +
		        "    vTextureCoord = aTextureCoord;" +
				"    vLight = aLight;" +
				"    vCover = aCover;" +
		    "}"
		;
		
		// Colour = texel * light + cover. Light tints and fades the texture and cover adds colour
		// on top; shape quads use a light of 0, so only their cover shows.
		String fragmentSource = 
			"precision mediump float;" +
			"uniform sampler2D uSampler;" +
			"varying vec2 vTextureCoord;" +
			"varying vec4 vLight;" +
			"varying vec4 vCover;" +
			"void main(void) {" +
			"    gl_FragColor = texture2D(uSampler, vTextureCoord) * vLight + vCover;" +
			"}"
		;
		
		int vertexShaderId = ShaderUtils.compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
		int fragmentShaderId = ShaderUtils.compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
		   
		programId = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(programId, vertexShaderId); // add the vertex shader to program
		GLES20.glAttachShader(programId, fragmentShaderId); // add the fragment shader to program
		GLES20.glLinkProgram(programId);       

		
		final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        
        // When linking fails the program is deleted and programId becomes 0 rather than -1, so
        // flush does not try to build it again.
        if (linkStatus[0] == 0) {
        
        	GLES20.glDeleteProgram(programId);
        	programId = 0;
        }
		
		GLES20.glUseProgram(programId);
		
		// Looked up once here and reused by every flush.
		positionLocation = GLES20.glGetAttribLocation(programId, "aVertexPosition");
		texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
		lightLocation = GLES20.glGetAttribLocation(programId, "aLight");
		coverLocation = GLES20.glGetAttribLocation(programId, "aCover");
		matrixLocation = GLES20.glGetUniformLocation(programId, "uMVMatrix");
		
	}
	
	private ShortBuffer createIndexBuffer() {
				
		ByteOrder order = ByteOrder.nativeOrder();	
		
		// Quad i uses vertices 4i..4i+3 as triangles (0,1,2) and (0,2,3); for quad 1 that gives
		// 4,5,6,4,6,7.
		for (int i = 0; i < MAX_QUAD_COUNT; i++) {
			
			int iIndex = 6 * i;
			int vIndex = 4 * i;
			
			indexData[iIndex++] = (short) (vIndex + 0);
			indexData[iIndex++] = (short) (vIndex + 1);
			indexData[iIndex++] = (short) (vIndex + 2);
			
			indexData[iIndex++] = (short) (vIndex + 0);
			indexData[iIndex++] = (short) (vIndex + 2);
			indexData[iIndex++] = (short) (vIndex + 3);
		}
		
		ShortBuffer buffer = ByteBuffer.allocateDirect(indexData.length * 2).order(order).asShortBuffer();
		buffer.put(indexData);
		((Buffer) buffer).position(0);
		return buffer;
	}
	
	/**
	 * After this the renderer must not be used again, since flush and the quad builders go through
	 * context.
	 */
	public void release() {
		
		((Buffer) vertexBuffer).clear();
		((Buffer) indexBuffer).clear();
		
		context = null;
	}
	
	public void flush() {
		
		// An empty batch issues no GL calls at all.
		if (quadCount == 0) return;
		
		// render if texture loaded
		if (batchTexture != null) {
			
			// When the context refuses the texture, the queued quads are dropped without drawing
			// and the batch is reset.
			if (!context.addTexture(batchTexture, batchFiltering)) {
		
				quadCount = 0;
				batchTexture = null;
				batchClip = null;
				return;
			}
		}
		
		drawCount++;
		
		GLES20.glEnable(GLES20.GL_BLEND);
		
		// Blend mode 0 is normal alpha blending; any other value adds the source colour, scaled by
		// its alpha, onto the target. In the separate form the target alpha becomes srcA +
		// dstA*(1-srcA) instead of srcA*srcA + dstA*(1-srcA).
		if (batchBlendMode == 0) {
			
			if (context.useSeparateAlphaBlend()) {
			
				GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			} else {
				
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			
		} else {
			
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		}
		
		// glScissor counts y from the bottom. h is the viewport height when matrix[5] is
		// -2/height, so with height 800 and a clip at y 100 with height 50, the box starts at 800
		// - 100 - 50 = 650. A null clip or one with zero area turns scissoring off.
		if (batchClip != null && batchClip.area() > 0) {
			
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			double dy = -2.0 / matrix[5];
			int h = (int) Math.round(dy);
			int x = (int) batchClip.getX();
			int y = (int) batchClip.getY();
			int w = (int) batchClip.getWidth();
			int wh = (int) batchClip.getHeight();
    		GLES20.glScissor(x, h - y - wh, w, wh);
		}
		
		// The program is built lazily, on the first flush that gets this far.
		if (programId == -1) {
			
			initProgram();
		}
		
		GLES20.glUseProgram(programId);       
		
		// Program and matrix are set again on every flush, because custom renderables and texture
		// displays may draw between batches.
		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
		
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glEnableVertexAttribArray(lightLocation); 
		GLES20.glEnableVertexAttribArray(coverLocation); 
		
		((Buffer) vertexBuffer).position(0);
		// Copies only the filled part of the array: quadCount * 48 floats.
		vertexBuffer.put(vertexData, 0, quadCount * VERTEX_COMPONENT_COUNT * 4);
		
		// stride: 12 floats per vertex
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 48, ((Buffer) vertexBuffer).position(0));
		// Each attribute reads from the buffer's current position, so positions 0, 2, 4 and 8
		// select position, texture coordinate, light and cover inside each 48-byte vertex.
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 48, ((Buffer) vertexBuffer).position(2));
		GLES20.glVertexAttribPointer(lightLocation, 4, GLES20.GL_FLOAT, false, 48, ((Buffer) vertexBuffer).position(4));
		GLES20.glVertexAttribPointer(coverLocation, 4, GLES20.GL_FLOAT, false, 48, ((Buffer) vertexBuffer).position(8));
		
		// Six indices per quad are read from the shared index buffer; quad count 3 draws 18
		// indices.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadCount * 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);
		GLES20.glDisableVertexAttribArray(lightLocation);
		GLES20.glDisableVertexAttribArray(coverLocation);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		if (batchClip != null && batchClip.area() > 0) {
			
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	
		// Texture and clip are cleared, but blend mode and filtering stay, so the next quad is
		// still compared against them.
		quadCount = 0;
		batchTexture = null;
		batchClip = null;
	}
	
	public int getLastDrawCount() {
		
		return lastDrawCount;
	}
	
	public int getLastFrameQuadCount() {
		
		return lastFrameQuadCount;
	}
	
	/**
	 * Clears to the stage background, walks the stage's direct children, flushes whatever is left,
	 * and then lets the context finish the frame.
	 */
	public void render(Stage stage, float[] matrix) {
		
		frameQuadCount = 0;
		
		this.matrix = matrix;
		
		GLES20.glClearColor(stage.getBackgroundRgb()[0], stage.getBackgroundRgb()[1], stage.getBackgroundRgb()[2], 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		// Taken before drawing, so lastDrawCount reports the previous frame, while
		// lastFrameQuadCount, set after drawing, reports this frame.
		lastDrawCount = drawCount;
		drawCount = 0;
			
			DisplayObjectContainer root = stage;
			List<DisplayObject> children = root.getChildren();
			int len = children.size();
			for (int i = 0; i < len; i++) {
				
				DisplayObject child = children.get(i);
				renderNode(child);
			}
		
		flush();
		
		context.finishFrame();
		
		lastFrameQuadCount = frameQuadCount;
		frameQuadCount = 0;
	}
	
	public void renderNode(DisplayObject node) {
		
		// An invisible node skips its whole subtree, including its mask.
		if (!node.isWorldVisible()) return;
		
		boolean hasMask = node.mask != null && node.mask.isVisible();

		// Queued quads are flushed first so the stencil state does not apply to them. The mask is
		// drawn with colour writes off and writes 1 into the stencil wherever it covers. After
		// that, only pixels with stencil 1 pass until the node and its children are done.
		if (hasMask) {
			
			flush();
			GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
			GLES20.glEnable(GLES20.GL_STENCIL_TEST);
	        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 1);
	        GLES20.glStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);
	        GLES20.glColorMask(false, false, false, false);

			renderNode(node.mask);
			
			flush();
			
        	GLES20.glColorMask(true, true, true, true);
			GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 1);
			GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
		}
		
		// A node can add its own quad here and still have its children drawn by the container
		// branch below.
		if (node instanceof BitmapSprite) {
			
			addShapeQuad((BitmapSprite) node);
			
		} else if (node instanceof TextureSprite) {
			
			// A TextureSprite is assumed to be a DisplayObjectContainer. Its children are drawn by
			// the container branch below.
			addSpriteQuad((TextureSprite) node);
		
		} else if (node instanceof CustomRenderable) {
						
			renderCustom((CustomRenderable) node);
		}
		
		// Content inside a rendered texture display goes only into its offscreen texture, not onto
		// the current target.
		if (node instanceof RenderedTextureDisplay) {
		
			renderTextureDisplay((RenderedTextureDisplay) node);
			
		} else if (node instanceof DisplayObjectContainer) {
					
			DisplayObjectContainer root = (DisplayObjectContainer) node;
			renderChildren(root);
		}
		
		if (hasMask) {
		
			flush();
			GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		}
	}
	
	private void renderChildren(DisplayObjectContainer root) {
		
		List<DisplayObject> children = root.getChildren();
		int len = children.size();
		for (int i = 0; i < len; i++) {
			
			DisplayObject child = children.get(i);
			// A mask that is also a child is drawn only into the stencil, never as visible
			// content.
			if (child == root.mask) continue;
			renderNode(child);
		}		
	}

	/**
	 * Flushes first so that queued quads appear beneath whatever the custom node draws. The node
	 * is registered with the context on first sight.
	 */
	private void renderCustom(CustomRenderable node) {
		
		flush();
		
		if (!context.isRegistered(node)) {
			
			context.register(node);
		}
				
		// When context.overlay is set it replaces every node's own clip. The node's world clip
		// must not be null here, because area() is called on it without a check.
		Rectangle clip = context.overlay != null ? context.overlay : node.getWorldClipRect();
		
		boolean hasClip = clip.area() > 0;
		if (hasClip) {
			
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			double dy = -2.0 / matrix[5];
			int h = (int) Math.round(dy);
			int x = (int) clip.getX();
			int y = (int) clip.getY();
			int w = (int) clip.getWidth();
			int wh = (int) clip.getHeight();
			
    		GLES20.glScissor(x, h - y - wh, w, wh);
		}

		// The custom node draws itself with the same projection the batches use.
		node.render(context, matrix);
		
		if(hasClip) {
		
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
		
		// Each custom render counts as one draw.
		drawCount++;
	}
	
	/**
	 * Flushes, then hands the target texture to the context with filtering 0 and renders the
	 * display's container into it.
	 */
	private void renderTextureDisplay(RenderedTextureDisplay node) {

		flush();
		
		context.addTexture(node.getTexture(), 0);
		
		node.drawToTexture(context);
		
		drawCount++;
	}
	
	/**
	 * The quad needs no texture check: its light is 0, so the fragment colour is the cover alone
	 * whatever texture is bound, and a shape quad can join a batch of textured quads.
	 */
	private void addShapeQuad(BitmapSprite sprite) {
		
		Rectangle clip = context.overlay != null? context.overlay : sprite.getWorldClipRect();
		
		int blendMode = sprite.getBlendMode();
		int filtering = sprite.getFiltering();
		
		// Only the first condition that holds triggers a flush; one flush is enough because it
		// empties the batch. A flush on an empty batch returns at once.
		if (quadCount >= MAX_QUAD_COUNT) {
			
			flush();
			
		} else if (batchBlendMode != -1 && batchBlendMode != blendMode) {
		
			flush();
			
		} else if (batchFiltering != filtering) {
		
			flush();
			
		} else  if (batchClip != null && !batchClip.isEqualTo(clip)) {
					
			flush();
		}
		
		// Four local corners as x,y pairs, and RGBA cover colours for each corner, 16 floats in
		// total.
		float[] myVertices = sprite.getMyVertices();
		float[] myCovers = sprite.getMyCovers();
		
		float vx0 = myVertices[0];
		float vy0 = myVertices[1];
		float vx1 = myVertices[2];
		float vy1 = myVertices[3];
		float vx2 = myVertices[4];
		float vy2 = myVertices[5];
		float vx3 = myVertices[6];
		float vy3 = myVertices[7];
		
		float a;
		float b;
		float c;
		float d;
		float tx;
		float ty;
		
		// Both transforms are 2x3 affine arrays [a, b, tx, c, d, ty], and the context transform is
		// applied last. Example: with a context scale of 2 and a world translation of (10, 5), a =
		// d = 2, tx = 20 and ty = 10, so the local point (1, 1) lands at (22, 12).
		float[] worldTransform = sprite.getWorldTransform();
		float[] contextTransform = context.lastTransform;
		if (contextTransform != null) {
			
			a = contextTransform[0] * worldTransform[0] + contextTransform[1] * worldTransform[3];
			b = contextTransform[0] * worldTransform[1] + contextTransform[1] * worldTransform[4];
			tx = contextTransform[0] * worldTransform[2] + contextTransform[1] * worldTransform[5] + contextTransform[2];

			c = contextTransform[3] * worldTransform[0] + contextTransform[4] * worldTransform[3];
			d = contextTransform[3] * worldTransform[1] + contextTransform[4] * worldTransform[4];
			ty = contextTransform[3] * worldTransform[2] + contextTransform[4] * worldTransform[5] + contextTransform[5];
			
		} else {
			a = worldTransform[0];
			c = worldTransform[3];
			b = worldTransform[1];
			d = worldTransform[4];
			tx = worldTransform[2];
			ty = worldTransform[5];	
		}
		
		float alpha = sprite.getWorldAlpha();
		// Each quad takes 48 floats, so quad 2 starts at float 96.
		int vIndex = quadCount * VERTEX_COMPONENT_COUNT * 4;
		
		vertexData[vIndex++] = (a * vx0 + b * vy0 + tx);
		vertexData[vIndex++] = (d * vy0 + c * vx0 + ty);
		vIndex += 2; // texture coordinates stay untouched
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = myCovers[0];
		vertexData[vIndex++] = myCovers[1];
		vertexData[vIndex++] = myCovers[2];
		vertexData[vIndex++] = myCovers[3] * alpha;
		
		vertexData[vIndex++] = (a * vx1 + b * vy1 + tx);
		vertexData[vIndex++] = (d * vy1 + c * vx1 + ty);
		vIndex += 2;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = myCovers[4];
		vertexData[vIndex++] = myCovers[5];
		vertexData[vIndex++] = myCovers[6];
		vertexData[vIndex++] = myCovers[7] * alpha;
		
		vertexData[vIndex++] = (a * vx2 + b * vy2 + tx);
		vertexData[vIndex++] = (d * vy2 + c * vx2 + ty);
		vIndex += 2;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = myCovers[8];
		vertexData[vIndex++] = myCovers[9];
		vertexData[vIndex++] = myCovers[10];
		vertexData[vIndex++] = myCovers[11] * alpha;
		
		vertexData[vIndex++] = (a * vx3 + b * vy3 + tx);
		vertexData[vIndex++] = (d * vy3 + c * vx3 + ty);
		vIndex += 2;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = 0;
		vertexData[vIndex++] = myCovers[12];
		vertexData[vIndex++] = myCovers[13];
		vertexData[vIndex++] = myCovers[14];
		vertexData[vIndex++] = myCovers[15] * alpha;

		// Records the batch key; batchTexture is left as it is.
		batchBlendMode = blendMode;
		batchClip = clip;
		batchFiltering = filtering;
		quadCount++;
		
		frameQuadCount++;
	}
	
	/**
	 * Appends one textured quad, flushing first if it cannot join the current batch.
	 */
	private void addSpriteQuad(TextureSprite sprite) {

		Rectangle frame = sprite.getTexture().getFrame();
		// A sprite with no frame adds nothing and causes no flush.
		if (frame == null) return;
		
		int filtering = sprite.getFiltering();

		Rectangle clip = context.overlay != null? context.overlay : sprite.getWorldClipRect();
		BaseTexture texture = sprite.getTexture().getBaseTexture();
		int blendMode = sprite.getBlendMode();
				
		// A different texture also breaks the batch, unless no texture is set yet.
		if (quadCount >= MAX_QUAD_COUNT) {
			
			flush();
			
		} else if (batchTexture != null  && batchTexture != texture) {
			
			flush();
			
		} else if (batchBlendMode != -1 && batchBlendMode != blendMode) {
		
			flush();
			
		} else if (batchFiltering != filtering) {
		
			flush();
			
		} else 	if (batchClip != null && !batchClip.isEqualTo(clip)) {
					
			flush();
		}
		
		float vx0 = 0, vx1 = 0, vx2 = 0, vx3 = 0;
		float vy0 = 0, vy1 = 0, vy2 = 0, vy3 = 0;
		
		float[] myVertices = sprite.getMyVertices();
		// Without custom vertices, the quad is the frame rectangle at the local origin: a 64x32
		// frame gives (0,0), (64,0), (64,32), (0,32).
		if (myVertices != null) {
			
			vx0 = myVertices[0];
			vy0 = myVertices[1];
			vx1 = myVertices[2];
			vy1 = myVertices[3];
			vx2 = myVertices[4];
			vy2 = myVertices[5];
			vx3 = myVertices[6];
			vy3 = myVertices[7];
			
		} else {
			
			vx1 = frame.getWidth();
			vy2 = frame.getHeight();
			vx2 = vx1;
			vy3 = vy2;			
		}
		
		float a;
		float b;
		float c;
		float d;
		float tx;
		float ty;
		
		float[] worldTransform = sprite.getWorldTransform();
		float[] contextTransform = context.lastTransform;
		if (contextTransform != null) {
			
			a = contextTransform[0] * worldTransform[0] + contextTransform[1] * worldTransform[3];
			b = contextTransform[0] * worldTransform[1] + contextTransform[1] * worldTransform[4];
			tx = contextTransform[0] * worldTransform[2] + contextTransform[1] * worldTransform[5] + contextTransform[2];

			c = contextTransform[3] * worldTransform[0] + contextTransform[4] * worldTransform[3];
			d = contextTransform[3] * worldTransform[1] + contextTransform[4] * worldTransform[4];
			ty = contextTransform[3] * worldTransform[2] + contextTransform[4] * worldTransform[5] + contextTransform[5];
			
		} else {
			a = worldTransform[0];
			c = worldTransform[3];
			b = worldTransform[1];
			d = worldTransform[4];
			tx = worldTransform[2];
			ty = worldTransform[5];	
		}
		
		// Texture coordinates are the frame divided by the base texture size: a frame at x 64,
		// width 64, in a texture 256 wide spans u 0.25 to 0.5.
		float textureWidth = texture.getWidth();
		float textureHeight = texture.getHeight();
		float[] myLights = sprite.getMyLights();
		float[] myCovers = sprite.getMyCovers();
		
		float alpha = sprite.getWorldAlpha();
		int vIndex = quadCount * VERTEX_COMPONENT_COUNT * 4;
		
		// Before throwing, these checks record the sprite and its parent with ErrorLogger. The
		// highest quad start is 2047 * 48 = 98256 floats.
		if (quadCount > 50000) {
			
			ErrorLogger.putParam("vIndex", vIndex);
			ErrorLogger.putParam("sprite.name", sprite.name);
			ErrorLogger.putParam("sprite", sprite.toString());
			ErrorLogger.putParam("parent.name", ((DisplayObject) sprite.parent).name);
			ErrorLogger.putParam("parent", sprite.parent.toString());
	    	
			throw new IllegalStateException("too many myQuadCounts=" + quadCount);		
		}
		
		if (vIndex > 100000) {
			
			ErrorLogger.putParam("vIndex", vIndex);
			ErrorLogger.putParam("sprite.name", sprite.name);
			ErrorLogger.putParam("sprite", sprite.toString());
			ErrorLogger.putParam("parent.name", ((DisplayObject) sprite.parent).name);
			ErrorLogger.putParam("parent", sprite.parent.toString());
	    	
			throw new IllegalStateException("The index is too big");		
		}
		
		// Corners follow the index order (0,1,2)(0,2,3): top-left, top-right, bottom-right,
		// bottom-left in frame terms. World alpha scales the light alpha, and cover is written
		// unchanged.
		vertexData[vIndex++] = (a * vx0 + b * vy0 + tx);
		vertexData[vIndex++] = (d * vy0 + c * vx0 + ty);
		vertexData[vIndex++] = frame.getX() / textureWidth;
		vertexData[vIndex++] = frame.getY() / textureHeight;
		vertexData[vIndex++] = myLights[0];
		vertexData[vIndex++] = myLights[1];
		vertexData[vIndex++] = myLights[2];
		vertexData[vIndex++] = myLights[3] * alpha;
		vertexData[vIndex++] = myCovers[0];
		vertexData[vIndex++] = myCovers[1];
		vertexData[vIndex++] = myCovers[2];
		vertexData[vIndex++] = myCovers[3];
		
		vertexData[vIndex++] = (a * vx1 + b * vy1 + tx);
		vertexData[vIndex++] = (d * vy1 + c * vx1 + ty);
		vertexData[vIndex++] = (frame.getX() + frame.getWidth()) / textureWidth;
		vertexData[vIndex++] = frame.getY() / textureHeight;
		vertexData[vIndex++] = myLights[4];
		vertexData[vIndex++] = myLights[5];
		vertexData[vIndex++] = myLights[6];
		vertexData[vIndex++] = myLights[7] * alpha;
		vertexData[vIndex++] = myCovers[4];
		vertexData[vIndex++] = myCovers[5];
		vertexData[vIndex++] = myCovers[6];
		vertexData[vIndex++] = myCovers[7];
		
		vertexData[vIndex++] = (a * vx2 + b * vy2 + tx);
		vertexData[vIndex++] = (d * vy2 + c * vx2 + ty);
		vertexData[vIndex++] = (frame.getX() + frame.getWidth()) / textureWidth;
		vertexData[vIndex++] = (frame.getY() + frame.getHeight()) / textureHeight;
		vertexData[vIndex++] = myLights[8];
		vertexData[vIndex++] = myLights[9];
		vertexData[vIndex++] = myLights[10];
		vertexData[vIndex++] = myLights[11] * alpha;
		vertexData[vIndex++] = myCovers[8];
		vertexData[vIndex++] = myCovers[9];
		vertexData[vIndex++] = myCovers[10];
		vertexData[vIndex++] = myCovers[11];
		
		vertexData[vIndex++] = (a * vx3 + b * vy3 + tx);
		vertexData[vIndex++] = (d * vy3 + c * vx3 + ty);
		vertexData[vIndex++] = frame.getX() / textureWidth;
		vertexData[vIndex++] = (frame.getY() + frame.getHeight()) / textureHeight;
		vertexData[vIndex++] = myLights[12];
		vertexData[vIndex++] = myLights[13];
		vertexData[vIndex++] = myLights[14];
		vertexData[vIndex++] = myLights[15] * alpha;
		vertexData[vIndex++] = myCovers[12];
		vertexData[vIndex++] = myCovers[13];
		vertexData[vIndex++] = myCovers[14];
		vertexData[vIndex++] = myCovers[15];
		
		// The batch now takes this sprite's texture, blend mode, filtering and clip as its key.
		batchTexture = texture;
		batchBlendMode = blendMode;
		batchFiltering = filtering;
		batchClip = clip;
		quadCount++;
		
		frameQuadCount++;
	}

}
