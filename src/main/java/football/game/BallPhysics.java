package football.game;

import app.render.TextureSprite;

import rs.lib.mp.display.Point2;
import rs.lib.util.MathUtils;

/**
 * Ball motion inside the kick area; a positive vy increases y. height
 * also serves as the ball's radius.
 */
public class BallPhysics{
	private TextureSprite ballSprite;
	private float height = 0;
	private float targetHeight = -1;
	private float kickSpeed = -1;
	private FootballGame kickArea;
	private float scale = 0;
	private float x = 0;
	private float y = 0;
	private float vx = 0;
	private float vy = 0;
	private float accel = 0;
	private float gravity = 0;
	private float spin = 0;
	private float mass = 1;
	
	
	
	public BallPhysics(FootballGame kickArea, TextureSprite sprite){
		new Point2();
		this.ballSprite = sprite;
		this.kickArea = kickArea;
	}
	
	public void stop() {
	}
	
	private void updateSpin(){
		// 40 degrees of turn per unit of vx, in radians. For example, vx 1 gives about 0.698 per
		// update.
		this.spin = (float)(this.vx * 40 * Math.PI / 180);
	}
	
	private void playKickSound(float speed){
		// Speed 4 maps to factor 0.1 and speed 7 to 0.7, giving levels 2 to 14.
		float factor = MathUtils.mapLinear(Math.abs(speed), 4, 7, 0.1f, 0.7f);
		float level =  20 * factor;
		this.kickArea.playSound("soccer_kick", level, this.x);
	}
	
	public void update(long deltaTime) {
		float delta = (float)deltaTime / 1000;
		float force = 9.8f * this.mass;
		// Drag grows with the square of vy and always opposes it. For example, vy 5 gives drag
		// 0.5, so force is 9.8 × (1 − 0.5) = 4.9. A negative vy raises the force instead. Dividing
		// by mass again keeps gravity independent of mass.
		float drag = 0.02f * this.vy * this.vy;
	
		drag = this.vy > 0? -drag: drag;
		force += drag * force;
		this.gravity = force / this.mass;
		
		this.vx += (this.accel * delta); 
		this.vy += (this.gravity * delta);
		
		float maxSpeed = 200;
		this.x += this.vx * delta * maxSpeed * this.kickArea.scale;
		this.y += this.vy * delta * maxSpeed * this.kickArea.scale;
		
		float maxY = this.kickArea.getY() + this.kickArea.getHeight();
		if(this.y - this.height > maxY ){
			this.kickArea.onBallMissed((Ball) this);
		}
		KickSettings ds = this.kickArea.difficulty;
		
		// Walls keep the ball inside and reverse its sideways speed. After the left wall vx is at
		// least scaleFactor; after the right wall it is at most −scaleFactor.
		if(this.x - this.height < this.kickArea.getX()){
			this.x = this.kickArea.getX() + this.height;
			this.vx = -this.vx;
			if(this.vx < ds.scaleFactor){
				this.vx = ds.scaleFactor;
			}
		}else if(this.x + this.height > this.kickArea.getX()+ this.kickArea.getWidth()){
			this.x = this.kickArea.getX() + this.kickArea.getWidth() - this.height;
			if(this.vx < ds.scaleFactor){
				this.vx = ds.scaleFactor;
			}
			this.vx = -this.vx;
		}
		this.resolveBounce();
		this.ballSprite.setX(this.x);
		this.ballSprite.setY(this.y);
		this.ballSprite.setRotation(this.ballSprite.getRotation() + this.spin);
		// targetHeight −1 means there is no target. Height moves kickSpeed per ms and snaps to the
		// target when it gets there. For example, 0.02 × 16 ms = 0.32 per update.
		if(this.targetHeight != -1){
			float speed = this.kickSpeed * deltaTime;
			if(this.targetHeight > this.height){
				this.setHeight(this.height + speed);
				if(this.height >= this.targetHeight){
					this.setHeight(this.targetHeight);
					this.targetHeight = -1;
				}
			}else{
				this.setHeight(this.height - speed);
				if(this.height <= this.targetHeight){
					this.setHeight(this.targetHeight);
					this.targetHeight = -1;
				}
			}
		}
	}
	

	public void setHeight (float height) {
		if(this.height == height){
			return;
		}
		this.height = height;
		// Sprite scale is height over scale, so height equal to scale gives 1. setScale must set a
		// non-zero scale before heights are applied.
		float scale = height/this.scale;
		this.ballSprite.setScaleX(scale);
		this.ballSprite.setScaleY(scale);
	}

	public void kick(float relativeLength) {
		// A NaN length is treated as a full kick of 1.
		if(Float.isNaN(relativeLength)){
			relativeLength = 1;
		}
		this.targetHeight = this.scale * relativeLength;
		this.kickSpeed = 0.02f;
	}
	
	public void resolveBounce(){
		
		KickSettings difficulty = this.kickArea.difficulty;
		TouchTracker tracker = this.kickArea.shoe;
		// The contact radius is the tracker's speedX plus the ball's height.
		float contactRadius = tracker.speedX + this.height;
		
		
		float dx = this.x - tracker.getX();
		float dy = this.y - tracker.getY();
		float primalDistance = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

		float distance = primalDistance - contactRadius;

		// Every update where the ball overlaps the foot while moving with positive vy scores once.
		boolean inside = distance < 0;
		boolean movingDown = this.vy > 0;
		if(inside && movingDown){
			this.kickArea.addScore();
			// push the ball back out of the foot
			this.x -= dx * distance / primalDistance;
			this.y -= dy * distance / primalDistance;
			float dx1 = this.x - tracker.getX();
			float dy1 = this.y - tracker.getY();
			float primalDistance1 = (float)Math.sqrt(Math.pow(dx1, 2) + Math.pow(dy1, 2));
			

			if(dy1 > 0){
				dy1 = 0;
			}
			float cosFootImpactAngle1 = dx1/primalDistance1;
			float cosFootImpactAngle2 = -dy1/primalDistance1;
			if(cosFootImpactAngle2 < 0 ){
				throw new Error("cosFootImpactAngle < 0");
			}
			
			float u = difficulty.accuracy * 1;
			float d = (float)Math.sqrt(Math.pow(dx1, 2) + Math.pow(dy1, 2));
			Point2 velocity = tracker.getVelocity();

			boolean isRiseOrStill = velocity.getY() > -0.5f;
			
			float a = this.kickArea.scale;
			
			// Rebound speed is at least 4. Below 5 it is boosted ×1.2, possibly by maxSpeed when
			// the foot is still or rising, and then scaled by accuracy. A ball below the foot is
			// forced to 8. The result is negated and the foot's y velocity added. For example, vy
			// 3 → 4 → 4.8 → −4.8 plus the foot's velocity.
			if(this.vy < 4){
				this.vy = 4;
			}
			if(Math.abs(this.vy) < 5){
				this.vy = (float)(this.vy * 1.2);
				
				if(isRiseOrStill && Math.random() < difficulty.drag){
					this.vy *= difficulty.maxSpeed;
				}
				
				this.vy *= u;
			}

			if(this.y > tracker.getY()){
				this.vy = 8;
			}
			this.vy = -this.vy;
			this.vy += tracker.getVelocity().getY();
			
			this.playKickSound(this.vy);
			
		
			// t lies in [0, 1) and takes the sign of dx1, so off-centre hits go further sideways.
			// For example, cos 0.5 and speed 2 give t ≈ 0.632. Random jitter of ±duration/2 is
			// then added.
			float t = (float)(1 - Math.exp(-Math.abs(cosFootImpactAngle1) * difficulty.speed));
			t = cosFootImpactAngle1 < 0? -t: t;
			this.vx = (float)(t * difficulty.power + difficulty.duration * (Math.random() - 0.5));

			this.updateSpin();
			
			
		}
		
	}

	public void setY(float y) {
		this.y = y;
		this.ballSprite.setY(y);
		
	}

	public float getScale() {
		return this.scale;
	}

	public TextureSprite getSprite() {
		return this.ballSprite;
	}

	public void setX (float value) {
		this.x = value;
		this.ballSprite.setX(value);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
