/*
 * Loads the UI texture atlas that matches the display density, as a task group with one child.
 * doInit picks a density index from DisplayInfo, creates a TextureAtlasLoadTask for the matching
 * raw PNG and binary resources and adds it to the group. doFinish marks the group cancelled when
 * that child was cancelled. The chosen index is kept in dpiId.
 */
package yo.host;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.FrameRenderer;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.app.R;

public class DpiUiLayer extends TaskGroup {
	private TextureAtlasLoadTask uiLayer;
	private FrameRenderer host;
	public int dpiId;
	
	public DpiUiLayer(FrameRenderer host) {
		this.host = host;
	}
	

	/**
	 * Density indexes 0 to 4 map to resources; any other index throws.
	 */
	private int getUiBinResId(int dpiId) {

		switch(dpiId) {
		case 0:
			return R.raw.ldpi_ui_bin;
		case 1:
			return R.raw.mdpi_ui_bin;
		case 2:
			return R.raw.hdpi_ui_bin;
		case 3:
			return R.raw.xhdpi_ui_bin;
		case 4:
			return R.raw.xxhdpi_ui_bin;
		default:
			throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DisplayDensity.instance.getDpiScale(dpiId));
		}
	}	
		
	/**
	 * The atlas size is 512 scaled by the density, so a scale of 1.5 gives 768.
	 */
	private int getUiSize(int dpiId) {
		return (int)(512 * DisplayDensity.instance.getDpiScale(dpiId));
	}

	private int getUiPngResId(int dpiId) {
		switch (dpiId) {
		case 0:
			return R.raw.ldpi_ui_png;
		case 1:
			return R.raw.mdpi_ui_png;
		case 2:
			return R.raw.hdpi_ui_png;
		case 3:
			return R.raw.xhdpi_ui_png;
		case 4:
			return R.raw.xxhdpi_ui_png;
		default:
			throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DisplayDensity.instance.getDpiScale(dpiId));
		}
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		
		if (uiLayer.isCancelled()) {
			setCancelled(true);
		}
	}
	
	@Override
	protected void doInit() {
		int dpiId = DisplayInfo.uiDpiId;
		float hackScale = 1;
		// Index 5 has no resources of its own, so the index 4 files are used and scaled by the
		// ratio of the two density scales.
		if (dpiId == 5) {
			// we try to use our existent xxhdpi files at the ratio xxxhdpi/xxhdpi
			hackScale = DisplayDensity.instance.getDpiScale(5) / DisplayDensity.instance.getDpiScale(4);
			dpiId = 4;
		}
		this.dpiId = dpiId;
		
		uiLayer = new TextureAtlasLoadTask(host, SystemContext.getInstance().getContext(), getUiPngResId(dpiId), getUiBinResId(dpiId));
		uiLayer.hackScale = hackScale;
		uiLayer.dpi = getUiSize(dpiId);
		add(uiLayer);
	}
	
	public TextureAtlas getUiSprite() {
		return uiLayer.getAtlas();
	}
	
	public TextureAtlasLoadTask getUiLayer() {
		return uiLayer;
	}

	public void releaseUiLayer() {
		uiLayer = null;
	}

}
