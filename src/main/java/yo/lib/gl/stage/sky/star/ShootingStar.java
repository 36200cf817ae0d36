/*
 * Animates one shooting star: a thin quad, half-transparent white at one end and fully transparent
 * at the other, that slides along a random straight route across its ShootingStarBox. The
 * constructor adds the star to the box and registers it there. start places the star and runs a 33
 * ms timer whose ticks move it at mySpeed pixels per second. Once the star passes the end of its
 * route, finish stops the timer and removes the star from the box.
 */
package yo.lib.gl.stage.sky.star;

import app.core.Range;
import app.core.color.ColorUtils;
import app.geometry.Segment;
import app.render.BitmapSprite;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

public class ShootingStar extends BitmapSprite {
	private Listener<Event> tick = new Listener<Event>() {
		public void onEvent(Event event) {
			// Distance travelled is elapsed ticks times the delay in seconds times the speed: 10
			// ticks of 33 ms at 2000 gives 660.
			float p = (myTimer.getRepeatCount() * myTimer.getDelay()) / 1000f * mySpeed;
			myPhase = p / myRouteSegment.getLength();
			setX(myRouteSegment.start.getX() + myRouteSegment.getDx() * myPhase);
			setY(myRouteSegment.start.getY() + myRouteSegment.getDy() * myPhase);
			if (myPhase > 1) {
				finish();
			}
		}
	};

    private float myLength = 150.0f;
    private float mySpeed = 2000.0f;
    private float myPhase = 0.0f;
    private Segment myRouteSegment;
    private Timer myTimer;
    private ShootingStarBox myBox;

	public ShootingStar(ShootingStarBox box) {
		// The vertices span myLength along local y and are slightly narrower at the white head
		// than at the transparent tail.
		setVertexPosition(0, -.4f, -myLength / 2);
		setVertexPosition(1, .4f, -myLength / 2);
		setVertexPosition(2, -.5f, myLength / 2);
		setVertexPosition(3, .5f, myLength / 2);
		int c1 = ColorUtils.colorWithAlpha(0xFFFFFF, .5f);
		int c2 = ColorUtils.colorWithAlpha(0xFFFFFF, 0);
		setVertexColor24(0, c1);
		setVertexColor24(1, c1);
		setVertexColor24(2, c2);
		setVertexColor24(3, c2);
		
		myBox = box;
		
		myTimer = new Timer(33);
		myRouteSegment = randomiseRouteSegment();
		// The route angle in degrees plus 90, converted to radians, lines the quad's long axis up
		// with the route.
		setRotation((float)((myRouteSegment.getAngle()+90) / 180 * Math.PI));
		
		myBox.addChild(this);
		myBox.starAdded(this);
	}
	
	/**
	 * The route starts at a random x on the top edge and heads toward the right edge, or toward
	 * the left edge when it starts in the right half, with the angle mirrored to 180 minus the
	 * angle. It ends on that side edge if the drop stays within the box height, and on the bottom
	 * edge otherwise. Example: width 1000, height 500, fromX 200 and angle 30 give h of about 462,
	 * so the route ends at (1000, 462).
	 */
	private Segment randomiseRouteSegment () {
		float angle = RandomUtils.randomFloat(new Range(20, 70));
		float fromX = (float)(Math.random() * myBox.getWidth());
		
		float toX = myBox.getWidth();
		if (fromX > myBox.getWidth() / 2) {
			toX = 0;
			angle = angle + (90 - angle) * 2;
		}
		
		float tanA = (float)Math.tan(angle * Math.PI / 180);
		float resX = toX;
		float toY = myBox.getHeight();
		float h = (toX - fromX) * tanA;
		float testTan = Math.abs(h);
		if (tanA == 0 || testTan < myBox.getHeight()) {
			toY = 0 + h;
		}
		else {
			h = toY - 0;
			resX = fromX + h * (1 / tanA);
		}
		
		return new Segment(fromX, 0, resX, toY);
	}
	
	public void finish () {
		myTimer.stop();
		myTimer.getTickEvent().remove(tick);
		
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}
	
	public void start() {
		// One tick is run by hand so the star is placed before the first timer tick; the listener
		// ignores its event.
		tick.onEvent(null);
		myTimer.getTickEvent().add(tick);
		myTimer.start();
	}
}
