/*
 * Asks the stage model's day whether it is a notable date, passing 1, on attach and on any change
 * that flags everything or the day. It calls addContent or removeContent only when that answer
 * differs from the stored flag. Detach removes the content only if it was added.
 */
package app.landscape.newyear;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Adds content while the day is a notable date and removes it otherwise.
 */
public final class NotableDatePart
		extends LandscapePart
{
	/**
	 * True from an addContent call until the next removeContent; starts false, so the first
	 * non-notable check does nothing.
	 */
	private boolean notable;

	public NotableDatePart()
	{
		super();
	}

	@Override
	protected void doAttach()
	{
		updateContent();
	}

	@Override
	protected void doDetach()
	{
		if(notable)
		{
			notable = false;
			removeContent();
		}
	}

	private final void updateContent()
	{
		boolean isNotable = getStageModel().getDay().isNotableDate(1);
		if(notable == isNotable)
		{
			return;
		}

		notable = isNotable;
		if(notable) addContent(); else removeContent();
	}

	private final void addContent()
	{
	}

	private final void removeContent()
	{
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		if(!delta.all && !delta.day)
		{
			return;
		}

		updateContent();
	}
}
