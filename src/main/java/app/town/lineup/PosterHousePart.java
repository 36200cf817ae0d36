/*
 * Builds a cinema house that picks one entry from a fixed poster table by week. It binds that
 * entry's title to the marquee through PosterDecor and adds the poster graphic to the frame
 * container. doUpdateLight passes the lights to the decor and to the poster graphic. It relies on
 * doAttach having set both.
 */
package app.town.lineup;

import app.core.DebugLog;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.DateUtil;

import yo.lib.gl.town.house.SimpleHousePart;

public class PosterHousePart extends SimpleHousePart {
	private static final PosterInfo[] posters = new PosterInfo[]{
		new PosterInfo("American Sniper", "PosterAmericanSniper"),
		new PosterInfo("Avatar", "PosterAvatar"),
		new PosterInfo("Star Wars", "PosterStarWars"),
		new PosterInfo("85 Minutes", "Poster85Minutes"),
		new PosterInfo("Anchorman", "PosterAnchorman"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction"),
		new PosterInfo("Legend", "PosterLegend"),
		new PosterInfo("Casablanca", "PosterCasablanca"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
		new PosterInfo("Terminator", "PosterTerminator"),
		new PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
		new PosterInfo("Rocky", "PosterRocky"),
		new PosterInfo("Forrest Gump", "PosterForrestGump"),
		new PosterInfo("Jaws", "PosterJaws")
	};
	
	/**
	 * In web and test builds this index replaces the weekly choice and selects the eighth table
	 * entry.
	 */
	private static int fallbackIndex = 7;

	private DisplayObject poster;
	private PosterDecor posterDecor = new PosterDecor(this);

	public PosterHousePart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAttach() {
		// The day count from DateUtil.toDays is divided by 7 to give a week, which cycles through
		// the table. Day 700 is week 100, and 100 % 14 = 2 selects the third entry.
		int index = (int)((DateUtil.toDays(stageModel.getDay().getDate()) / 7) % posters.length);
		if (DebugLog.isWebBuild || DebugLog.isTestBuild) index = fallbackIndex;
		PosterInfo poster = posters[index];
		DisplayObjectContainer content = getContentContainer();
		DisplayObjectContainer marquee = (DisplayObjectContainer)content.getChildByName("marquee");
		this.posterDecor.bindPoster(marquee, poster);
		content = getContentContainer();
		DisplayObjectContainer frameContainer = (DisplayObjectContainer)content.getChildByName("posterFrame_container");
		DisplayObject frame = buildDobForKey(poster.symbol);
		this.poster = frame;
		// When the symbol yields no graphic, the error is logged and super.doAttach is not called.
		if (frame == null) {
			DebugLog.logSevere("myPoster is null, symbol=" + poster.symbol);
			return;
		}
		frameContainer.addChild(frame);
		super.doAttach();
	}

	@Override
	protected void doUpdateLight(float[]dayTime, float[]nightTime, boolean isNight) {
		this.posterDecor.applyLight(dayTime, nightTime, isNight);
		this.poster.setColorTransform(isNight ? nightTime : dayTime);
	}
}
