/*
 * Manages one node of a tree of landscape parts, where each node is bound to a display object that
 * it either finds by name on the stage or creates. The lifecycle runs init, then start, then
 * attach, then detach, then dispose. Each step recurses through myChildren and calls an
 * overridable do* hook. add() brings a new child up to the parent's current lifecycle state. The
 * parallax distance is inherited from the nearest ancestor that sets one, and the result is cached
 * per part. Preload tasks from the whole subtree are merged into TaskGroups.
 */
package yo.lib.gl.stage.landscape

import app.audio.AudioSession
import app.events.Signal
import app.render.TextureSprite
import rs.lib.gl.display.DisplayUtil
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskGroup
import rs.lib.util.MathUtils
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * A node of the landscape part tree, bound to a display object on the stage.
 */
open class LandscapePart {
    /**
     * Set by doAttachDob while attaching and cleared by detachDob; stays null when path is null.
     */
    @JvmField
    var dob: DisplayObject? = null
    @JvmField
    var isAttached: Boolean = false
    @JvmField
    var isDisposed: Boolean = false
    /**
     * True when no stage child matched the name, or when the matched child is a non-TextureSprite
     * container with no children.
     */
    private var isEmpty = false
    @JvmField
    var isStarted: Boolean = false
    @JvmField
    protected var myContentContainer: DisplayObjectContainer? = null
    /**
     * Holds the dob only when this part created it, so doDetachDob removes only created objects
     * and leaves found stage objects in place.
     */
    @JvmField
    protected var myCreatedDob: DisplayObject? = null
    /**
     * Height of the dob measured at attach; doReflectParallax uses it as the denominator of
     * scaleY.
     */
    private var myInitialHeight: Float = 0.toFloat()
    /**
     * Position of the dob at attach. Parallax shifts are added to it, and detachDob writes it back
     * to the dob.
     */
    private var myInitialLocation: Point2? = null
    /**
     * Cache flag for requestDobParallaxDistance; deepResetDobParallaxDistance clears it.
     */
    private var myIsDobParallaxDistanceValid: Boolean = false
    private var myIsInitialized: Boolean = false
    /**
     * Cached result of isParallaxSetInDescendant, valid once myIsParallaxSetInDescendantValid is
     * true.
     */
    private var myIsParallaxSetInDescendant: Boolean = false
    private var myIsParallaxSetInDescendantValid: Boolean = false
    protected lateinit var myLandscape: Landscape
    /**
     * Created in init by doCreatePreloadTask and set back to null when the task finishes.
     */
    protected var myPreloadTask: Task2? = null
    @JvmField
    var name: String? = null
    @JvmField
    var parent: LandscapePart? = null
    lateinit var stageModel: YoStageModel
    @JvmField
    var wantContainer: Boolean = false
    /**
     * Set by opened(); attachShallow then calls opened() on the children when this part attaches
     * again.
     */
    protected var wasOpened: Boolean = false
    @JvmField
    protected var path: String? = null
    /**
     * Decides where a created dob is inserted: null appends, ANCHOR_FIRST inserts at index 0, and
     * any other name inserts at the index of that sibling.
     */
    private val anchor: String?
    @JvmField
    val onDetach = Signal<Any?>()
    /**
     * Resolved from the parent on first use and then kept, so a part without a parent must
     * override it.
     */
    open val view: LandscapeView by lazy { checkNotNull(parent).view }
    @JvmField
    var myChildren = ArrayList<LandscapePart>()

    val landscape get() = myLandscape

    val soundManager: AudioSession
        get() = landscape.stageModel.soundManager

    val stage: Stage get() = checkNotNull(landscape.stage)

    open val yostage : YoStage
        get() = landscape.yostage

    open val vectorScale: Float
        get() = view.vectorScale

    var visible: Boolean
        get() {
            return myIsVisible
        }
        set(visible: Boolean) {
            // Setting the current value again does nothing.
            if (myIsVisible == visible) return
            myIsVisible = visible
            if (visible) {
                // Showing the part attaches it only when the parent is attached; on a part without
                // a parent this throws.
                if (checkNotNull(parent).isAttached) attach()
            } else if (isAttached) {
                detach()
                // After detach, a found stage object is still on the stage, so it is hidden as
                // well.
                hideStageDob()
            }
        }

    private var myIsVisible = true

    @JvmField
    var vectorX = Float.NaN
    @JvmField
    var vectorY = Float.NaN
    @JvmField
    protected var myDistance = Float.NaN

    /**
     * Converted to distance by dividing by view.pixelsPerMeter, in attach or in setPseudoZ; for
     * example, 300 at 60 px/m gives distance 5.
     */
    private var myPseudoZ = Float.NaN

    /**
     * When false, attach skips doContentAttach and attachChildren, and contentContainer requires
     * myContentContainer to be set.
     */
    @JvmField
    protected var myIsAutoContentContainer = true

    @JvmField
    protected var myParallaxDistance = Float.NaN

    /**
     * Parallax distance used for the Y shift. When NaN, the dob parallax distance is used.
     */
    @JvmField
    protected var myYParallaxDistance = Float.NaN

    /**
     * Distance along Y-axis of the object's nearest part. Used to modify calculated scale
     * Scale = (nearShift - shift + initialHeight) / initialHeight
     */
    private var myNearParallaxDistance = Float.NaN
        private set
    /**
     * Effective parallax distance taken from this part or its nearest ancestor, cached by
     * requestDobParallaxDistance.
     */
    private var myDobParallaxDistance = Float.NaN

    /**
     * Distance, pseudoZ divided by pixels per meter
     */
    open var distance: Float
        get() {
            return myDistance
        }
        set(myDistance) {
            // Only the field changes here; doAttachDob turns it into the dob's pseudoZ at the next
            // attach.
            if (MathUtils.isEqual(this.myDistance, myDistance)) return
            this.myDistance = myDistance
        }

    open var parallaxDistance: Float
        get() {
            return myParallaxDistance
        }
        set(myParallaxDistance) {
            if (this.myParallaxDistance == myParallaxDistance) return
            this.myParallaxDistance = myParallaxDistance
            // This invalidates the cached effective distance of this part and of every descendant
            // that inherits it.
            deepResetDobParallaxDistance(this)
        }

    /**
     * Passing a landscape runs init at once; otherwise init runs through init() or when the part
     * is added to an initialized parent.
     */
    constructor(landscape: Landscape?, path: String?) : this(landscape, path, null) {}

    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor) {

    }

    /**
     * Stores path and anchor before init, because init may create a preload task whose name
     * includes the path.
     */
    constructor(landscape: Landscape?, path: String?, anchor: String?) {
        this.path = path
        this.anchor = anchor
        if (landscape != null) {
            init(landscape)
        }
    }

    /**
     * Index -1 means append.
     */
    fun add(child: LandscapePart) {
        add(-1, child)
    }

    /**
     * Order of steps: start if needed, build the dob and run doAttach, attach the content and the
     * children, then doAfterAttach. The start happens before the double-call guard, so a repeated
     * call still only warns.
     */
    open fun attach() {
        if (!isStarted) startShallow()

        if (isAttached) {
            Log2.warn("LandscapePart.attach(), second call")
            return
        }

        // Distance is refreshed before the dob is built, so doAttachDob sets pseudoZ back in
        // pixels; for example, pseudoZ 300 at 60 px/m gives distance 5, and then 5 × 60 = 300.
        if (!myPseudoZ.isNaN()) distance = myPseudoZ / view.pixelsPerMeter

        attachShallow()
        if (myIsAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }
        doAfterAttach()
    }

    /**
     * The request climbs the parent chain until a subclass override answers it; a root without an
     * override throws here.
     */
    open fun buildDobForKey(key: String?): DisplayObject? = checkNotNull(parent).buildDobForKey(key)

    /**
     * Attaches visible children and hides the stage objects of invisible ones.
     */
    protected fun attachChildren() {
        // Already attached children are skipped, so calling this again only attaches the ones that
        // are missing.
        val n = myChildren.size
        (0 until n)
            .map { myChildren[it] }
            .forEach {
                if (it.visible) {
                    if (!it.isAttached) it.attach()
                } else it.hideStageDob()
            }
    }

    /**
     * Attaches the display object unless one is already attached.
     */
    private fun attachDob() {
        if (dob != null) {
            Log2.warn("LandscapePart.attachDob(), sprite is already attached")
            return
        }
        doAttachDob()
    }

    /**
     * Set isAttached and attach DOB.
     * Override method doAttach() to initialize properties;
     */
    private fun attachShallow() {
        if (isAttached) {
            Log2.warn("LandscapePart.attachShallow(), second call")
            return
        }
        // The flag is set before the dob is built, so a nested or repeated attachShallow is
        // rejected.
        isAttached = true
        attachDob()
        doAttach()
        // This runs before attachChildren in attach, so the children get opened() before their own
        // attach.
        myChildren.forEach {
            if (wasOpened) it.opened()
        }
    }

    open fun detach() {
        if (!isAttached) {
            Log2.warn("LandscapePart.detach(), part is not attached")
            return
        }
        // Teardown runs from the leaves up: the children's dobs are detached before this part's
        // onDetach, doDetach and dob removal.
        isAttached = false
        detachChildren()
        onDetach.dispatch(null)

        doDetach()
        if (dob != null) detachDob()
    }

    protected fun detachChildren() {
        val n = myChildren.size
        // Iterating over a copy keeps the loop valid if a detach, for example through an onDetach
        // listener, changes myChildren.
        val childrenClone = ArrayList<LandscapePart>(n)
        (0 until n)
            .map { myChildren[it] }
            .forEach { childrenClone.add(it) }
        childrenClone
            .filter { it.isAttached }
            .forEach { it.detach() }
    }

    /**
     * Removes sprite from DOB set and the stage. Sprite should be attached.
     */
    private fun detachDob() {
        // A found stage object stays on the stage, so its position at attach is restored and
        // parallax offsets do not remain on it.
        val currentDob = checkNotNull(dob)
        doDetachDob()
        val location = myInitialLocation
        if (location != null) {
            currentDob.x = location.getX()
            currentDob.y = location.getY()
        }
        dob = null
    }

    /**
     * Order of steps: detach, dispose the children, run doDispose, then unlink from the parent.
     * Because the part is already detached, remove() only unlinks it.
     */
    open fun dispose() {
        if (isAttached) detach()
        removeAll()

        doDispose()

        if (parent != null) {
            parent!!.remove(this)
            parent = null
        }

        isDisposed = true
    }

    /**
     * Uses the existing display object with the same name if possible,
     * otherwise creates one and adds it to the parent container.
     */
    protected open fun doAttachDob() {
        // A part without a path has no dob, and contentContainer then falls back to the parent's
        // container.
        if (path == null) return

        var parentDob: DisplayObjectContainer = checkNotNull(parent?.contentContainer)
        var name = path

        // Only the first slash splits the path: "trees/oak" looks up container "trees" in the
        // parent's content and uses "oak" as the name, and "a/b/c" uses "b/c" as the name.
        val i = name!!.indexOf("/")
        if (i != -1) {
            name = name.substring(i + 1)
            val parentDobName = path!!.substring(0, path!!.indexOf("/"))
            val dispObj = DisplayUtil.getChildByPath(parentDob, parentDobName)
            if (dispObj !is DisplayObjectContainer) {
                Log2.warn("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            parentDob = dispObj
        }

        var child = parentDob.getChildByName(name)

        // Provisional value; it is recomputed for a found child below.
        isEmpty = child == null
        val ppm = view.pixelsPerMeter

        if (child != null) {
            val childContainer = child as? DisplayObjectContainer
            // A found non-container is wrapped in a new container when the part wants one, so that
            // children can be added under it.
            if (childContainer == null && wantContainer) {
                // create children container, remove child, add as child container.getChildren()[0], container.name = child.name
                val c = DisplayObjectContainer()
                c.x = child.x
                c.y = child.y
                c.name = child.name
                if (childContainer != null) {
                    c.setInteractive(childContainer.isInteractive())
                }
                // The wrapper takes the child's old index and position, and the child moves to 0,0
                // inside it, so the result on screen is unchanged.
                val i = parentDob.getChildren().indexOf(child)
                child.x = 0f
                child.y = 0f
                child.name = WRAPPED_CONTENT_NAME
                c.addChild(child)
                parentDob.addChildAt(c, i)
                child = c
            }
            isEmpty = child is DisplayObjectContainer && child !is TextureSprite && child.getChildren().size == 0
            // Shown again because hideStageDob may have hidden it while the part was invisible.
            child.isVisible = true
            if (!myDistance.isNaN()) child.pseudoZ = myDistance * ppm
            dob = child
        } else {
            // No stage object was found, so the part creates one and records it in myCreatedDob so
            // that doDetachDob removes it later.
            child = checkNotNull(doCreateDob())
            if (!myDistance.isNaN()) child!!.pseudoZ = myDistance * ppm
            myCreatedDob = child
            dob = child
            if (!myDistance.isNaN()) child!!.pseudoZ = myDistance * ppm
            // Vector coordinates are scaled to pixels; for example, vectorX 10 with vectorScale
            // 1.5 places the dob at x 15.
            val s = vectorScale
            if (!vectorX.isNaN()) {
                child!!.x = vectorX * s
            }
            if (!vectorY.isNaN()) {
                child!!.y = vectorY * s
            }
            child!!.name = name
            val anchor = this.anchor
            if (anchor == null) {
                parentDob.addChild(child)
            } else if (anchor != ANCHOR_FIRST) {
                val anchorChild = parentDob.getChildByName(anchor)
                // The default index is the last one, which puts the new child before the current
                // last child: with [a,b,c], a missing anchor gives [a,b,new,c]. A found anchor
                // puts the new child at the anchor's index, just before the anchor.
                var i = parentDob.getChildren().size - 1
                if (anchorChild == null) {
                    Log2.warn("LandscapePart.doAttachDob(), anchor not found, myPath=$path, myAnchor=$anchor")
                } else {
                    i = parentDob.getChildren().indexOf(anchorChild)
                    if (i == -1) {
                        Log2.warn("LandscapePart, anchorIndex = -1, myPath=$path, myAnchor=$anchor")
                        i = parentDob.getChildren().size - 1
                    }
                }
                parentDob.addChildAt(child, i)
            } else {
                parentDob.addChildAt(child, 0)
            }
        }
        // Recorded after any wrapping or creation, so parallax is applied relative to the final
        // position.
        setInitialLocation(child.x, child.y)
        myInitialHeight = DisplayUtil.getObjectHeight(checkNotNull(dob))
    }

    /**
     * Creates the display object when none with the part's name exists on the stage.
     */
    protected open fun doCreateDob(): DisplayObject? {
        return DisplayObjectContainer()
    }

    /**
     * Remove DOB from a container.
     */
    protected open fun doDetachDob() {
        // Only a created dob is removed; found stage objects are left on the stage.
        val sprite = myCreatedDob
        if (sprite != null) {
            val parent = sprite.parent
            parent?.removeChild(sprite)
            myCreatedDob = null
        }
    }

    /**
     * The x shift uses the effective parallax distance, the y shift uses myYParallaxDistance when
     * it is set, and scaleY = (nearShiftY − shiftY + h) / h. For example, h 100, shiftY 20 and
     * nearShiftY 50 give scaleY 1.3.
     */
    protected open fun doReflectParallax() {
        val d = dob
        if (d != null) {
            val distance = requestDobParallaxDistance()
            val land = checkNotNull(view.land)

            var shift = land.projectShiftAtDistance(distance)
            val initialLocation = myInitialLocation
            if (initialLocation != null) {
                d.x = initialLocation.getX() + shift.getX()
                if (!myYParallaxDistance.isNaN()) {
                    shift = land.projectShiftAtDistance(myYParallaxDistance)
                }
                d.y = initialLocation.getY() + shift.getY()
                val y = shift.getY()
                if (!myNearParallaxDistance.isNaN()) {
                    val dif = land.projectShiftAtDistance(myNearParallaxDistance).getY() - y
                    d.scaleY = (dif + myInitialHeight) / myInitialHeight
                }
            } else {
                d.x = shift.getX()
                d.y = shift.getY()
            }
        }
    }

    /**
     * Is called after attach() and all children.attach()
     */
    protected open fun doAfterAttach() {}

    /**
     * Override to init properties that need dob
     */
    protected open fun doAttach() {

    }

    /**
     * Called when the content is attached
     */
    protected open fun doContentAttach() {

    }

    /**
     * Called when the content is detached
     */
    protected open fun doContentDetach() {

    }

    /**
     * Override to configure and create new async task
     */
    protected open fun doCreatePreloadTask(): Task2? {
        return null
    }

    /**
     * Called when the part is detached
     */
    protected open fun doDetach() {

    }

    /**
     * Override to dispose all resources
     */
    protected open fun doDispose() {

    }

    /**
     * Called once on init, before the children are initialized
     */
    protected open fun doInit() {

    }

    /**
     * Called by layout() before it recurses into the children.
     */
    protected open fun doLayout() {

    }

    /**
     * Called from opened()
     */
    protected open fun doOpened() {

    }

    /**
     * Change play
     */
    protected open fun doPlay(play: Boolean) {

    }

    /**
     * Returning true stops specialEvent from passing the event on to the children.
     */
    protected open fun doSpecialEvent(name: String?): Boolean {
        return false
    }

    /**
     * Called only while attached, before the change is passed on to the children.
     */
    protected open fun doStageModelChange(delta: YoStageModelDelta) {

    }

    /**
     * Called once on start
     */
    protected open fun doStart() {

    }

    /**
     * Returns the set content container, or else the dob, or else the parent's content container
     */
    val contentContainer: DisplayObjectContainer
        get() {
            // A part without an auto content container must have an explicit one; otherwise the
            // landscape id is put into the error log context and the getter throws.
            if (!myIsAutoContentContainer) {
                if (myContentContainer == null) {
                    ErrorLogger.ErrorLog.setContextValue("landscape", landscape.info.id)
                    error("myContentContainer is null unexpectedly, this=$this")
                }
                return myContentContainer!!
            }
            // The fallback order is the explicit container, then this part's dob, then the
            // parent's container. A dob that is not a container throws even when the parent's
            // container would have worked.
            var o: DisplayObject? = myContentContainer
            if (o == null) o = dob
            if (o == null) o = checkNotNull(parent).contentContainer
            if (o !is DisplayObjectContainer) {
                throw IllegalStateException()
            }
            return o

        }

    /**
     * Walks up the tree until some part has an explicit container; a root without one throws
     * through checkNotNull.
     */
    open fun isContentSet(): Boolean {
        if (myContentContainer != null) return true
        return checkNotNull(parent).isContentSet()
    }

    fun isEmpty(): Boolean {
        return isEmpty
    }

    fun isParallaxSetInDescendant(): Boolean {
        // Depth-first search that stops at the first child that has its own parallax distance or
        // such a descendant; the answer is cached.
        if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant
        var result = false
        var part: LandscapePart
        var i = 0
        val n = myChildren.size

        while (i < n) {
            part = myChildren[i]
            result = !part.myParallaxDistance.isNaN() || part.isParallaxSetInDescendant()
            if (result) break
            i++
        }

        myIsParallaxSetInDescendant = result
        myIsParallaxSetInDescendantValid = true

        return result
    }

    open val isPlay : Boolean
        get() = landscape.isPlay

    /**
     * Parts that are not started are skipped together with their subtree, and only attached,
     * visible children are laid out.
     */
    fun layout() {
        if (!isStarted) {
            return
        }
        doLayout()
        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            if (!part.isAttached || !part.visible) {
                continue
            }
            part.layout()
        }
    }

    /**
     * wasOpened is set last, so doOpened and the children's opened() run before attachShallow
     * starts to rely on it.
     */
    fun opened() {
        doOpened()
        myChildren.forEach {
            if (it.isAttached) it.opened()
        }
        wasOpened = true
    }

    /**
     * Override doReflectParallax() to reflect parallax on dob
     */
    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * A part whose parent is another part is ignored, and the child is detached before it is
     * removed from the list.
     */
    fun remove(child: LandscapePart) {
        if (child.parent != this) {
            return
        }
        if (child.isAttached) child.detach()
        val childIndex = myChildren.indexOf(child)
        if (childIndex != -1) {
            myChildren.removeAt(childIndex)
        } else {
            Log2.warn("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
    }

    /**
     * Disposes all children
     */
    fun removeAll() {
        // Each dispose normally removes myChildren[0] through parent.remove. The counter caps the
        // loop at about 1000 passes in case a child's parent link no longer points here, because
        // then dispose leaves it in the list.
        var safeInt = 1000
        while (myChildren.size != 0) {
            myChildren[0].dispose()
            if (--safeInt < 0) {
                Log2.warn("infinite loop in LandscapePart")
                break
            }
        }
        myChildren = ArrayList()
    }

    /**
     * Returns null when nothing is pending, and the part's own task alone when no child has one.
     * Otherwise it returns a TaskGroup with the own task first and then each child's composite;
     * for example, no own task and two child tasks give a group of two.
     */
    fun requestCompositePreloadTask(): Task2? {
        var task = myPreloadTask
        var groupTask: TaskGroup? = null
        var child: LandscapePart
        var childTask: Task2?
        val n = myChildren.size
        for (i in 0 until n) {
            child = myChildren[i]
            childTask = child.requestCompositePreloadTask()
            if (childTask != null) {
                if (groupTask == null) {
                    groupTask = TaskGroup()
                    groupTask.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this
                    if (task != null) groupTask.add(task)
                    task = groupTask
                }
                groupTask.add(childTask)
            }
        }
        return task
    }

    /**
     * Request parallax distance of an object.
     * If object has own parallax distance set to NaN, the first valid parallax distance of an object's parent is returned.
     */
    protected fun requestDobParallaxDistance(): Float {
        // The root answers NaN without caching, yet a descendant that walks up to the root takes
        // the root's own value. For example, own NaN, parent NaN and grandparent 40 give 40, which
        // is then cached until a reset.
        if (myIsDobParallaxDistanceValid) {
            return myDobParallaxDistance
        }
        var rootPart = landscape.rootPart
        if (this === rootPart) {
            return Float.NaN
        }
        var result = myParallaxDistance
        var part: LandscapePart = this
        while (result.isNaN() && part !== rootPart) {
            // Throws if the chain ends before it reaches landscape.rootPart.
            part = checkNotNull(part.parent)
            result = part.myParallaxDistance
        }
        myDobParallaxDistance = result
        myIsDobParallaxDistanceValid = true
        return result
    }

    /**
     * Replaces the content container and re-attaches the children when attached
     */
    fun setContentContainer(ob: DisplayObjectContainer) {
        // The old content is torn down, children first, before the swap; the children are
        // reattached into the new container only while attached.
        if (myContentContainer === ob) return
        if (myContentContainer != null) {
            detachChildren()
            doContentDetach()
        }
        myContentContainer = ob
        if (isAttached) {
            doContentAttach()
            attachChildren()
        }
    }

    /**
     * A null object is logged instead of thrown, and the "ground" transform is used.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, distance: Float) {
        if (ob == null) {
            ErrorLogger.ErrorLog.logException(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, distance, "ground")
    }

    /**
     * The stage model fills the object's color transform for the distance, and the transform is
     * then applied.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject, distance: Float, colorTransformName: String?) {
        val colorTransform = ob.requestColorTransform()
        stageModel.findColorTransform(colorTransform, distance, colorTransformName)
        ob.applyColorTransform()
    }

    protected fun setLandscape(landscape: Landscape) {
        myLandscape = landscape
    }

    /**
     * Set distance along the y axes of nearest part
     */
    fun setNearParallaxDistance(value: Float) {
        // Only stored; it takes effect in doReflectParallax at the next reflectParallax.
        if (myNearParallaxDistance == value) return
        myNearParallaxDistance = value
    }

    /**
     * The part's own hook always runs, but the value reaches only attached children and their
     * subtrees.
     */
    open fun setPlay(play: Boolean) {
        doPlay(play)
        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            if (part.isAttached) {
                part.setPlay(play)
            }
        }
    }

    /**
     * The value is always stored; when detached, attach converts it later, and when attached,
     * view.pixelsPerMeter must not be NaN.
     */
    fun setPseudoZ(myZ: Float) {
        this.myPseudoZ = myZ
        if (!isAttached) {
            return
        }
        val pixelsPerMeter = view.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=$path")
        }
        distance = this.myPseudoZ / pixelsPerMeter
    }

    /**
     * Returns true if the event was handled by this part or a descendant
     */
    fun specialEvent(name: String?): Boolean {
        // The part is asked first, then the children in list order depth-first; the first handler
        // that returns true ends the search.
        if (doSpecialEvent(name)) {
            return true
        }

        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            if (part.specialEvent(name)) {
                return true
            }
        }
        return false
    }

    /**
     * A detached part skips its whole subtree; every child is called, but detached children return
     * at once.
     */
    fun stageModelChange(delta: YoStageModelDelta) {
        if (!isAttached) {
            return
        }
        doStageModelChange(delta)
        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            part.stageModelChange(delta)
        }
    }

    /**
     * Starts this part and its children, attaching it when the parent is attached.
     */
    fun start() {
        if (isStarted) {
            Log2.warn("LandscapePart.start(), second time call")
            return
        }
        startShallow()

        // start needs a parent; on a part without one this throws.
        val parent = checkNotNull(parent)
        if (parent.isAttached) {
            if (myIsVisible) {
                doContentAttach()
                attachShallow()
            } else {
                hideStageDob()
            }
        }

        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            if (!part.isStarted) {
                part.start()
            }
        }
        if (parent.isAttached) {
            doAfterAttach()
        }
    }

    /**
     * doStart runs before isStarted is set.
     */
    private fun startShallow() {
        if (isStarted) {
            Log2.warn("LandscapePart.startShallow(), second time call")
            return
        }
        doStart()
        isStarted = true
    }

    override fun toString(): String {
        return if (name != null) super.toString() + ", name=" + name
        else super.toString()
    }

    /**
     * Hide sprite attached with path
     */
    private fun hideStageDob() {
        // The full path, including any slash, is looked up in the parent's content, so a stage
        // object that this part did not create stays hidden while the part is invisible.
        val path = this.path
        if (path != null) {
            val contentContainer = checkNotNull(parent).contentContainer
            val dobForHide = DisplayUtil.getChildByPath(contentContainer, path)
            dobForHide?.isVisible = false
        }
    }

    /**
     * The Point2 is reused once it exists.
     */
    private fun setInitialLocation(x: Float, y: Float) {
        var location = myInitialLocation
        if (location == null) {
            location = Point2(x, y)
            myInitialLocation = location
        }
        location.setX(x)
        location.setY(y)
    }

    fun init() {
        // The public entry point allows only one call; add() and the parent's init check
        // myIsInitialized first.
        if (myIsInitialized) {
            throw IllegalStateException("init() called for the second time")
        }
        init(null)
    }

    private fun init(landscape: Landscape?) {
        // The landscape comes from the argument, else one already set, else the parent, so the
        // parent must be initialized first.
        if (landscape != null) {
            myLandscape = landscape
        } else if (!this::myLandscape.isInitialized) {
            myLandscape = checkNotNull(parent).landscape
        }
        myIsInitialized = true
        stageModel = this.landscape.stageModel
        doInit()
        val n = myChildren.size
        for (i in 0 until n) {
            val part = myChildren[i]
            if (!part.myIsInitialized) {
                part.init()
            }
        }

        // Created after the children's init. The finish listener clears the field, so a finished
        // task is no longer part of later composites.
        myPreloadTask = doCreatePreloadTask()
        if (myPreloadTask != null) {
            val task = myPreloadTask
            if (!task!!.hasName()) {
                task.name = "LandscapePart.preloadTask, path=" + this.path
            }
            task.onFinishSignal.add(object : Listener<Event> {
                override fun onEvent(e: Event?) {
                    myPreloadTask = null
                }
            })
        }
    }

    /**
     * Reparents the child and brings it up to this part's state in the order init, start, attach,
     * with each step only when this part has reached it and the child has not.
     */
    fun add(index: Int, child: LandscapePart) {
        val parent = child.parent
        parent?.remove(child)
        if (index != -1) myChildren.add(index, child)
        else myChildren.add(child)
        child.parent = this
        if (myIsInitialized && !child.myIsInitialized) child.init()
        if (isStarted && !child.isStarted) child.start()
        if (isAttached && !child.isAttached) child.attach()
    }

    companion object {

        /**
         * Anchor value that inserts a created dob at index 0.
         */
        const val ANCHOR_FIRST = "#first"
        /**
         * Name given to a found non-container when doAttachDob wraps it in a new container.
         */
        const val WRAPPED_CONTENT_NAME = "content"

        /**
         * Clears the cached dob parallax distance of this part, then recurses only into children
         * with no own parallax distance (NaN). A child with its own value never inherited from
         * here, so its subtree keeps its cache.
         */
        private fun deepResetDobParallaxDistance(part: LandscapePart) {
            part.myDobParallaxDistance = Float.NaN
            part.myIsDobParallaxDistanceValid = false
            val children = part.myChildren
            for (child in children) {
                if (child.myParallaxDistance.isNaN()) {
                    deepResetDobParallaxDistance(child)
                }
            }
        }
    }

}
