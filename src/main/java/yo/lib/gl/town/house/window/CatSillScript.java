/*
 * Shows an object on a window sill and later removes it. On start it places the object at a random
 * x between left and right at y1 and adds it to the parent. doTick then slides it from y1 to y2
 * over inTime, holds it for a random delay and slides it back over outTime. After that it calls
 * finish(), which removes the object. All times are accumulated tick deltas.
 */
package yo.lib.gl.town.house.window;

import app.core.Range;
import app.core.script.Script;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;

public class CatSillScript extends Script
{
    private static String[] tapSoundNames = {
            "cat-01",
        };
    
    /**
     * The hold time is drawn from this range on every start, in the same units as timeDelta.
     */
    public Range DELAY_RANGE = new Range(2000, 60000);
    public float left = 0;
    public float right = 100;
    public float inTime = 100;
    public float outTime = 100;
    private float delayTime = 0;
    public float y1 = 0;
    public float y2 = 0;

    private DisplayObject myMc;

    private float myTime = 0;

    public String tapSoundName = null;
    private DisplayObjectContainer myParent;
    
    public CatSillScript(DisplayObjectContainer parent)
    {
        this.myParent = parent;
    }
    
    @Override
    protected void doFinish()
    {
        // The parent may already be disposed when the script finishes, in which case nothing is
        // removed.
        if (!(myParent.isDisposed())) {
            myParent.removeChild(myMc);
        }
    
    }
    
    @Override
    protected void doPlay(boolean value)
    {
        super.doPlay(value);
    }
    
    @Override
    protected void doStart()
    {
        this.myTime = 0;
        this.tapSoundName = RandomUtils.pickFromArray(tapSoundNames);
        this.delayTime = RandomUtils.randomFloat(this.DELAY_RANGE);
        // A quarter of the object's width is kept clear of each bound; for example, width 40 with
        // left 0 and right 100 gives x between 10 and 90.
        float x1 = this.left + (float)(DisplayUtil.instance.getObjectWidth(this.myMc) / 4.0f);
        float x2 = this.right - DisplayUtil.instance.getObjectWidth(this.myMc) / 4.0f;
        this.myMc.setX( RandomUtils.randomLerp(x1, x2) );
        this.myMc.setY( this.y1 );
        this.myParent.addChild(this.myMc);
    }
    
    @Override
    protected void doTick(long timeDelta)
    {
        this.myTime += timeDelta;
        float inDelta = this.myTime - this.inTime;
    
        if (inDelta < 0)
        {
            // inDelta runs from -inTime up to 0, so the factor 1 + inDelta / inTime rises from 0
            // to 1; halfway through inTime, y is midway between y1 and y2.
            this.myMc.setY((float)(this.y1 + (this.y2 - this.y1) * (1 + inDelta / this.inTime)));
            return;
        }
    
        float stayDelta = inDelta - this.delayTime;
        if (stayDelta < 0)
        {
            this.myMc.setY(this.y2);
            return;
        }
    
        float outDelta = stayDelta - this.outTime;
        if (outDelta < 0)
        {
            // This mirrors the entry: the factor rises from 0 to 1 as outDelta climbs to 0,
            // carrying y from y2 back to y1.
            this.myMc.setY((float)(this.y2 + (this.y1 - this.y2) * (1 + outDelta / this.outTime)));
            return;
        }
    
        this.finish();
    }

    public DisplayObject getMc() {
        return myMc;
    }

    public void setMc(DisplayObject myMc) {
        this.myMc = myMc;
    }
}
