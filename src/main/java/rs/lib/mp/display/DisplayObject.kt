/*
 * Implements a node of a 2D display tree that keeps its own position, scale, rotation, pivot,
 * alpha, visibility, clip rectangle and color tint, and derives world values from its parent
 * chain. Setters store the local value, ignore changes smaller than EPS and only mark the matching
 * world value invalid. The worldTransform, worldAlpha, worldClipRect and isWorldVisible getters
 * recompute on first read by pulling the parent's world value, so recomputation walks up the tree
 * lazily. A container drives the lifecycle through afterAdded, afterRemoved and the stageRoot
 * setter, which run the overridable hooks and then the lazily created signals.
 */
package rs.lib.mp.display

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.core.Log2
import rs.lib.mp.color.ColorMath
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.dispatch.ControllerRegistry
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

public open class DisplayObject {
  /**
   * True only while doStageAdded and the onAddedToStage signal run inside the stageRoot setter, so
   * subclasses can tell that case apart.
   */
  protected var addingToStage: Boolean = false
  private var customTransformBacking: FloatArray? = null
  private var onAddedSignal: Signal<Any?>? = null
  private var onAddedToStageSignal: Signal<Event?>? = null
  private var onRemovedSignal: Signal<Any?>? = null
  private var onRemovedFromStageSignal: Signal<Any?>? = null
  private var onWorldTransformChangeSignal: Signal<Any?>? = null
  @JvmField public var distance: Float = Float.NaN
  @JvmField public var pseudoZ: Float = Float.NaN
  @JvmField protected var myRenderable: Boolean = false
  @JvmField protected var myAlpha: Float = 1f
  @JvmField protected var myColor: Int = 0
  @JvmField protected var myColorTransform: FloatArray? = null
  @JvmField protected var myColorTransformInvalid: Boolean = false
  private var myWorldVisible: Boolean = true
  @JvmField protected var myWorldVisibleInvalid: Boolean = true
  /**
   * The worldClipRect getter hands out this same instance, so a caller holding it sees later
   * recomputations.
   */
  private val myWorldClipRect = Rectangle(0f, 0f, 0f, 0f)
  @JvmField protected var myWorldClipRectInvalid: Boolean = true
  var myClipRect: Rectangle? = null
  private var myWorldAlpha: Float = 1f
  @JvmField protected var myWorldAlphaInvalid: Boolean = true
  /**
   * Row-major 3x3 matrix. Entries a..f at indices 0..5 map a local (x, y) to global (a*x + b*y +
   * c, d*x + e*y + f), so indices 2 and 5 hold the translation.
   */
  @JvmField protected val myWorldTransform: FloatArray = MatrixUtils.identityMat3()
  @JvmField protected var myWorldTransformInvalid: Boolean = true
  @JvmField protected var myUpdateIsEnable: Boolean = false

  public open var compositeColorTransform: FloatArray? = null
    protected set
  public open var isDisposed: Boolean = false
    protected set
  @JvmField public var parent: DisplayObjectContainer? = null
  public var stage: Stage? = null
  @JvmField public var buttonMode: Boolean = false
  @JvmField public var data: Any? = null
  @JvmField public var mask: DisplayObject? = null
  @JvmField public var name: String? = null
  /**
   * Combines this object's clip rectangle, taken to global space, with the parent's world clip
   * rectangle. A parent rectangle with zero area counts as no parent clip.
   */
  private fun updateWorldClipRect() {
    if (!myWorldClipRectInvalid) {
      return
    }
    val parent = this.parent
    val myClipRect = this.myClipRect
    // With no parent nothing is written, and the rectangle keeps its previous values while it is
    // marked valid.
    if (parent != null) {
      val parentWorldClipRect = parent.worldClipRect
      if (parentWorldClipRect.area() > 0) {
        if (myClipRect == null) {
          myWorldClipRect.setX(parentWorldClipRect.getX())
          myWorldClipRect.setY(parentWorldClipRect.getY())
          myWorldClipRect.setWidth(parentWorldClipRect.getWidth())
          myWorldClipRect.setHeight(parentWorldClipRect.getHeight())
        } else {
          // Intersects the two global rectangles. A parent clip of (0, 0, 100, 100) and an own
          // clip of (50, 50, 100, 100) give x1 = y1 = 50 and x2 = y2 = 100, so the result is (50,
          // 50, 50, 50).
          rectLocalToGlobal(myClipRect, myWorldClipRect)
          val x2 =
            kotlin.math.min(
              parentWorldClipRect.getX() + parentWorldClipRect.getWidth(),
              myWorldClipRect.getX() + myWorldClipRect.getWidth()
            )
          val y2 =
            kotlin.math.min(
              parentWorldClipRect.getY() + parentWorldClipRect.getHeight(),
              myWorldClipRect.getY() + myWorldClipRect.getHeight()
            )
          val x1 = kotlin.math.max(parentWorldClipRect.getX(), myWorldClipRect.getX())
          val y1 = kotlin.math.max(parentWorldClipRect.getY(), myWorldClipRect.getY())
          myWorldClipRect.setX(x1)
          myWorldClipRect.setY(y1)
          myWorldClipRect.setWidth(x2 - x1)
          myWorldClipRect.setHeight(y2 - y1)
        }
      } else if (myClipRect != null) {
        rectLocalToGlobal(myClipRect, myWorldClipRect)
      } else {
        myWorldClipRect.setX(0f)
        myWorldClipRect.setY(0f)
        myWorldClipRect.setWidth(0f)
        myWorldClipRect.setHeight(0f)
      }
    }
    myWorldClipRectInvalid = false
  }

  /**
   * The hook runs before the signal. The signal only fires if some caller has already read
   * onAdded, because reading it is what creates the signal.
   */
  public fun afterAdded() {
    doAdded()
    onAddedSignal?.dispatch(null)
  }

  public fun afterRemoved() {
    doRemoved()
    onRemovedSignal?.dispatch(null)
  }

  public fun applyColorTransform() {
    updateColorTransform()
  }

  public fun customTransformUpdated() {
    invalidateWorldTransform()
  }

  /**
   * A second call only logs an error. The object is detached from its parent before the doDispose
   * hook runs.
   */
  public open fun dispose() {
    if (this.isDisposed) {
      Log2.error("DisplayObject() Attempt to dispose for the second time, name=" + this.name)
      return
    }
    this.isDisposed = true
    val parent = this.parent
    if (parent != null) {
      parent.removeChild(this)
    }
    doDispose()
  }

  /**
   * Converts a horizontal distance from local to global coordinates, by transforming a segment
   * along the x axis.
   *
   * @param width Distance in local coordinates.
   * @return The same distance in global coordinates.
   */
  public fun distanceLocalToGlobal(width: Float): Float {
    // The two scratch points live in the companion and are shared by every instance, so they are
    // only filled here and read right away.
    val localBegin = ourTempPoint1
    localBegin.setX(0f)
    localBegin.setY(0f)
    val localEnd = ourTempPoint2
    localEnd.setX(width)
    localEnd.setY(0f)
    // Each localToGlobal call here is made without a store and so returns its own new point. The
    // two results cannot overwrite each other before the subtraction.
    return localToGlobal(localEnd).getX() - localToGlobal(localBegin).getX()
  }

  protected open fun doAdded() {}

  protected open fun doDispose() {}

  protected open fun doRemoved() {}

  protected open fun doStageAdded() {}

  protected open fun doStageRemoved() {}

  protected open fun doUpdateTransform() {}

  open fun dragged() {}

  /**
   * Returns global to local point coordinate transformed.
   *
   * @param source Global coordinates.
   * @param store Point to store result.
   * @return Either store argument or result point.
   */
  public fun globalToLocal(source: Point2, store: Point2? = null): Point2 {
    val stored = if (store != null) store else Point2(0.0f, 0.0f)
    val a = worldTransform[0]
    val b = worldTransform[1]
    val c = worldTransform[2]
    val e = worldTransform[4]
    val f = worldTransform[5]
    // Solves the 2x3 affine transform with its full inverse, so it divides by the determinant of
    // the 2x2 part.
    val d = worldTransform[3]
    val rex = source.getX()
    val rey = source.getY()
    // The denominator is the determinant. With no rotation, scale 2 and offset (10,
    // 0), the global point (30, 4) maps to the local point (10, 2).
    val det = a * e - b * d
    val localY = (a * (rey - f) - d * (rex - c)) / det
    val localX = (e * (rex - c) - b * (rey - f)) / det
    stored.setX(localX)
    stored.setY(localY)
    return stored
  }

  /**
   * Tests the given coordinates against hitRect as they are, and returns false when no hitRect is
   * set.
   */
  public open fun hitTest(x: Float, y: Float): Boolean {
    val hitRect = this.hitRect
    return if (hitRect != null) hitRect.contains(x, y) else false
  }

  public var hitRect: Rectangle? = null

  /**
   * When set, its first six entries replace the matrix that updateWorldTransform would otherwise
   * build from x, y, scale, rotation and pivot. They use the same a..f layout as myWorldTransform.
   */
  public var customTransform: FloatArray?
    get() = customTransformBacking
    set(value) {
      customTransformBacking = value
      customTransformUpdated()
    }

  public open var alpha: Float
    get() = myAlpha
    set(alpha) {
      // Changes below EPS are dropped and leave the world alpha valid.
      if (abs(alpha - myAlpha) < EPS) return
      myAlpha = alpha
      invalidateWorldAlpha()
    }

  public open fun invalidateColorTransform() {
    myColorTransformInvalid = true
  }

  public open fun invalidateWorldAlpha() {
    myWorldAlphaInvalid = true
  }

  public open fun invalidateWorldClipRect() {
    myWorldClipRectInvalid = true
  }

  protected fun invalidateWorldTransform() {
    invalidateWorldTransform(false)
  }

  public open fun invalidateWorldVisible() {
    myWorldVisibleInvalid = true
  }

  /**
   * Resets the first four entries to 0, 0, 0, 1 and puts the red, green and blue bytes, scaled to
   * 0..1, in entries 4..6. For example, 0x336699 gives 0.2, 0.4 and 0.6.
   */
  public open var color: Int
    get() = myColor
    set(value) {
      if (myColor == value) return
      myColor = value
      val colorTransform = requestColorTransform()
      colorTransform[0] = 0.0f
      colorTransform[1] = 0.0f
      colorTransform[2] = 0.0f
      colorTransform[3] = 1.0f
      colorTransform[4] = (value shr 16 and 0xff) / 255.0f
      colorTransform[5] = (value shr 8 and 0xff) / 255.0f
      colorTransform[6] = (value and 0xff) / 255.0f
      colorTransform[7] = 0.0f
      updateColorTransform()
    }

  public var colorTransform: FloatArray?
    get() = myColorTransform
    set(value) {
      // Null drops the transform. Otherwise the values go through ColorMath.copy into the array
      // this object already owns, which is created once as an identity.
      if (value == null) {
        myColorTransform = null
      } else {
        if (myColorTransform == null) myColorTransform = ColorMath.createIdentity()
        ColorMath.copy(value, myColorTransform!!)
      }
      updateColorTransform()
    }

  /**
   * Each signal is created on first read. Code that dispatches uses the backing field and skips
   * the dispatch while that field is still null.
   */
  public val onAdded: Signal<*>
    get() {
      if (onAddedSignal == null) {
        onAddedSignal = Signal<Any?>()
      }
      return checkNotNull(onAddedSignal)
    }

  public val onAddedToStage: Signal<Event?>
    get() {
      if (onAddedToStageSignal == null) {
        onAddedToStageSignal = Signal<Event?>()
      }
      return onAddedToStageSignal!!
    }

  public val onRemoved: Signal<*>
    get() {
      if (onRemovedSignal == null) {
        onRemovedSignal = Signal<Any?>()
      }
      return checkNotNull(onRemovedSignal)
    }

  public val onRemovedFromStage: Signal<*>
    get() {
      if (onRemovedFromStageSignal == null) {
        onRemovedFromStageSignal = Signal<Any?>()
      }
      return checkNotNull(onRemovedFromStageSignal)
    }

  public val onWorldTransformChange: Signal<*>
    get() {
      if (onWorldTransformChangeSignal == null) {
        onWorldTransformChangeSignal = Signal<Any?>()
      }
      return checkNotNull(onWorldTransformChangeSignal)
    }

  /**
   * Captured when the object is constructed. Construction throws IllegalStateException on a thread
   * with no current controller in ControllerRegistry.
   */
  public val threadController: Controller =
    ControllerRegistry.getCurrentController() ?: throw IllegalStateException("Required value was null.")

  /**
   * Multiplies alpha down the parent chain on the first read after an invalidation.
   */
  public val worldAlpha: Float
    get() {
      if (myWorldAlphaInvalid) updateWorldAlpha()
      return myWorldAlpha
    }
  public val worldClipRect: Rectangle
    get() {
      if (myWorldClipRectInvalid) updateWorldClipRect()
      return myWorldClipRect
    }

  public val worldTransform: FloatArray
    get() {
      if (myWorldTransformInvalid) updateWorldTransform()
      return myWorldTransform
    }

  /**
   * The clip rectangle is also marked invalid, because its global form is computed through the
   * world transform.
   */
  public open fun invalidateWorldTransform(parentIsEnabled: Boolean) {
    myWorldTransformInvalid = true
    myWorldClipRectInvalid = true
  }

  public val isWorldVisible: Boolean
    get() {
      if (myWorldVisibleInvalid) updateWorldVisible()
      return myWorldVisible
    }
  public open fun wantHitTest(): Boolean {
    return hitRect != null
  }

  /**
   * With no rotation, scale 2 and offset (10, 0), the local point (10, 2) maps to (30, 4).
   */
  public fun localToGlobal(source: Point2, store: Point2? = null): Point2 {
    val stored = store ?: Point2(0.0f, 0.0f)
    val a = worldTransform[0]
    val b = worldTransform[1]
    val c = worldTransform[2]
    val d = worldTransform[3]
    val e = worldTransform[4]
    val f = worldTransform[5]
    val rex = source.getX()
    val rey = source.getY()
    stored.setX(a * rex + b * rey + c)
    stored.setY(d * rex + e * rey + f)
    return stored
  }

  /**
   * Returns given rectangle converted to local coordinates system.
   *
   * @param src Global coordinates rectangle.
   * @param store Rectangle to store the result in; a new one is created when null.
   */
  public fun rectGlobalToLocal(src: Rectangle, store: Rectangle? = null): Rectangle {
    // Maps only the top-left and bottom-right corners. Width and height are the differences
    // between the two mapped corners.
    val lt = Point2(src.getX(), src.getY())
    val rb = Point2(src.getX() + src.getWidth(), src.getY() + src.getHeight())
    val retLt = globalToLocal(lt, lt)
    val retRb = globalToLocal(rb, rb)
    if (store == null) {
      return Rectangle(
        retLt.getX(),
        retLt.getY(),
        retRb.getX() - retLt.getX(),
        retRb.getY() - retLt.getY()
      )
    } else {
      store.setX(retLt.getX())
      store.setY(retLt.getY())
      store.setWidth(retRb.getX() - retLt.getX())
      store.setHeight(retRb.getY() - retLt.getY())
      return store
    }
  }

  /**
   * Returns given rectangle converted to global coordinates system.
   *
   * @param src Local coordinates rectangle.
   * @param store Rectangle to store the result in; a new one is created when null.
   */
  public fun rectLocalToGlobal(src: Rectangle, store: Rectangle? = null): Rectangle {
    // Fills the shared companion scratch points, so a later call from any instance overwrites
    // them. updateWorldClipRect also reaches this method.
    ourTempPoint1.setX(src.getX())
    ourTempPoint1.setY(src.getY())
    ourTempPoint2.setX(src.getX() + src.getWidth())
    ourTempPoint2.setY(src.getY() + src.getHeight())
    val retLt = localToGlobal(ourTempPoint1, ourTempPoint1)
    val retRb = localToGlobal(ourTempPoint2, ourTempPoint2)
    if (store == null) {
      return Rectangle(
        retLt.getX(),
        retLt.getY(),
        retRb.getX() - retLt.getX(),
        retRb.getY() - retLt.getY()
      )
    } else {
      store.setX(retLt.getX())
      store.setY(retLt.getY())
      store.setWidth(retRb.getX() - retLt.getX())
      store.setHeight(retRb.getY() - retLt.getY())
      return store
    }
  }

  /**
   * Creates an identity transform on first use, so the color setter and setColorLight can write
   * into it in place.
   */
  public fun requestColorTransform(): FloatArray {
    if (myColorTransform == null) myColorTransform = ColorMath.createIdentity()
    return checkNotNull(myColorTransform)
  }

  /**
   * ColorMath.setTint writes into this object's own transform, and the change is then pushed
   * through the updateColorTransform hook.
   */
  public fun setColorLight(light: Int) {
    ColorMath.setTint(requestColorTransform(), light)
    updateColorTransform()
  }

  /**
   * Only marks the world clip invalid. The combined rectangle is rebuilt on the next worldClipRect
   * read.
   */
  public fun setClipRect(clipRect: Rectangle?) {
    myClipRect = clipRect
    invalidateWorldClipRect()
  }

  public open var isVisible: Boolean = true
    set(visible) {
      if (this.isVisible != visible) {
        field = visible
        invalidateWorldVisible()
      }
    }

  public var pivotX: Float = 0f
    set(value) {
      if (abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  public var pivotY: Float = 0f
    set(value) {
      if (abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  public var rotation: Float = 0f
    set(value) {
      if (abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  public open var scaleX: Float = 1.0f
    set(value) {
      if (abs(value - scaleX) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  public open var scaleY: Float = 1.0f
    set(value) {
      if (abs(value - scaleY) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  /**
   * Scheduled work on the controller is cancelled first, even when the stage is unchanged. On add,
   * the stage fields are set before the hook and signal run. On removal, the signal and hook run
   * before the fields are cleared, so handlers still see the stage.
   */
  public open var stageRoot: Stage? = null
    set(stage) {
      threadController.cancelScheduled()
      if (stageRoot === stage) return
      if (stage != null) {
        field = stage
        this.stage = stage
        this.addingToStage = true
        doStageAdded()
        if (onAddedToStageSignal != null) onAddedToStageSignal!!.dispatch(null)
        this.addingToStage = false
      } else {
        if (onRemovedFromStageSignal != null) onRemovedFromStageSignal!!.dispatch(null)
        doStageRemoved()
        field = null
        this.stage = null
      }
    }

  public open fun updateColorTransform() {}

  /**
   * doUpdateTransform only runs while myUpdateIsEnable is set, but scheduled work is cancelled
   * either way.
   */
  public open fun updateTransform() {
    threadController.cancelScheduled()
    if (myUpdateIsEnable) doUpdateTransform()
  }

  /**
   * A local alpha of 0.5 under a parent world alpha of 0.8 gives 0.4. Reading the parent's
   * worldAlpha may in turn recompute the parent's own value.
   */
  protected fun updateWorldAlpha() {
    if (!myWorldAlphaInvalid) return
    val parent = this.parent
    if (parent != null) myWorldAlpha = myAlpha * parent.worldAlpha
    else myWorldAlpha = myAlpha
    myWorldAlphaInvalid = false
  }

  /**
   * Builds the local matrix and pre-multiplies it by the parent's world matrix, so that parent *
   * local maps local points straight to global ones.
   */
  protected open fun updateWorldTransform() {
    val sinValue: Float
    val cosValue: Float
    val parent = this.parent
    // A root object gets the identity and returns before the flag is cleared or the signal is
    // dispatched.
    if (parent == null) {
      val resultMat = myWorldTransform
      resultMat[0] = 1.0f
      resultMat[1] = 0.0f
      resultMat[2] = 0.0f
      resultMat[3] = 0.0f
      resultMat[4] = 1.0f
      resultMat[5] = 0.0f
      resultMat[6] = 0.0f
      resultMat[7] = 0.0f
      resultMat[8] = 1.0f
      return
    }
    if (parent == null) {
      throw IllegalStateException("Required value was null.")
    }
    val parentTransform = parent.worldTransform
    val a1 = parentTransform[0]
    val b1 = parentTransform[1]
    val c1 = parentTransform[2]
    val d1 = parentTransform[3]
    val e1 = parentTransform[4]
    val f1 = parentTransform[5]
    val customTransform = this.customTransform
    val aN: Float
    val bN: Float
    val cN: Float
    val dN: Float
    val eN: Float
    val fN: Float
    if (customTransform != null) {
      aN = customTransform[0]
      bN = customTransform[1]
      cN = customTransform[2]
      dN = customTransform[3]
      eN = customTransform[4]
      fN = customTransform[5]
    } else {
      // Rotation is in radians, as kotlin.math.cos and sin expect. Zero skips the trigonometry.
      cosValue = if (rotation != 0f) cos(rotation) else 1f
      sinValue = if (rotation != 0f) sin(rotation) else 0f
      aN = cosValue * scaleX
      bN = -sinValue * scaleY
      // The pivot maps onto (x, y). For example, x = 100, pivotX = 10 and scale 2 with no rotation
      // give aN = 2 and cN = 80, so local 10 lands on 100.
      cN = x - pivotX * aN - pivotY * bN
      dN = sinValue * scaleX
      eN = cosValue * scaleY
      fN = y - pivotY * eN - pivotX * dN
    }
    val resultMat = myWorldTransform
    // Only the first six entries are written. Entries 6..8 keep their earlier values.
    resultMat[0] = a1 * aN + b1 * dN
    resultMat[1] = a1 * bN + b1 * eN
    resultMat[2] = a1 * cN + b1 * fN + c1
    resultMat[3] = d1 * aN + e1 * dN
    resultMat[4] = d1 * bN + e1 * eN
    resultMat[5] = d1 * cN + e1 * fN + f1
    myWorldTransformInvalid = false
    // Fires only after the matrix and its flag are updated, so listeners read the new
    // worldTransform.
    onWorldTransformChangeSignal?.dispatch(null)
  }

  /**
   * Visible in the world only if this object and every ancestor are visible, computed by AND-ing
   * down the parent chain.
   */
  protected fun updateWorldVisible() {
    if (!myWorldVisibleInvalid) return
    val parent = this.parent
    if (parent != null) myWorldVisible = this.isVisible && parent.isWorldVisible
    else myWorldVisible = this.isVisible
    myWorldVisibleInvalid = false
  }

  public open var x: Float = 0f
    set(xval) {
      if (abs(xval - this.x) < EPS) return
      field = xval
      invalidateWorldTransform()
    }

  public open var y: Float = 0f
    set(yval) {
      if (abs(yval - this.y) < EPS) return
      field = yval
      invalidateWorldTransform()
    }

  public fun localToGlobal(source: Point2): Point2 {
    return localToGlobal(source, null)
  }

  public fun globalToLocal(source: Point2): Point2 {
    return globalToLocal(source, null)
  }

  public companion object {
    /**
     * Threshold below which setters treat a float change as no change.
     */
    public const val EPS: Float = 1.0e-8f
    private val ourTempPoint1 = Point2()
    private val ourTempPoint2 = Point2()
  }
}
