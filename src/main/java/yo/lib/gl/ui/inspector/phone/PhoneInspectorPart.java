/*
 * Base for one inspector cell: attach binds it to a PhoneInspector, lets the subclass build its
 * view in doAttach, fills it with update and adds the view to the given container, and detach
 * reverses this. A non-null host marks the part as attached, which is how PhoneInspector picks the
 * parts to update, restyle or detach.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public abstract class PhoneInspectorPart {
    protected PhoneInspector myHost;
    
    
    public void attach(PhoneInspector host, DisplayObjectContainer parent) {
        myHost = host;
        doAttach();
        update();
        parent.addChild(getView());
    }
    
    public void detach() {
        doDetach();
        // doDetach runs even when the part is not attached; only the view removal and host reset
        // depend on being attached.
        if (myHost != null) {
            DisplayObject view = getView();
            DisplayObjectContainer parent = view.parent;
            if (parent != null) {
                parent.removeChild(view);
            }
            else {
                // A view with no parent is recorded as an error instead of thrown, so detaching
                // finishes and the host is still cleared.
                ErrorLogger.setStringKey("this", "" + this);
                ErrorLogger.recordException(new NullPointerException("parent is null"));
            }
            
            myHost = null;
        }
    }
    
    public boolean isAttached() {
        return myHost != null;
    }
    
    public abstract void doAttach();
    public abstract void doDetach();
    public abstract DisplayObject getView();
    public abstract void update();
    public void onSchemeChange() {}

}
