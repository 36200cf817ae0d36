/*
 * Loads binary skeleton files, and optionally a sprite tree, as one task group, then builds an
 * ArmatureFactoryCollection from the results. addBinaryTasks queues one load task per file, and
 * doInit adds them to the group, plus the sprite tree task when a frame renderer is set. When the
 * group succeeds, doFinish parses each loaded buffer into skeleton data, applies the per-file
 * scale and registers it under the file's base name. The finished collection is exposed through
 * the public collection field.
 */
package rs.lib.gl.armature;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.core.DebugLog;
import app.render.FrameRenderer;

import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

public class ArmatureFactoryCollectionLoadTask extends TaskGroup {
	public ArmatureFactoryCollection collection;
	
	private FrameRenderer frameRenderer;
	private String fileName;
	private SpriteTreeDiskLoadTask skeletonLoadTask;
	private String basePath;
	private ArrayList<FbObjectLoadTask<FbArmature>> binaryTasks;
	private long startTime;

	public ArmatureFactoryCollectionLoadTask(String baseDirectory) {
		binaryTasks = new ArrayList<FbObjectLoadTask<FbArmature>>();
		
		// A null directory means file names are used as given.
		basePath = baseDirectory != null ? baseDirectory + "/" : "";
		setName("ArmatureFactoryCollectionLoadTask(), basePath=" + baseDirectory);
	}
	
	public void addBinaryTasks(String[] dragonBonesBinaryArray, float armatureScale) {
		int length = dragonBonesBinaryArray.length;

		for (int i = 0; i < length; ++i) {
			String binaryFileName = dragonBonesBinaryArray[i];
			
			// A path inside the file name replaces the base path
			String path = basePath;
			String name = binaryFileName;
			{
				// Example: "chars/hero" becomes path "chars/" and name "hero", loading
				// "chars/hero.bin"; plain "hero" with base "assets/" loads "assets/hero.bin".
				int sep = binaryFileName.lastIndexOf("/");
				if(sep != -1) {
					name = binaryFileName.substring(sep + 1);
					path = binaryFileName.substring(0, sep + 1);
				}
			}
			FbObjectLoadTask<FbArmature> task = new FbObjectLoadTask<FbArmature>(path + name + ".bin", true, new FbObjectLoadTask.Parser<FbArmature>() {
				@Override
				public FbArmature parse(ByteBuffer buf) {
					return FbArmature.getRootAsFbArmature(buf);
				}
			});
			// The task name becomes the skeleton key in the collection, so of two files with the
			// same base name only the later one is kept.
			task.setName(name);
			// Carried on the task so doFinish can copy it into the parsed data's scale.
			task.putFloatArg("extra_scale", armatureScale);
			binaryTasks.add(task);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		if(!isSuccess())
			return;
	
		SpriteTree spriteTree = null;
		if(skeletonLoadTask != null) {
			spriteTree = skeletonLoadTask.getSpriteTree();
			spriteTree.getBaseTexture().setFiltering(2);
		}
		
		// Built even without a sprite tree; its getFactory throws until setSpriteTree supplies
		// one.
		ArmatureFactoryCollection collection = new ArmatureFactoryCollection(spriteTree);
		{
			int count = binaryTasks.size();
			for(int i = 0; i < count; i++) {
				FbObjectLoadTask<FbArmature> task = binaryTasks.get(i);
				String name = task.getName();
				
				DragonBonesDataParser parser = DragonBonesDataParser.geti();
				DragonBonesData skeletonData = parser.parseSkeletonData(task.getResult());
				skeletonData.scale = task.getArgs().getFloat("extra_scale");
				collection.addSkeletonData(name, skeletonData);
				
				// Parsed tasks are removed from the group, and the list itself is released below.
				remove(task);
			}
		}
		binaryTasks = null;
		
		this.collection = collection;
		if(DebugLog.networkLogEnabled)
			DebugLog.logDebugFormat("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime);
	}

	@Override
	protected void doInit() {
		if(frameRenderer != null) {
			skeletonLoadTask = new SpriteTreeDiskLoadTask(frameRenderer, basePath + fileName);
			add(skeletonLoadTask);
		}
		
		int count = binaryTasks.size();
		for(int i = 0; i < count; i++) {
			FbObjectLoadTask<FbArmature> task = binaryTasks.get(i);
			add(task);
		}
	}
	
	@Override
	protected void doStart() {
		super.doStart();
		// Taken after the group starts; doFinish reports the elapsed milliseconds when network
		// logging is on.
		startTime = System.currentTimeMillis();
	}
}
