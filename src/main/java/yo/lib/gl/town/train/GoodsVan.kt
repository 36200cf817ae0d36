/*
 * Builds the cargo artwork for one freight van. randomise() resolves a cargo type from the van's
 * own type or, when that is "random", from its Template, and hands off to one private builder per
 * type. Each builder creates sprites from spriteTree, positions them, adds them under the van and
 * tints them. For most settings the van's own fields take priority, then the Template's values,
 * then a random or fixed choice. Template.randomise() fills in the Template's unset values, so it
 * has to run before randomise() if a van is meant to pick up those values.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.color.ColorMath
import rs.lib.util.RandomUtils
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.train.GoodsVanKt.BARRELS_POINT
import yo.lib.gl.town.train.GoodsVanKt.COAL_POINT
import yo.lib.gl.town.train.GoodsVanKt.COLORS_BANANAS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CHEM
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CHINESE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_COLOMBOS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_MILK
import yo.lib.gl.town.train.GoodsVanKt.COLORS_NTV
import yo.lib.gl.town.train.GoodsVanKt.COLORS_SUNRISE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_WHEAT_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POLES_POINT
import yo.lib.gl.town.train.GoodsVanKt.ICONS_CHEM
import yo.lib.gl.town.train.GoodsVanKt.NTV_POINT
import yo.lib.gl.town.train.GoodsVanKt.OPEN_CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.SAND_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_CENTER_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_POINT
import yo.lib.gl.town.train.GoodsVanKt.WOOD_POINT
import yo.lib.gl.town.train.GoodsVanKt.containerDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.openContainerTypes
import yo.lib.gl.town.train.GoodsVanKt.tankDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.vanTypeRandomiser

/**
 * A Van whose cargo is drawn from the sprites of the shared spriteTree. Nothing is built until
 * randomise() is called.
 */
class GoodsVan(
        train: Train,
        val spriteTree: SpriteTree,
        landscapeView: LandscapeView,
        dob: DisplayObject
) : Van(train, landscapeView, dob) {

    /**
     * "random" defers to template.type. The values randomise() acts on are openContainer, tank,
     * wood, barrels, ntv and container. Any other value, or "random" with no template type, builds
     * no cargo.
     */
    var type = "random" // ntv, openContainer, tank, wood,
    /**
     * -1 means unset. The builders then fall back to template.primaryColor, and then to a random
     * or fixed color for the chosen type.
     */
    var primaryColor = -1
    /**
     * Null defers to the template's load, and then to "empty". Only "coal" and "sand" add a load
     * sprite.
     */
    var openContainerLoad: String? = null
    /**
     * Null defers to template.design. The container, ntv and tank builders compare this string
     * against the design names they support.
     */
    var design: String? = null
    /**
     * Read only by randomiseContainer. It names an extra texture sprite, which is tinted with the
     * container's color.
     */
    var textureName: String? = null

    /**
     * Shared defaults that the van's own fields override one by one. It may be null, and then only
     * the van's fields and the built-in fallbacks apply.
     */
    var template: Template? = null

    init {
        // Attach point given in unscaled landscape units and multiplied by landscapeVectorScale,
        // like most offsets in this class.
        setAttachX(257.2F * landscapeVectorScale)
    }

    /**
     * Builds a flat car loaded with barrels. The barrels sprite is added first and the flat car
     * after it. Both are tinted with fixed brown tones and named so they can be found by name
     * later.
     */
    private fun randomiseBarrels() {

        softBlackTrolleyTop()

        val barrelsDob = spriteTree.createDobForKey("Barrels") as DisplayObject
        barrelsDob.x = BARRELS_POINT.x * landscapeVectorScale
        barrelsDob.y = BARRELS_POINT.y * landscapeVectorScale
        container.addChild(barrelsDob)
        barrelsDob.name = "barrels"
        ColorMath.setTint(barrelsDob.requestColorTransform(), 0x8F7147)
        barrelsDob.applyColorTransform()

        val flatCarDob = spriteTree.createDobForKey("FlatCar") as DisplayObject
        flatCarDob.x = FLAT_CAR_POINT.x * landscapeVectorScale
        flatCarDob.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(flatCarDob)
        flatCarDob.name = "flatCar"
        ColorMath.setTint(flatCarDob.requestColorTransform(), 0x785440)
        flatCarDob.applyColorTransform()

    }

    /**
     * Reached only from randomiseOpenContainer when the load is "coal". The load is inserted at
     * index 0 of container, while the open container itself goes into content. Its position is
     * used without landscapeVectorScale, and its color goes through setColorRgba rather than
     * setTint.
     */
    private fun randomiseCoal() {
        // color: 222222
        val coalDob = spriteTree.createDobForKey("Coal") as DisplayObjectContainer
        coalDob.x = COAL_POINT.x
        coalDob.y = COAL_POINT.y
        container.addChildAt(coalDob, 0)
        coalDob.name = "coal"
        ColorMath.setColorRgba(coalDob.requestColorTransform(), 0x222222)
    }

    /**
     * Builds a shipping container. The color is resolved as follows: the van's primaryColor, then
     * template.primaryColor, then a random pick from COLORS_CONTAINER. For example, if the field
     * is -1 and the template holds a color, the template's color is used. Design layers are
     * attached before the body and label.
     */
    private fun randomiseContainer() {

        softBlackTrolleyTop()

        val containerDob = spriteTree.createTaggedDisplayObject("Container") as DisplayObject
        containerDob.x = CONTAINER_POINT.x * landscapeVectorScale
        containerDob.y = CONTAINER_POINT.y * landscapeVectorScale
        container.addChild(containerDob)
        containerDob.name = "container"

        var myPrimaryColor = primaryColor

        val containerContainer = containerDob as DisplayObjectContainer

        // The van's design wins over the template's. When both are null, none of the design
        // branches below match and only the body and label are drawn.
        var myDesign = design ?: template?.design

        if (myPrimaryColor == -1) {
            myPrimaryColor = template?.primaryColor ?: -1
        }
        if (myPrimaryColor == -1) {
            myPrimaryColor = RandomUtils.pickFromArray(COLORS_CONTAINER) as Int
        }

        var myTextureName = textureName ?: template?.textureName

        // The optional texture is tinted with the color resolved so far, before a "green" design
        // can replace it further down.
        if (myTextureName != null) {
            val textureDob = spriteTree.attachChildForKey(containerContainer, myTextureName) as DisplayObject
            ColorMath.setTint(textureDob.requestColorTransform(), myPrimaryColor)
            textureDob.applyColorTransform()
        }


        // Each design attaches a layer keyed by the design name and marks it with data "mirror".
        // All of them except "chinese" are drawn at 0.8 alpha.
        if (myDesign == "horizon") {
            val dob = spriteTree.attachChildForKey(containerContainer, "horizon") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        if (myDesign == "chinese") {
            val dob = spriteTree.attachChildForKey(containerContainer, "chinese") as DisplayObject
            dob.data = "mirror"
        }
        if (myDesign == "sunrise") {
            val dob = spriteTree.attachChildForKey(containerContainer, "sunrise") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        if (myDesign == "colombos") {
            val dob = spriteTree.attachChildForKey(containerContainer, "colombos") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        if (myDesign == "wheat") {
            val dob = spriteTree.attachChildForKey(containerContainer, "wheat") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        if (myDesign == "bananas") {
            val dob = spriteTree.attachChildForKey(containerContainer, "bananas") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        // "green" replaces the color outright, even when primaryColor or the template set one. The
        // body below is therefore tinted 0x3A9C5F, while a texture tinted above keeps the earlier
        // color.
        if (myDesign == "green") {
            myPrimaryColor = 0x3A9C5F
            val dob = spriteTree.attachChildForKey(containerContainer, "green") as DisplayObject
            dob.alpha = 0.8F
            dob.data = "mirror"
        }
        // color

        val bodyDob = spriteTree.attachChildForKey(containerContainer, "body") as DisplayObject
        // The body is tinted last so that it picks up any override made by a design branch.
        ColorMath.setTint(bodyDob.requestColorTransform(), myPrimaryColor)
        bodyDob.applyColorTransform()

        // label alpha
        (spriteTree.attachChildForKey(containerContainer, "label") as DisplayObject).alpha = 0.5F


    }

    /**
     * Builds a box van. The color resolves from primaryColor, then template.primaryColor, then a
     * random pick from COLORS_NTV. The "body" and "top" sprites both get that same tint, and the
     * label is drawn at half alpha.
     */
    private fun randomiseNtv() {

        softBlackTrolleyTop()

        val ntvVan = spriteTree.createTaggedDisplayObject("NtvVan") as DisplayObjectContainer
        ntvVan.x = NTV_POINT.x * landscapeVectorScale
        ntvVan.y = NTV_POINT.y * landscapeVectorScale
        container.addChild(ntvVan)
        ntvVan.name = "ntv"

        var myPrimaryColor: Int = primaryColor
        if (myPrimaryColor == -1) {
            myPrimaryColor = template?.primaryColor ?: -1
        }
        if (myPrimaryColor == -1) {
            myPrimaryColor = RandomUtils.pickFromArray(COLORS_NTV) as Int
        }



        // This local shadows the design field and applies the same order: the van's own value
        // first, then the template's.
        var design: String? = this.design ?: template?.design

        val mask1Dob = spriteTree.attachChildForKey(ntvVan, "body") as DisplayObject
        ColorMath.setTint(mask1Dob.requestColorTransform(), myPrimaryColor)
        mask1Dob.applyColorTransform()

        val mask2Dob = spriteTree.attachChildForKey(ntvVan, "top") as DisplayObject
        ColorMath.setTint(mask2Dob.requestColorTransform(), myPrimaryColor)
        mask2Dob.applyColorTransform()

        (spriteTree.attachChildForKey(ntvVan, "label") as DisplayObject).alpha = 0.5F

        // Only the "post" design adds the horn sprite. The color handling is the same for every
        // design.
        if (design == "post") {
            spriteTree.attachChildForKey(ntvVan, "horn") as DisplayObject
        }

    }

    /**
     * Builds an open wagon. Unlike the other cargo builders, it does not darken the trolley top,
     * and it adds its sprite to content instead of container. Its body is an existing child looked
     * up by name and tinted a fixed brown.
     */
    private fun randomiseOpenContainer() {

        val openContainerDob = spriteTree.createDobForKey("VanContainer") as DisplayObjectContainer
        openContainerDob.x = OPEN_CONTAINER_POINT.x
        openContainerDob.y = OPEN_CONTAINER_POINT.y
        (content as DisplayObjectContainer).addChild(openContainerDob)
        openContainerDob.name = "container"
        val bodyDob = openContainerDob.getChildByName("body") as DisplayObject
        ColorMath.setTint(bodyDob.requestColorTransform(), 0x61403B)
        bodyDob.applyColorTransform()

        // Resolution example: the van field is null and a template exists with its default
        // "empty", so no load is drawn. With no template at all, the "empty" literal applies.
        val load: String = openContainerLoad ?: template?.openContainerLoad ?: "empty"

        // Loads other than "coal" and "sand", including "empty", leave the wagon without a load
        // sprite.
        if (load == "coal") {
            randomiseCoal()
        } else if (load == "sand") {
            randomiseSand()
        }

    }

    /**
     * Reached only from randomiseOpenContainer when the load is "sand". Like coal, it is inserted
     * at index 0 of container, positioned unscaled and colored with setColorRgba.
     */
    private fun randomiseSand() {

        val sandDob = spriteTree.createDobForKey("Sand") as DisplayObject
        sandDob.x = SAND_POINT.x
        sandDob.y = SAND_POINT.y
        container.addChildAt(sandDob, 0)
        sandDob.name = "sand"
        ColorMath.setColorRgba(sandDob.requestColorTransform(), 0xA68C3C)

    }

    /**
     * Builds a tank car. At the start, the color comes only from primaryColor or
     * template.primaryColor, with no random fallback. Individual designs may fill or override it.
     * logoColor is taken only from the template. At the end, the body and right plate are tinted,
     * and the rails too when visible, unless a design returned earlier.
     */
    private fun randomiseTank() {

        softBlackTrolleyTop()

        var myDesign = design ?: template?.design
        var myPrimaryColor = primaryColor
        if (myPrimaryColor == -1) {
            myPrimaryColor = template?.primaryColor ?: -1
        }
        var centerLogoName: kotlin.String? = null
        var logoColor: Int = template?.logoColor ?: -1

        val tank = spriteTree.createTaggedDisplayObject("Tank") as DisplayObjectContainer
        tank.x = TANK_POINT.x
        tank.y = TANK_POINT.y
        container.addChild(tank)
        tank.name = "tank"

        // body, rails and rightPlate are kept as locals for the shared tinting at the end.
        // leftPlate is attached but never tinted here.
        val body = spriteTree.attachChildForKey(tank, "body") as DisplayObject
        val rails = spriteTree.attachChildForKey(tank, "rails") as DisplayObject
        spriteTree.attachChildForKey(tank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.attachChildForKey(tank, "rightPlate") as DisplayObject

        if (myDesign == "milk") {
            val milk = spriteTree.attachChildForKey(tank, "milk") as DisplayObjectContainer
            val label = milk.getChildByName("label") as DisplayObject
            label.data = "mirror"
        } else if (myDesign == "chem") {
            // A chem tank with no resolved color takes one from COLORS_CHEM. Any color that is
            // already set is kept.
            if (myPrimaryColor == -1) {
            myPrimaryColor = COLORS_CHEM.get() as Int
            }
            val chem = spriteTree.attachTaggedChildForKey(tank, "chem") as DisplayObjectContainer
            // The template's icon wins. Otherwise one is drawn from ICONS_CHEM. checkNotNull
            // throws IllegalStateException if both give null.
            val iconName = template?.iconName ?: ICONS_CHEM.get() as String?
            spriteTree.attachChildForKey(chem, checkNotNull(iconName)) as DisplayObject
            spriteTree.attachChildForKey(chem, "stripe")
            // Gives about a 20% chance of an added dirt layer.
            if (Math.random() < 0.2) {
                spriteTree.attachChildForKey(chem, "dirt")
            }
            val label = spriteTree.attachChildForKey(chem, "label") as DisplayObject
            label.data = "mirror"
        } else if (myDesign == "sulfuric") {
            val chem = spriteTree.attachTaggedChildForKey(tank, "chem") as DisplayObjectContainer
            (spriteTree.attachChildForKey(chem, "biohazard") as DisplayObject).color = 0xE1B365
            (spriteTree.attachChildForKey(chem, "dirt") as DisplayObject).color = 0x474747
            val sulfuricDob = spriteTree.attachChildForKey(chem, "sulfuric") as DisplayObjectContainer
            spriteTree.attachChildForKey(chem, "plateRight") as DisplayObject
            (spriteTree.attachChildForKey(chem, "plateRight") as DisplayObject).color = 0x555555
            val label = sulfuricDob.getChildByName("label") as DisplayObject
            label.data = "mirror"
            // Sulfuric always ends with the fixed grey 0x686867, whatever primaryColor or the
            // template said.
            myPrimaryColor = 0x686867
        } else if (myDesign == "propane") {
            val chem = spriteTree.attachTaggedChildForKey(tank, "chem") as DisplayObjectContainer
            val propaneDob = spriteTree.attachChildForKey(chem, "propane") as DisplayObjectContainer
            (spriteTree.attachChildForKey(chem, "plateRight") as DisplayObject).color = 0x555555
            propaneDob.data = "mirror"
        } else if (myDesign == "alcohol") {
            val alcoholDob = spriteTree.attachChildForKey(tank, "alcohol") as DisplayObjectContainer
            alcoholDob.data = "mirror"
        } else if (myDesign == "oink") {
            // Only an unresolved color is picked here, with even odds of white or dark brown.
            if (myPrimaryColor == -1) {
                if (Math.random() < 0.5) {
                    myPrimaryColor = 0xFFFFFF
                } else {
                    myPrimaryColor = 0x46413A
                }
            }
            var labelColor = -1
            // Labels turn dark only on a white tank. For any other body color, labelColor stays -1
            // and the labels keep their sprite color.
            if (myPrimaryColor == 0xFFFFFF) {
                labelColor = 0x46413A
            } else {
                labelColor = -1
            }
            val oink = spriteTree.attachChildForKey(tank, "oink") as DisplayObjectContainer
            // logoColor comes only from the template. Template.randomise sets it only for dark
            // oink tanks.
            if (logoColor != -1) {
                oink.color = logoColor
            }
            val label = oink.getChildByName("label") as DisplayObject
            label.data = "mirror"
            if (labelColor != -1) {
                label.color = labelColor
            }
            val plateLabel = oink.getChildByName("plateLabel") as DisplayObject
            if (labelColor != -1) {
                plateLabel.color = labelColor
            }
        } else if (myDesign == "vegOil") {
            val vegOilDob = spriteTree.attachChildForKey(tank, "vegOil") as DisplayObjectContainer
            (vegOilDob.getChildByName("label") as DisplayObject).data = "mirror"
            (vegOilDob.getChildByName("plateLabel") as DisplayObject).data = "mirror"
            // vegOil returns here, so the center logo and the final tinting below are skipped and
            // the body is left untinted. water does the same.
            return
        } else if (myDesign == "water") {
            val waterDob = spriteTree.attachChildForKey(tank, "water") as DisplayObjectContainer
            (waterDob.getChildByName("label") as DisplayObject).data = "mirror"
            (waterDob.getChildByName("plateLabel") as DisplayObject).data = "mirror"
            return
        } else if (myDesign == "oil") {
            // oil is the only branch that sets rails visible. Elsewhere, their visibility is
            // whatever the sprite had when it was attached.
            rails.isVisible = true
            centerLogoName = "Oil"
            myPrimaryColor = 0x46413A
        } else if (myDesign == "well") {
            centerLogoName = "WellLogo"
            myPrimaryColor = 0xFFDC6B
        } else if (myDesign == "empty") {
            myPrimaryColor = 0x46413A
        }

        // Only the oil and well designs set a center logo. It is placed at the scaled
        // TANK_CENTER_POINT, and the oil logo is drawn faint at 0.15 alpha.
        if (centerLogoName != null) {
            val centerDob = spriteTree.createDobForKey(centerLogoName) as DisplayObject
            centerDob.x = TANK_CENTER_POINT.x * landscapeVectorScale
            centerDob.y = TANK_CENTER_POINT.y * landscapeVectorScale
            if (myDesign == "oil") {
                centerDob.alpha = 0.15F
            }
            centerDob.data = "mirror"
            tank.addChild(centerDob)
        }

        ColorMath.setTint(body.requestColorTransform(), myPrimaryColor)
        body.applyColorTransform()
        ColorMath.setTint(rightPlate.requestColorTransform(), myPrimaryColor)
        rightPlate.applyColorTransform()
        // Rails are tinted only while visible. This matches oil, which shows them and sets the
        // fixed color 0x46413A.
        if (rails.isVisible) {
            ColorMath.setTint(rails.requestColorTransform(), myPrimaryColor)
            rails.applyColorTransform()
        }

    }

    /**
     * Builds a flat car loaded with timber. The wood sprite is added first, then the poles, then
     * the flat car. The poles and the car share the same brown as the barrel wagon's flat car.
     */
    private fun randomiseWood() {

        softBlackTrolleyTop()

        val woodDob = spriteTree.createDobForKey("Wood") as DisplayObject
        woodDob.x = WOOD_POINT.x * landscapeVectorScale
        woodDob.y = WOOD_POINT.y * landscapeVectorScale
        container.addChild(woodDob)
        woodDob.name = "wood"
        ColorMath.setTint(woodDob.requestColorTransform(), 0xD99647)
        woodDob.applyColorTransform()

        val flatCarPolesDob = spriteTree.createDobForKey("FlatCarPoles") as DisplayObject
        flatCarPolesDob.x = FLAT_CAR_POLES_POINT.x * landscapeVectorScale
        flatCarPolesDob.y = FLAT_CAR_POLES_POINT.y * landscapeVectorScale
        container.addChild(flatCarPolesDob)
        flatCarPolesDob.name = "poles"
        ColorMath.setTint(flatCarPolesDob.requestColorTransform(), 0x785440)
        flatCarPolesDob.applyColorTransform()

        val flatCarDob = spriteTree.createDobForKey("FlatCar") as DisplayObject
        flatCarDob.x = FLAT_CAR_POINT.x * landscapeVectorScale
        flatCarDob.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(flatCarDob)
        flatCarDob.name = "flatCar"
        ColorMath.setTint(flatCarDob.requestColorTransform(), 0x785440)
        flatCarDob.applyColorTransform()

    }

    /**
     * Precondition: container must already hold a "trolley" container with a "top" child. If
     * either is missing, the cast throws. Every builder except the open-wagon one calls this
     * first.
     */
    private fun softBlackTrolleyTop() {
        val trolley = container.getChildByName("trolley") as DisplayObjectContainer
        val trolleyTop = trolley.getChildByName("top") as DisplayObject
        ColorMath.setTint(trolleyTop.requestColorTransform(), 0x5555555)
        trolleyTop.applyColorTransform()
    }

    /**
     * This is the single entry point. Each call creates and adds new sprites, so calling it again
     * on the same van adds a second set. The van's own type overrides the template's unless it is
     * "random".
     */
    fun randomise() {
        // Example: type "random" with template.type "tank" builds a tank. With template null, the
        // value stays "random" and no branch matches.
        val type = if (this.type == "random") template?.type ?: this.type else this.type
        if (type == "openContainer") {
            randomiseOpenContainer()
        } else if (type == "tank") {
            randomiseTank()
        } else if (type == "wood") {
            randomiseWood()
        } else if (type == "barrels") {
            randomiseBarrels()
        } else if (type == "ntv") {
            randomiseNtv()
        } else if (type == "container") {
            randomiseContainer()
        }
    }

    /**
     * Van settings that can be shared and filled in at random. After randomise() runs, the van
     * builders read its values as fallbacks behind each van's own fields.
     */
    class Template {

        var type: String? = null
        var primaryColor = -1
        var iconName: String? = null
        var textureName: String? = null
        var design: String? = null
        /**
         * Defaults to "empty" rather than null. Template.randomise re-picks it for openContainer
         * templates even when a value was set.
         */
        var openContainerLoad = "empty"
        /**
         * -1 means no logo color. It is set only for dark oink tank templates.
         */
        var logoColor = -1

        /**
         * Fills in unset fields for the chosen type. The type is picked only when null, and the
         * ntv color only when still -1. For container and tank, the design is picked only when
         * null, but the color is reassigned for the container designs and for the milk, chem and
         * oink tank designs, even if one was already set.
         */
        fun randomise() {

            if (type == null) {
                type = vanTypeRandomiser.get() as String
            }

            if (type == "ntv") {
                if (primaryColor == -1) {
                    primaryColor = RandomUtils.pickFromArray(COLORS_NTV) as Int
                }
            }

            if (type == "container") {

                if (design == null) {
                    design = containerDesignRandomiser.get() as String
                }

                // Each named design has its own palette. "horizon", "green" and any other design
                // fall back to COLORS_CONTAINER. For "green", the van builder later replaces that
                // color anyway.
                if (design == "chinese") {
                    primaryColor = COLORS_CHINESE_CONTAINER.get() as Int
                } else if (design == "sunrise") {
                    primaryColor = COLORS_SUNRISE_CONTAINER.get() as Int
                } else if (design == "colombos") {
                    primaryColor = COLORS_COLOMBOS_CONTAINER.get() as Int
                } else if (design == "wheat") {
                    primaryColor = COLORS_WHEAT_CONTAINER.get() as Int
                } else if (design == "bananas") {
                    primaryColor = COLORS_BANANAS_CONTAINER.get() as Int
                } else {
                    primaryColor = RandomUtils.pickFromArray(COLORS_CONTAINER) as Int
                }

            }

            if (type == "openContainer") {
                // The load is always re-picked from openContainerTypes, replacing any preset value
                // including the default "empty".
                openContainerLoad = RandomUtils.pickFromList(openContainerTypes)
            }

            if (type == "tank") {
                if (design == null) {
                    design = tankDesignRandomiser.get() as String
                }
                if (design == "milk") {
                    primaryColor = COLORS_MILK.get() as Int
                }
                if (design == "chem") {
                    primaryColor = COLORS_CHEM.get() as Int
                    // The chem icon is stored on the template so that every van sharing it shows
                    // the same icon. randomiseTank draws its own icon only when this is null.
                    iconName = ICONS_CHEM.get() as String
                }
                if (design == "oink") {
                    // The chance of a pink logo comes out as 0.5 for the dark body times 0.7,
                    // which is 0.35 of oink templates. The other 0.65 keep logoColor at -1 unless
                    // it was set beforehand.
                    primaryColor = if (Math.random() < 0.5) 0xFFFFFF else 0x46413A
                    if (primaryColor == 0x46413A) {
                        if (Math.random() < 0.7) {
                            logoColor = 0xD77AA2
                        }
                    }
                }
            }

        }

    }

}
