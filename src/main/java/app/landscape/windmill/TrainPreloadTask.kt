/*
 * Loads the train's sprite tree and armature factories as one task group. doInit adds a disk load
 * of the train_collection texture and a load of its binary skeleton. When the group finishes
 * successfully, doFinish sets the texture filtering and gives the sprite tree to the armature
 * factory collection. Both getters need doInit to have run first, since the tasks behind them are
 * lateinit.
 */
package app.landscape.windmill

import app.render.FrameRenderer
import rs.lib.gl.armature.ArmatureFactoryCollection
import rs.lib.gl.armature.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeBaseTask
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask
import rs.lib.core.ErrorLogger
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.gl.stage.landscape.Landscape

class TrainPreloadTask(private val landscape: Landscape) : TaskGroup() {
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    private lateinit var mySpriteTreeLoadTask: SpriteTreeBaseTask
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // If the group did not succeed, the texture and collection are left untouched.
        if (!this.isSuccess) return
        val spriteTree: SpriteTree = mySpriteTreeLoadTask.getSpriteTree()
        val baseTexture = spriteTree.baseTexture
        baseTexture.setFiltering(2)
        getArmatureFactoryCollection().setSpriteTree(spriteTree)
    }

    override fun doInit() {
        // The stage is needed for its renderer, so a missing one fails early with an explicit
        // message.
        if (landscape.getYostage() == null) {
            throw NullPointerException("landscape.yostage is null unexpectedly")
        }
        var path = landscape.getAssetsTextureDir() + "/train_collection"
        val renderer: FrameRenderer = landscape.getYostage().getRenderer()
        val spriteTreeTask = SpriteTreeDiskLoadTask(renderer, path, true)
        add(spriteTreeTask)
        mySpriteTreeLoadTask = spriteTreeTask
        path = landscape.getAssetsTextureDir()
        val q = ArmatureFactoryCollectionLoadTask(path)
        q.addBinaryTasks(arrayOf("train_collection_skeleton"), 1 * 1.0666667f)
        add(q)
        // If the skeleton load was not cancelled but produced no collection, the failure is logged
        // and the loader stays a child. Otherwise the finished loader is removed from the group.
        // The field keeps the loader after removal, so getArmatureFactoryCollection can still read
        // its collection.
        q.onFinishCallback = Task2.FinishCallback { event ->
            val t = event.task as ArmatureFactoryCollectionLoadTask
            if (!t.isCancelled
                && t.collection == null
            ) {
                ErrorLogger.instance.recordException(IllegalStateException("Americana actors load failed"))
                return@FinishCallback
            }
            removeChild(myArmatureFactoryCollectionLoadTask)
        }
        myArmatureFactoryCollectionLoadTask = q
    }

    fun getArmatureFactoryCollection(): ArmatureFactoryCollection {
        return myArmatureFactoryCollectionLoadTask.collection
    }

    fun getSpriteTree(): SpriteTree {
        return mySpriteTreeLoadTask.getSpriteTree()
    }
}
