/*
 * Spawns bursts of gift boxes, stripes and stars from a Moroz and drives their physics.
 * launchGifts makes sure a particle container sits right after the Moroz in its parent, with a
 * depth between the Moroz and the next sibling. It then converts the Moroz origin into container
 * coordinates and launches randomised particles from that point. Each particle registers itself in
 * the list through particleStarted, and tick steps every live particle. Particles remove
 * themselves through particleStopped when they come to rest.
 */
package yo.lib.gl.town.man.moroz;

import java.util.ArrayList;

import rs.lib.gl.actor.ActorUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.ParticleManager;

public class GiftParticleHost {
	private Moroz myMoroz;
	private static final int RANDOM = 1;
	private static final int STARS = 2;
	private static final int STAR_YELLOW = 0xffe868;
	/**
	 * Colours come in pairs: an even index is a box body colour and the following odd index is its
	 * ribbon colour. Stripes pick any entry.
	 */
	private static final int[] GIFT_BOX_COLORS = {0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0, 0xFFFFFF, 0xDC6262}; 
	/**
	 * Pixel scale of the current burst, recomputed on every launch; particles multiply gravity and
	 * their stop thresholds by it.
	 */
	public float scale;
	public ParticleManager particleManager;
	private ArrayList<GiftParticle> myParticles = new ArrayList<GiftParticle>();
	private DisplayObjectContainer myParticleContainer;
	/**
	 * 0.02² = 0.0004 pixels per ms² before scaling.
	 */
	public float groundAcceleration = (float)(Math.pow(0.02f, 2));
	private Point2 myTempPoint = new Point2();
	private static int ourContainerId = 0;
	
	public GiftParticleHost(Moroz guy) {
		myMoroz = guy;
		scale = 1;
	}
	
	private GiftParticle randomiseGiftBox () {
		DisplayObjectContainer secondProto = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().get("GiftBox");
		
		DisplayObject ribbon = secondProto.getChildByName("ribbon");
		DisplayObject body = secondProto.getChildByName("body");
		
		int[] cc = GIFT_BOX_COLORS;
		// Picks an even index from 0 to 10: floor(random × 6) × 2, for example random 0.7 gives 8.
		int colorIndex = (int) Math.floor(Math.random() * cc.length / 2) * 2;
		body.setColor(cc[colorIndex]);
		ribbon.setColor(cc[colorIndex+1]);
		
		// Boxes are 0.4 to 0.8 of the Moroz scale, larger than stars (0.3 to 0.7) and stripes (0.3
		// to 0.5).
		float sc = (float)((0.4 + 0.4 * Math.random()) * myMoroz.getScale());
		secondProto.setScaleX(sc);
		secondProto.setScaleY(sc);
			
		GiftParticle p = new GiftParticle(this, secondProto);
		p.box = true;
		p.elasticity = (float)(0.4 + 0.0 * Math.random());
		
		return p;
	}
	
	private GiftParticle randomiseGiftStar () {
		DisplayObjectContainer secondProto = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().get("GiftStar");
		
		secondProto.setColor(STAR_YELLOW);
		
		float sc = (float)((0.3 + 0.4 * Math.random()) * myMoroz.getScale());
		secondProto.setScaleX(sc);
		secondProto.setScaleY(sc);
			
		GiftParticle p = new GiftParticle(this, secondProto);
		p.box = false;
		p.elasticity = (float)(0.4 + 0.1 * Math.random());
		
		return p;
	}
	
	private GiftParticle randomiseGiftStripe () {
		DisplayObjectContainer secondProto = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().get("GiftStripe");
		
		secondProto.setColor(RandomUtils.pickFromIntArray(GIFT_BOX_COLORS));
		
		float sc = (float)((0.3 + 0.2 * Math.random()) * myMoroz.getScale());
		secondProto.setScaleX(sc);
		secondProto.setScaleY(sc);
			
		GiftParticle p = new GiftParticle(this, secondProto);
		p.stripe = true;
		p.elasticity = 0.2f;
		p.stripeRotationSpeed = 0f;
		
		return p;
	}
	
	public void dispose() {
		// Only drops the reference; the container stays in the display tree, and particles still
		// listed keep ticking.
		if (myParticleContainer != null) {
			myParticleContainer = null;
		}
	}
	
	public void dropParticleContainer () {
		// A later launchGifts then builds and inserts a new container.
		myParticleContainer = null;
	}
	
	public void launchGifts() {
		// A container that has been detached from the tree is replaced, so gifts never go into a
		// container that is off screen.
		if (myParticleContainer == null
			|| myParticleContainer.parent == null) {
				
			DisplayObjectContainer parent = myMoroz.parent;
			
			// get the index of the guy in the parent's children array
			int guyIndex = parent.getChildren().indexOf(myMoroz);
			
			// add the particles container just after the guy
			myParticleContainer = new DisplayObjectContainer();
			
			myParticleContainer.name = "particleContainer";
			
			// When the next sibling has no numeric depth, or there is no next sibling, the
			// container sits one unit past the Moroz. Otherwise it takes the midpoint: with the
			// Moroz at 10 and the next sibling at 14, the container gets 12.
			float pseudoZ = myMoroz.getWorldZ() + 1;
			int nextIndex = guyIndex + 1;
			if (nextIndex < parent.getChildren().size()) {
				float nextZ = ActorUtils.getDobZ(parent.getChildAt(nextIndex));
				if (!Float.isNaN(nextZ)) {
					pseudoZ = myMoroz.getWorldZ() + (nextZ - myMoroz.getWorldZ()) / 2;
				}
			}
				
			myParticleContainer.pseudoZ = pseudoZ;
			parent.addChildAt(myParticleContainer, nextIndex);
		
			}
		
		
		// get the coordinates of the particles emission
		myTempPoint.setX(0);
		myTempPoint.setY(0);
		// transform the local origin to global coordinates, and then 
		// to the container coordinates
		Point2 p1 = myMoroz.localToGlobal(myTempPoint);
		Point2 p2 = myParticleContainer.globalToLocal(p1);
				
		// A Moroz with scale 0.35 and vectorScale 1 gives scale 1.
		scale = myMoroz.getScale() * myMoroz.vectorScale / 0.35f;
		
		// calculate a number of particles to be generated
		int n = 20;
		int randomCount = RandomUtils.randomIntBetween(8, 20);
		
		// About one burst in ten is made only of stars; the others mix roughly 30% boxes, 60%
		// stripes and 10% stars.
		int v = Math.random() < 0.1 ? STARS : RANDOM;
		
		float starMod = (float) (0.8 + 0.4 * Math.random());
		
		// About 10% of bursts have 20 particles with starMod 1.5. About 4.5% have 28 with starMod
		// 2.5. The rest have between 8 and 20, with starMod from 0.8 to 1.2.
		if (Math.random() < 0.1) {
			starMod = 1.5f;
		} else if (Math.random() < 0.05) {
			starMod = 2.5f;
		    n = 28;
		} else {
			n = randomCount;
		}
		
		// generate particles
		for (int i = 0; i < n; i++) {
				GiftParticle p = null;
			float starW = (float) Math.random();
			float m = 0;
			if (v == RANDOM) {
				if (starW < 0.3) {
					p = randomiseGiftBox();
					m = 20;
				} else if (starW < 0.9) {
					p = randomiseGiftStripe();
				} else {
					p = randomiseGiftStar();
				}
			} else if (v == STARS) {
				p = randomiseGiftStar();
			}
			
			// coordinates 
			p.x = p2.getX();
			p.y = p2.getY();
			
			// initial speed
			p.xSpeed = (float) ((m + 50 * Math.random() * starMod) / 1000 * scale);
			if (Math.random() < 0.5) {
				p.xSpeed = -p.xSpeed;
			}
			
			// Negative means the particle is thrown upward: 0.15 to 0.35 pixels per ms times
			// starMod and scale.
			p.ySpeed = (float) (-(150 + 200 * Math.random() * starMod) / 1000 * scale);
			
			// ground level
			p.yGround = (float)(p2.getY() + 10 * Math.random() * scale);
			
			p.rotation = (float)(2 * Math.PI * Math.random());
			
			myParticleContainer.addChild(p.getMc());
			
			if (particleManager != null) {
				particleManager.add(p.getMc());
			}
						
			p.start();
		}
		
	}
	
	public void particleStarted(GiftParticle p) {
		myParticles.add(p);
	}
	
	public void particleStopped(GiftParticle p) {
		int i = myParticles.indexOf(p);
		
		myParticles.remove(i);
	}
	
	
	public void tick(long millis) {
		int n = myParticles.size();
		// n is read once at the start; when a particle stops and removes itself, both i and n step
		// back so the next particle is not skipped.
		for (int i = 0; i < n; i++) {
			GiftParticle p = myParticles.get(i);
			p.tick(millis);
			
			if (!p.running) {
				// particle died
				i--;
				n--;
			}
		}
		
	}
	
	
	
}
