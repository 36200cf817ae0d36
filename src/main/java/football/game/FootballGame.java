/*
 * Runs a football mini-game drawn over the app's stage, in which the player drags a shoe to kick a
 * ball that starts at the top centre. onStart builds the shoe, the first ball and the slide
 * controllers, and starts a 16 ms timer whose ticks drive update, which moves the ball and spawns
 * a new one once nextBallTime has passed. addScore counts points and raises the KickSettings level
 * every tenth point. A missed ball goes to onBallMissed, which takes a life, and losing the last
 * life calls gameOver, which offers Start and Share. onFinish slides every actor out, and schedule
 * holds back its action until those slides have ended.
 */
package football.game;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.audio.SoundManager;
import app.render.BitmapSprite;
import app.render.RsMotionEvent;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;
import app.landscape2.Engine;
import app.main.AppController;
import app.main.PermissionCallback;
import app.view.HeroAnimation;
import app.ui.tool.Game;

import rs.lib.gl.control.Button2;
import rs.lib.gl.display.SizedObject;
import rs.lib.gl.display.SlideController;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.Analytics;
import rs.lib.mp.display.Point2;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.Timer;

import yo.activity.MainFragment;
import yo.activity.ShareController;
import yo.host.migration2.HostConfig;
import yo.host.options.game.HighScoreStore;
import yo.host.YoHost;

public class FootballGame extends Game {
	/**
	 * The ball in play, or null between a miss and the next spawn; spawnBall sets it and
	 * onBallMissed clears it.
	 */
	public Ball ball;
	private SlideController shoeActor;
	public float scale;
	private BitmapSprite background;
	/**
	 * Life icons in the bottom panel; updateLives decides which of them are visible.
	 */
	private SpinningBall[] balls = new SpinningBall[3];
	private StyledTextField highScoreLabel;
	private StyledTextField scoreLabel;
	/**
	 * How many actor slides schedule is still waiting for; it stays -1 until schedule runs while
	 * closing.
	 */
	private int pendingCount = -1;
	private Runnable pendingAction;
	/**
	 * Every slide controller that onFinish slides out and schedule waits for; onStart fills it
	 * once.
	 */
	private ArrayList<SlideController> actors = new ArrayList<SlideController>();
	private Button2 exitButton;
	private Button2 shareButton;
	private long score = 0;
	private long highScore = 0;
	private boolean highScoreShown = false;
	private int lives = 3;
	/**
	 * Wall-clock time in milliseconds after which update spawns a ball; -1 means no spawn is
	 * pending.
	 */
	private long nextBallTime = -1;
	private Button2 startButton;
	private SlideController startButtonActor;
	private Point2 touchPoint = new Point2();
	private Timer timer;
	private SlideController shareButtonActor;
	private SizedObject bottomPanel;
	public Shoe shoe;
	/**
	 * Current difficulty: addScore raises it every tenth point and gameOver puts it back to level
	 * 1.
	 */
	public KickSettings difficulty = new KickSettings();
	/**
	 * Time of the previous timer tick, which frameListener uses to measure elapsed time.
	 */
	private long lastFrameTime;

	private final AppController appController;

	/**
	 * Builds the parts that don't depend on stage size: the dimmed background, the buttons, the
	 * score panel and the high-score label. Positions are set later in doLayout.
	 */
	public FootballGame(AppController ctx) {
		super(ctx);
		appController = ctx;

		TextureAtlas atlas = Engine.getInstance().atlas;

		ComponentHost host = ctx.getStageHolder().getStage().getUiHost();
		float uiScale = host.getScale();
		scale = uiScale;

		this.setInteractive(true);

		background = new BitmapSprite();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);

		// The local exitButton variable is reused for the Share and Start buttons below. Only Exit
		// is added to the display now; gameOver adds the other two.
		Button2 exitButton = new Button2();
		exitButton.handlesTouch = false;
		exitButton.name = "game-button";
		exitButton.setText(LocaleManager.getString("Exit"));
		exitButton.validate();
		exitButton.onClick.add(exitListener);
		this.exitButton = exitButton;
		addChild(exitButton);

		exitButton = new Button2();
		exitButton.handlesTouch = false;
		exitButton.name = "game-button";
		exitButton.setText(LocaleManager.getString("Share"));
		exitButton.validate();
		exitButton.onClick.add(shareListener);
		this.shareButton = exitButton;
		shareButtonActor = new SlideController(exitButton);

		exitButton = new Button2();
		exitButton.handlesTouch = false;
		exitButton.name = "game-button";
		exitButton.setText(LocaleManager.getString("Start"));
		exitButton.onClick.add(startListener);
		this.startButton = exitButton;
		startButtonActor = new SlideController(exitButton);

		bottomPanel = new SizedObject();
		bottomPanel.name = "bottomLeft";
		FontSpec font = host.getBehavior().getFont();

		StyledTextField t = new StyledTextField(font);
		t.setInteractive(false);
		t.setText("0");
		t.name = "score";
		t.alignment = 0;
		t.setColor(0xffffff);
		scoreLabel = t;

		bottomPanel.addChild(scoreLabel);

		float padding = 8*scale;

		float x =0;

		float ballHeight = 0;

		for (int i=0;i<balls.length;i++) {

			SpinningBall a = new SpinningBall();

			TextureSprite image = new TextureSprite(atlas.getRegion("soccer-ball"));
			image.setPivotX(image.getWidth()/2);
			image.setPivotY(image.getHeight()/2);
			image.setScaleX(0.4f);
			image.setScaleY(0.4f);

			float width = image.getWidth();
			ballHeight = image.getHeight();

			balls[i] = a;

			// Each icon's pivot is at its centre, so x + width/2 puts its left edge at x. The
			// icons sit in a row under the score label, with padding (8 units at scale 1) between
			// them.
			image.setX(x + width/2);
			image.setY(scoreLabel.getHeight() + ballHeight/2 + padding);
			image.setRotation((float)(Math.random()*Math.PI*2));
			x += width + padding;

			bottomPanel.addChild(image);

			a.sprite = image;
			// Gives a speed between 0.001 and 0.0015 per millisecond, in the same units as the
			// random start angle of 0 to 2π. One full turn therefore takes about 4.2 to 6.3
			// seconds.
			a.spinSpeed = (float)(Math.random() * 0.0005f + 0.001f);
		}

		// The height stacks the score label, the padding, one row of icons and the padding again.
		bottomPanel.setSize(scale*150, scoreLabel.getHeight() + padding + ballHeight + padding);

		// With lives at 3, two icons are shown.
		updateLives();

		addChild(bottomPanel);

		//#highscore
		t = new StyledTextField(font);
		t.setInteractive(false);
		t.setText("");
		t.name = "score";
		t.alignment = 0;
		t.setColor(0xffffff);
		this.highScoreLabel = t;

		highScoreLabel.setScaleX(0.6f);
		highScoreLabel.setScaleY(0.6f);
		addChild(highScoreLabel);
	}

	/**
	 * Returns a message animation centred on the game, not yet started; the caller sets its text,
	 * duration or scale and then starts it.
	 */
	private HeroAnimation createMessage() {

		Behavior behavior = appController.getStageHolder().getStage().getUiHost().getBehavior();
		HeroAnimation hero = new HeroAnimation(behavior, this);
		hero.x = getWidth()/2;
		hero.y = getHeight()/2;
		return hero;
	}

	/**
	 * Ends a round. Setting stopped makes later misses only remove the ball. The method also logs
	 * the level reached, resets difficulty, saves a new high score on the main thread, slides the
	 * shoe out and slides Start and Share in.
	 */
	private void gameOver() {
		appController.getStageHolder().getStage().getUiHost();

		stopped = true;

		Map<String, String> params = new HashMap();
		params.put("level", "" + difficulty.getLevel());
		Analytics.logEvent("game_football_lost", params);

		difficulty.applyLevel(1);

		// Saving, and the one-time reward for beating 100 points while advertising is enabled, run
		// later on the main thread. HighScoreStore's reward flag stops the reward from being
		// granted a second time.
		if (score > highScore) {
			highScore = score;

			//save highscore
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				HighScoreStore.saveHighScore(highScore);

				if (score > 100 && YoHost.getInstance().getModel().getAdvertising().isEnabled()) {
					if (!HighScoreStore.isRewardGranted()) {
						HighScoreStore.setRewardGranted();

						YoHost.getInstance().getModel().getAdvertising().grantReward();

						showWinDialog();
					}
				}
				return null;
			});
		}

		HeroAnimation hero = createMessage();
		hero.setDuration(2000);
		hero.getHero().setText(LocaleManager.getString("Game Over"));
		hero.start();

		highScoreLabel.setText(LocaleManager.getString("High Score") + " " + highScore);
		boolean highScoreVisible = highScore != 0;
		highScoreLabel.setVisible(highScoreVisible);

		if (highScoreVisible) {
			float padding = scale*4;

			highScoreLabel.setX(getWidth()/2);
			highScoreLabel.setY(getHeight()-padding);

			highScoreLabel.setPivotX(highScoreLabel.getWidth() / 2);
			highScoreLabel.setPivotY(highScoreLabel.getHeight());
		}

		shoe.active = false;
		shoeActor.setMode(2);
		shoeActor.slide();

		// The first game over adds these buttons as children; later game overs find them already
		// attached. validate makes their widths correct for the layout that follows.
		if (startButton.parent == null) addChild(startButton);
		startButton.validate();
		if (shareButton.parent == null) addChild(shareButton);
		shareButton.validate();

		invalidate();
		apply();

		// Mode 1 slides an actor in and mode 2 slides it out, matching their use in onStart and
		// onFinish.
		shareButtonActor.setMode(1);
		shareButtonActor.slide();
		startButtonActor.setMode(1);
		startButtonActor.slide();
	}

	private final Listener exitListener = (event) -> finish();

	/**
	 * Shows at most one message per point. Point 101 shows "You won!". Otherwise, the first time
	 * the score passes a non-zero stored high score, "High Score" is shown.
	 */
	public void addScore() {
		score++;

		String message = null;


		if (score == 101) {
			message = LocaleManager.getString("You won!");

			Map<String, String> params = new HashMap<>();
			params.put("action", "prize_score");
			Analytics.logEvent("game_football", params);
		} else if (score > highScore && highScore != 0 && !highScoreShown) {
			highScoreShown = true;
			message = LocaleManager.getString("High Score");
		}

		updateScore();

		// Every tenth point raises the level and passes the new bonus to the ball. If no other
		// message was chosen, the score itself is shown. Example: a game started at level 1
		// reaches level 4 at 30 points.
		if (score % 10 == 0) {

			if (message == null) {
				message = score+"";
			}

			difficulty.applyLevel(difficulty.getLevel() + 1);
			ball.setSpeedFactor(difficulty.bonus);
		}

		if (message != null) {
			HeroAnimation hero = createMessage();
			hero.setEndScale(5);
			hero.getHero().setText(message);
			hero.start();
			// playSound multiplies the volume by 0.08, so 10 here plays at 0.8.
			playSound("bus_applause", 10.0f, 0.0f);
		}
	}


	/**
	 * The share flow is posted to the main thread because it uses the fragment and a permission
	 * request.
	 */
	private final Listener shareListener = (event) -> {
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			shareGame();
			return null;
		});
	};

	/**
	 * The share text is built only when a non-empty permission result grants the first permission.
	 * An empty result or a denial does nothing.
	 */
	private void shareGame() {
		MainFragment fragment = (MainFragment) this.appController.getFragment();
		final ShareController share = fragment.getShareController();
		fragment.requestPermission(new PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
				if (grantResults.length == 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
				String message = "⚽ " + LocaleManager.getString("Football") + ", " + LocaleManager.getString("High Score") + ": " + highScore + ", #" + LocaleManager.getString("YoWindow Weather") + " " + HostConfig.getWebsiteUrl();
				share.startShare(message);
            }
         });
	}

	/**
	 * The back button can cancel the dialog, but a tap outside it cannot. The reward line appears
	 * only while advertising is enabled.
	 */
	private void showWinDialog() {
		String title = LocaleManager.getString("Football");
		String message = LocaleManager.getString("You won!") + "\n";
		if (YoHost.getInstance().getModel().getAdvertising().isEnabled()) {
			message += "\n" + LocaleManager.getString("Your reward") + " - " + LocaleManager.getFormattedString("No advertising for {0} days", new String[]{"7"});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(appController.getContext());
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
		Dialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Counts down one finished slide and runs pendingAction once no slides are left.
	 */
	private void finishPending() {
		pendingCount--;
		if (pendingCount <= 0) {
			pendingAction.run();
		}
	}

	@Override
	protected void schedule(Runnable action) {
		if (!closing) {
			action.run();
			return;
		}

		pendingAction = action;
		int len = pendingCount = actors.size();

		// run the action once every actor has finished sliding out
		for (int i = 0; i < len; i++) {
			SlideController a = actors.get(i);

			if (!a.isPlaying()) {
				finishPending();
			} else {
				a.onComplete.addOnce((Listener<Event>) e -> finishPending());
			}
		}
	}

	/**
	 * The new ball starts at the top centre, with a hit radius equal to its drawn radius and speed
	 * set by the current bonus.
	 */
	private void spawnBall() {
		TextureAtlas atlas = Engine.getInstance().atlas;
		TextureSprite image = new TextureSprite(atlas.getRegion("soccer-ball"));

		image.setPivotX(image.getWidth()/2);
		image.setPivotY(image.getHeight()/2);

		ball = new Ball(this, image);

		image.setInteractive(false);

		ball.setRadius(image.getWidth()/2);
		ball.setHitRadius(ball.getRadius());
		ball.setX(getWidth()/2);
		ball.setY(0);
		addChild(ball.getSprite());

		ball.setSpeedFactor(difficulty.bonus);
	}

	/**
	 * The ball in play counts as one life, so lives - 1 icons are shown. Example: 3 lives shows
	 * icons 0 and 1, and 1 life shows none.
	 */
	private void updateLives() {
		for (int i=0;i<balls.length;i++) {
			balls[i].sprite.setVisible(i < lives - 1);
		}
	}

	private void onTouchBegan(RsMotionEvent event) {
		event.handled = true;
		moveShoe(event);
	}

	private void onTouchMoved(RsMotionEvent event) {
		moveShoe(event);
	}

	private void onTouchEnd(RsMotionEvent event) {
	}

	private void updateScore() {
		scoreLabel.setText(score + "");
	}

	@Override
	protected void doLayout() {

		background.setSize(getWidth(), getHeight());

		float padding = scale*8;

       exitButton.setX(Math.round(padding));
       exitButton.setY(Math.round(padding));

		// Validating first makes the Share button's width current before it is right-aligned.
		shareButton.validate();
		shareButton.setX(Math.round((getWidth()-shareButton.getWidth()-padding)));
		shareButton.setY(Math.round(padding));

		startButton.setX((getWidth()/2f) - (startButton.getWidth()/2f));
		startButton.setY((getHeight() - startButton.getHeight() - scale*40));

		bottomPanel.setX(10*scale);
		bottomPanel.setY(getHeight()-bottomPanel.getHeight());

		// #highscore
		float padding2 = scale*4;

		highScoreLabel.setX(getWidth()/2);
		highScoreLabel.setY(getHeight()-padding2);

		// Putting the pivot at the bottom middle makes the label's position its bottom centre, so
		// longer text grows evenly to both sides.
		highScoreLabel.setPivotX(highScoreLabel.getWidth()/2);
		highScoreLabel.setPivotY(highScoreLabel.getHeight());

		shoe.moveTo(getWidth()/2, getHeight() - shoe.getSprite().getHeight());

	}

	@Override
	protected void onStart() {
		Map<String, String> params = new HashMap<>();
		params.put("action", "start");
		Analytics.logEvent("game_football", params);

		if (DisplayInfo.dpiScalingEnabled) {
			// Portrait is locked later on the main thread. The checks skip the change if the game
			// or the controller is being torn down, or if no fragment exists, by the time the post
			// runs.
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				if (isDisposed()) return null;
				if (appController.isDisposing()) return null;
				if (appController.getFragment() == null) return null;
				appController.getFragment().getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return null;
			});
		}

		ComponentHost host = appController.getStageHolder().getStage().getUiHost();
		float uiScale = host.getScale();

		TextureAtlas atlas = Engine.getInstance().atlas;

		TextureSprite extSprite = new TextureSprite(atlas.getRegion("soccer-ball"));
		getHeight();
		extSprite.getWidth();

		HeroAnimation hero = createMessage();
		hero.setEndScale(3);
		hero.setDuration(5000);
		String text = LocaleManager.getFormattedString("Score {0} points", new String[] { "" + 100 });
		hero.getHero().setText(text);
		hero.start();

		background.setAlpha(0.4f);
		getOnMotion().add(touchListener);

		// The 16 ms interval matches the frame step that frameListener assumes.
		timer = new Timer(16);
		lastFrameTime = System.currentTimeMillis();
		timer.getOnTick().add(frameListener);
		timer.start();

		TextureSprite shoeSprite = new TextureSprite(atlas.getRegion("soccer-shoe"));
		shoeSprite.setInteractive(false);
		addChild(shoeSprite);
		shoe = new Shoe(this, shoeSprite);
		// The shoe's pivot is 15 UI units below its top edge, scaled by the UI scale.
		shoe.pivotOffset = uiScale * 15;
		shoeSprite.setPivotX(shoeSprite.getWidth() / 2);
		shoeSprite.setPivotY(shoe.pivotOffset);
		shoeActor = new SlideController(shoe.getSprite());

		highScore = HighScoreStore.getHighScore();
		updateScore();

		// The layout pass runs after the shoe exists, because doLayout moves the shoe.
		invalidate();
		apply();

		spawnBall();

		// Six actors are registered, bounded by this game and slid in. onFinish and schedule rely
		// on this list.
		actors.add(new SlideController(exitButton));
		actors.add(new SlideController(bottomPanel));
		actors.add(new SlideController(highScoreLabel));
		actors.add(shoeActor);
		actors.add(startButtonActor);
		actors.add(shareButtonActor);

		int len = actors.size();
		for (int i = 0; i < len; i++)
		{
			SlideController a = actors.get(i);
			a.setBounds(this);
			a.setMode(1);
			a.slide();
		}
	}

	@Override
	protected void onFinish() {
		startButton.onClick.remove(startListener);
		shareButton.onClick.remove(shareListener);
		exitButton.onClick.remove(exitListener);

		if (DisplayInfo.dpiScalingEnabled) {
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				if (isDisposed()) return null;
				if (appController.isDisposing()) return null;
				if (appController.getFragment() == null) return null;
				appController.getFragment().getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_USER);
				return null;
			});
		}

		timer.stop();
		timer.getOnTick().remove(frameListener);
		timer = null;

		closing = true;

		int len = actors.size();
		for (int i = 0; i < len; i++) {
			SlideController a = actors.get(i);
			a.setMode(2);
			a.slide();
		}

		getOnMotion().remove(touchListener);

		Ball ball = this.ball;
		if (ball != null) {
			// The ball gets its own controller and is not in actors, so schedule does not wait for
			// its slide.
			SlideController ballActor = new SlideController(ball.getSprite());
			ballActor.setBounds(this);
			ballActor.setMode(2);
			ballActor.slide();
		}
	}

	/**
	 * Starts a new round: misses cost lives again, score and lives reset, the buttons slide out,
	 * the shoe returns to its start position and slides in, and a ball follows one second later.
	 */
	private final Listener startListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			stopped = false;
			score = 0;

			HeroAnimation hero = createMessage();
			hero.getHero().setText(LocaleManager.getString("Start"));
			hero.start();

			lives = 3;
			updateLives();

			highScoreLabel.setVisible(false);

			shareButtonActor.setMode(2);
			shareButtonActor.slide();
			startButtonActor.setMode(2);
			startButtonActor.slide();

			shoe.moveTo(getWidth()/2, getHeight() - shoe.getSprite().getHeight());
			shoe.active = true;
			shoeActor.setMode(1);
			shoeActor.slide();

			nextBallTime = System.currentTimeMillis() + 1000;
		}
	};

	/**
	 * True after game over and until Start is pressed. While it is set, onBallMissed only removes
	 * the ball.
	 */
	private boolean stopped = false;

	private Listener touchListener = (Listener<Event>) event -> {
		RsMotionEvent typedEvent = (RsMotionEvent) event;
		typedEvent.consumed = false;
		int action = typedEvent.getAction();
		// Touch actions other than down, up and move are ignored.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchBegan(typedEvent);
				break;
			case MotionEvent.ACTION_UP:
				onTouchEnd(typedEvent);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMoved(typedEvent);
				break;
		}
	};

	/**
	 * Splits each tick's elapsed time into steps of about 16 ms. Gaps over 250 ms are treated as a
	 * single 16 ms frame.
	 */
	private Listener frameListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			long t = System.currentTimeMillis();
			long dt = t - lastFrameTime;

			lastFrameTime = t;

			if (dt > 250) dt = 16; // too long - adjust

			if (dt <= 16) {
				update(dt);
				return;
			}

			// dt / 16 is integer division on longs, so Math.round has no effect. Example: dt 47
			// gives 2 steps of 23 ms, losing 1 ms; dt 250 gives 15 steps of 16 ms.
			int steps = Math.round(dt / 16);
			long adjustedDt = dt/steps;


			for (int i=0;i<steps;i++) {
				update(adjustedDt);
			}

		}
	};

	private void moveShoe(RsMotionEvent event) {
		touchPoint.setX(event.getX());
		touchPoint.setY(event.getY());
		globalToLocal(touchPoint, touchPoint);

		if (shoe.active) {
			// keep the shoe a little above and left of the finger
			float x = touchPoint.getX() - DisplayInfo.originalDpi * 0.1f;
			float y = touchPoint.getY() - DisplayInfo.originalDpi * 0.4f;
			// x stays a quarter of the shoe's width inside each side, and y runs from 0 to a
			// quarter of the shoe's height above the bottom. Example: width 1000 and shoe width
			// 200 keep x within 50 to 950.
			float clampedX = Math.min(Math.max(x, shoe.getSprite().getWidth() * 0.25f), getWidth() - shoe.getSprite().getWidth() * 0.25f);
			float clampedY = Math.min(Math.max(y, 0.0f), getHeight() - shoe.getSprite().getHeight() * 0.25f);
			shoe.moveTo(clampedX, clampedY);

			// A vertical velocity below 0.5 covers any upward movement and slow downward movement;
			// only then is a kick attempted.
			if (ball != null && shoe.getVelocity().getY() < 0.5) {
				ball.kick();
			}
		}
	}

	/**
	 * One simulation step: it moves the ball, spawns a ball that is due and spins the visible life
	 * icons. Example: spinSpeed 0.001 and dt 16 add 0.016 to an icon's rotation.
	 */
	private void update(long dt) {
		Ball ball = this.ball;
		if (ball != null) {
			ball.update(dt);
		}

		long t = System.currentTimeMillis();
		if (nextBallTime != -1 && nextBallTime < t) {
			nextBallTime = -1;
			spawnBall();
		}

		for (int i=0;i<balls.length;i++) {
			SpinningBall b = balls[i];
			if (b.sprite.isVisible()) {
				b.sprite.setRotation(b.sprite.getRotation() + dt * b.spinSpeed);
			}
		}

	}

	/**
	 * Removes the current ball even after game over. When a life is lost but others remain, it
	 * plays one of two gasps at volume 1 and queues the next ball a second later. The last life
	 * plays a louder sound and ends the game.
	 */
	public void onBallMissed(Ball ball) {
		this.ball.dispose();
		removeChild(this.ball.getSprite());
		this.ball = null;

		if (stopped) return;

		lives--;
		updateLives();

		String soundName = "bus_ouch";
		float volume = 10.0f;
		if (lives > 0) {
			soundName = "man_gasp-0" + ((int)(Math.random()*2)+1);
			volume = 1.0f;
		}

		playSound(soundName, volume, 0);

		if (lives > 0) {
			nextBallTime = System.currentTimeMillis() + 1000;
		} else {
			gameOver();
		}
	}

	/**
	 * Loads the named sound with a "yolib/" prefix and does nothing when there is no sound pool.
	 * positionX maps from 0 to the width onto a pan of -1 to 1, and NaN centres it. Example: x at
	 * a quarter of the width pans to -0.5. Volume is scaled by 0.08 and clamped to 0 to 1.
	 */
	protected void playSound(String soundName, float volume, float positionX) {

		SoundManager pool = appController.getStageHolder().sceneView.getYostage().getSoundPool();
		if (pool == null)  {
				return;
		}

		SoundManager.SoundEntry entry = pool.load("yolib/" + soundName);
		float pan = 0;
		if (!Float.isNaN(positionX)) {
			pan = (positionX/getWidth())*2 - 1;
		}
		volume *= 0.08f;
		entry.pan = Math.min(1, Math.max(-1, pan));
		entry.volume = Math.min(1, Math.max(0, volume));
		entry.play();
	}

}
