/*
 * Settings screen that loads the "MemoryAppPrefs" preferences, binds its views, and then wires the
 * back button, dark-mode switch, language flags, logout button and incident-report link. The
 * dark-mode and language handlers save their choice to those shared preferences and then recreate
 * the activity through reiniciarApp, so the new setting takes effect when the screen is rebuilt.
 * Logout starts a server call without waiting for it, clears the local session and stored email,
 * signs out of Google, and opens the login screen in a fresh task.
 */
package com.melsavio.memories.activities.ajustes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.credenciales.LoginActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AjustesActivity extends BaseActivity {

    private ImageView ivVolver;
    private SwitchCompat switchModoOscuro;
    private TextView tvTituloAjustes, tvModoOscuro;
    /**
     * Shared by the dark-mode, language and logout handlers, which read and write the keys
     * "modo_oscuro", "idioma_app" and "correo_usuario".
     */
    private SharedPreferences prefs;

    // Variables para las banderas y botón de salir
    private ShapeableImageView ivFlagEs, ivFlagEn;
    private MaterialButton btnCerrarSesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ajustes);

        // Must be assigned before the configurar* calls below, because each of them reads prefs
        // straight away.
        prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);

        // Runs before the configurar* methods because they attach listeners to the fields it
        // fills; if they ran first, those fields would still be null.
        enlazarVistas();
        configurarBotonVolver();
        configurarModoOscuro();
        configurarBanderasIdioma();
        configurarCerrarSesion();

        findViewById(R.id.ll_reportar_incidencia).setOnClickListener(v ->
                startActivity(new Intent(this, ReportarIncidenciaActivity.class))
        );

        // Versión de la app en “Acerca de la aplicación”.
        TextView tvVersion = findViewById(R.id.tv_version_app);
        // The null check lets a layout without the version view still load instead of crashing.
        if (tvVersion != null) {
            tvVersion.setText(getString(R.string.ajustes_version, "1.0"));
        }
    }

    private void enlazarVistas() {
        ivVolver = findViewById(R.id.iv_volver_ajustes);
        switchModoOscuro = findViewById(R.id.switch_modo_oscuro);
        tvTituloAjustes = findViewById(R.id.tv_titulo_ajustes);
        tvModoOscuro = findViewById(R.id.tv_modo_oscuro);
        ivFlagEs = findViewById(R.id.ivFlagEsAjustes);
        ivFlagEn = findViewById(R.id.ivFlagEnAjustes);
        btnCerrarSesion = findViewById(R.id.btn_cerrar_sesion);
    }

    private void configurarBotonVolver() {
        ivVolver.setOnClickListener(v -> {
            // RESULT_OK is returned whether or not any setting was changed.
            setResult(RESULT_OK);
            finish();
        });
    }


    private void configurarModoOscuro() {
        // Defaults to false, so the light theme is used when nothing has been saved. The switch is
        // set before the listener is attached, so restoring the saved state does not trigger a
        // save and recreate.
        boolean isDark = prefs.getBoolean("modo_oscuro", false);
        switchModoOscuro.setChecked(isDark);
        switchModoOscuro.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("modo_oscuro", isChecked).apply();
            // setDefaultNightMode applies to the whole app, not only to this activity.
            if (isChecked) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            reiniciarApp();
        });
    }

    // =========================================================
    // IDIOMAS
    // =========================================================
    private void configurarBanderasIdioma() {
        // With no saved value the app is treated as Spanish; actualizarUIBanderas highlights the
        // Spanish flag for any value other than "English".
        String idiomaActual = prefs.getString("idioma_app", "Español");
        actualizarUIBanderas(idiomaActual);

        ivFlagEs.setOnClickListener(v -> cambiarIdioma("Español"));
        ivFlagEn.setOnClickListener(v -> cambiarIdioma("English"));
    }

    private void actualizarUIBanderas(String idiomaActual) {
        if (idiomaActual.equals("English")) {
            // The selected flag is fully opaque and the other is dimmed to 40%; for example, the
            // value "English" gives EN 1.0 and ES 0.4.
            ivFlagEn.setAlpha(1.0f); // Bandera seleccionada: Opaca
            ivFlagEs.setAlpha(0.4f); // Bandera inactiva: Translúcida
        } else {
            ivFlagEs.setAlpha(1.0f);
            ivFlagEn.setAlpha(0.4f);
        }
    }

    private void cambiarIdioma(String idiomaSeleccionado) {
        String idiomaActual = prefs.getString("idioma_app", "Español");

        // The flags are refreshed on every tap, but the value is saved and the screen recreated
        // only when the language actually changes. Tapping Español while "Español" is already
        // stored only resets the alpha values.
        actualizarUIBanderas(idiomaSeleccionado);

        if (!idiomaSeleccionado.equals(idiomaActual)) {
            prefs.edit().putString("idioma_app", idiomaSeleccionado).apply();

            // Any value other than "English" maps to "es". Locale.setDefault changes the default
            // locale for the whole process.
            String languageCode = idiomaSeleccionado.equalsIgnoreCase("English") ? "en" : "es";
            java.util.Locale locale = new java.util.Locale(languageCode);
            java.util.Locale.setDefault(locale);

            // El idioma lo aplica BaseActivity al crear cada pantalla (también esta, al recrearse).
            reiniciarApp();
        }
    }

    // =========================================================
    // CERRAR SESIÓN
    // =========================================================
    private void configurarCerrarSesion() {
        btnCerrarSesion.setOnClickListener(v -> {
            // 1. Avisar al servidor
            try {
                // enqueue is asynchronous and both callbacks are empty, so local logout continues
                // without waiting for the server. The catch means a failure while building the
                // call does not stop the logout.
                ApiClient.getApi(this).logout().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Da igual si responde, seguimos el flujo
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Falla red, pero seguimos con el cierre local
                    }
                });
            } catch (Exception ignored) {}

            // 2. Borrar de SharedPreferences local
            new SessionManager(this).cerrarSesion();
            // Removes the stored email from this preferences file as well as clearing the
            // SessionManager session.
            prefs.edit().remove("correo_usuario").apply();

            // 3. Desconectar Google si estaba conectado
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient googleClient = GoogleSignIn.getClient(this, gso);
            // The Task that signOut returns is ignored, so the screen moves on before the Google
            // sign-out finishes.
            googleClient.signOut();

            // 4. Mandar al Login limpiando toda la pila de actividades
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing activities, so pressing Back
            // on the login screen cannot return to settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * recreate is posted 100 ms later on a Handler rather than called directly, so it runs after
     * the current click or checked-change callback has returned.
     */
    private void reiniciarApp() { new Handler().postDelayed(this::recreate, 100); }
}
