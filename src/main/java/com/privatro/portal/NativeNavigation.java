/*
 * Keeps per-tab navigation state for the main activity and carries it across restarts. select
 * swaps tabs: it snapshots the leaving tab's screen, back history, scroll offset and route into a
 * Frame, then replays the target's Frame or opens that tab fresh. route names the screen on show
 * and keys the scroll positions. persist writes tab, route, searches, filters and positions into
 * store state under mobile_ui, and resume reads them back. All cached state is dropped when the
 * store's access fingerprint changes or clear runs.
 */
package com.privatro.portal;

import android.widget.ScrollView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class NativeNavigation {
    /**
     * The history is copied, so later changes to activity.history leave the frame as it was; y is
     * 0 when there is no scroll view.
     */
    static final class Frame{Runnable screen;Deque<Runnable>history;int y;String route;Frame(MainActivity activity){screen=activity.current;history=new ArrayDeque<>(activity.history);y=activity.design.scroll==null?0:activity.design.scroll.getScrollY();route=activity.nav.route;}}
    final MainActivity activity;
    /**
     * tabs holds one Frame per tab that was left. searches and filters keep strings under
     * caller-chosen keys, and positions maps each route to its scroll offset.
     */
    final Map<String,Frame>tabs=new HashMap<>();final Map<String,String>searches=new HashMap<>(),filters=new HashMap<>();final Map<String,Integer>positions=new HashMap<>();
    /**
     * Because fingerprint starts empty, the first checkOwner takes on the store's value and clears
     * the maps if it differs.
     */
    String tab="today",route="today",fingerprint="";
    NativeNavigation(MainActivity activity){this.activity=activity;}
    void checkOwner(){String next=activity.store.accessFingerprint();if(!next.equals(fingerprint)){tabs.clear();searches.clear();filters.clear();positions.clear();fingerprint=next;}}
    void capture(){if(activity.design.scroll!=null)positions.put(route,activity.design.scroll.getScrollY());}
    void restorePosition(){int y=positions.getOrDefault(route,0);ScrollView scroller=activity.design.scroll;if(scroller!=null)scroller.post(()->scroller.scrollTo(0,y));}
    /**
     * The offset and route are taken when remembered is called, not when the runnable runs. Route
     * is set after screen.run, so it overrides any route the screen marks itself. The scroll is
     * posted so it happens after the new layout.
     */
    Runnable remembered(Runnable screen){int y=activity.design.scroll==null?0:activity.design.scroll.getScrollY();String key=route;return()->{screen.run();route=key;ScrollView scroller=activity.design.scroll;if(scroller!=null)scroller.post(()->scroller.scrollTo(0,y));};}
    /**
     * Nothing happens while locked, when the store is unavailable, or when the tab is not allowed.
     * The leaving tab is saved only if a screen is showing. History is cleared before a saved
     * frame is replayed and scrolled to its y; a tab with no frame opens at its start screen.
     */
    void select(String next){if(activity.store==null||!activity.unlocked||!activity.store.available())return;checkOwner();if(!allowed(next))return;capture();if(activity.current!=null)tabs.put(tab,new Frame(activity));tab=next;activity.history.clear();Frame saved=tabs.get(next);if(saved!=null){activity.history.addAll(saved.history);route=saved.route;saved.screen.run();ScrollView scroller=activity.design.scroll;if(scroller!=null)scroller.post(()->scroller.scrollTo(0,saved.y));}else openTab(next);}
    /**
     * && binds tighter than ||, so today and more always pass and every other tab needs its view
     * permission.
     */
    boolean allowed(String next){return next.equals("today")||next.equals("more")||next.equals("job")&&activity.store.allows("jobs.view")||next.equals("appointment")&&activity.store.allows("work_orders.view")||next.equals("estimate")&&activity.store.allows("estimates.view");}
    /**
     * Any name other than today, more or appointment, job and estimate included, falls to the
     * module list with empty search and filter.
     */
    void openTab(String next){tab=next;route=next;if(next.equals("today"))activity.home();else if(next.equals("more"))activity.more();else if(next.equals("appointment"))NativeWorkspace.agenda(activity);else activity.list(activity.store.module(next),"","");}
    /**
     * The current scroll is captured first so that it is saved too. owner is the current user_id,
     * which resume checks before using anything. A failed commit only shows a message.
     */
    void persist(){if(activity.store==null||!activity.unlocked||!activity.store.available())return;capture();try{synchronized(activity.store){JSONObject state=activity.store.state();NativeData.put(state,"mobile_ui",NativeData.obj("owner",NativeData.text(state,"user_id"),"tab",tab,"route",route,"searches",new JSONObject(searches),"filters",new JSONObject(filters),"positions",new JSONObject(positions)));activity.store.commit(state);}}catch(Exception e){activity.message("Screen position could not be saved. Your record drafts are kept separately.");}}
    /**
     * A snapshot owned by another user is ignored and home is shown. Saved entries are merged into
     * the maps and overwrite matching keys.
     */
    void resume(){checkOwner();JSONObject state=activity.store.state();JSONObject saved=NativeData.object(state,"mobile_ui");if(!NativeData.text(saved,"owner").equals(NativeData.text(state,"user_id"))){activity.home();return;}for(Iterator<String> keys=NativeData.object(saved,"searches").keys();keys.hasNext();){String key=keys.next();searches.put(key,NativeData.text(NativeData.object(saved,"searches"),key));}for(Iterator<String> keys=NativeData.object(saved,"filters").keys();keys.hasNext();){String key=keys.next();filters.put(key,NativeData.text(NativeData.object(saved,"filters"),key));}for(Iterator<String> keys=NativeData.object(saved,"positions").keys();keys.hasNext();){String key=keys.next();positions.put(key,NativeData.object(saved,"positions").optInt(key));}
        // A saved tab that is no longer allowed falls back to today.
        tab=allowed(NativeData.text(saved,"tab"))?NativeData.text(saved,"tab"):"today";String nextRoute=NativeData.text(saved,"route");openTab(tab);
        // The text after the prefix is the draft key, and estimate: is 9 characters long, room: 5
        // and job: 4. An editor opens only for a non-empty draft with the matching manage
        // permission, and a job only if its record still exists.
        if(nextRoute.startsWith("estimate:")){JSONObject draft=NativeData.object(NativeData.object(state,"drafts"),nextRoute.substring(9));if(draft.length()>0&&activity.store.allows("estimates.manage"))activity.go(()->new NativeEstimateEditor(activity,draft).show());}
        else if(nextRoute.startsWith("room:")){JSONObject draft=NativeData.object(NativeData.object(state,"drafts"),nextRoute.substring(5));if(draft.length()>0&&activity.store.allows("rooms.manage"))activity.go(()->new NativeRoomEditor(activity,draft).show());}
        else if(nextRoute.equals("job_start")&&activity.store.canEdit(activity.store.module("job")))activity.go(()->new NativeJobStart(activity,"","").show());
        else if(nextRoute.startsWith("job:")){String jobId=nextRoute.substring(4);if(NativeJobStart.find(activity.store,"job",jobId)!=null)activity.go(()->NativeWorkspace.job(activity,jobId));}
        // Scrolls to the offset saved for whatever route is current once the screens above have
        // opened, or to 0 if none was saved.
        restorePosition();}
    /**
     * The empty fingerprint makes the next checkOwner adopt the store's value again.
     */
    void clear(){tabs.clear();searches.clear();filters.clear();positions.clear();tab="today";route="today";fingerprint="";}
    /**
     * Only the route is recorded here; capture later files the scroll offset under this key.
     */
    void mark(String next){route=next;}
}
