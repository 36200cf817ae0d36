/*
 * Creates and caches one armature factory per skeleton name, each bound to a shared sprite tree
 * and to the skeleton data registered under that name. Data must be added before the first
 * getFactory call for its name, since it is looked up only when the factory is created. Replacing
 * the sprite tree discards cached factories so they are rebuilt against the new tree.
 */
package rs.lib.gl.armature;

import dragonBones.ArmatureFactory;
import dragonBones.objects.DragonBonesData;

import java.util.HashMap;
import java.util.Map;

import rs.lib.gl.sprite.SpriteTree;

public class ArmatureFactoryCollection {
	private SpriteTree spriteTree;
	private HashMap<String, ArmatureFactory> factories;
	private HashMap<String, DragonBonesData> skeletonDatas;
	
	public ArmatureFactoryCollection(SpriteTree spriteTree) {
		factories = new HashMap<String, ArmatureFactory>();
		skeletonDatas = new HashMap<String, DragonBonesData>();
		this.spriteTree = spriteTree;
	}

	private void disposeFactories() {
		for(Map.Entry<String, ArmatureFactory> entry : factories.entrySet()) {
			ArmatureFactory fac = entry.getValue();
			fac.dispose(false);
		}
		factories.clear();
	}
	
	public void dispose() {
		disposeFactories();
		factories = null;
		
		for(Map.Entry<String, DragonBonesData> entry : skeletonDatas.entrySet()) {
			DragonBonesData data = entry.getValue();
			data.dispose();
		}
		spriteTree = null;
		skeletonDatas = null;
	}

	/**
	 * Throws while no sprite tree is set, including after dispose.
	 */
	public ArmatureFactory getFactory(String skeletonName) {
		if(spriteTree == null)
			throw new NullPointerException("mySpriteTree missing");
			
		ArmatureFactory factory = factories.get(skeletonName);
		if(factory == null) {
			factory = new ArmatureFactory();
			
			factory.spriteTree = spriteTree;
			factory.skeletonName = skeletonName;
			
			// These four skeleton names get factories with lazy display objects; all others keep
			// the factory default.
			if(
				"gentleman".equals(skeletonName) || 
				"woman".equals(skeletonName) || 
				"boy".equals(skeletonName) || 
				"girl".equals(skeletonName)
				)
			{
				factory.lazyDisplayObjects = true;
			}
			
			DragonBonesData skeltetonData = skeletonDatas.get(skeletonName);
			factory.setSkeletonData(skeltetonData);
			
			factories.put(skeletonName, factory);
		}
		
		return factory; 
	}
	
	public void addSkeletonData(String name, DragonBonesData skeletonData) {
		skeletonDatas.put(name, skeletonData);
	}
	

	public void setSpriteTree(SpriteTree value) {
		// Old factories still hold the previous tree, so they are disposed and cleared; getFactory
		// rebuilds them on demand.
		if(spriteTree != null) {
			disposeFactories();
		}
		this.spriteTree = value;
	}

	public ArmatureFactory get(String skeletonName) {
		return getFactory(skeletonName);
	}
}
