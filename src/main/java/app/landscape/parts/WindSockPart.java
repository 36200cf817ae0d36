/*
 * Shows an animated wind sock on a pole and keeps it in step with the stage model. doAttach builds
 * the sock from the "Sock" texture, update passes it the 2D wind speed, and updateLight tints the
 * sock, pole, grass and pole light. Weather or full model changes rerun update, while light-only
 * changes rerun just the tinting. update and doPlay return early while the sock is null.
 */
package app.landscape.parts;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import app.render.AnimatedTexture;
import app.render.DisplayUtil;

import rs.lib.mp.color.ColorMath;

import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WindSockPart extends LandscapePart {
    /**
     * Stays null until doAttach manages to build the sock texture.
     */
    private WindSock windSock;

    public WindSockPart() {
        super("windSock_mc");
    }

    private void update() {
        if (windSock == null) {
            return;
        }
        float dist = stageModel.getWindSpeed2d();
        windSock.setWindSpeed(dist);
        updateLight();
    }

    private void updateLight() {
        DisplayObjectContainer container = getContentContainer();
        DisplayObject sock_mc = container.getChildByName("sock_mc");
        DisplayObject pole_mc = container.getChildByName("pole_mc");
        DisplayObject poleLight_mc = container.getChildByName("poleLight_mc");
        DisplayObject grass_mc = container.getChildByName("grass_mc");
        boolean dark = stageModel.light.isDarkForHuman();
        poleLight_mc.setVisible(dark);
        // t is the stage's shared temporary transform, filled here with the air tint at distance
        // 100; ct points at it unless it is dark.
        float[] t = getStage().getTempColorTransform();
        stageModel.findColorTransform(t, 100);
        float[] ct = t;
        float[] m;
        float[] lightMask;
        // At night ct becomes a fixed opaque multiply color combined with the "light" transform,
        // so the sock and pole look lit by the pole light.
        if (dark) {
            m = ColorMath.createIdentity();
            ColorMath.setMultiplyColorOpaque(m, 15663035);
            lightMask = ColorMath.createIdentity();
            stageModel.findColorTransform(lightMask, 100, "light");
            ct =  ColorMath.multiplyInPlace(m, lightMask);
            DisplayUtil.applyColorTransform(poleLight_mc, ct);
        }
        DisplayUtil.applyColorTransform(sock_mc, ct);
        DisplayUtil.applyColorTransform(pole_mc, ct);
        if (grass_mc != null) {
            // Grass keeps the plain air transform, without the pole light
            DisplayUtil.applyColorTransform(grass_mc, t);
        }
    }

    @Override
    protected void doAttach() {
        float scale = getVectorScale();
        AnimatedTexture sock_sample = (AnimatedTexture)buildDobForKey("Sock");
        if (sock_sample == null) return;
        // Coordinates are in vector units times the scale: pivot (0, 6), with the sock placed 112
        // units above the part origin.
        float x=scale * 0;
        sock_sample.setPivotX(x);
        sock_sample.setPivotY(6 * scale);
        sock_sample.setX(x);
        sock_sample.setY(-112 * scale);
        windSock = new WindSock(getContentContainer(), sock_sample);
        // Play state is set before the first update, so the sock animates only if the part is
        // already playing.
        windSock.setPlay(isPlay());
        update();
    }

    @Override
    protected void doDetach() {
        if (windSock != null) {
            windSock.dispose();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        if (windSock == null) return;
        windSock.setPlay(play);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Wind speed changes with the weather, so only these deltas need update; a light change
        // alone just retints.
        if(delta.all || delta.weather) {
            update();
        } else if(delta.light) {
            updateLight();
        }
    }
}
