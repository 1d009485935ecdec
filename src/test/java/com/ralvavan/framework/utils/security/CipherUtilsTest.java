/*
 * Checks that a string stored through CipherUtils into shared preferences is not kept in plain
 * form, reads back only through the matching load call, and gives nothing usable when its stored
 * form is moved under another key.
 */
package com.ralvavan.framework.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CipherUtilsTest {

    @Test
    public void storedStringIsEncryptedAndOnlyReadBackUnderItsKey() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        CipherUtils.storeEncyptedSharedPrefString(editor, "user", "reader@example.org");
        CipherUtils.storeEncyptedSharedPrefString(editor, "password", "s3cret");
        // The store calls only fill the editor, and the reads below see the values only after this
        // commit.
        editor.commit();

        assertFalse(prefs.getString("user", "").contains("reader@example.org"));
        assertEquals("reader@example.org", CipherUtils.loadEncyptedSharedPrefString(prefs, "user"));
        assertEquals("s3cret", CipherUtils.loadEncyptedSharedPrefString(prefs, "password"));
        // A key that was never stored yields null instead of an exception.
        assertNull(CipherUtils.loadEncyptedSharedPrefString(prefs, "absent"));

        // Copies the password's stored form unchanged under a new key, so any difference on
        // loading comes from the key alone.
        prefs.edit().putString("copied", prefs.getString("password", null)).commit();
        try {
            String value = CipherUtils.loadEncyptedSharedPrefString(prefs, "copied");
            // Whether loading returns a value or throws, it must not produce the password.
            assertFalse("s3cret".equals(value));
        } catch (GeneralSecurityException expected) {
            // a value moved under another key does not decrypt
        }
    }
}
