/*
 * Sprite painted a single color that follows the sky: it listens to stage model changes only while
 * on stage and recolors on each change.
 */
package yo.lib.gl.stage.landscape;

import app.render.BitmapSprite;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeStubOfSky extends BitmapSprite {
  private final LandscapeView myLandscapeView;
  private Listener<Event> onStageModelChange  = event -> updateColor();

  public LandscapeStubOfSky(LandscapeView landscapeView) {
    super();

    myLandscapeView = landscapeView;
  }

  private void updateColor() {
    YoStageModel stageModel = myLandscapeView.getStageModel();
    int color;
    // Overcast weather uses the air color; otherwise the sky model's gradient color at ratio 255
    // is used.
    if (stageModel.getWeather().sky.isOvercast()) {
      color = stageModel.air.airColor;
    }
    else {
      color = myLandscapeView.getSkyModel().findGradientColorForRatio(255);
    }
    setColor(color);
  }

  @Override
  protected void doStageAdded() {
    myLandscapeView.getStageModel().onChange.add(onStageModelChange);
    updateColor();
  }

  @Override
  protected void doStageRemoved() {
    myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
  }


}
