/*
 * Imports work left in an older encrypted workspace into the current store. needed looks for the
 * old meta file and checks the legacy_imported flag. migrate opens meta with a key from the
 * Android keystore, derives a second AES key from the password and the salt in meta, and then
 * decrypts the snapshot and queue files through outer and inner. Queue items not already pending
 * are appended, with upload bytes moved into the vault, and after the commit the vault is reloaded
 * to verify the result. Failed password attempts are counted in store state and throttled.
 */
package com.privatro.portal;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMigration {
    /**
     * The flag is what stops a repeat import, because migrate leaves the old files in place.
     */
    static boolean needed(Context context,NativeStore store){return new File(context.getNoBackupFilesDir(),"field-vault/meta").exists()&&!store.state().optBoolean("legacy_imported");}
    /**
     * The first 12 bytes are the GCM IV and the rest is ciphertext followed by its 128-bit tag. A
     * wrong key or altered bytes make doFinal throw.
     */
    static JSONObject outer(File file,SecretKey key)throws Exception{byte[] raw=new AtomicFile(file).readFully();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,raw,0,12));return new JSONObject(new String(cipher.doFinal(raw,12,raw.length-12),StandardCharsets.UTF_8));}
    /**
     * The outer layer, opened with the device key, holds base64 iv and data. That data is
     * decrypted with the password key, with the file name as additional authenticated data, so
     * content stored under a different name fails to decrypt.
     */
    static JSONObject inner(File directory,String name,SecretKey key,SecretKey unlocked)throws Exception{JSONObject wrapped=outer(new File(directory,name),key);Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,unlocked,new GCMParameterSpec(128,Base64.decode(NativeData.text(wrapped,"iv"),Base64.DEFAULT)));cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));return new JSONObject(new String(cipher.doFinal(Base64.decode(NativeData.text(wrapped,"data"),Base64.DEFAULT)),StandardCharsets.UTF_8));}
    /**
     * The throttle uses the state read on entry. The key comes from PBKDF2-HMAC-SHA256 with
     * 250,000 iterations and 256 bits, and the password array is zeroed right after. The snapshot
     * must decrypt and carry meta's user_id. Each failure raises migration_attempts: failures 1 to
     * 4 set the next try to now, so there is no wait, and from the fifth on it is now plus 60
     * seconds. Attempts reset only on success.
     */
    static void migrate(Context context,NativeStore store,char[] password)throws Exception{JSONObject state=store.state();if(state.optLong("migration_next_try")>System.currentTimeMillis())throw new Exception("Wait a minute before trying the saved password again.");File root=new File(context.getNoBackupFilesDir(),"field-vault");KeyStore ks=KeyStore.getInstance("AndroidKeyStore");ks.load(null);SecretKey device=(SecretKey)ks.getKey("privatro-field-v1",null);JSONObject meta=outer(new File(root,"meta"),device);SecretKeySpec key=new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password,Base64.decode(NativeData.text(meta,"salt"),Base64.DEFAULT),250000,256)).getEncoded(),"AES");Arrays.fill(password,'\0');JSONObject snapshot;try{snapshot=inner(root,"snapshot",device,key);if(!NativeData.text(NativeData.object(snapshot,"user"),"id").equals(NativeData.text(meta,"user_id")))throw new Exception();}catch(Exception e){synchronized(store){JSONObject current=store.state();int attempts=current.optInt("migration_attempts")+1;NativeData.put(current,"migration_attempts",attempts);NativeData.put(current,"migration_next_try",System.currentTimeMillis()+(attempts>=5?60000:0));store.commit(current);}throw new Exception("That saved account password or device passcode did not open the old workspace. Its files are retained.");}
        // An empty user id in state lets the import go ahead; only a different signed-in user is
        // refused.
        if(!NativeData.text(state,"user_id").isEmpty()&&!NativeData.text(state,"user_id").equals(NativeData.text(meta,"user_id")))throw new Exception("Sign in to the employee account that saved the old work before importing it.");
        // Only names made of queue_ followed by letters, digits, underscore or dash are read. Any
        // file that fails to decrypt aborts before anything is written. The sort restores sequence
        // order, with a missing sequence counting as 0.
        List<JSONObject> queue=new ArrayList<>();File[] files=root.listFiles();if(files!=null)for(File file:files)if(file.getName().matches("queue_[A-Za-z0-9_-]+"))queue.add(inner(root,file.getName(),device,key));queue.sort(Comparator.comparingLong(item->item.optLong("sequence")));
        // Under the store lock, the old user, email and snapshot are adopted only when nobody is
        // signed in. Items whose id is already pending are skipped, so a rerun adds no duplicates.
        // Upload data is decoded into the vault under a new id stored as file_id and removed from
        // the payload. error_status becomes status. The import counts as done only when the
        // reloaded vault shows legacy_imported.
        synchronized(store){JSONObject current=store.state();if(NativeData.text(current,"user_id").isEmpty()){NativeData.put(current,"user_id",NativeData.text(meta,"user_id"));NativeData.put(current,"email",NativeData.text(meta,"email"));NativeData.put(current,"snapshot",snapshot);}JSONArray pending=NativeData.array(current,"pending");Set<String> identities=new HashSet<>();for(JSONObject item:NativeData.rows(pending))identities.add(NativeData.text(item,"id"));for(JSONObject item:queue){if(identities.contains(NativeData.text(item,"id")))continue;JSONObject copy=NativeData.copy(item);JSONObject payload=NativeData.object(copy,"payload");if("upload".equals(NativeData.text(copy,"kind"))){String vaultReference=NativeData.id();store.vault.write(vaultReference,Base64.decode(NativeData.text(payload,"data"),Base64.DEFAULT));payload.remove("data");NativeData.put(copy,"file_id",vaultReference);NativeData.put(copy,"payload",payload);}NativeData.put(copy,"error",item.optString("error",""));NativeData.put(copy,"status",item.optInt("error_status"));pending.put(copy);}NativeData.put(current,"pending",pending);NativeData.put(current,"legacy_imported",true);NativeData.put(current,"migration_attempts",0);store.commit(current);if(!store.vault.load().optBoolean("legacy_imported"))throw new IOException("The import could not be verified. Old files are retained.");}}
}
