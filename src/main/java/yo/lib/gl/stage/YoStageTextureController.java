/*
 * Loads and owns the shared textures and sprite trees a stage needs. requestLoadTask builds one
 * TaskGroup on first call. The group holds a sky atlas task, two sprite tree tasks and six
 * single-texture tasks, each also published in a public field so other code can read its result.
 * dispose releases the textures and tasks, but only if the group was built.
 */
package yo.lib.gl.stage;

import app.render.AsyncTask2;
import app.render.FrameRenderer;
import app.render.SimpleTextureLoadTask;

import rs.lib.gl.sprite.SpriteTreeBaseTask;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.mp.task.TaskGroup;

public class YoStageTextureController {
	private FrameRenderer myRenderer;

	public YoStageTextureController(FrameRenderer renderer) {
		myRenderer = renderer;
	}

	public void dispose() {
		// All task fields are assigned together in requestLoadTask, so checking myLoadTask covers
		// them.
		if (myLoadTask != null) {
			
			// The atlas may be null, so it is checked before disposal.
			TextureAtlas a = skyAtlasTask.getAtlas();
			if (a != null) a.dispose();
			skyAtlasTask.dispose();
			skyAtlasTask = null;
			
			// Each texture is disposed before its task.
			overcastTextureTask.getTexture().dispose();
			overcastTextureTask.dispose();
			overcastTextureTask = null;

			starTextureTask.getTexture().dispose();
			starTextureTask.dispose();
			starTextureTask = null;

			waveTextureTask.getTexture().dispose();
			waveTextureTask.dispose();
			waveTextureTask = null;

			rainTextureTask.getTexture().dispose();
			rainTextureTask.dispose();
			rainTextureTask = null;

			snowTextureTask.getTexture().dispose();
			snowTextureTask.dispose();
			snowTextureTask = null;

			// The sprite tree tasks are disposed without a separate texture step.
			landscapeShareTask.dispose();
			landscapeShareTask = null;

			aircraftsTask.dispose();
			aircraftsTask = null;

			rainbowTextureTask.getTexture().dispose();
			rainbowTextureTask.dispose();
			rainbowTextureTask = null;

			// The group is disposed last, after its member tasks.
			myLoadTask.dispose();
			myLoadTask = null;
		}
	}

	/**
	 * These fields stay null until requestLoadTask is called and become null again after dispose.
	 */
	public TextureAtlasLoadTask skyAtlasTask;
	public AsyncTask2 overcastTextureTask;
	public AsyncTask2 starTextureTask;
	public AsyncTask2 rainTextureTask;
	public AsyncTask2 snowTextureTask;
	public AsyncTask2 waveTextureTask;
	public SpriteTreeBaseTask landscapeShareTask;
	public SpriteTreeBaseTask aircraftsTask;
	public AsyncTask2 rainbowTextureTask;
	public TaskGroup myLoadTask;

	public TaskGroup requestLoadTask() {
		// Later calls return the same group, so the textures load once per controller.
		if (myLoadTask != null) return myLoadTask;
		TaskGroup loadTask = new TaskGroup();
		loadTask.setName("YoStageTextureController");

		TextureAtlasLoadTask atlasTask = new TextureAtlasLoadTask(myRenderer, "sky");
		// The filtering value is set before the task is added to the group.
		atlasTask.filtering = 2;
		loadTask.add(atlasTask);
		skyAtlasTask = atlasTask;

		SpriteTreeDiskLoadTask spriteTask;
		spriteTask = new SpriteTreeDiskLoadTask(myRenderer, "landscape_share");
		landscapeShareTask = spriteTask;
		loadTask.add(spriteTask);

		spriteTask = new SpriteTreeDiskLoadTask(myRenderer, "clip/stage/sky/aircrafts");
		aircraftsTask = spriteTask;
		loadTask.add(spriteTask);

		SimpleTextureLoadTask textureTask;
		
		textureTask = new SimpleTextureLoadTask(myRenderer, "oc1.png");
		loadTask.add(textureTask);
		overcastTextureTask = textureTask;

		textureTask = new SimpleTextureLoadTask(myRenderer, "star.png");
		loadTask.add(textureTask);
		starTextureTask = textureTask;

		textureTask = new SimpleTextureLoadTask(myRenderer, "wave.png");
		loadTask.add(textureTask);
		waveTextureTask = textureTask;

		textureTask = new SimpleTextureLoadTask(myRenderer, "rain.png");
		loadTask.add(textureTask);
		rainTextureTask = textureTask;

		textureTask = new SimpleTextureLoadTask(myRenderer, "snow.png");
		loadTask.add(textureTask);
		snowTextureTask = textureTask;

		textureTask = new SimpleTextureLoadTask(myRenderer, "rainbow_gradient.png");
		loadTask.add(textureTask);
		rainbowTextureTask = textureTask;

		// The group is stored only after all nine tasks have been added.
		myLoadTask = loadTask;
		return myLoadTask;
	}
}
