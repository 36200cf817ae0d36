/*
 * A Gentleman variant that throws a burst of gifts when tapped. It owns one GiftParticleHost and
 * forwards each frame tick to it after its own update. Leaving the scene drops the particle
 * container, and disposal disposes the host.
 */
package yo.lib.gl.town.man.moroz;

import app.render.RsMotionEvent;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Gentleman;

public class Moroz extends Gentleman {
	private GiftParticleHost myParticleHost;
	
	public Moroz(CreatureContext context) {
		super(context);
		
		profileProjection = true;
		
		canBeBig = false;
		
		myParticleHost = new GiftParticleHost(this);
	}
	
	@Override
	protected void doDispose() {
		myParticleHost.dispose();
		
		super.doDispose();
	}
	
	@Override
	protected boolean doNeedUmbrellaHand() {
		// The umbrella hand is needed only while the role is MOROZ.
		if (role == MOROZ) {
			return true;
		}
		
		return false;
	}
	
	
	@Override
	protected void doTap(RsMotionEvent event) {
		// The inherited tap handling runs first; the gifts are launched after it.
		super.doTap(event);
		
		launchGifts();
	}
	
	@Override
	public void exited() {
		super.exited();
		
		myParticleHost.dropParticleContainer();
	}
	
	public GiftParticleHost getParticleHost() {
		return myParticleHost;
	}
	
	public void launchGifts() {
		myParticleHost.launchGifts();
	}
	
	@Override
	public void tick(long millis) {
		super.tick(millis);
		
		myParticleHost.tick(millis);
	}
}
