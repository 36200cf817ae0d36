/*
 * Follows a touch point by moving a sprite to it, and estimates the touch's velocity from the
 * samples of the last 150 ms. track records each point with the current time and then calls prune.
 * getX, getY and getVelocity report the latest position and that velocity.
 */
package football.game;

import java.util.ArrayList;

import app.render.TextureSprite;

import rs.lib.mp.display.Point2;

public class TouchTracker {

	private TextureSprite sprite;
	private ArrayList<TimedPoint> list;
	private float lastX = 0;
	private float lastY = 0;
	private FootballGame kickArea;
	private Point2 velocity = new Point2();
	public float speedX;
	public boolean active = true;
	
	public TouchTracker(FootballGame kickArea, TextureSprite sprite) {
		this.list = new ArrayList();
		
		this.sprite = sprite;
		this.kickArea = kickArea;
	}
	
	public void track(float x, float y){
		
		this.lastX = x;
		this.lastY = y;
		
		long time = System.currentTimeMillis();

		TimedPoint data = new TimedPoint(time, new Point2(x, y));
		this.list.add(data);
		this.sprite.setX(x);
		this.sprite.setY(y);
		
		this.prune();
		
	}
	
	public Point2 getVelocity(){
		return this.velocity;
	}
	
	public float getX(){
		return this.lastX;
	}
	public float getY(){
		return this.lastY;
	}

	/**
	 * The steps between consecutive samples add up to last position minus first, and that sum is
	 * divided by the time the samples span, giving units per millisecond.
	 */
	public void prune(){

		long time = System.currentTimeMillis();
		float value = 150;
		float vx = 0;
		float vy = 0;
	
		// drop samples older than 150 ms
		while(this.list.size() != 0 && time - this.list.get(0).time >= value){
			this.list.remove(0);
		}
		

		int n = this.list.size();
		if(n != 0){
			TimedPoint lastD = null;
			long totalT = 0;
			for(int i = 0, n2 = this.list.size(); i<n2; i++){
				TimedPoint d = this.list.get(i);
				
				if(lastD != null){
					vx += (d.point.getX() - lastD.point.getX());
					vy += (d.point.getY() - lastD.point.getY());
					totalT += d.time - lastD.time;
				}
				
				lastD = d;
				
			}
			// With under 20 ms covered, including the case of a single sample, the velocity is
			// zeroed instead of dividing by a tiny span.
			if(totalT < 20){
				this.velocity.setX(0);
				this.velocity.setY(0);
				return;
			}
			vx /= totalT; 
			vy /= totalT; 
		}
		// Converts units per millisecond into ball velocity units. BallPhysics moves by v ×
		// seconds × 200 × scale, and this inverts that. For example, at scale 1 a move of 10 over
		// 50 ms gives 0.2 × 5 = 1.
		float ratio = 1000 / (this.kickArea.scale * 200); 
		this.velocity.setX(vx * ratio);
		this.velocity.setY(vy * ratio);

	}

	public TextureSprite getSprite () {
		return this.sprite;
	}

}
