/*
 * Builds display objects from a tree of FbDisplayObject nodes whose rectangles point into a single
 * BaseTexture. The constructor walks everything below the root and indexes nodes flagged "true" by
 * name. The create and build methods look keys up in that index and turn a node into a
 * TextureSprite for "image", a TextureMovieClip for "movieClip", or a DisplayObjectContainer
 * otherwise. buildDisplayObjectTree recurses into children but stops at flagged ones, so each
 * symbol is built only on its own request. Objects whose data holds a FbDisplayObjectHolder can
 * gain named children later, placed at their node's position in the tree.
 */
package rs.lib.gl.sprite

import app.core.DebugLog
import rs.lib.gl.atlas.fb.FbDob as FbDisplayObject
import rs.lib.gl.atlas.fb.FbDobWrapper as FbDisplayObjectHolder
import rs.lib.gl.atlas.fb.FbRect
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle
import app.render.BaseTexture
import app.render.AnimatedTexture as TextureMovieClip
import app.render.TextureRegion
import app.render.TextureSprite
import rs.lib.util.CoreUtils
import java.util.ArrayList
import java.util.HashMap

class SpriteTree {
    var baseTexture: BaseTexture
        private set
    /**
     * Filled once by the constructor; children are indexed before their parent, so for a repeated
     * name the node visited last wins.
     */
    private var symbolNameToFbObject = HashMap<String, FbDisplayObject>()
    private val dobTree: FbDisplayObject
    /**
     * Built lazily by getRootDob and dropped again by dispose.
     */
    private var rootDob: DisplayObjectContainer? = null

    companion object {
        @JvmStatic
        fun attachChild(parent: DisplayObjectContainer, newChild: DisplayObject) {
            // The parent must carry a FbDisplayObjectHolder in data, because the child order is
            // taken from its node.
            val parentFbDobWrapper = parent.data as? FbDisplayObjectHolder
                ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertChildByOrder(parent, parentFbDobWrapper.getDob(), newChild)
        }

        private fun insertChildByOrder(
            parent: DisplayObjectContainer,
            fbParent: FbDisplayObject,
            newChild: DisplayObject
        ) {
            // Walks the existing children and the node's children in step. With node children [A,
            // B, C] and parent children [A, C], inserting B: A matches A, then C is compared with
            // A and B, B equals the new child, so B goes to index 1, giving [A, B, C].
            val fbParentChildCount = fbParent.getChildCount()
            val parentChildCount = parent.children.size
            var insertIndex = -1
            var fbChildIndex = 0
            for (parentChildIndex in 0 until parentChildCount) {
                // Only the name of each existing child is read, so any display object type is accepted.
                val child = parent.getChildAt(parentChildIndex)
                while (fbChildIndex < fbParentChildCount) {
                    val fbChild = fbParent.getChild(fbChildIndex)
                    if (CoreUtils.areEqual(fbChild.name(), child.name)) break
                    if (CoreUtils.areEqual(fbChild.name(), newChild.name)) {
                        insertIndex = parentChildIndex
                        break
                    }
                    fbChildIndex++
                }
                if (insertIndex != -1) {
                    break
                }
            }
            // When the new child's name is met before no existing child, insertIndex stays -1 and
            // is passed on as is.
            parent.addChildAt(newChild, insertIndex)
        }
    }

    constructor(baseTexture: BaseTexture, dobTree: FbDisplayObject) {
        this.dobTree = dobTree
        this.baseTexture = baseTexture

        // Only the root's descendants are indexed, never the root node itself.
        val dobTreeChildCount = dobTree.getChildCount()
        for (i in 0 until dobTreeChildCount) {
            val child = dobTree.getChild(i)
            indexNamedNodes(child)
        }
    }

    private fun indexNamedNodes(dobTree: FbDisplayObject) {
        val childCount = dobTree.getChildCount()
        for (i in 0 until childCount) {
            val child = dobTree.getChild(i)
            indexNamedNodes(child)
        }
        // only nodes flagged with "true" are indexed by name
        val haveChildren = dobTree.getParent()?.toBoolean() ?: false
        if (haveChildren) {
            symbolNameToFbObject[dobTree.name()] = dobTree
        }
    }

    /**
     * Key lookups return null afterwards, and the texture every built region refers to is
     * disposed.
     */
    fun dispose() {
        symbolNameToFbObject.clear()
        rootDob = null
        baseTexture.dispose()
    }

    /**
     * Builds the node alone without its children and returns null silently for an unknown key,
     * unlike buildDobForKey.
     */
    fun createDisplayObject(key: String): DisplayObject? {
        val tree = symbolNameToFbObject[key] ?: return null
        return buildDisplayObject(tree)
    }

    fun buildTexturesForKey(key: String): Array<TextureRegion>? {
        val node = symbolNameToFbObject[key]
        if (node == null) {
            DebugLog.logSevere("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        return buildTexturesForNode(node)?.toTypedArray()
    }

    fun findNode(key: String): FbDisplayObject? {
        return symbolNameToFbObject[key]
    }

    /**
     * A node with no rects yields one texture from getRect; a node with three rects yields three
     * textures, and getRect is not used.
     */
    private fun buildTexturesForNode(spriteTreeNode: FbDisplayObject?): ArrayList<TextureRegion>? {
        if (spriteTreeNode == null) {
            DebugLog.logSevere("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val textures = ArrayList<TextureRegion>()
        val rectsCount: Int = spriteTreeNode.getRectCount()
        if (rectsCount == 0) {
            textures.add(buildTexture(spriteTreeNode.getRect()))
        } else {
            for (i in 0 until rectsCount) {
                textures.add(buildTexture(spriteTreeNode.getRectAt(i)))
            }
        }
        return textures
    }

    /**
     * Builds the node alone and tags it with its node, so addChildForKey and attachChild can later
     * add its children.
     */
    fun createTaggedDisplayObject(key: String): DisplayObject? {
        val tree = findNode(key) ?: return null
        val dob = buildDisplayObject(tree)
        dob.data = FbDisplayObjectHolder(tree)
        return dob
    }

    /**
     * The display object tree of the key, like buildDobForKey.
     */
    fun createDobForKey(key: String): DisplayObject? {
        return buildDobForKey(key)
    }

    fun buildDobForKey(key: String): DisplayObject? {
        val node = symbolNameToFbObject[key]
        if (node == null) {
            DebugLog.logSevere("SpriteTree.buildDobForKey(), node not found, key=$key")
            return null
        }
        return buildDisplayObjectTree(node)
    }

    /**
     * Any type other than "image" or "movieClip" becomes a plain container carrying only the
     * attributes from applyAttrs.
     */
    fun buildDisplayObject(fbDob: FbDisplayObject): DisplayObject {
        when (fbDob.type()) {
            "image" -> return buildImage(fbDob)
            "movieClip" -> return buildMovieClip(fbDob)
        }
        val dob = DisplayObjectContainer()
        applyAttrs(dob, fbDob)
        return dob
    }

    /**
     * Builds only the child node, tags it so it can take children of its own, and inserts it in
     * tree order; returns null when the holder has no child for the key.
     */
    fun addChildForKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val parentDobData = parent.data as? FbDisplayObjectHolder
        if (parentDobData == null) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        val fbChildNode = parentDobData.getChild(key)
        val childDob = if (fbChildNode != null) {
            val dob = buildDisplayObject(fbChildNode)
            dob.data = FbDisplayObjectHolder(fbChildNode)
            attachChild(parent, dob)
            dob
        } else {
            null
        }
        return childDob
    }

    /**
     * Builds the child's whole subtree, excluding flagged nodes, but leaves it untagged, so it
     * cannot serve as a parent for addChildForKey.
     */
    fun attachChildForKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val parentDobData = parent.data as? FbDisplayObjectHolder
        if (parentDobData == null) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        val fbChildNode = parentDobData.getChild(key)
        val childDob = if (fbChildNode != null) {
            val dob = buildDisplayObjectTree(fbChildNode)
            attachChild(parent, dob)
            dob
        } else {
            null
        }
        return childDob
    }

    /**
     * Position is always set; pivot and alpha are set only when their raw value is present and
     * does not parse to NaN.
     */
    private fun buildImage(tree: FbDisplayObject): TextureSprite {
        val region = tree.getRect()
            ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val sprite = TextureSprite(buildTexture(region))
        sprite.name = tree.name()
        sprite.x = CoreUtils.parseFloatSafe(tree.x())
        sprite.y = CoreUtils.parseFloatSafe(tree.y())
        val pivotXRawValue = tree.getPivotXRaw()
        if (pivotXRawValue !== null) {
            val pivotX = CoreUtils.parseFloatSafe(pivotXRawValue)
            if (!pivotX.isNaN()) {
                sprite.pivotX = pivotX
            }
        }
        val pivotYRaw = tree.getPivotYRaw()
        if (pivotYRaw !== null) {
            val pivotY = CoreUtils.parseFloatSafe(pivotYRaw)
            if (!pivotY.isNaN()) {
                sprite.pivotY = pivotY
            }
        }
        val key = tree.getKey()
        if (key !== null) {
            val alpha = CoreUtils.parseFloatSafe(key)
            if (!alpha.isNaN()) {
                sprite.alpha = alpha
            }
        }
        return sprite
    }

    /**
     * All four rectangle values are parsed from strings and taken as a region of baseTexture.
     */
    private fun buildTexture(region: FbRect): TextureRegion {
        return TextureRegion(
            baseTexture,
            Rectangle(
                CoreUtils.parseFloatSafe(region.x()),
                CoreUtils.parseFloatSafe(region.y()),
                CoreUtils.parseFloatSafe(region.width()),
                CoreUtils.parseFloatSafe(region.getHeight())
            )
        )
    }

    private fun buildMovieClip(tree: FbDisplayObject): TextureMovieClip {
        // tree is never null here, so buildTexturesForNode returns a list with one frame per rect,
        // or a single frame from getRect.
        val sprite = TextureMovieClip(requireNotNull(buildTexturesForNode(tree)).toTypedArray())
        sprite.name = tree.name()
        sprite.x = CoreUtils.parseFloatSafe(tree.x())
        sprite.y = CoreUtils.parseFloatSafe(tree.y())
        val pivotXRawValue = tree.getPivotXRaw()
        if (pivotXRawValue !== null) {
            val pivotX = CoreUtils.parseFloatSafe(pivotXRawValue)
            if (!pivotX.isNaN()) {
                sprite.pivotX = pivotX
            }
        }
        val pivotYRaw = tree.getPivotYRaw()
        if (pivotYRaw !== null) {
            val pivotY = CoreUtils.parseFloatSafe(pivotYRaw)
            if (!pivotY.isNaN()) {
                sprite.pivotY = pivotY
            }
        }
        val key = tree.getKey()
        if (key !== null) {
            val alpha = CoreUtils.parseFloatSafe(key)
            if (!alpha.isNaN()) {
                sprite.alpha = alpha
            }
        }
        return sprite
    }

    /**
     * Images and movie clips come back without children, because only containers are filled.
     */
    fun buildDisplayObjectTree(fbDob: FbDisplayObject): DisplayObject {
        val dob = buildDisplayObject(fbDob)
        if (dob !is DisplayObjectContainer) return dob
        val childCount = fbDob.getChildCount()
        for (i in 0 until childCount) {
            val childFbTree = fbDob.getChild(i)
            // Children flagged "true" are separate symbols and are skipped; all others are built
            // recursively.
            val haveParent = childFbTree.getParent()?.toBoolean() ?: false
            if (!haveParent) {
                val childDob = buildDisplayObjectTree(childFbTree)
                dob.addChild(childDob)
            }
        }
        return dob
    }

    private fun applyAttrs(dob: DisplayObject, tree: FbDisplayObject) {
        dob.name = tree.name()

        // x and y are set together and only when x is present, so a node without x keeps the
        // object's default position.
        val xRaw = tree.x()
        if (xRaw !== null) {
            val x = CoreUtils.parseFloatSafe(xRaw)
            val y = CoreUtils.parseFloatSafe(tree.y())
            dob.x = x
            dob.y = y
        }
        val pivotXRawValue = tree.getPivotXRaw()
        if (pivotXRawValue !== null) {
            val pivotX = CoreUtils.parseFloatSafe(pivotXRawValue)
            if (!pivotX.isNaN()) {
                dob.pivotX = pivotX
            }
        }
        val pivotYRaw = tree.getPivotYRaw()
        if (pivotYRaw !== null) {
            val pivotY = CoreUtils.parseFloatSafe(pivotYRaw)
            if (!pivotY.isNaN()) {
                dob.pivotY = pivotY
            }
        }
        // The category value is parsed as the rotation, and the key below is parsed as the alpha.
        val spriteCategory = tree.getCategory()
        if (spriteCategory !== null) {
            val rotation = CoreUtils.parseFloatSafe(spriteCategory)
            if (!rotation.isNaN()) {
                dob.rotation = rotation
            }
        }
        val key = tree.getKey()
        if (key !== null) {
            val alpha = CoreUtils.parseFloatSafe(key)
            if (!alpha.isNaN()) {
                dob.alpha = alpha
            }
        }
    }

    fun getRootDob(): DisplayObjectContainer? {
        if (rootDob == null) {
            // Built once and then cached; the cast throws ClassCastException if the root node's
            // type is "image" or "movieClip".
            rootDob = buildDisplayObjectTree(dobTree) as DisplayObjectContainer
        }
        return rootDob
    }

    fun createSymbol(key: String): DisplayObject? = createDobForKey(key)

    fun createDob(key: String): DisplayObject? = createDobForKey(key)

    operator fun get(key: String): DisplayObject? = createDobForKey(key)

    /**
     * Maps to addChildForKey, which builds only the tagged node, not to attachChildForKey, which
     * builds the whole subtree.
     */
    fun attachTaggedChildForKey(parent: DisplayObjectContainer, key: String): DisplayObject? = addChildForKey(parent, key)
}
