/*
 * Simulates one thrown gift piece as a 2D body that falls, bounces and rolls until it comes to
 * rest. The host calls start to register the particle, then calls tick every frame. Tick updates
 * position, speed and rotation and copies them onto the display object. When the motion dies out,
 * the particle unregisters itself through stop. Speeds are in pixels per millisecond, and y grows
 * downward, so the ground lies at larger y.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class GiftParticle {
	private GiftParticleHost myHost;
	protected DisplayObject myMc;
	
	public float x = 0, y = 0;
	public float xSpeed = 0, ySpeed = 0;
	public float rotation = 0;
	public float elasticity = 0.4f;
	public float stripeRotation = 0;
	public float stripeRotationSpeed = 0.6f;
	public float yGround = 0;
	public boolean box = false;
	public boolean stripe = false;
	public boolean running = false;
	private float myStartScaleX;
	private float myStartScaleY;
	private long myId;
	private static long ourId = 0;
	
	public GiftParticle (GiftParticleHost host, DisplayObjectContainer symbol) {
		// The static counter gives each particle a distinct display name.
		myId = ourId++;
		myHost = host;
		myMc = symbol;
		symbol.name = "particle-" + myId;
		symbol.setInteractive(false);
	}
	
	
	public DisplayObject getMc() {
		return myMc;
	}
	
	
	/**
	 * Must run before the host ticks this particle, because the host only ticks registered
	 * particles.
	 */
	public void start () {
		running = true;
		myStartScaleX = myMc.getScaleX();
		myStartScaleY = myMc.getScaleY();
		myHost.particleStarted(this);
	}
	
	
	public void stop () {
		// The host is told before running becomes false; the host's tick loop reads running
		// afterwards to find out the particle removed itself from its list.
		myHost.particleStopped(this);
		running = false;
	}
	
	
	public void tick (long millis) {
		// limit the time step
		if (millis > 50) {
			millis = 50;
		}
		
		// acceleration along the Y axis
		float yAcceleration = 0;
		
		// the object is above the ground
		if (y < yGround) {
			// Gravity applies only while the particle is above the ground line, and it grows with
			// the host scale.
			yAcceleration = myHost.groundAcceleration * myHost.scale;
		}
		// the object is on the ground
		else if (y == yGround) {
			
			// apply friction
			if (xSpeed != 0) {
				// Friction takes off 0.15% of the speed per millisecond: with xSpeed 0.1 and a 20
				// ms step, xSpeed becomes 0.1 − 0.00015 × 20 = 0.097.
				float xAcceleration = -1.5f * xSpeed / 1000;
				
				// check that acceleration does not change the direction of speed
				if ((xSpeed + xAcceleration * millis) * xSpeed >= 0) {
					xSpeed += xAcceleration * millis;
				} else {
					xSpeed = 0;
				}
			}
		}
		
		float newXSpeed = xSpeed;
		float newYSpeed = ySpeed;
		float newX = x;
		float newY = y;
		
		// no acceleration if the speed product hits -1 or the object would pass the ground
		if (ySpeed * (ySpeed + yAcceleration * millis) == -1) {
			yAcceleration = 0;
		}
		// The acceleration is dropped when this step would carry the particle below the ground.
		if (y + (newYSpeed + yAcceleration * millis) * millis > yGround) {
			yAcceleration = 0;
		}
		
		// update Y speed
		ySpeed = newYSpeed + yAcceleration * millis;
		
		// update X speed
		xSpeed = newXSpeed;
		
		// apply current position to object's coordinates
		x = newX + xSpeed * millis;
		y = newY + (ySpeed * millis);
		
		
		// A bounce keeps 75% of the horizontal speed and turns the vertical speed upward, scaled
		// by elasticity. With ySpeed 0.2 and elasticity 0.4, the new ySpeed is −0.08.
		if (ySpeed > 0 && y > yGround) {
			// bounce off the ground
			y = yGround;
			
			xSpeed *= 0.75;
			ySpeed = ySpeed * elasticity;
			ySpeed = -ySpeed;
			
			// if the speed is too low, do not bounce
			if (Math.abs(ySpeed) < myHost.scale * 0.01f) {
			    ySpeed = 0;
			    if (xSpeed == 0) {
					stop(); 
					return;
			    }
			}
			
		}
		
		// Horizontal speed under 0.005 × scale counts as zero; the particle stops once both speeds
		// are zero.
		if (Math.abs(xSpeed) < myHost.scale * 0.005f) {
			xSpeed = 0;
			if (ySpeed == 0) {
				stop();
				return;
			}
		}

		// rotation follows the horizontal speed; slow boxes turn on until they are upright
		float r2 = 0.15f * xSpeed / myHost.scale;
		if (box && xSpeed != 0 && Math.abs(r2) < 0.0055f) {
			if (rotation != 0) {
				r2 = xSpeed > 0 ? 0.0055f : -0.0055f;
				float newRotation = (float) (rotation + r2 * millis);
				if ((r2 > 0 && newRotation > 6.283185307179586476925286766559) || (r2 < 0 && newRotation < 0)) {
					r2 = 0;
					rotation = 0;
				}
			} else {
				r2 = 0;
			}
		}
		rotation += r2 * millis;
		// Adding 2π before the modulo keeps a negative rotation inside [0, 2π).
		rotation = (float) ((rotation + 6.283185307179586476925286766559) % 6.283185307179586476925286766559);
		
		// update sprite
		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}
	
}
