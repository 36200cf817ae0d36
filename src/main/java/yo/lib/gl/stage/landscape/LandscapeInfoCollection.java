/*
 * Process-wide registry of landscape infos keyed by id, which batches changes into one delta per
 * dispatch. put calls and info change events record entries in a shared delta. The first entry
 * invalidates a notifier, whose validate callback later applies every info on the main thread,
 * passes the delta to onChange listeners and clears it. Deltas built before initComplete are
 * discarded, and only after it must put calls run on the main thread.
 */
package yo.lib.gl.stage.landscape;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.events.ValueEvent;
import app.eventloop.Notifier;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class LandscapeInfoCollection {
    private HashMap<String, LandscapeInfo> myInfoMap;
    private LandscapeInfoCollectionDelta myDelta;
    public Signal onChange = new Signal();
    /**
     * Created lazily by geti; the constructor logs a severe message if a second instance is ever
     * made.
     */
    private static LandscapeInfoCollection ourInstance = null;
    private boolean myInitialized;
    private Notifier myValidateAction;
    private boolean myDebugInfoMapIterating;

    private LandscapeInfoCollection () {
        myInfoMap = new HashMap<String, LandscapeInfo>();
        if(LandscapeInfoCollection.ourInstance != null){
            DebugLog.logSevere("LandscapeInfoCollection() called for the second time");
        }
    }

    /**
     * Info changes may arrive off the main thread, so recording the delta entry is posted to the
     * main thread dispatcher.
     */
    private Listener onInfoChange = (ev)->{
        LandscapeInfoDelta infoDelta = (LandscapeInfoDelta) ((ValueEvent)ev).value;
        String id = infoDelta.info.getId();
        SystemContext.getInstance().mainThreadDispatcher.execute(()->{
            requestDelta().put(id, infoDelta);
            return null;
        });
    };

    private synchronized void applyInvalidInfos(){
        SystemContext.getInstance().mainThreadDispatcher.requireThread();
        for(String key:myInfoMap.keySet()){
            LandscapeInfo info = myInfoMap.get(key);
            info.apply();
        }
        myDebugInfoMapIterating = false;
    }

    public synchronized static LandscapeInfoCollection geti(){
        if(ourInstance == null)
            ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }

    /**
     * Runs the validate notifier once initComplete has created it; before that, this call does
     * nothing.
     */
    public void apply(){
        SystemContext.getInstance().mainThreadDispatcher.requireThread();
        if(myValidateAction != null) myValidateAction.apply();
    }

    public boolean contains(LandscapeInfo info){
        return myInfoMap.get(info.getId()) != null;
    }

    public synchronized LandscapeInfo get(String landscapeId){
        if(landscapeId == null) throw new RuntimeException("landscapeId can't be null");
        return myInfoMap.get(landscapeId);
    }

    public boolean has(String landscapeId) {
        if(landscapeId == null) throw new RuntimeException("landscapeId can't be null");
        return myInfoMap.containsKey(landscapeId);
    }

    /**
     * Must be called once; a second call throws. Deltas gathered from puts during startup are
     * dropped here, so the initial fill never reaches onChange. From this point, each new delta
     * invalidates the notifier.
     */
    public void initComplete(){
        if(myInitialized)throw new IllegalStateException("already initialized");
        myInitialized = true;
        myDelta = null;
        myValidateAction = new Notifier(validate, "LandscapeInfoCollection.validate()");
    }

    // applies pending info changes and dispatches the accumulated delta
    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            SystemContext.getInstance().mainThreadDispatcher.requireThread();
            if(!myValidateAction.validate())return;
            LandscapeInfoCollection.this.applyInvalidInfos();
            // With no delta, the infos were applied but nothing was recorded, so no event is sent.
            if(myDelta == null) return;
            // myDelta is cleared before dispatch, so a listener that changes infos starts a fresh
            // delta and a new invalidation rather than adding to the one being delivered.
            LandscapeInfoCollectionDelta delta = myDelta;
            myDelta = null;
            onChange.dispatch(new ValueEvent(Event.Companion.getChange(), delta));
        }
    };

    /**
     * Ids must be non-empty. A duplicate id throws only while Debug2 is enabled; otherwise the new
     * info replaces the old one in the map. The collection listens to each added info for changes.
     */
    public synchronized void put(LandscapeInfo info){
        if(myInitialized)
            SystemContext.getInstance().mainThreadDispatcher.requireThread();
        if(info == null) {
            DebugLog.logSevere("LandscapeInfoCollection.put(), info missing");
            return;
        }
        String id = info.getId();
        if(TextUtils.isEmpty(id)) throw new RuntimeException("landscapeId can't be null");
        if (Debug2.enabled && myInfoMap.containsKey(id)) throw new RuntimeException("Info collection already has item for "+id);
        if (myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");
        myInfoMap.put(id, info);
        info.onChange.add(onInfoChange);

        LandscapeInfoCollectionDelta delta = requestDelta();
        delta.put(id, new LandscapeInfoDelta(info));
    }

    /**
     * The id must be present, because the removed info is used without a check. Removal records
     * nothing in the delta, so it does not fire onChange.
     */
    public void remove(String landscapeId){
        if(landscapeId == null) throw new RuntimeException("landscapeId can't be null");
        SystemContext.getInstance().mainThreadDispatcher.requireThread();
        if (myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");
        LandscapeInfo info = myInfoMap.remove(landscapeId);
        info.onChange.removeListener(onInfoChange);
    }

    /**
     * Only creating the delta invalidates the notifier. Three puts between validations, for
     * example, add to one delta and produce one onChange event.
     */
    public synchronized LandscapeInfoCollectionDelta requestDelta(){
        if(myDelta == null) {
            myDelta = new LandscapeInfoCollectionDelta();
            if(myValidateAction != null) {
                myValidateAction.invalidate();
            }
        }
        return myDelta;
    }

    public static class NewLandscapes extends Event{
        public List<LandscapeInfo> landscapes;
        public NewLandscapes(){
            super(Event.Companion.getChange());
        }
    }
}
