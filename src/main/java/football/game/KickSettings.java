/*
 * Holds kick tuning values for one difficulty level. applyLevel resets every field to its default
 * and then overrides some for the given level; construction starts at level 1.
 */
package football.game;

public class KickSettings {
	public float accuracy;
	public float power;
	public float maxSpeed;
	public float speed;
	public float duration;
	public float drag;
	public float scaleFactor;
	private int level = -1;
	public float bonus = Float.NaN;

	public KickSettings() {
		applyLevel(1);
	}

	/**
	 * The checks run in order, so later ones win. Level 6 restores the defaults except drag 0.2
	 * and a bonus of 0.5. Levels above 8 keep the values set for level 3 and up and level 4 and
	 * up.
	 */
	public void applyLevel(int level) {
		this.level = level;

		scaleFactor = 1;
		duration = 0.25f;
		power = 1.0f;
		accuracy = 1.0f;
		speed = 1.0f;
		drag = 0.2f;
		maxSpeed = 1.2f;
		bonus = 1;

		if (level == 1) {
			power = 0.5f;
			accuracy = 0.9f;
			drag = 0.0f;
		} else if (level == 2) {
			speed = 1;
			drag = 0.2f;
		}
		if (level >= 3) {
			speed = 2;
			drag = 0.2f;
		}
		if (level >= 4) {
			power = 1;
			accuracy = 1.2f;
			duration = 2;
		}
		if (level == 5) {
			bonus = 2;
		}
		if (level == 6) {
			// reset to defaults
			duration = 0.25f;
			power = 1.0f;
			accuracy = 1.0f;
			speed = 1.0f;
			bonus = 0.5f;
		}

		if (level == 7) {
			power = 0.5f;
			accuracy = 0.75f;
			duration = 2;
			bonus = 1;
		}
		if (level == 8) {
			power = 0.5f;
			accuracy = 1.5f;
			duration = 2;
			drag = 0.4f;
		}
	}

	public int getLevel() {
		return level;
	}
}
