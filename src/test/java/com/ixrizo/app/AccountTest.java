/*
 * Robolectric tests that drive the sign-up, sign-in, session restore, sign-out, password recovery
 * and profile flows through the real screens. They use Host helpers to tap, type, find views and
 * wait, and a CloudBackend double from cloud(). Each test makes a fresh address with a
 * System.nanoTime() suffix. Assertions check both the UI (the activity's screen key, field errors,
 * toasts, dialog buttons) and the backend side (user metadata, the mail outbox, the stored
 * session). Network work completes asynchronously, so the tests wait with until() before
 * asserting.
 */
package com.ixrizo.app;

import static com.ixrizo.app.Host.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fisherman.CloudBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * With no saved session, launch lands on sign-in. The test expects exactly two images on it,
     * both with drawables that have a real width.
     */
    @Test public void startWithoutSessionShowsSignInWithCoverAndLogo() {
        MainActivity app = launch().get();
        assertEquals("login", app.screen);
        List<ImageView> images = all(app.getWindow().getDecorView(), ImageView.class, new ArrayList<>());
        assertEquals(2, images.size());
        for (ImageView image : images) assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
    }

    /** Fills the sign-up form with Ana's details and sends it. */
    static void signUp(MainActivity app, String email, String password) {
        // The same label first switches the screen to sign-up mode and, at the end of this method,
        // submits the form.
        tap(app, "Crear cuenta / Sign up");
        type(app, "Nombre completo / Full name", "Ana Pérez"); type(app, "Teléfono con código de país / Phone", "+54 2964 123456");
        type(app, "País / Country", "Argentina"); type(app, "Ciudad / City", "Río Grande"); type(app, "Código postal / Postal code", "9420");
        type(app, "Correo / Email", email); type(app, "Contraseña / Password", password); type(app, "Repetir contraseña / Confirm password", password);
        tap(app, "Crear cuenta / Sign up");
    }

    /**
     * Sign-up alone does not sign in. A sign-in is refused until the backend confirms the address,
     * and afterwards the new catch form takes the fisher from the account's full name.
     */
    @Test public void signUpThenConfirmThenSignInFillsTheCatchForm() throws Exception {
        CloudBackend cloud = cloud(); String email = "ana" + System.nanoTime() + "@example.com";
        MainActivity app = launch().get();
        signUp(app, email, "secreto123");
        // Sign-up answers asynchronously, so the test waits for the confirmation message to
        // appear.
        until(() -> find(app.getWindow().getDecorView(), "Revisá tu correo para confirmar la cuenta y luego ingresá.") != null);
        assertEquals("login", app.screen);
        assertEquals("Ana Pérez", cloud.user(email).getJSONObject("user_metadata").getString("full_name"));
        signInFails(app, email, "secreto123", "Confirmá tu correo antes de ingresar / Confirm your email first.");
        confirm(cloud);
        signIn(app, email, "secreto123");
        // app.account holds the backend user id, not the email.
        assertEquals(cloud.user(email).getString("id"), app.account);
        tap(app, "Nueva captura / New catch");
        assertEquals("Ana Pérez", app.value(app.fisher));
    }

    /**
     * The five-letter password fails local validation, so nothing may reach the backend.
     */
    @Test public void signUpFieldErrorSendsNothing() throws Exception {
        CloudBackend cloud = cloud(); String email = "corta" + System.nanoTime() + "@example.com";
        MainActivity app = launch().get();
        signUp(app, email, "corta");
        assertEquals("Contraseña válida / Valid password", ((EditText) find(app, "Contraseña / Password")).getError().toString());
        // Waits so that any request that was wrongly sent would have arrived before the backend is
        // checked.
        Thread.sleep(300);
        assertNull(cloud.user(email));
    }

    @Test public void wrongPasswordShowsItsMessageAndReenablesSignIn() throws Exception {
        CloudBackend cloud = cloud(); String email = "luis" + System.nanoTime() + "@example.com"; account(cloud, email, "Luis");
        signInFails(launch().get(), email, "otra-clave", "Correo o contraseña incorrectos. Podés recuperar la contraseña / Invalid email or password.");
    }
    /**
     * Signs in expecting the given error message. The button must be enabled again and the screen
     * must remain on sign-in.
     */
    static void signInFails(MainActivity app, String email, String password, String message) throws Exception {
        type(app, "Correo / Email", email); type(app, "Contraseña / Password", password); tap(app, "Ingresar / Sign in");
        until(() -> find(app.getWindow().getDecorView(), message) != null);
        assertTrue(find(app, "Ingresar / Sign in").isEnabled());
        assertEquals("login", app.screen);
    }

    /**
     * The second launch restores the saved session straight onto home. Signing out through the
     * account panel clears the token, the account and the stored session, so a third launch shows
     * sign-in again.
     */
    @Test public void savedSessionOpensHomeAfterRestartAndSignOutAsksAgain() throws Exception {
        CloudBackend cloud = cloud(); String email = "eva" + System.nanoTime() + "@example.com"; account(cloud, email, "Eva");
        MainActivity first = launch().get(); signIn(first, email, "secreto123");
        MainActivity app = launch().get();
        assertEquals("home", app.screen);
        assertEquals(cloud.user(email).getString("id"), app.account);
        assertNotNull(CloudClient.token);
        tap(app, "Mi cuenta / My account");
        // The negative button of the account panel is the sign-out action.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("login", app.screen);
        assertNull(CloudClient.token); assertNull(app.account); assertNull(new SessionStore(app).load());
        assertEquals("login", launch().get().screen);
    }

    /**
     * Back on sign-in leaves the app on home while signed out. From there the account panel offers
     * a credentials dialog whose first two fields are email and password.
     */
    @Test public void accountPanelCredentialsDialogSignsIn() throws Exception {
        CloudBackend cloud = cloud(); String email = "rio" + System.nanoTime() + "@example.com"; account(cloud, email, "Río");
        MainActivity app = launch().get(); app.onBackPressed(); assertEquals("home", app.screen);
        tap(app, "Mi cuenta / My account");
        List<EditText> fields = all(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(email); fields.get(1).setText("secreto123");
        press(DialogInterface.BUTTON_POSITIVE);
        // Sign-in completes asynchronously, so the test waits for the account before checking the
        // stored session.
        until(() -> app.account != null); assertEquals("home", app.screen);
        assertEquals(cloud.user(email).getString("id"), new SessionStore(app).load().getString("user_id"));
    }

    /**
     * Recovery without an email is refused at once with a toast and no request. With an email, the
     * backend's outbox gains a recovery mail to that address.
     */
    @Test public void passwordRecoveryMailsAndNeedsAnEmail() throws Exception {
        CloudBackend cloud = cloud(); String email = "olvido" + System.nanoTime() + "@example.com"; account(cloud, email, "Olvido");
        MainActivity app = launch().get();
        tap(app, "Recuperar contraseña / Reset password");
        assertEquals("Ingresá tu correo primero / Enter your email first.", ShadowToast.getTextOfLatestToast());
        type(app, "Correo / Email", email); tap(app, "Recuperar contraseña / Reset password");
        until(() -> "Revisá tu correo / Check your email.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cloud.outbox.get(cloud.outbox.size() - 1).startsWith("[mail to " + email + "] Recuperar contraseña"));
    }

    /**
     * The profile dialog's first field is the full name, the second the nickname and the fourth
     * the city. An empty city blocks saving. A valid save updates the backend metadata and the
     * locally kept nickname, and the neutral button opens the captures screen.
     */
    @Test public void profileEditorChecksRequiredFieldsSavesAndOpensCaptures() throws Exception {
        CloudBackend cloud = cloud(); String email = "perfil" + System.nanoTime() + "@example.com"; account(cloud, email, "Perfil");
        MainActivity app = launch().get(); signIn(app, email, "secreto123");
        tap(app, "Mi perfil / My profile");
        // The test waits for the dialog with this title, since it may show only after the profile
        // loads.
        until(() -> dialog() != null && dialog().isShowing() && "Mi perfil / My profile".equals(org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString()));
        List<EditText> fields = all(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        assertEquals("Perfil", fields.get(0).getText().toString());
        fields.get(3).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Obligatorio / Required", fields.get(3).getError().toString());
        fields.get(3).setText("Tolhuin"); fields.get(1).setText("El Truchero");
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> "Perfil guardado / Profile saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tolhuin", cloud.user(email).getJSONObject("user_metadata").getString("city"));
        assertEquals("El Truchero", AccountProfile.nickname(app, app.account));
        tap(app, "Mi perfil / My profile");
        // The reopened dialog is ready once its neutral button reads "Mis capturas".
        until(() -> dialog().isShowing() && dialog().getButton(DialogInterface.BUTTON_NEUTRAL) != null && ((TextView) dialog().getButton(DialogInterface.BUTTON_NEUTRAL)).getText().toString().equals("Mis capturas"));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("captures", app.screen);
    }
}
