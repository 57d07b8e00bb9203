/*
 * Builds the photo screen for a chosen job and turns camera captures, phone picks and room scans
 * into stored media. show draws the screen and wires its buttons to camera, the document picker
 * and importFile. Each activity started here returns through result, which dispatches on request
 * code 41 for the picker, 42 for the camera and 43 for room capture. Camera details are handed to
 * beginCapture before launch, so recover can finish the save from stored state alone. Photos pass
 * through shrinkPhoto before storage, while videos are streamed unchanged, and the job, room and
 * shared fields set on this screen are the defaults for captures and imports.
 */
package com.privatro.portal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class NativeMedia {
    final MainActivity activity;
    /**
     * job holds a resolved job id, or is empty for the photo inbox; room only travels into capture
     * metadata; shared is forced false by show when the store does not allow files.share; editor
     * is kept from captureRoom until result delivers the room scan to it.
     */
    String job="", room=""; boolean shared=false; NativeRoomEditor editor;
    NativeMedia(MainActivity activity){this.activity=activity;}
    /**
     * An empty job falls back to the store's remembered photo job, while a given one is resolved
     * and then remembered, and a failure there is reported without stopping the screen. current
     * replays the original arguments so that imports and recovered captures can redraw this
     * screen. The label becomes the customer title, a middle dot and the job title when the job
     * and its customer are found; otherwise the job id itself is shown.
     */
    void show(String job,String room){this.job=job.isEmpty()?activity.store.photoJob():activity.store.resolve(job); this.room=room; try{if(!this.job.isEmpty())activity.store.rememberPhotoJob(this.job);}catch(Exception e){activity.error(e);} activity.current=()->show(job,room); activity.screen("Photos & videos"); String selected=this.job; for(JSONObject item:activity.store.records("job"))if(NativeData.text(item,"id").equals(this.job)){JSONObject customer=NativeJobStart.find(activity.store,"customer",NativeData.text(item,"customer_id")); selected=(customer==null?"":NativeData.title(customer)+" · ")+NativeData.title(item);}
        activity.say(this.job.isEmpty()?"Photo inbox · choose a job now or assign these photos later in Sync.":"Saving photos to "+selected+". This choice is remembered.");
        // Picking a job reruns show with an empty room, so a room set earlier is dropped.
        activity.button(this.job.isEmpty()?"Choose job":"Change photo job",()->activity.chooseRecord("job",item->show(NativeData.text(item,"id"),"")));
        // The checkbox writes straight into shared. Without files.share, shared is reset so that
        // no new capture or import is marked shared.
        activity.say("Photos appear in this customer’s portal automatically after upload."); if(activity.store.allows("files.share")){CheckBox box=new CheckBox(activity);box.setText("Also share videos and documents");box.setChecked(shared);box.setOnCheckedChangeListener((v,checked)->shared=checked);activity.content.addView(box);} else shared=false;
        // The picker accepts any type but restricts MIME types to images and video and allows
        // several picks; its result comes back under request code 41. The saved list shows pending
        // uploads whose payload job resolves to the same id as this screen's job, so ids stored in
        // different forms still match.
        activity.section("Capture documentation");activity.primary("Take photo",()->camera(false));activity.button("Record video",()->camera(true)); activity.button("Add photos or videos from phone",()->activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/*","video/*"}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),41));activity.section("Saved on this phone"); activity.say("Photos are saved securely and upload as your connection allows."); for(JSONObject item:NativeData.rows(activity.store.pending()))if(NativeData.text(item,"kind").equals("upload")&&activity.store.resolve(NativeData.text(NativeData.object(item,"payload"),"job_id")).equals(activity.store.resolve(this.job)))activity.say(NativeData.text(NativeData.object(item,"payload"),"filename")+" · saved on phone");}

    /**
     * Returns true only when the permission is already granted; otherwise it asks under request
     * code 52, and the user has to start the capture again because nothing resumes after the
     * grant.
     */
    boolean cameraPermission(){if(activity.checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)return true;activity.requestPermissions(new String[]{Manifest.permission.CAMERA},52);activity.message("Allow Camera, then start capture again.");return false;}
    /**
     * Output goes to filesDir/captures under a fresh id with .mp4 or .jpg. The metadata uses the
     * same keys recover later reads from the state's capture entry, so a capture can still be
     * saved after the activity is recreated. The FileProvider URI gives the camera app read and
     * write grants. Video is limited to 38 MiB (39,845,888 bytes) and 120 seconds at low quality.
     */
    void camera(boolean video){if(!cameraPermission())return;try{String file=NativeData.id()+(video?".mp4":".jpg");File dir=new File(activity.getFilesDir(),"captures");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Camera storage is unavailable.");File output=new File(dir,file);JSONObject meta=NativeData.obj("storage","files","file",file,"id",NativeData.id(),"job_id",job,"room_id",room,"shared",shared,"mime",video?"video/mp4":"image/jpeg");activity.store.beginCapture(meta);Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".fileprovider",output);Intent intent=new Intent(video?MediaStore.ACTION_VIDEO_CAPTURE:MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);if(video)intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0).putExtra(MediaStore.EXTRA_SIZE_LIMIT,38L*1024*1024).putExtra(MediaStore.EXTRA_DURATION_LIMIT,120);activity.startActivityForResult(intent,42);}catch(Exception e){activity.error(e);}}
    /**
     * Runs for request 42 whatever the result code. A missing or empty file means nothing was
     * captured, and the capture entry is left in place. Storage "files" points to
     * filesDir/captures and any other value to the cache directory. On the worker, video is
     * streamed, and photos are read with a 64 MiB cap and then shrunk. finishCapture follows only
     * after the media is stored, and the file is then deleted, or marked for deletion on exit.
     */
    void recover(){JSONObject meta=NativeData.object(activity.store.state(),"capture");if(NativeData.text(meta,"file").isEmpty())return;File file=new File(NativeData.text(meta,"storage").equals("files")?new File(activity.getFilesDir(),"captures"):activity.getCacheDir(),NativeData.text(meta,"file"));if(!file.isFile()||file.length()==0)return;activity.work(()->{if(NativeData.text(meta,"mime").startsWith("video/"))try(InputStream input=new FileInputStream(file)){activity.store.mediaStream(input,NativeData.text(meta,"file"),NativeData.text(meta,"mime"),NativeData.text(meta,"job_id"),NativeData.text(meta,"room_id"),meta.optBoolean("shared"),NativeData.text(meta,"id"));}else{byte[] raw;try(InputStream input=new FileInputStream(file)){raw=NativeAPI.read(input,64*1024*1024);}activity.store.media(shrinkPhoto(raw),NativeData.text(meta,"file"),NativeData.text(meta,"mime"),NativeData.text(meta,"job_id"),NativeData.text(meta,"room_id"),meta.optBoolean("shared"),NativeData.text(meta,"id"));}activity.store.finishCapture(NativeData.text(meta,"id"));if(!file.delete())file.deleteOnExit();},()->{activity.message("Capture saved on this phone.");if(activity.current!=null)activity.current.run();activity.reconnect();});}
    /**
     * The first decode reads only the bounds. inSampleSize is the longest side divided by 2400,
     * floored, and never below 1: a 6000x4000 photo gives 2 and decodes to about 3000x2000. scale
     * then aims for a 2000-pixel longest side, so 2000/3000 gives 2000x1333, and smaller images
     * keep scale 1. Undecodable bytes return the very same array, which importFile checks by
     * identity. The EXIF orientation is applied with a matrix; rotation keeps the longest side, so
     * the scale computed earlier still holds. Unreadable EXIF leaves the bitmap as decoded.
     */
    static byte[] shrinkPhoto(byte[] original){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(original,0,original.length,bounds);BitmapFactory.Options options=new BitmapFactory.Options();int largest=Math.max(bounds.outWidth,bounds.outHeight);options.inSampleSize=Math.max(1,largest/2400);Bitmap decoded=BitmapFactory.decodeByteArray(original,0,original.length,options);if(decoded==null)return original;float scale=Math.min(1,2000f/Math.max(decoded.getWidth(),decoded.getHeight()));try{int orientation=new ExifInterface(new ByteArrayInputStream(original)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix matrix=new Matrix();switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(270);matrix.postScale(-1,1);break;default:break;}if(orientation>ExifInterface.ORIENTATION_NORMAL){Bitmap rotated=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);if(rotated!=decoded){decoded.recycle();decoded=rotated;}}}catch(IOException ignored){}
// The output is always a JPEG at quality 82. The scaled bitmap is recycled only when
// createScaledBitmap returned a new object.
Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);ByteArrayOutputStream output=new ByteArrayOutputStream();scaled.compress(Bitmap.CompressFormat.JPEG,82,output);if(scaled!=decoded)scaled.recycle();decoded.recycle();return output.toByteArray();}
    /**
     * Videos keep the source MIME type under an .mp4 name. Photos are re-encoded and saved as JPEG;
     * one the decoder cannot read keeps its bytes, MIME type and extension.
     */
    void importFile(Uri uri){String jobChoice=job,roomChoice=room;boolean sharedChoice=shared;activity.work(()->{String mime=activity.getContentResolver().getType(uri);if(mime==null||(!mime.startsWith("image/")&&!mime.startsWith("video/")))throw new Exception("Choose a photo or video.");try(InputStream input=activity.getContentResolver().openInputStream(uri)){if(input==null)throw new IOException("File is unavailable.");if(mime.startsWith("video/"))activity.store.mediaStream(input,NativeData.id()+".mp4",mime,jobChoice,roomChoice,sharedChoice,null);else{byte[] original=NativeAPI.read(input,64*1024*1024),photo=shrinkPhoto(original);boolean kept=photo==original;String extension=MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);activity.store.media(photo,NativeData.id()+(kept&&extension!=null?"."+extension:".jpg"),kept?mime:"image/jpeg",jobChoice,roomChoice,sharedChoice,null);}}},()->{activity.message("Documentation saved on this phone.");if(activity.current!=null)activity.current.run();activity.reconnect();});}
    /**
     * The editor is replaced on every call, even when permission is missing and nothing is
     * launched.
     */
    void captureRoom(NativeRoomEditor nextEditor){editor=nextEditor;if(cameraPermission())activity.startActivityForResult(new Intent(activity,RoomCaptureActivity.class),43);}
    /**
     * For request 43, a non-OK result carrying an error extra is reported and ends handling; any
     * other non-OK result ends silently. Several picks arrive as ClipData, and each item gets its
     * own importFile worker call; a single pick arrives through getData.
     */
    void result(int request,int result,Intent data){if(request==42)recover();if(request==43&&result!=Activity.RESULT_OK&&data!=null&&data.hasExtra("error")){activity.error(new Exception(data.getStringExtra("error")));return;}if(result!=Activity.RESULT_OK)return;if(request==41&&data!=null){if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)importFile(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)importFile(data.getData());}if(request==43&&data!=null&&editor!=null)editor.captured(data);}
}
