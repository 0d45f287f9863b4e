/*
 * Robolectric tests that the login form's hints and button text follow the locale set by @Config
 * qualifiers, with English where a language has no text. The last test reads single strings
 * through Helper_Translation, checking that text missing from a language falls back to English.
 */
package com.cydatix.helpers;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cydatix.AppTestBase;
import com.cydatix.connect.LoginListActivity;
import com.cydatix.connect.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class TranslationTest extends AppTestBase {

    /**
     * Each call launches a new activity in the locale of the test, then waits for the Go button
     * before reading the hints.
     */
    private void assertLoginForm(String account, String username, String password, String go) {
        LoginListActivity activity = launch();
        await(() -> activity.findViewById(R.id.loginGo) != null);
        assertEquals(account, ((TextView) activity.findViewById(R.id.loginAccount)).getHint().toString());
        assertEquals(username, ((TextView) activity.findViewById(R.id.loginUsername)).getHint().toString());
        assertEquals(password, ((TextView) activity.findViewById(R.id.loginPassword)).getHint().toString());
        assertEquals(go, ((TextView) activity.findViewById(R.id.loginGo)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void loginFormInGerman() {
        assertLoginForm("Konto", "Benutzername", "Passwort", "Los");
    }

    @Test
    @Config(qualifiers = "fr")
    public void loginFormInFrench() {
        assertLoginForm("Compte", "Nom d'utilisateur", "Mot de passe", "Valider");
    }

    @Test
    @Config(qualifiers = "en")
    public void loginFormInEnglish() {
        assertLoginForm("Account", "Username", "Password", "Go");
    }

    /**
     * Italian is expected to show the English labels.
     */
    @Test
    @Config(qualifiers = "it")
    public void languageWithoutAFileKeepsEnglish() {
        assertLoginForm("Account", "Username", "Password", "Go");
    }

    @Test
    @Config(qualifiers = "sk")
    public void textMissingFromTheFileFallsBackToEnglish() {
        // Under "sk" try_again is translated, but volley_generic_server_down has no Slovak text
        // and comes back in English.
        Helper_Translation translator = new Helper_Translation(app);
        assertEquals("Skúsiť znova", translator.getTranslation(R.string.try_again));
        assertEquals("The server could not be reached.", translator.getTranslation(R.string.volley_generic_server_down));
    }
}
