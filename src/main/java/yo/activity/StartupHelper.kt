/*
 * Runs startup and test actions for a MainFragment, reaching the app controller through it. start
 * plays a train sound at 0.4 volume and half rate only in verbose debug mode, then posts an empty
 * GlRunnable to the thread controller. stop does nothing.
 */
package yo.activity

import app.audio.PooledSound
import java.util.Random
import app.main.AppController
import rs.lib.core.Debug2
import rs.lib.core.GlRunnable
import yo.activity.guide.NewLandscapesGuide
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

class StartupHelper(myFragment: MainFragment) {

    private val fragment: MainFragment = myFragment

    init {
        Random()
    }

    private fun getApp(): AppController {
        return fragment.app
    }

    private fun playTrainSound() {
        val sound = PooledSound(getApp().soundManager, "train/steam_train_motion_loop.ogg")
        sound.setVolume(0.4f)
        sound.setRate(0.5f)
        sound.setPlayRequested(true)
    }

    fun start() {
        if (Debug2.isVerbose) {
            playTrainSound()
        }

        getApp().threadController.post(object : GlRunnable {
            override fun run() {
            }
        })

    }

    fun extendTrial() {
        val landscape = LandscapeInfoCollection.geti().get("com.yowindow.station") as LandscapeInfo
        // Sets the trial day count of one landscape with a fixed id to 7. The cast requires that
        // the collection holds an entry for that id.
        landscape.trialDaysCounter = 7
    }

    fun openGuide() {
        val guideController = fragment.guideController

        val d = NewLandscapesGuide(guideController)
        // All three flags are set before startGuide receives the guide.
        d.immediate = true
        d.useWelcomeDialog = true
        d.logNoNewItems = true
        guideController.startGuide(d)
    }

    fun stop() {
    }

}
