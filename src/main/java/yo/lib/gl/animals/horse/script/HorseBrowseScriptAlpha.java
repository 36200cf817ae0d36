/*
 * Runs a wandering horse as an endless random chain of grazing, walking and turning. Each action
 * runs as a sub-script, and its finish callback picks the next action. doStart begins with grazing
 * and listens for the horse's control points, where the horse turns if it has passed an enabled
 * edge while heading away from the allowed range. doFinish removes that listener.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.RandomUtils;

import yo.lib.gl.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript {
	/**
	 * NaN turns off the edge check for that side in needTurn, so with both edges at NaN the horse
	 * never turns at a control point.
	 */
	public float leftEdge = Float.NaN;
	public float rightEdge = Float.NaN;
	private Script.Callback onGrazeFinish = new Script.Callback() {
		public void onEvent(Script script) {
			// After grazing, about 10% of the time the horse takes a head-up walk of 2..20 steps;
			// otherwise it takes a head-down walk of 1..7 steps.
			go((Math.random() < 0.1f) ? false : true);
		}
	};
	private Script.Callback onGoFinish = new Script.Callback() {
		public void onEvent(Script script) {
			Horse horse = getHorse();
			// Each branch draws a new random number. The result is a 2.5% chance to turn, then 5%
			// of the remaining cases (about 4.9% overall) for a head-up walk, and grazing for the
			// rest.
			if (Math.random() < 0.025f) {
				turn();
			}
			else if (Math.random() < 0.05f) {
				go(false);
			}
			else {
				graze();
			}
		}
	};
	private Script.Callback onTurnFinish = new Script.Callback() {
		public void onEvent(Script script) {
			if (Math.random() < 0.5) graze();
			else go(false);
		}
	};
	
	private Listener onControlPoint = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (needTurn()) {
				turn();
			}
		}
	};

	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}

	/**
	 * if {@code bigSteps} is true let horse walk 1..7 steps with head down, otherwise let him walk 2..20 steps with head up
	 */
	private void go (boolean bigSteps) {
		int count = (bigSteps) ? RandomUtils.randomIntBetween(1, 7) : RandomUtils.randomIntBetween(2, 20);
		ScriptGroup script = new ScriptGroup();
		Horse horse = getHorse();
		HorseHeadScript headScript = new HorseHeadScript(horse);
		// 4 lowers the head and 3 raises it, as HorseHeadScript reads direction.
		headScript.direction = bigSteps ? 4 : 3;
		script.add(headScript);
		HorseWalkScript goScript = new HorseWalkScript(horse);
		goScript.setStepCount(count);
		script.add(goScript);
		runSubScript(script, onGoFinish);
	}
	
	private void graze() {
		HorseGrazeScript script = new HorseGrazeScript(getHorse());
		// The cast truncates the result to whole seconds, so 4.7 becomes 4. In 2.5% of cases this
		// is replaced by a long graze of 20..29 seconds.
		script.setLifeDelaySec((long) RandomUtils.randomLerp(2.0f, 5.0f));
		if (Math.random() < 0.025f) script.setLifeDelaySec((long) RandomUtils.randomLerp(20.0f, 30.0f));
		runSubScript(script, onGrazeFinish);
	}

	private boolean needTurn() {
		Actor horse = getHorse();
		// Direction 1 moves toward smaller X and direction 2 toward larger X, so the horse turns
		// only when it is beyond an edge and still moving outward.
		return 
				!Float.isNaN(leftEdge) && horse.getWorldX() < leftEdge && horse.getDirection() == 1 ||
				!Float.isNaN(rightEdge) && horse.getWorldX() > rightEdge && horse.getDirection() == 2;
	}

	private void turn() {
		runSubScript(new HorseTurnScript(getHorse()), onTurnFinish);
	}
	
	@Override
	protected void doFinish() {
		getHorse().onControlPoint.removeEventListener(onControlPoint);
	}

	@Override
	protected void doStart() {
		graze();
		getHorse().onControlPoint.addEventListener(onControlPoint);
	}
}
