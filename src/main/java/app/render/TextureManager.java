/*
 * Tracks every texture registered for one FrameRenderer and moves it to the GPU lazily:
 * registerTexture2 lists a texture as waiting, bindTexture creates and uploads its GL texture on
 * first bind and takes it off that list, and unregisterTexture only queues its GL name until
 * deleteTextures deletes the queue. invalidateTextures marks every texture as unloaded, builds a
 * TaskGroup of reload tasks, signals pool and starts the group. Sub-image writes are queued on the
 * renderer's tasks and run later, and usedMegabytes keeps a rough size estimate at four bytes per
 * pixel.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Vector;

import app.bitmap.BitmapManager;
import app.core.DebugLog;
import app.events.Signal;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.task.TaskGroup;

public class TextureManager {
	/**
	 * One framebuffer shared by all FramebufferTextures; -1 means none exists yet.
	 * getFramebufferName creates it on demand, and dispose and invalidateTextures delete it.
	 */
	private int framebufferName = -1;
	public final Signal pool = new Signal();
	public double usedMegabytes = 0;
	/**
	 * GL names queued by unregisterTexture; they are deleted only when deleteTextures runs, while
	 * invalidateTextures and dispose discard them without deleting.
	 */
	private Vector<Integer> pendingDeletes = new Vector<Integer>();
	private ArrayList<BaseTexture> textures = new ArrayList<BaseTexture>();
	/**
	 * Registered textures with no uploaded GL texture yet; entries leave when bindTexture uploads
	 * them or unregisterTexture removes them.
	 */
	private ArrayList<BaseTexture> texturesToReload = new ArrayList<BaseTexture>();

	private static int bitmapLogCounter;
	private boolean glErrorReported = false;

	public TextureManager(FrameRenderer context) {
		myRenderer = context;
	}

	public void dispose() {
		DebugLog.logInfo("TextureManager.dispose(), name=" + myRenderer.name);
		if (framebufferName != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] { framebufferName }, 0);
			framebufferName = -1;
		}
		pendingDeletes.clear();
		// After dispose these fields are null, so unregisterTexture returns early but other
		// methods that use the lists would throw a NullPointerException.
		pendingDeletes = null;
		textures.clear();
		textures = null;
		texturesToReload.clear();
		texturesToReload = null;
		myRenderer = null;
		reloadTask = null;
	}

	protected void unregisterTexture(BaseTexture texture) {
		if (myRenderer == null) return;
		Controller glThread = myRenderer.getGlThread();
		if (glThread == null) return;
		glThread.cancelScheduled();
		int glTextureName = texture.getGlTextureName();
		if (glTextureName != -1) {
			pendingDeletes.add(Integer.valueOf(glTextureName));
			// Integer arithmetic runs before conversion to double: a 512x512 texture gives 1048576
			// / 1000 / 1000 = 1.
			double mb = texture.getWidth() * texture.getHeight() * 4 / 1000/1000;
			usedMegabytes -= mb;
			if (DebugLog.touchLogEnabled) {
				String path = texture.getPath();
				if(path == null) path = texture.getName(); 
				DebugLog.logInfo(
					"Unregister texture, " 
					+ texture.getWidth() + "x" + texture.getHeight() 
					+ ", mb=" + mb 
					+ ", name=" + path
					+ ", renderer.name=" + myRenderer.name
				);
			}
		} else {
			if (DebugLog.touchLogEnabled) {
				DebugLog.logInfo(
					"Unregister texture, texture was not bind" 
					+ ", path=" + texture.getPath()
					+ ", skipped"
					+ ", name=" + myRenderer.name
				);
			}
		}
		textures.remove(texture);
		if (texturesToReload.indexOf(texture) != -1)
			texturesToReload.remove(texture);
	}

	private FrameRenderer myRenderer;
	private TaskGroup reloadTask = null;

	public TaskGroup getReloadTask() { return reloadTask; }

	public ArrayList<BaseTexture> getAllTextures() {
		return textures;
	}
	
	public ArrayList<BaseTexture> getTexturesToReload() {
		return texturesToReload;
	}

	/**
	 * Every registered texture loses its GL name and goes back on the reload list; those whose
	 * getLoadTaskBuilder returns a factory also get a load task in a new reloadTask.
	 */
	protected void invalidateTextures() {
		if (DebugLog.touchLogEnabled) {
			DebugLog.logInfo(
				"RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" 
				+ textures.size() 
				+ ", name=" + myRenderer.name
			);
		}
		usedMegabytes = 0;
		reloadTask = new TaskGroup();
		reloadTask.setName("TextureManager.ReloadTask");
		texturesToReload.clear();
		int l = textures.size();
		int i;
		for(i = 0; i < l; ++i) {
			BaseTexture texture = textures.get(i);
			texture.setGlTextureName(-1);
			texturesToReload.add(texture);
			AsyncTask2.TaskFactory taskBuilder = texture.getLoadTaskBuilder();
			if (taskBuilder != null) {
				AsyncTask2 task = taskBuilder.create();
				reloadTask.add(task, true);
			}
		}
		
		// Queued deletions are dropped rather than executed, and the shared framebuffer is deleted
		// so getFramebufferName creates a new one.
		pendingDeletes.clear();
		if (framebufferName!= -1) {
			GLES20.glDeleteFramebuffers(1, new int[] { framebufferName }, 0);
			framebufferName = -1;
		}

		// Listeners to pool run before the reload group starts.
		pool.dispatch(null);
		reloadTask.start();
	}

	public int getFramebufferName() {
		if(framebufferName == -1) {
			int[] arr = new int[1];
			GLES20.glGenFramebuffers(1, arr, 0);
			framebufferName = arr[0];
		} 
		return framebufferName;
	}

	/**
	 * In debug builds with frame logging, the bitmap cache is described on every 200th call
	 * (counts 0, 200, 400 and so on); then each queued GL name is deleted one at a time and the
	 * queue emptied.
	 */
	protected void deleteTextures() {
		if(Debug2.isEnabled) {
			if(DebugLog.frameLogEnabled && BitmapManager.getInstance() != null) {
				if(bitmapLogCounter % 200 == 0)
					DebugLog.logInfo("BitmapManager...\n" + BitmapManager.getInstance().describeCache());
				++bitmapLogCounter;
			}
		}
		if (pendingDeletes.isEmpty())
			return;
		int l = pendingDeletes.size();
		for(int i = 0; i < l; ++i) {
			int[] arr = new int[1];
			arr[0] = (int)pendingDeletes.get(i);
			GLES20.glDeleteTextures(
				1,
				arr,
				0
			);
		}
		pendingDeletes.clear();
	}
	
	/**
	 * Sets wrap mode on whatever texture is bound to GL_TEXTURE_2D, so the texture must be bound
	 * first: repeat on both axes when repeat mode is on, clamp-to-edge otherwise.
	 */
	private void applyWrapMode(BaseTexture texture) {
		if (texture.getRepeatMode()) {
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_REPEAT
			);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_REPEAT
			);
		} else {
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE
			);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE
			);
		}

	}

	protected BaseTexture createTexture() {
		return new BaseTexture(this);
	}

	protected BaseTexture createTextureFromFile(String path, boolean repeat) {
		return new BaseTexture(this, path, repeat);
	}

	protected BaseTexture createTextureFromResource(Context context, int resId, int policy) {
		return new BaseTexture(this, context, resId, policy);
	}

	/**
	 * Registration is checked at once and an unregistered texture throws, but the copy itself is
	 * queued on myRenderer.tasks; when it runs it binds the texture, uploading it first if it has
	 * no GL name, and writes the bitmap with its top-left at x, y. The bitmap is held until then,
	 * so it must stay usable.
	 */
	public void updateSubTexture(BaseTexture baseTexture, final int x, final int y, final Bitmap bitmap) {
		if (!textures.contains(baseTexture))
			throw new RuntimeException(
				"TextureManager.texSubImage2D(), texture is missing in myTextures"
				+ ", path=" + baseTexture.getPath()
			);

		final BaseTexture texture = baseTexture;
		myRenderer.tasks.add((Runnable) () -> {
			bindTexture(texture, texture.getFiltering());
			GLUtils.texSubImage2D(
				GLES20.GL_TEXTURE_2D,
				0,
				x,
				y,
				bitmap,
				GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE
			);
			if(Debug2.isEnabled) {
				DebugLog.checkGlError(
					"glTexSubImage2D"
					+ ", x=" + x
					+ ", y=" + y
					+ ", bitmap.width=" + bitmap.getWidth()
					+ ", bitmap.height=" + bitmap.getHeight()
					+ ", baseTexture.width=" + texture.getWidth()
					+ ", baseTexture.height=" + texture.getHeight()
				);
				// A further glGetError read; only the first nonzero code per manager is recorded.
				int error = GLES20.glGetError();
				if(error != 0) {
					if(!glErrorReported) {
						ErrorLogger.recordException(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
						glErrorReported = true;
					}
				}
			}
		});
	}

	/**
	 * Creates and uploads the GL texture only when the texture has no GL name yet; every call that
	 * reaches the end binds the texture, applies wrap and filtering, and returns true.
	 */
	protected boolean bindTexture(BaseTexture texture, int filtering) {
		if(!myRenderer.getGlThread().isPaused()) {
			DebugLog.failWithStack("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}

		if (texture.getGlTextureName() == -1) {
			int width = texture.getWidth();
			int height = texture.getHeight();

			// Framebuffer textures get empty RGBA storage of their own size and the shared
			// framebuffer name, with no pixel data.
			if (texture instanceof FramebufferTexture) {
				int[] arr;
				FramebufferTexture ftexture = (FramebufferTexture)texture;
				arr = new int[1];
				ftexture.framebuffer = getFramebufferName();
				GLES20.glGenTextures(1, arr, 0);
				texture.setGlTextureName(arr[0]);
				GLES20.glBindTexture(
					GLES20.GL_TEXTURE_2D,
					ftexture.getGlTextureName()
				);
				GLES20.glTexImage2D(
					GLES20.GL_TEXTURE_2D,
					0,
					GLES20.GL_RGBA,
					ftexture.getWidth(),
					ftexture.getHeight(),
					0,
					GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE,
					null
				);
			} else {
				// Without pixels nothing is created or bound and false is returned; the texture
				// stays on the reload list, so a later bind can try again.
				if (texture.getPixelBuffer() == null)
					return false;
				if (DebugLog.touchLogEnabled) {
					DebugLog.logInfo(
						"bindBaseTexture(), path=" + texture.getPath()
						+ ", texture.repeatMode=" + texture.getRepeatMode()
						+ ", filtering=" + filtering
						+ ", name=" + myRenderer.name
					);
				}
				int[] arr = new int[1];
				arr[0] = 0;
				GLES20.glGenTextures(
					1,
					arr,
					0
				);
				texture.setGlTextureName(arr[0]);
				GLES20.glBindTexture(
					GLES20.GL_TEXTURE_2D,
					texture.getGlTextureName()
				);
				if (Debug2.isEnabled)
					DebugLog.checkGlError(
						"glBindTexture()"
						+ ", texture width=" + texture.getWidth()
						+ ", height=" + texture.getHeight()
					);
				// Extra height -1 means a plain upload of width x height. Otherwise storage is
				// made extraHeight tall and only the first originalHeight rows are copied from the
				// buffer: originalHeight 200 with extraHeight 256 leaves rows 200 to 255 unset.
				if (texture.getExtraHeight() == -1) {
					GLES20.glTexImage2D(
						GLES20.GL_TEXTURE_2D,
						0,
						texture.getPixelFormat(),
						width,
						height,
						0,
						texture.getPixelFormat(),
						GLES20.GL_UNSIGNED_BYTE,
						texture.getPixelBuffer().getBuffer()
					);
				} else {
					int extraHeight = texture.getExtraHeight();
					int originalHeight = texture.getOriginalHeight();
					if(originalHeight != texture.getPixelBuffer().getHeight()) {
						DebugLog.logSevere("height != originalHeight");
					}
					if(extraHeight < originalHeight) {
						ErrorLogger.setIntKey("height", height);
						ErrorLogger.setIntKey("extraHeight", originalHeight);
						ErrorLogger.recordException(new IllegalStateException("extraHeight < height"));
						// A smaller extraHeight is raised to originalHeight after the error is
						// recorded, so the copy still fits the storage.
						extraHeight = originalHeight;
					}
					GLES20.glTexImage2D(
						GLES20.GL_TEXTURE_2D,
						0,
						texture.getPixelFormat(),
						width,
						extraHeight,
						0,
						texture.getPixelFormat(),
						GLES20.GL_UNSIGNED_BYTE,
						null
					);
					GLES20.glTexSubImage2D(
						GLES20.GL_TEXTURE_2D,
						0,
						0,
						0,
						width,
						originalHeight,
						texture.getPixelFormat(),
						GLES20.GL_UNSIGNED_BYTE,
						texture.getPixelBuffer().getBuffer()
					);
				}
				if (Debug2.isEnabled)
					DebugLog.checkGlError(
						"glTexImage2D()"
						+ ", texture width=" + texture.getWidth()
						+ ", height=" + texture.getHeight()
					);
				// Clearing the flag makes filtering mode 2 build new mipmaps for the image just
				// uploaded.
				texture.setMyMipMapGenerated(false);
				applyWrapMode(texture);
				applyFiltering(texture, filtering);

				// drop the CPU-side pixel copy once it is on the GPU, as the memory policy allows
				switch(texture.getMemoryPolicy()) {
					// Policy 0 drops the buffer only while the renderer is not enabled, policy 2
					// always drops it, and any other policy keeps it.
					case 0:
						if (!myRenderer.enabled) {
							texture.releasePixelBuffer();
						}
						break;
					case 2:
						texture.releasePixelBuffer();
						break;
				}
			}

			int index = texturesToReload.indexOf(texture);
			if (index != -1)
				texturesToReload.remove(index);

			// Uses 1024 and integer division, so a 256x256 texture adds 262144 / 1024 / 1024 = 0
			// and a 512x512 one adds 1.
			double mb = width * height * 4 / 1024 / 1024;
			usedMegabytes += mb;
		}
		
		// Binding and parameters are applied on every call, also right after creation, so the
		// texture is bound when this returns true.
		GLES20.glBindTexture(
				GLES20.GL_TEXTURE_2D,
				texture.getGlTextureName()
		);
		applyWrapMode(texture);
		applyFiltering(texture, filtering);
		
		return true;
	}

	/**
	 * Filtering 0 is nearest, 1 linear, and 2 linear with trilinear mipmap minification; any other
	 * value leaves the parameters unchanged.
	 */
	private void applyFiltering(BaseTexture texture, int filtering) {
		switch (filtering) {
			case 0:
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MIN_FILTER, 
	            	GLES20.GL_NEAREST
	            );
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MAG_FILTER, 
	            	GLES20.GL_NEAREST
	            );
				break;
			case 1:
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MIN_FILTER, 
	            	GLES20.GL_LINEAR
	            );
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MAG_FILTER, 
	            	GLES20.GL_LINEAR
	            );	
				break;
			case 2:
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MIN_FILTER, 
	            	GLES20.GL_LINEAR_MIPMAP_LINEAR
	            );
	            GLES20.glTexParameteri(
	            	GLES20.GL_TEXTURE_2D, 
	            	GLES20.GL_TEXTURE_MAG_FILTER, 
	            	GLES20.GL_LINEAR
	            );
	            // Mipmaps are built once and not again until the flag is cleared, as bindTexture
	            // does after each upload.
	            if (!texture.getMyMipMapGenerated()) {
					GLES20.glGenerateMipmap(
						GLES20.GL_TEXTURE_2D
					);
					texture.setMyMipMapGenerated(true);
				}
				break;
		}
	}

	public boolean isRegistered(BaseTexture texture) {
		return textures.contains(texture);
	}

	/**
	 * Ignored, with a recorded exception, once the renderer is disposed; a second registration of
	 * the same texture throws. New textures go on both lists, so the first bindTexture uploads
	 * them.
	 */
	public void registerTexture2(BaseTexture texture) {
		if(myRenderer.isDisposed()) {
			ErrorLogger.recordException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
			return;
		}
		myRenderer.getGlThread().cancelScheduled();
		if (DebugLog.touchLogEnabled) {
			String path = texture.getPath();
			if(path == null) path = texture.getName(); 
			DebugLog.logInfo(
				"registerTexture()"
				+ ", name=" + path
				+ ", renderer.name=" + myRenderer.name
			);
		}
		if (textures.contains(texture)) 
			throw new RuntimeException("Texture is already registered");
		textures.add(texture);
		texturesToReload.add(texture);

	}

	public FrameRenderer getRenderer() { return myRenderer; }

	/**
	 * Dispatched before each reload task starts: the task-manager name of pool.
	 */
	public final Signal onNewTask = pool;
}
