/*
 * Assembles the Mediterranean scene: a view with a classic sky and one land part, under which a
 * season book sprite holds every landscape part, from mountains through village, sea, birds,
 * airplanes and balloons to seasonal extras. Sounds run through a SeasonSoundController that
 * follows the play state and is disposed with the landscape. Two lightning bolts are added to the
 * sky only on request through setupScreenshot, and are cleared on dispose.
 */
package app.landscape.mediterranean;

import app.core.DisplayInfo;
import app.core.Range;
import app.landscape.mediterranean.sea.SeaLandscapePart;
import village.landscape.VillagePart;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;

import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.model.location.climate.ClimateUtil;

public class MediterraneanLandscape extends Landscape {
    /**
     * Guards createLightnings so bolts are added once, and tells doDispose whether there are bolts
     * to clear.
     */
    private boolean lightningsCreated = false;

    public MediterraneanLandscape() {
    }

    protected void doInit() {
        this.setClimateId(ClimateUtil.MEDITERRANIAN);

        LandscapeView view = new LandscapeView(this);
        view.setParallaxFocalLength(1);
        view.setParallaxDistanceToLand(200);
        setView(view);
        view.addSkyPart(new ClassicSkyPart("sky"));
        LandPart landPart = new LandPart("land");
        view.addLandPart(landPart);

        // Every part below is added to this season book, not to landPart directly, so all of them
        // live inside it.
        SpriteTreeSeasonBook sprite = new SpriteTreeSeasonBook("seasonBook");
        sprite.setServerResidenceForNativeLandscape(this, 0);
        landPart.add(sprite);

        MountainsPart mountainsPart = new app.landscape.mediterranean.MountainsPart();
        sprite.add(mountainsPart);

        FrontLandPart frontLand = new FrontLandPart();
        sprite.add(frontLand);

        LandscapePart backland = new BackLandPart();
        // Setting the parallax distance from outside overrides nothing inside BackLandPart, which
        // only sets myDistance.
        backland.setParallaxDistance(300);
        sprite.add(backland);

        LandscapePart village = new VillagePart();
        village.setParallaxDistance(500);
        sprite.add(village);

        LandscapePart seaLandscape = new SeaLandscapePart();
        sprite.add(seaLandscape);

        // Seagulls are flown relative to the sea_mc clip; their vector height is set after adding
        // the part to the sprite.
        BirdsPart birdsPart = new BirdsPart(300, "birds", "sea_mc");
        birdsPart.birdType = "seagull";
        sprite.add(birdsPart);
        birdsPart.setVectorHeight(20);
        AirplanesPart airplanesPart = new AirplanesPart();
        // Airplanes appear between y 400 and 750 and between distance 1000 and 2500; at the
        // identity distance of 1000 they are drawn at 0.2 scale.
        airplanesPart.yRange = new Range(400, 750);
        airplanesPart.distanceRange = new Range(1000, 2500);
        airplanesPart.identityDistance = 1000;
        airplanesPart.identityScale = 0.2f;
        airplanesPart.color = 0xffffff;
        sprite.add(airplanesPart);

        BalloonsPart balloonsPart = new BalloonsPart("balloons", "backLand_mc");
        // Ground level 855 is in vector units, so it is multiplied by the view's vector scale to
        // get screen units.
        balloonsPart.setGroundLevel(855 * this.getView().getVectorScale());
        sprite.add(balloonsPart);

        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
        pumpkin.x = 677;
        pumpkin.y = 943;
        pumpkin.scaleRadiusPercent = 0.1f;
        pumpkin.identityScale = 0.75f;
        sprite.add(pumpkin);

        // The egg hunt part is added only when the stage model enables the hunt, so it never
        // attaches otherwise.
        if (getStageModel().eggHuntModel.isEnabled()) {
            sprite.add(new EggHuntPart());
        }

        // With no sound manager, soundController stays null, and doContentPlay and doDispose skip
        // it.
        if (getStageModel().soundManager != null) {
            soundController = new SeasonSoundController(getStageModel());
            // Play state is copied before start so the first refresh already knows whether to
            // play.
            soundController.setPlay(this.isPlay());
            soundController.start();
        }
    }



    /**
     * The screenshot argument is not read; the call only makes sure the two bolts exist,
     * preloading the lightning assets first if needed.
     */
    public void setupScreenshot(String screenshot) {
        LighteningBox lighteningBox = this.getView().skyPart.getSkyView().lightening;
        if (lighteningBox.isPreloaded()) {
            createLightnings();
        }
        else {
            final Task2 t = lighteningBox.preload();
            // The listener removes itself when the preload finishes, so a later finish signal does
            // not run it again.
            t.onFinishSignal.add(new Listener<Event>() {
                @Override
                public void onEvent(Event e) {
                    t.onFinishSignal.remove(this);
                    createLightnings();
                }
            });
        }
    }

    private void createLightnings () {
        // Repeated setupScreenshot calls return here instead of stacking more bolts.
        if (lightningsCreated)
            return;

        ClassicSky sky = this.getView().skyPart.getSkyView();
        LighteningBox lighteningBox = sky.lightening;
        Lightening lightening = lighteningBox.createLightening(5);
        lighteningBox.addChild(lightening);
        float vectorScale = this.getView().getVectorScale();
        // Centres the bolt body horizontally in the sky, then shifts it left by 180 vector units.
        lightening.setX(-180 * vectorScale + 1 * sky.getWidth() / 2 - lightening.getBody().getWidth() / 2);
        // Raises the bolt further on larger screens: with vector scale 1 on desktop, y = -40 - 250
        // = -290; on a tablet -220; otherwise -40.
        lightening.setY(-40 * vectorScale - (DisplayInfo.isDesktop ? 250 * vectorScale : (DisplayInfo.isTablet ? 180 * vectorScale : 0)));
        lightening = lighteningBox.createLightening(2);
        lighteningBox.addChild(lightening);
        lightening.setX(-120 * vectorScale + 1 * sky.getWidth() / 2 - lightening.getBody().getWidth() / 2);
        // The second bolt sits 80 units lower than the first, so on desktop with scale 1 its y is
        // 40 - 250 = -210.
        lightening.setY(40 * vectorScale - (DisplayInfo.isDesktop ? 250 * vectorScale : (DisplayInfo.isTablet ? 180 * vectorScale : 0)));

        lightningsCreated = true;
    }

    /**
     * Forwards the play state to the season sounds after the base class has handled the content.
     */
    protected void doContentPlay(boolean play) {
        super.doContentPlay(play);
        if (soundController != null) soundController.setPlay(play);
    }

    private SeasonSoundController soundController;


    protected void doDispose()
    {
        // Sounds are disposed before the base dispose and the field is nulled, so a second dispose
        // skips them.
        if (soundController != null) {
            soundController.dispose();
            soundController = null;
        }
        if (lightningsCreated) {
            removeLightnings();
        }
        super.doDispose();
    }

    private void removeLightnings () {
        // Clears every child of the sky's lightning box, not just the two bolts added here.
        this.getView().skyPart.getSkyView().lightening.removeChildren();
    }

}
