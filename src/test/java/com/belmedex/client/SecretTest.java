/*
 * Checks how Settings keeps the secret phrase. setSecret stores under "saved_secret" a value other
 * than the phrase, while getSecret returns the phrase itself. checkEncrypted matches only the
 * exact phrase. A quit and restart keeps the secret only when setSaveSecret(true) came first.
 */
package com.belmedex.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The secret phrase kept in Settings: stored encrypted, checked against its encryption, dropped at start unless saving is on. */
public class SecretTest extends AppRun {

    @Test
    public void secretIsStoredEncryptedAndChecked() {
        Settings s = Settings.getInstance();
        s.setSecret(false, "open sesame");
        assertTrue(s.isSecretSaved());
        assertEquals("open sesame", s.getSecret());
        // The raw stored value differs from the phrase, so the write went through encryption.
        assertNotEquals("open sesame", s.getString("saved_secret", null));

        String encrypted = s.encrypt("open sesame");
        assertTrue(s.checkEncrypted("open sesame", encrypted));
        assertFalse(s.checkEncrypted("open sesame!", encrypted));
        assertFalse(s.checkEncrypted("", encrypted));

        s.clearSavingSecret();
        assertNull(s.getSecret());
    }

    @Test
    public void startDropsTheSecretUnlessSavingIsOn() throws Exception {
        launch();
        Settings.getInstance().setSaveSecret(false);
        Settings.getInstance().setSecret(false, "kept?");
        // The quit and restart between the two halves runs the start-up path that drops or keeps
        // the secret.
        quitApp();
        restartApp();
        assertFalse(Settings.getInstance().isSecretSaved());

        Settings.getInstance().setSaveSecret(true);
        Settings.getInstance().setSecret(false, "kept");
        quitApp();
        restartApp();
        assertEquals("kept", Settings.getInstance().getSecret());
    }
}
