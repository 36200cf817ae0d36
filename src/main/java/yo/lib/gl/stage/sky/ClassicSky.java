/*
 * Builds the classic sky as a stack of display layers added in a fixed order: gradient sheet,
 * stars, moon, sun, planes inside their own container, clouds, overcast, lightning and rainbow.
 * The sky follows its SkyModel. Position, size and scale are copied from the model as each delta
 * reports them, while moon, sun and cloud visibility are re-read only on a full update. Textures
 * come from the load tasks passed to the constructor, and getAtlas and getOvercastTexture read
 * them on each call.
 */
package yo.lib.gl.stage.sky;

import app.events.ValueEvent;
import app.render.AsyncTask2;
import app.render.BaseTexture;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.clouds.CloudsBox;
import yo.lib.gl.stage.sky.clouds.OvercastBox;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.planes.PlaneBox;
import yo.lib.gl.stage.sky.planes.PlaneBoxContainer;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.space.MoonBox;
import yo.lib.gl.stage.sky.space.SunBox;
import yo.lib.gl.stage.sky.star.StarBox;

/**
 * Classic sky consists of custom layers.
 * List of layers can be found in the constructor body.
 * 
 */
public class ClassicSky extends Sky {
	private final TextureAtlasLoadTask myAtlasLoadTask;
	private final AsyncTask2 myOvercastTextureLoadTask;
	public SkySheetBox sheet;
	public StarBox starBox;
	public MoonBox moonBox;
	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;
	public RainbowBox rainbowBox;
	
	public ClassicSky(YoStage stage, TextureAtlasLoadTask atlasLoadTask, AsyncTask2 overcastTextureLoadTask) {
		super(stage);
		
		myAtlasLoadTask = atlasLoadTask;
		myOvercastTextureLoadTask = overcastTextureLoadTask;
		
		name = "ClassicSky";
		
		// The sheet is given the model directly, while every other layer is given this sky.
		sheet = new SkySheetBox(myModel);
		addChild(sheet);

		starBox = new StarBox(this);
		addChild(starBox);

		moonBox = new MoonBox(this);
		addChild(moonBox);
		moonBox.setVisible(myModel.isMoonVisible());

		sunBox = new SunBox(this);
		addChild(sunBox);
		sunBox.setVisible(myModel.isSunVisible());
		

		// Planes live in their own container, so planeBox is a grandchild of this sky rather than
		// a direct child.
		PlaneBoxContainer planeBoxContainer = new PlaneBoxContainer(this);
		addChild(planeBoxContainer);
		
		planeBox = new PlaneBox(this);
		planeBoxContainer.addChild(planeBox);
		
		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);
		cloudsBox.setVisible(myModel.isCloudsVisible());

		overcastBox = new OvercastBox(this);
		addChild(overcastBox);

		lightening = new LighteningBox(this);
		addChild(lightening);

		rainbowBox = new RainbowBox(this);
		addChild(rainbowBox);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		// Size and scale are refreshed when the content becomes visible, because Sky stops
		// listening to model changes while the content is hidden.
		if (!visible) return;
		setSize(myModel.getWidth(), myModel.getHeight());
		setScale(myModel.getScale());
	}
	
	@Override
	protected void doLayout() {
		// Each sized child layer is stretched to the full bounds of this sky.
		layoutExpandChildren();
	}
	
	@Override
	protected void doSkyModelChange(ValueEvent e) {
		SkyModelDelta d = (SkyModelDelta)e.value;
		if (d.location || d.all) {
			setX(myModel.getX());
			setY(myModel.getY());
		}
		if (d.size || d.all) {
			// The height is rounded up, e.g. 300.2 becomes 301, unlike doContentVisible, which
			// passes the model height as is.
			setSize(myModel.getWidth(), (int)Math.ceil(myModel.getHeight()));
			setScale(myModel.getScale());
		}
		// Layer visibility follows the model only on a full delta; location or size deltas alone
		// leave it unchanged.
		if (d.all) {
			moonBox.setVisible(myModel.isMoonVisible());
			sunBox.setVisible(myModel.isSunVisible());
			cloudsBox.setVisible(myModel.isCloudsVisible());
		}
	}

	public TextureAtlas getAtlas() {
		return myAtlasLoadTask.getAtlas();
	}
	
	public BaseTexture getOvercastTexture() {
		return myOvercastTextureLoadTask.getTexture();
	}
	
	/**
	 * Applies the model scale once after construction; ClassicSkyPart.doStart calls it immediately
	 * after building the sky.
	 */
	public void init() {
		setScale(myModel.getScale());
	}

	
}
