/*
 * Runs an ARCore camera session inside a GLSurfaceView so the user can mark the floor corners of a
 * room, then returns the outline to the calling activity as JSON. Buttons on the UI thread only
 * post a numeric request; onDrawFrame on the GL thread takes it once per frame, changes the
 * anchors, hit-tests the aim point and pushes corner screen positions to Overlay and, throttled,
 * button and status text back to the UI thread. A hidden-corner mode takes a floor level and two
 * wall points and asks HiddenCorner.intersect for the floor corner where the walls meet. Finishing
 * needs at least three tracked corners, normalizes them through RoomOutline and sets RESULT_OK
 * with "points" and "hidden_corners" extras, while fail() cancels with an "error" extra.
 */
package com.privatro.portal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;

public class RoomCaptureActivity extends Activity implements GLSurfaceView.Renderer {
  private Button mark, hidden, finish;
  private Session session;
  private GLSurfaceView surface;
  private Overlay overlay;
  private TextView status, count;
  private boolean requestedInstall, failed;
  private long lastUi;
  /**
   * Written on the UI thread in onResume and onPause and on the GL thread when finishing;
   * onDrawFrame does no AR work while it is false.
   */
  private volatile boolean rendering;
  /**
   * Fraction of the view height where the crosshair is drawn and hit tests aim, set by the layout
   * listener; for example, a top panel ending at 300 px and a bottom panel starting at 1700 px in
   * a 2000 px root give (300+1700)/4000 = 0.5.
   */
  private volatile float aimY = 0.5f;
  // Pending UI action for the GL thread: 1 mark, 2 undo, 3 start over, 4 finish, 5 toggle hidden corner
  private final AtomicInteger command = new AtomicInteger();
  /**
   * Marked corners in outline order; the GL thread adds at most 100.
   */
  private final List<Anchor> anchors = new ArrayList<>();
  /**
   * Parallel to anchors: the entry at index i marks whether corner i came from the hidden corner
   * intersection.
   */
  private final List<Boolean> inferred = new ArrayList<>();
  /**
   * Floor level set in hidden stage 1 when no corner exists yet; clearHidden keeps it, so only
   * start over and onDestroy detach it.
   */
  private Anchor floorReference;
  /**
   * Wall hit from hidden stage 2, paired with the stage-3 hit; clearHidden detaches it.
   */
  private Anchor firstWall;
  // Hidden corner flow: 0 off, 1 set floor level, 2 mark first wall, 3 mark second wall
  private int hiddenStage;
  private final RoomCameraRenderer background = new RoomCameraRenderer();
  /**
   * Surface size from onSurfaceChanged, used for display geometry, hit-test coordinates and
   * projecting corners to pixels.
   */
  private int width = 1, height = 1;

  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.rgb(16, 39, 64));
    getWindow().setNavigationBarColor(Color.rgb(16, 39, 64));
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
    // GLES 2 with RGBA8 and a 16-bit depth buffer; this activity is the renderer, so the Renderer
    // callbacks below run on the GL thread.
    surface = new GLSurfaceView(this); surface.setEGLContextClientVersion(2); surface.setPreserveEGLContextOnPause(true); surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0); surface.setRenderer(this);
    root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    overlay = new Overlay(); root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout top = panel(); root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    TextView title = text("Capture room", 22); title.setTypeface(null, Typeface.BOLD); top.addView(title);
    status = text("Move your phone slowly until the floor is detected.", 15); top.addView(status);
    count = text("Mark every corner in order, including recesses. Up to 100 corners.", 13); top.addView(count);
    LinearLayout bottom = panel(); root.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // Mark starts disabled; the throttled UI update in onDrawFrame enables it once a valid floor
    // or wall hit exists.
    mark = button("Mark corner", () -> command.compareAndSet(0,1)); mark.setEnabled(false); bottom.addView(mark, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
    hidden = button("Corner hidden by cabinets?", () -> command.compareAndSet(0, 5)); bottom.addView(hidden, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); bottom.addView(row);
    row.addView(button("Undo", () -> command.compareAndSet(0,2)), new LinearLayout.LayoutParams(0, dp(48), 1));
    row.addView(button("Start over", () -> command.compareAndSet(0,3)), new LinearLayout.LayoutParams(0, dp(48), 1));
    // Cancel finishes at once on the UI thread, bypassing the GL thread and adding no extras.
    row.addView(button("Cancel", () -> { setResult(RESULT_CANCELED); finish(); }), new LinearLayout.LayoutParams(0, dp(48), 1));
    finish = button("Finish room", () -> command.compareAndSet(0,4)); finish.setEnabled(false); bottom.addView(finish, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    bottom.addView(text("Keep adding corners until you have walked the entire room. Then tap Finish room. Check dimensions with a tape or laser.", 12));
    TextView disclosure = text("", 11);
    disclosure.setText(Html.fromHtml("Camera measurement uses <a href=\"https://play.google.com/store/apps/details?id=com.google.ar.core\">Google Play Services for AR</a>, subject to <a href=\"https://policies.google.com/privacy\">Google’s Privacy Policy</a>.", Html.FROM_HTML_MODE_LEGACY));
    disclosure.setLinkTextColor(Color.rgb(143,201,255)); disclosure.setMovementMethod(LinkMovementMethod.getInstance()); bottom.addView(disclosure);
    // Aim point sits midway between the top and bottom panels
    root.getViewTreeObserver().addOnGlobalLayoutListener(() -> { if(root.getHeight()>0) aimY = (top.getBottom()+bottom.getTop())/(root.getHeight()*2f); });
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(52) gives 143.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} 
  private LinearLayout panel(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16),dp(12),dp(16),dp(12)); l.setBackgroundColor(0xE8102740); return l; }
  private TextView text(String s,int sp){TextView t=new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(sp); t.setPadding(0,dp(3),0,dp(3)); return t;}
  private Button button(String s,Runnable r){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setOnClickListener(v->r.run()); return b;}

  /**
   * After fail() nothing restarts. On the first resume requestInstall may prompt an install and
   * return INSTALL_REQUESTED; the session is then created on a later resume, and requestedInstall
   * stops a second prompt.
   */
  @Override protected void onResume(){ super.onResume(); if(failed) return; try{
    if(session==null){
      if(ArCoreApk.getInstance().requestInstall(this, !requestedInstall)==ArCoreApk.InstallStatus.INSTALL_REQUESTED){requestedInstall=true;return;}
      session=new Session(this); Config config=new Config(session); config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL); config.setFocusMode(Config.FocusMode.AUTO); config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE); session.configure(config);
    }
    // The session is resumed before rendering is set and the GL surface resumes, so onDrawFrame
    // never updates a paused session.
    session.resume(); rendering=true; surface.onResume();
  }catch(Exception e){fail("Camera measurement could not start. This phone needs Google Play Services for AR and camera access. You can still take room photos and enter dimensions.");}
}
  /**
   * rendering is cleared first so frames stop touching the session before the GL thread and the
   * session pause.
   */
  @Override protected void onPause(){ rendering=false; if(surface!=null)surface.onPause(); if(session!=null)session.pause(); super.onPause(); }
  /**
   * Anchors are detached before the session closes, because they belong to it.
   */
  @Override protected void onDestroy(){ if(session!=null){for(Anchor a:anchors)a.detach();anchors.clear();clearHidden(); if(floorReference!=null){floorReference.detach();floorReference=null;} session.close(); session=null;} super.onDestroy(); }
  /**
   * Runs on the UI or GL thread; the failed flag keeps it to one result, and finishing is posted
   * to the UI thread.
   */
  private void fail(String reason){ if(failed)return; failed=true; runOnUiThread(()->{setResult(RESULT_CANCELED,new Intent().putExtra("error",reason)); finish();}); }

  /**
   * Creates the camera texture on the GL thread; onDrawFrame hands background.texture to the
   * session each frame.
   */
  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { try { background.create(); } catch (RuntimeException e) { fail("This phone could not open the camera preview. Enter dimensions to continue."); } }
  @Override public void onSurfaceChanged(GL10 gl, int w, int h){width=w;height=h;GLES20.glViewport(0,0,w,h);}
  /**
   * The clear always runs, so while paused, failed or without a session the screen shows black.
   */
  @Override public void onDrawFrame(GL10 gl){
    GLES20.glClearColor(0,0,0,1); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    if(!rendering||session==null||failed)return;
    try{
      // Geometry and texture are set every frame, so rotation or size changes take effect on the
      // next update.
      int rotation=getWindowManager().getDefaultDisplay().getRotation(); session.setDisplayGeometry(rotation,width,height); session.setCameraTextureName(background.texture);
      Frame frame=session.update(); background.draw(frame);
      boolean tracking=frame.getCamera().getTrackingState()==TrackingState.TRACKING;
      // Marking and finishing need the camera and every anchor, including floorReference and
      // firstWall, to be tracking, so all positions come from one consistent map.
      boolean anchorsTracking=tracking; for(Anchor a:anchors) if(a.getTrackingState()!=TrackingState.TRACKING) anchorsTracking=false; if(floorReference!=null&&floorReference.getTrackingState()!=TrackingState.TRACKING) anchorsTracking=false; if(firstWall!=null&&firstWall.getTrackingState()!=TrackingState.TRACKING) anchorsTracking=false;
      // Starting the hidden flow goes to stage 1 only when neither a corner nor floorReference
      // gives a floor height; otherwise it starts at the first wall.
      int action=command.getAndSet(0); if(action==5){ if(hiddenStage>0) clearHidden(); else hiddenStage=anchors.isEmpty()&&floorReference==null?1:2; }
      // Undo removes the last anchor and its inferred flag together, keeping the two lists the
      // same length.
      if(action==2){ if(hiddenStage>0) clearHidden(); else if(!anchors.isEmpty()){anchors.remove(anchors.size()-1).detach(); inferred.remove(inferred.size()-1);} }
      if(action==3){for(Anchor a:anchors)a.detach(); anchors.clear(); inferred.clear(); clearHidden(); if(floorReference!=null){floorReference.detach();floorReference=null;}}
      // Stages 2 and 3 aim at walls; stage 0 and stage 1 aim at the floor.
      HitResult hit= tracking ? (hiddenStage>=2 ? wallHit(frame) : floorHit(frame)) : null;
      // The command was already cleared, so a tap that fails these checks is lost, not retried. In
      // stage 3 each wall hit pose's Y axis, the floor height and the camera position go to
      // HiddenCorner.intersect; its IllegalArgumentException is shown as a toast and, like a
      // rejected duplicate, leaves the stage at 3.
      if(action==1&&hit!=null&&anchorsTracking&&anchors.size()<100){
        if(hiddenStage==1){floorReference=hit.createAnchor(); hiddenStage=2;}
        else if(hiddenStage==2){firstWall=hit.createAnchor(); hiddenStage=3;}
        else if(hiddenStage==3){try{Pose a=firstWall.getPose(), b=hit.getHitPose(); float[] point=HiddenCorner.intersect(a.getTranslation(),a.getTransformedAxis(1,1f),b.getTranslation(),b.getTransformedAxis(1,1f),floorHeight(),frame.getCamera().getPose().getTranslation()); if(addCorner(session.createAnchor(Pose.makeTranslation(point)),true)) clearHidden();}catch(IllegalArgumentException bad){message(bad.getMessage());}}
        else addCorner(hit.createAnchor(),false);
      }
      // hidden_corners lists the indices, in marked order, of inferred corners; for example, if
      // only the third corner was inferred, it is [2]. rendering is cleared before finishing is
      // posted so no later frame runs, and the return skips the overlay update; if
      // RoomOutline.normalize throws IllegalArgumentException, a toast shows and capture
      // continues.
      if(action==4&&hiddenStage==0&&anchorsTracking&&anchors.size()>=3){try{float[][] points=new float[anchors.size()][3]; for(int i=0;i<anchors.size();i++) points[i]=anchors.get(i).getPose().getTranslation(); double[][] outline=RoomOutline.normalize(points); JSONArray array=new JSONArray(); for(double[] p:outline) array.put(new JSONArray().put(p[0]).put(p[1])); JSONArray hiddenPoints=new JSONArray(); for(int i=0;i<inferred.size();i++) if(inferred.get(i)) hiddenPoints.put(i); final String value=array.toString(),hiddenValue=hiddenPoints.toString(); rendering=false; runOnUiThread(()->{setResult(RESULT_OK,new Intent().putExtra("points",value).putExtra("hidden_corners",hiddenValue)); finish();}); return;}catch(IllegalArgumentException bad){message(bad.getMessage());}}
      // Projection uses near and far planes of 0.05 and 100 metres.
      float[] view=new float[16], proj=new float[16], vp=new float[16]; frame.getCamera().getViewMatrix(view,0); frame.getCamera().getProjectionMatrix(proj,0,0.05f,100f); Matrix.multiplyMM(vp,0,proj,0,view,0);
      // Project corners to screen space and sum the floor perimeter
      float[][] screen=new float[anchors.size()][2]; double perimeter=0; for(int i=0;i<anchors.size();i++){Pose p=anchors.get(i).getPose(); float[] clip=new float[4],world={p.tx(),p.ty(),p.tz(),1}; Matrix.multiplyMV(clip,0,vp,0,world,0); if(clip[3]>.01) screen[i]=new float[]{(clip[0]/clip[3]+1)*width/2f,(1-clip[1]/clip[3])*height/2f}; else screen[i]=new float[]{Float.NaN,Float.NaN}; if(anchors.size()>1){Pose next=anchors.get((i+1)%anchors.size()).getPose(); perimeter+=Math.hypot(next.tx()-p.tx(), next.tz()-p.tz());}}
      // Corners with clip w at or below 0.01, that is behind the camera, carry NaN, and Overlay
      // skips them.
      overlay.points=screen; overlay.target=hit!=null&&anchorsTracking; overlay.postInvalidate();
      // UI text refreshes at most once every 160 ms, using finals copied on the GL thread. The
      // perimeter uses only x and z and closes the loop, so corners (0,0), (3,0), (3,4) m give
      // 3+4+5 = 12 m, shown as 12/0.3048 ≈ 39.4 ft.
      long now=SystemClock.uptimeMillis(); if(now-lastUi>160){lastUi=now; final boolean canMark=hit!=null&&anchorsTracking&&anchors.size()<100, canFinish=hiddenStage==0&&anchorsTracking&&anchors.size()>=3; final int c=anchors.size(); final double perim=perimeter; final int stage=hiddenStage; final String msg=stage==1?"Aim at a visible patch of floor to set its height.":stage==2?"Scan the actual wall ABOVE the cabinets. Mark the first wall, away from the corner.":stage==3?"Now scan the second wall ABOVE the cabinets. Their intersection locates the hidden floor corner.":!tracking?"Move slowly and point at a well-lit floor to restore tracking.":!anchorsTracking?"Hold still while the camera finds the marked corners again.":hit==null?"Aim at a detected floor corner. Move slowly to scan the floor.":"Floor found. Aim at the next corner and tap Mark corner."; runOnUiThread(()->{if(isFinishing())return;mark.setEnabled(canMark); mark.setText(stage==1?"Set floor level":stage==2?"Mark first wall":stage==3?"Mark second wall":c==0?"Mark first corner":"Add corner "+(c+1)); hidden.setText(stage>0?"Cancel hidden corner":"Corner hidden by cabinets?"); finish.setEnabled(canFinish); status.setText(msg); count.setText(c+" corners"+(c>=3?String.format(Locale.US," · %.1f ft around the room",perim/.3048):" · mark at least 3")); });}
    }catch(Exception e){fail("Camera tracking stopped. Return to the room and try capture again.");}
  }

  /**
   * Only the wall anchor is dropped; floorReference stays, so later hidden corners reuse that
   * floor level.
   */
  private void clearHidden(){if(firstWall!=null){firstWall.detach();firstWall=null;}hiddenStage=0;}
  /**
   * Needs floorReference or at least one corner: floorHit checks this first, and stage 3 is
   * reached only through stage 1, which sets floorReference, or through stage 2, which is entered
   * only when one of them exists.
   */
  private float floorHeight(){return(floorReference==null?anchors.get(0):floorReference).getPose().ty();}
  /**
   * Rejects a corner within 4 cm horizontally of any marked one, whatever its height; offsets of 3
   * cm and 2 cm give about 3.6 cm, so the new anchor is detached and false is returned.
   */
  private boolean addCorner(Anchor a,boolean hidden){Pose p=a.getPose(); for(Anchor old:anchors) if(Math.hypot(p.tx()-old.getPose().tx(),p.tz()-old.getPose().tz())<.04){a.detach();message("That corner is already marked. Choose the next corner or finish the room.");return false;} anchors.add(a); inferred.add(hidden);runOnUiThread(()->mark.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK));return true;}
  /**
   * Returns the first hit at the aim point on a tracked vertical plane whose polygon contains the
   * hit, or null.
   */
  private HitResult wallHit(Frame f){for(HitResult h:f.hitTest(width/2f,height*aimY)){Trackable tr=h.getTrackable();if(!(tr instanceof Plane))continue;Plane p=(Plane)tr;if(p.getTrackingState()==TrackingState.TRACKING&&p.getType()==Plane.Type.VERTICAL&&p.isPoseInPolygon(h.getHitPose()))return h;}return null;}
  /**
   * Accepts an upward horizontal plane hit inside its polygon, at least 0.2 m below the camera
   * and, once a floor height exists, within 8 cm of it; with the floor at y = -1.30, a hit at
   * -1.36 passes and one at -1.40 is skipped.
   */
  private HitResult floorHit(Frame f){for(HitResult h:f.hitTest(width/2f,height*aimY)){Trackable tr=h.getTrackable();if(!(tr instanceof Plane))continue;Plane p=(Plane)tr;if(p.getTrackingState()!=TrackingState.TRACKING||p.getType()!=Plane.Type.HORIZONTAL_UPWARD_FACING||!p.isPoseInPolygon(h.getHitPose()))continue;Pose pose=h.getHitPose(); if(f.getCamera().getPose().ty()-pose.ty()<.2)continue; if((!anchors.isEmpty()||floorReference!=null)&&Math.abs(pose.ty()-floorHeight())>.08)continue; return h;}return null;}
  /**
   * Posted to the UI thread because callers run on the GL thread.
   */
  private void message(String message){runOnUiThread(()->Toast.makeText(this,message,Toast.LENGTH_LONG).show());}
  /**
   * Draws the crosshair at aimY, green when a corner can be marked; joins each visible corner to
   * the next, dashing the closing edge from last to first, and labels corners from 1. The path
   * effect is reset after each line so only the closing edge is dashed.
   */
  private class Overlay extends View {volatile float[][] points=new float[0][2]; volatile boolean target; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); Overlay(){super(RoomCaptureActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);} @Override protected void onDraw(Canvas c){super.onDraw(c); paint.setStrokeWidth(dp(2)); paint.setColor(target?Color.rgb(90,244,192):Color.WHITE); paint.setStyle(Paint.Style.STROKE); float x=getWidth()/2f,y=getHeight()*aimY; c.drawCircle(x,y,dp(13),paint); c.drawLine(x-dp(20),y,x+dp(20),y,paint); c.drawLine(x,y-dp(20),x,y+dp(20),paint); float[][] p=points; paint.setColor(Color.rgb(104,204,255)); for(int i=0;i<p.length;i++){float[] a=p[i],b=p[(i+1)%p.length]; if(!Float.isNaN(a[0])){ if(!Float.isNaN(b[0])&&p.length>1){if(i==p.length-1){paint.setPathEffect(new DashPathEffect(new float[]{dp(6),dp(6)},0));} c.drawLine(a[0],a[1],b[0],b[1],paint); paint.setPathEffect(null);} paint.setStyle(Paint.Style.FILL); c.drawCircle(a[0],a[1],dp(6),paint); paint.setTextSize(dp(18)); c.drawText(String.valueOf(i+1),a[0]+dp(9),a[1]-dp(9),paint); paint.setStyle(Paint.Style.STROKE);}}}}
}
