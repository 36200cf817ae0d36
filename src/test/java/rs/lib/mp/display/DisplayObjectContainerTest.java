/*
 * Checks DisplayObject transforms, hit testing, child ordering and thread checks on a fixed tree.
 * root holds layer, which sits at x 10 with a scale of 2. layer holds leaf at (5, 3) with a 4 by 4
 * hit rectangle. Parent and child transforms compose, so leaf's origin lands at 10 + 2*5 = 20
 * across and 2*3 = 6 down.
 */
package rs.lib.mp.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.TimerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayObjectContainerTest {
    private DisplayObjectContainer root;
    private DisplayObjectContainer layer;
    private DisplayObject leaf;

    @Before
    public void setUp() {
        TimerTest.initSystem();
        root = new DisplayObjectContainer();
        layer = new DisplayObjectContainer();
        layer.setX(10f);
        layer.setScaleX(2f);
        layer.setScaleY(2f);
        leaf = new DisplayObject();
        leaf.setX(5f);
        leaf.setY(3f);
        leaf.setHitRect(new Rectangle(0f, 0f, 4f, 4f));
        root.addChild(layer);
        layer.addChild(leaf);
    }

    @Test
    public void worldTransformComposesParentAndChild() {
        // Read as a row-major affine matrix: index 0 is x scale, index 2 is x translation and
        // index 5 is y translation.
        float[] m = leaf.getWorldTransform();
        assertEquals(2f, m[0], 1e-6);
        assertEquals(20f, m[2], 1e-6);
        assertEquals(6f, m[5], 1e-6);
        Point2 global = leaf.localToGlobal(new Point2(1f, 1f));
        // Local (1, 1) becomes 20 + 2*1 = 22 across and 6 + 2*1 = 8 down.
        assertEquals(22f, global.getX(), 1e-5);
        assertEquals(8f, global.getY(), 1e-5);
        Point2 local = leaf.globalToLocal(global);
        assertEquals(1f, local.getX(), 1e-5);
        assertEquals(1f, local.getY(), 1e-5);
    }

    @Test
    public void movingTheParentInvalidatesTheChild() {
        // Reading the transform once first shows that a later read still follows the parent's
        // move: 30 + 2*5 = 40.
        leaf.getWorldTransform();
        layer.setX(30f);
        assertEquals(40f, leaf.getWorldTransform()[2], 1e-6);
    }

    @Test
    public void hitTestUsesLocalCoordinates() {
        // Global (27, 13) maps to local ((27-20)/2, (13-6)/2) = (3.5, 3.5), inside the 0..4
        // rectangle. Global x 30 maps to local 5, which is outside.
        Point2 inside = leaf.globalToLocal(new Point2(27f, 13f));
        assertTrue(leaf.hitTest(inside.getX(), inside.getY()));
        Point2 outside = leaf.globalToLocal(new Point2(30f, 13f));
        assertFalse(leaf.hitTest(outside.getX(), outside.getY()));
    }

    @Test
    public void globalToLocalUndoesARightAngleRotation() {
        // A quarter turn in radians on the parent. The round trip must come back within 1e-3
        // despite float error.
        layer.setRotation((float) (Math.PI / 2));
        Point2 local = leaf.globalToLocal(leaf.localToGlobal(new Point2(1f, 2f)));
        assertEquals(1f, local.getX(), 1e-3);
        assertEquals(2f, local.getY(), 1e-3);
    }

    @Test
    public void movingAChildToTheOldChildCountPutsItLast() {
        DisplayObject other = new DisplayObject();
        layer.addChild(other);
        // With two children, index 2 equals the child count. Afterwards there are still two
        // children with leaf last, so the existing entry was taken out before inserting.
        layer.addChildAt(leaf, 2);
        assertEquals(2, layer.getChildren().size());
        assertSame(leaf, layer.getChildren().get(1));
    }

    @Test
    public void removeChildDetachesAndSecondRemoveThrows() {
        layer.removeChild(leaf);
        assertNull(leaf.parent);
        assertEquals(0, layer.getChildren().size());
        // Removing a child that is no longer attached throws.
        assertThrows(RuntimeException.class, () -> layer.removeChild(leaf));
    }

    @Test(expected = IllegalThreadStateException.class)
    public void changesOffTheCreatingThreadAreRefused() throws Throwable {
        // The throwable is caught on the other thread and rethrown here, because JUnit only sees
        // what the test thread throws.
        Throwable[] error = new Throwable[1];
        DisplayObjectContainer child = new DisplayObjectContainer();
        Thread other = new Thread(() -> {
            try {
                // layer was created on the test thread, so a change from another thread is
                // refused.
                layer.addChildAt(child, 0);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        other.start();
        other.join();
        throw error[0];
    }
}
