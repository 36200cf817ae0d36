/*
 * Starts the football game on the app's thread controller and plays it by posting update loops
 * there, while the test thread polls the shared game field. First the shoe follows the ball until
 * the level reaches 2, counting any ball lost on the way. Then the remaining lives are spent by
 * keeping the shoe away. Finally the test waits for the level to return to 1 and for the high
 * score to be 10.
 */
package football.game;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.AppController;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.options.game.HighScoreStore;
import yo.lib.model.ModelTestEnv;

/**
 * The football game started on the main screen, as its menu starts it: the player keeps the shoe
 * under the ball, each touch of the falling ball is a point and every tenth point raises the kick
 * level; then three balls fall past the shoe, the game is over and its score is the high score.
 */
@RunWith(RobolectricTestRunner.class)
public class FootballGameTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    /**
     * The game is assigned on the app's thread and read on the test thread; volatile makes that
     * assignment visible to the test thread.
     */
    private volatile FootballGame game;

    /** Runs the ball for up to a minute of game time, the shoe kept just under it or out of its way. */
    private void play(AppController app, boolean follow, int untilLevel) {
        // Each post runs at most 4000 steps of 16 ms, about 64 seconds of game time. It stops
        // early when the ball is replaced or goes away, or when the level reaches untilLevel.
        app.getThreadController().post(() -> {
            Ball ball = game.ball;
            for (int i = 0; i < 4000 && ball != null && game.ball == ball && game.difficulty.getLevel() < untilLevel; i++) {
                // The shoe is placed half a radius below the ball's centre.
                if (follow) game.shoe.moveTo(ball.getSprite().getX(), ball.getSprite().getY() + ball.getRadius() / 2);
                else game.shoe.moveTo(0, 0);
                ball.update(16);
            }
            return null;
        });
    }

    @Test
    public void kicksScoreAndGameOverKeepsTheHighScore() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppController app = ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock)).getApp();
        ModelTestEnv.waitFor(() -> app.getSceneController() != null && app.getSceneController().getStage() != null
                && app.getSceneController().getStage().getLandscape() != null);

        // The game is created and started on the app's thread.
        app.getThreadController().post(() -> {
            game = new FootballGame(app);
            app.getLandscapeController().startGame(game);
            return null;
        });
        ModelTestEnv.waitFor(() -> game != null && game.isReady() && game.ball != null);
        assertEquals(1, game.difficulty.getLevel());

        // the shoe follows the ball; a ball that fell (its kick counted the shoe's jump to it) costs a life
        int lost = 0;
        do {
            ModelTestEnv.waitFor(() -> game.ball != null);
            Ball ball = game.ball;
            play(app, true, 2);
            // If the ball changes before level 2, that ball fell, and the next line counts it as a
            // lost life.
            ModelTestEnv.waitFor(() -> game.difficulty.getLevel() == 2 || game.ball != ball);
            if (game.difficulty.getLevel() < 2) lost++;
        } while (game.difficulty.getLevel() < 2);

        // the balls of the lives left fall past the shoe; after each but the last a new one comes a second later
        for (int miss = lost; miss < 3; miss++) {
            ModelTestEnv.waitFor(() -> game.ball != null);
            play(app, false, Integer.MAX_VALUE);
            // After a miss that is not the last, the test waits for the ball to go before waiting
            // for the next one. For example, with lost at 0 it waits after misses 0 and 1, not
            // after 2.
            if (miss < 2) ModelTestEnv.waitFor(() -> game.ball == null);
        }
        // the level is back to 1 for the next round and the ten points are the high score
        ModelTestEnv.waitFor(() -> game.difficulty.getLevel() == 1 && HighScoreStore.getHighScore() == 10);
    }
}
