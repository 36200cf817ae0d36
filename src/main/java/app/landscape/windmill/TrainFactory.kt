/*
 * Builds randomised trains for a landscape. Every train gets a steam locomotive first, followed by
 * goods vans or passenger carriages made from sprite tree keys. createRandomTrain chooses among
 * the goods-train builders with chained random rolls. Most goods builders group vans into sets,
 * and each set shares one GoodsVan.Template or one load. The sprite tree and armature factories
 * passed in are used by every van built, and one PassengerFactory supplies the engineers and the
 * carriage passengers.
 */
package app.landscape.windmill

import app.core.DebugLog
import dragonBones.ArmatureFactory
import rs.lib.gl.armature.ArmatureFactoryCollection
import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.RandomUtils
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import kotlin.random.Random

class TrainFactory(
    landscapeView: LandscapeView,
    private val spriteTree: SpriteTree,
    private val armatureFactoryCollection: ArmatureFactoryCollection,
    manFactory: ClassicManFactory,
    menDensityController: MenDensityController
) {
    /**
     * Created once in init and shared by every locomotive engineer and carriage this factory
     * builds.
     */
    private val passengerFactory: PassengerFactory
    private val view: LandscapeView

    init {
        view = landscapeView
        passengerFactory = PassengerFactory(manFactory, menDensityController)
    }

    /**
     * Combines the "SteamerEngine" armature with a random engineer and with the headlight and body
     * sprites; includePivot is set on the shared factory before the armature is built.
     */
    private fun createSteamerLocomotive(train: Train, spriteTree: SpriteTree): SteamerLocomotive {
        val engineFactory: ArmatureFactory = armatureFactoryCollection.getFactory("train_collection_skeleton")
        engineFactory.includePivot = true
        val engineArmature = engineFactory.buildArmature("SteamerEngine")
        val engineMan = passengerFactory.randomiseEngineer()
        val headLight = spriteTree.createDobForKey("TrainHeadLight") as DisplayObject
        val steamer = spriteTree.createDobForKey("Steamer2") as DisplayObjectContainer
        return SteamerLocomotive(train, view, steamer, engineArmature, engineMan, headLight)
    }

    /**
     * The rolls run in order, so the odds compound: open container 5%, wood 0.95·0.05 ≈ 4.75%,
     * tank 0.9025·0.1 ≈ 9.0%, container ≈ 8.1%, and the remaining ≈ 73.1% give a plain goods
     * train.
     */
    fun createRandomTrain(): Train {
        if (Math.random() < 0.05) return createOpenContainerTrain()
        if (Math.random() < 0.05) return createWoodTrain()
        if (Math.random() < 0.1) return createTankTrain()
        if (Math.random() < 0.1) return createContainerTrain()
        return createGoodsTrain()
    }

    fun createGoodsTrain(): Train {
        val train = Train(view, "goods")
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        // Starts at one set and adds one for each of four independent rolls, so there are 1 to 5
        // sets.
        var n = 1
        if (Math.random() < 0.90) n++
        if (Math.random() < 0.50) n++
        if (Math.random() < 0.50) n++
        if (Math.random() < 0.10) n++
        for (i in 0 until n) {
            // 1 + 3·gaussian is truncated toward zero, so a gaussian of 0.8 gives 3.4 → 3 vans.
            // Any value below 1 gives a count of 0 or less, and that set then adds no vans.
            val vl = 1 + 3 * RandomUtils.randomGaussian()
            val vc = vl.toInt()
            // One template per set, randomised once, is given to every van in the set before the
            // van randomises itself.
            var template: GoodsVan.Template = GoodsVan.Template()
            template.randomise()
            for (j in 0 until vc) {
                var van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
        }

        return train
    }

    fun createOpenContainerTrain(): Train {
        val train = Train(view, "goods")
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        var vanSetCount = 1
        if (Math.random() < 0.40) vanSetCount++
        if (Math.random() < 0.40) vanSetCount++
        val loadList = listOf("empty", "coal", "sand")
        for (i in 0 until vanSetCount) {
            val load = RandomUtils.INSTANCE.takeRandomString(loadList)
            check(load != null)
            var vl = 2
            // The first set has a base of 5 and later sets 2. A 10% roll adds (1 + 2·r).toInt()
            // with r in [0, 1), which is 1 or 2. With vl 5 and a gaussian of 0.6, vc = (1 +
            // 3.0).toInt() = 4 vans.
            if (i == 0) {
                vl = 5
            }
            if (Math.random() < 0.1) vl += (1 + 2 * Math.random()).toInt()
            val vc = (1 + vl * RandomUtils.randomGaussian()).toInt()
            for (j in 0 until vc) {
                var van = createGoodsVan(train)
                van.type = "openContainer"
                van.openContainerLoad = load
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    fun createTankTrain(): Train {
        val train = Train(view, "goods")
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        var vanSetCount = 1
        if (Math.random() < 0.40) vanSetCount++
        if (Math.random() < 0.40) vanSetCount++
        for (i in 0 until vanSetCount) {
            var template: GoodsVan.Template = GoodsVan.Template()
            template.type = "tank"
            template.randomise()
            var vl = 4
            // The base length is 4, and a 10% roll adds a value from randomIntInRange(2, 5); vc is
            // then derived the same way as in the other goods builders.
            if (Math.random() < 0.10) vl += RandomUtils.randomIntInRange(2, 5)
            val vc = (1 + vl * RandomUtils.randomGaussian()).toInt()
            for (j in 0 until vc) {
                var van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    /**
     * The order is locomotive, first carriage, second carriage, then either a post van or a third
     * carriage that closes the train.
     */
    fun createPassengerTrain(): Train {
        val train = PassengerTrain(view)
        if (DebugLog.isTestBuild) train.carriageColor = 0x517840
        train.randomise()
        // There is a 30% chance in normal builds; test builds always get the post van.
        val canBePost = Math.random() < 0.30 || DebugLog.isTestBuild
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        var van: Carriage
        van = createCarriage(train)
        van.first = true
        van.randomise()
        train.attachVan(van)

        van = createCarriage(train)
        // The second carriage is marked last only when a post van follows it, so the carriage run
        // ends there.
        van.last = canBePost
        van.randomise()
        train.attachVan(van)
        if (canBePost) {
            var template = GoodsVan.Template()
            template.type = "ntv"
            template.design = "post"
            // The post van takes the carriageColor read after train.randomise.
            template.primaryColor = train.carriageColor
            template.randomise()
            val goodsVan = createGoodsVan(train)
            goodsVan.template = template
            goodsVan.randomise()
            train.attachVan(goodsVan)
        } else {
            van = createCarriage(train)
            van.last = true
            van.randomise()
            train.attachVan(van)
        }

        return train
    }

    fun createWoodTrain(): Train {
        val train = Train(view, "goods")
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        val n: Int
        // The upper bound of nextInt is exclusive, so a wood train has 3 to 8 vans.
        n = Random.nextInt(3, 9)
        for (i in 0 until n) {
            var van = createGoodsVan(train)
            van.type = "wood"
            van.randomise()
            train.attachVan(van)
        }
        return train
    }

    fun createContainerTrain(): Train {
        val train = Train(view, "goods")
        train.attachVan(createSteamerLocomotive(train, spriteTree))
        // Two 40% rolls add one set each and a 10% roll adds two, giving 1 to 5 sets.
        var vanSetCount = 1
        if (Math.random() < 0.40) vanSetCount++
        if (Math.random() < 0.40) vanSetCount++
        if (Math.random() < 0.10) vanSetCount += 2
        for (i in 0 until vanSetCount) {
            var vl = 3
            // The first set has a base of 5 and later sets 3, before the optional 1–2 bonus and
            // the gaussian scaling.
            if (i == 0) vl = 5
            if (Math.random() < 0.10) vl += (1 + 2 * Math.random()).toInt()
            var template: GoodsVan.Template = GoodsVan.Template()
            template.type = "container"
            template.randomise()
            val vc = (1 + vl * RandomUtils.randomGaussian()).toInt()
            for (j in 0 until vc) {
                var van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    /**
     * Each call creates a new "GoodsVan" display object; the cast fails if the key yields
     * something other than a container.
     */
    private fun createGoodsVan(train: Train): GoodsVan {
        val vanDob = spriteTree.createDobForKey("GoodsVan") as DisplayObjectContainer
        val van = GoodsVan(train, spriteTree, view, vanDob)
        return van
    }

    private fun createCarriage(train: PassengerTrain): Carriage {
        val carriageDob = spriteTree.createDobForKey("SemiCarriage") as DisplayObjectContainer
        val carriage = Carriage(train, spriteTree, view, carriageDob, passengerFactory)
        return carriage
    }
}
