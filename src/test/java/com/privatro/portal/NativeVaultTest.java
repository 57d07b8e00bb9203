package com.privatro.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.privatro.standin.AndroidKeyStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeVaultTest {
    @Test public void stateAndFilesRoundTripEncrypted() throws Exception {
        AndroidKeyStore.install();
        NativeVault vault = new NativeVault(RuntimeEnvironment.getApplication());
        assertEquals(0, vault.load().length());
        vault.save(new JSONObject().put("email", "owner@example.com"));
        vault.save(new JSONObject().put("email", "staff@example.com"));
        // A second vault on the same storage (the next start) reads the last saved state.
        assertEquals("staff@example.com", new NativeVault(RuntimeEnvironment.getApplication()).load().getString("email"));
        byte[] photo = "photo bytes".getBytes(StandardCharsets.UTF_8);
        vault.write("a", photo); vault.writeStream("b", new ByteArrayInputStream(photo));
        assertArrayEquals(photo, vault.read("a")); assertArrayEquals(photo, vault.read("b"));
        // Stored as a 12-byte IV, the ciphertext and a 16-byte tag, never in the clear.
        File stored = vault.file("a"); assertEquals(photo.length + 28, stored.length());
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("photo bytes"));
        vault.remove("a");
        assertThrows(Exception.class, () -> vault.read("a"));
    }
}
