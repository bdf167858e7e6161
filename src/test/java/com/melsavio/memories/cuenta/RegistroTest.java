/*
 * Robolectric tests drive the registration screen against a live backend reached through
 * ApiClient, then check the result through the same API. Each test starts from rellenar, which
 * builds the activity with a given intent and fills a valid form. The test then changes one input
 * or adds one step before pressing the create button. Success shows as the activity finishing plus
 * a toast, and the server side is confirmed afterwards by logging in or reading a profile. Emails
 * include System.nanoTime so each run registers an address the server has not seen.
 */
package com.melsavio.memories.cuenta;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.memories.PruebaBase;
import com.melsavio.memories.R;
import com.melsavio.memories.activities.credenciales.RegisterActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.LoginRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static com.melsavio.memories.cuenta.LoginTest.escribir;
import static com.melsavio.memories.cuenta.LoginTest.getJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trabajo 4: registro, errores 422 y enlace de invitación. */
public class RegistroTest extends PruebaBase {

    /**
     * Used for both password and confirmation so the two match. A password with no lowercase
     * letters is rejected by the form, as the second test shows, while this one passes.
     */
    private static final String CLAVE_FUERTE = "Abcdef1!";

    /** Abre el registro y rellena un formulario válido con ese correo. */
    private RegisterActivity rellenar(Intent intent, String correo) {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be edited.
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        escribir(a, R.id.etNombre, "Marta");
        escribir(a, R.id.etApellido1, "Gil");
        escribir(a, R.id.etPais, "España");
        escribir(a, R.id.etCiudad, "Sevilla");
        escribir(a, R.id.etCorreo, correo);
        escribir(a, R.id.etPassword, CLAVE_FUERTE);
        escribir(a, R.id.etConfirmPassword, CLAVE_FUERTE);
        // The birth date is picked through a DatePickerDialog rather than typed. Clicking the
        // field opens the dialog, and getLatestDialog returns it.
        a.findViewById(R.id.etFechaNacimiento).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the field later reads 10/05/1990.
        fecha.updateDate(1990, 4, 10);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work queued on the main looper after the confirm click, before the terms box is
        // ticked.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) a.findViewById(R.id.cbTerminos)).setChecked(true);
        return a;
    }

    @Test
    public void registroCorrectoVuelveAlLoginYLaCuentaPuedeEntrar() throws Exception {
        // nanoTime makes the address unique per run, so the server does not treat it as a repeat.
        String correo = "marta" + System.nanoTime() + "@prueba.es";
        RegisterActivity a = rellenar(new Intent(), correo);
        assertEquals("10/05/1990", ((EditText) a.findViewById(R.id.etFechaNacimiento)).getText().toString());
        a.findViewById(R.id.btnCrearCuenta).performClick();
        // The test waits for the activity to finish. The toast text and a real login with the same
        // credentials then confirm that the account exists.
        esperar(a::isFinishing);
        assertEquals("¡Cuenta creada con éxito! Ahora inicia sesión.", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiClient.getApi(contexto).login(new LoginRequest(correo, CLAVE_FUERTE)).execute().isSuccessful());
    }

    @Test
    public void claveSinMinusculaSeParaEnElFormularioYCorreoRepetidoMuestraEl422() {
        // registrar creates an account first, so its email is already taken when it is reused
        // below.
        String repetido = registrar("Ana").user.email;
        RegisterActivity a = rellenar(new Intent(), repetido);
        // An all-uppercase password is caught by the form, which sets an error on the field and
        // leaves the button enabled. Nothing is sent, and the activity stays open.
        escribir(a, R.id.etPassword, "ABCDEFG1!");
        escribir(a, R.id.etConfirmPassword, "ABCDEFG1!");
        a.findViewById(R.id.btnCrearCuenta).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.etPassword)).getError());
        assertTrue(a.findViewById(R.id.btnCrearCuenta).isEnabled());

        // With a valid password the request reaches the server, which answers 422 for the repeated
        // email. The screen shows that toast and does not finish.
        escribir(a, R.id.etPassword, CLAVE_FUERTE);
        escribir(a, R.id.etConfirmPassword, CLAVE_FUERTE);
        a.findViewById(R.id.btnCrearCuenta).performClick();
        esperar(() -> "Ese correo ya está registrado o no es válido.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void enlaceDeInvitacionMuestraElBannerYCuentaLaInvitacion() throws Exception {
        LoginResponse invitador = registrar("Pablo");
        // A VIEW intent whose path ends in the inviter's referral code stands for opening an
        // invitation link.
        Intent enlace = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.memories.example/invite/" + invitador.user.referral_code));
        RegisterActivity a = rellenar(enlace, "invitada" + System.nanoTime() + "@prueba.es");
        // The banner appears only after the inviter is looked up, so the test waits for it and
        // then checks that the text starts with the inviter's full name.
        esperar(() -> a.findViewById(R.id.card_banner_invitacion).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) a.findViewById(R.id.tv_banner_invitacion)).getText().toString().startsWith("Pablo Prueba"));

        a.findViewById(R.id.btnCrearCuenta).performClick();
        esperar(a::isFinishing);
        // After registration the session switches to the inviter, whose profile must count exactly
        // one successful invitation.
        comoUsuario(invitador);
        assertEquals(1, ApiClient.getApi(contexto).miPerfil().execute().body().data.invitaciones_exitosas);
    }

    @Test
    public void elTelefonoYLaFotoElegidaLleganConElRegistro() throws Exception {
        String correo = "tel" + System.nanoTime() + "@prueba.es";
        RegisterActivity a = rellenar(new Intent(), correo);
        // A nine-digit number typed without a prefix; the profile later returns it as
        // +34612345678.
        escribir(a, R.id.etTelefono, "612345678");
        // Tapping the avatar starts an activity for result, and the test answers it below.
        a.findViewById(R.id.ivProfilePictureRegister).performClick();
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFCC4422);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://fotos/perfil");
        // The content URI gets a PNG stream before the result is delivered, so reading the picked
        // URI yields real image bytes.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        a.findViewById(R.id.btnCrearCuenta).performClick();
        esperar(a::isFinishing);

        comoUsuario(ApiClient.getApi(contexto).login(new LoginRequest(correo, CLAVE_FUERTE)).execute().body());
        // Logged in as the new account, the raw profile JSON must hold the phone and a non-null
        // profile picture.
        JSONObject yo = getJson(contexto, "miperfil").getJSONObject("data");
        assertEquals("+34612345678", yo.getString("telefono"));
        assertFalse(yo.isNull("foto_perfil"));
    }
}
