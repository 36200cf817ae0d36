/*
 * Preloads the shared actor sprite tree and the armature factories for people and animals as two
 * child tasks of one task group. doInit must run first, because it creates both child tasks and
 * the two getters read them. When the armature task finishes, a callback either logs a failure or
 * removes that task from the group. Once the whole group succeeds, doFinish sets the sprite tree's
 * texture filtering and hands the tree to the armature collection.
 */
package yo.lib.gl.town.street

import rs.lib.gl.armature.ArmatureFactoryCollection
import rs.lib.gl.armature.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeBaseTask
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask
import rs.lib.core.ErrorLogger
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.gl.stage.YoStage

class ClassicTownActorsPreloadTask(private val myYoStage: YoStage) : TaskGroup() {
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    private lateinit var mySpriteTreeLoadTask: SpriteTreeBaseTask

    /**
     * Runs only when the whole group has succeeded. It reads the sprite tree, sets filtering on
     * its base texture and attaches it to the loaded collection, so the armatures can draw from
     * the shared tree.
     */
    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!this.isSuccess()) {
            return
        }
        val spriteTree: SpriteTree = mySpriteTreeLoadTask.getSpriteTree()
        spriteTree.baseTexture.setFiltering(1)
        getArmatureFactoryCollection().setSpriteTree(spriteTree)
    }

    protected override fun doInit() {
        // The sprite tree task is added and kept in a field so that doFinish and getSpriteTree can
        // read its result later.
        val spriteTreeTask = SpriteTreeDiskLoadTask(myYoStage.getRenderer(), "landscape/share/actors", true)
        this.add((spriteTreeTask))
        mySpriteTreeLoadTask = spriteTreeTask
        val stageModel = myYoStage.getStageModel()
        val manDir: String = stageModel.clipDir + "/stage/man"
        val collectionTask = ArmatureFactoryCollectionLoadTask(manDir)
        // Each addBinaryTasks call passes a list of names and a float to the collection task.
        // People are listed by bare name relative to manDir, while each animal entry is prefixed
        // with the animals directory.
        collectionTask.addBinaryTasks(arrayOf("gentleman", "woman", "boy", "girl"), 0.37333333f)
        val animalsDir: String = stageModel.clipDir + "/stage/animals"
        collectionTask.addBinaryTasks(arrayOf("" + animalsDir + "/cat"), 0.53333336f)
        collectionTask.addBinaryTasks(arrayOf("" + animalsDir + "/dog"), 0.37333333f)
        this.add(collectionTask)
        collectionTask.onFinishCallback = object : Task2.FinishCallback {
            public override fun onFinish(event: TaskEvent) {
                val loadTask = event.task as ArmatureFactoryCollectionLoadTask
                // A cancelled task with no collection is not logged as a failure. A finished task
                // that still has no collection is logged, and it is left in the group.
                if (!loadTask.isCancelled && loadTask.collection == null) {
                    ErrorLogger.ErrorLog.log(IllegalStateException("Americana actors load failed"))
                    return
                }
                // On a normal finish the collection task is removed from this group through the
                // stored field. The field is assigned below, before the task can run.
                this@ClassicTownActorsPreloadTask.removeChild(myArmatureFactoryCollectionLoadTask)
            }
        }
        myArmatureFactoryCollectionLoadTask = collectionTask

    }

    /**
     * Valid only after doInit has run, since both task fields are lateinit.
     */
    public fun getArmatureFactoryCollection(): ArmatureFactoryCollection {
        return (myArmatureFactoryCollectionLoadTask.collection)
    }

    public fun getSpriteTree(): SpriteTree {
        return (mySpriteTreeLoadTask.getSpriteTree())
    }

}
