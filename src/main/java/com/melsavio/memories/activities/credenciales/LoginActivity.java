package com.melsavio.memories.activities.credenciales;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.SessionManager;
import com.melsavio.memories.data.remote.model.GoogleLoginRequest;
import com.melsavio.memories.data.remote.model.LoginRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pantalla de inicio de la app (launcher).
 * Si hay una sesión guardada con "recordarme" entra directamente al muro; si no,
 * permite iniciar sesión con correo y contraseña o con Google, o ir al registro.
 */
public class LoginActivity extends BaseActivity {

    private TextInputLayout tilCorreo, tilPassword;
    private TextInputEditText etCorreo, etPassword;
    private CheckBox cbRecordarme;
    private Button btnLogin, btnGoogle;

    private SessionManager sesion;
    private GoogleSignInClient googleClient;
    private ActivityResultLauncher<Intent> selectorGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sesión recordada: no hace falta volver a escribir las credenciales
        sesion = new SessionManager(this);
        boolean recordar = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE)
                .getBoolean(SessionManager.KEY_RECORDAR, false);
        if (sesion.estaLogueado() && recordar) {
            irAlInicio();
            return;
        }

        setContentView(R.layout.act_login);
        enlazarVistas();
        configurarGoogle();

        btnLogin.setOnClickListener(v -> iniciarSesion());
        btnGoogle.setOnClickListener(v -> selectorGoogle.launch(googleClient.getSignInIntent()));
        findViewById(R.id.tvIrRegistro).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void enlazarVistas() {
        tilCorreo = findViewById(R.id.tilLoginCorreo);
        tilPassword = findViewById(R.id.tilLoginPassword);
        etCorreo = findViewById(R.id.etLoginCorreo);
        etPassword = findViewById(R.id.etLoginPassword);
        cbRecordarme = findViewById(R.id.cbRecordarme);
        btnLogin = findViewById(R.id.btnLogin);
        btnGoogle = findViewById(R.id.btnGoogle);
    }

    /**
     * Prepara el cliente de Google (pide el idToken para el backend y el correo) y el
     * lanzador que recibe la cuenta elegida.
     */
    private void configurarGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_web_client_id))
                .requestEmail()
                .build();
        googleClient = GoogleSignIn.getClient(this, gso);

        // registerForActivityResult debe llamarse antes de que la actividad arranque (onCreate)
        selectorGoogle = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), resultado -> {
            try {
                GoogleSignInAccount cuenta = GoogleSignIn.getSignedInAccountFromIntent(resultado.getData())
                        .getResult(ApiException.class);
                entrarConGoogle(cuenta);
            } catch (ApiException e) {
                // Cancelado, sin servicios de Google o cliente no autorizado
                Toast.makeText(this, "No se pudo iniciar sesión con Google (" + e.getStatusCode() + ")", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Envía la cuenta de Google al backend (auth/google) y guarda la sesión que devuelve. */
    private void entrarConGoogle(GoogleSignInAccount cuenta) {
        GoogleLoginRequest req = new GoogleLoginRequest(cuenta.getIdToken(), cuenta.getEmail(), cuenta.getDisplayName());
        btnGoogle.setEnabled(false);
        ApiClient.getApi(this).googleLogin(req).enqueue(respuestaSesion(btnGoogle));
    }

    /** Valida los campos y llama a auth/login. */
    private void iniciarSesion() {
        tilCorreo.setError(null);
        tilPassword.setError(null);
        String correo = etCorreo.getText() != null ? etCorreo.getText().toString().trim() : "";
        String password = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";

        if (correo.isEmpty() || password.isEmpty()) {
            if (correo.isEmpty()) tilCorreo.setError("Escribe tu correo");
            if (password.isEmpty()) tilPassword.setError("Escribe tu contraseña");
            Toast.makeText(this, "Por favor, rellena el correo y la contraseña", Toast.LENGTH_SHORT).show();
            return;
        }

        // Desactivamos el botón para evitar envíos duplicados
        btnLogin.setEnabled(false);
        ApiClient.getApi(this).login(new LoginRequest(correo, password)).enqueue(respuestaSesion(btnLogin));
    }

    /**
     * Respuesta común de auth/login y auth/google: guarda la sesión y entra, o avisa del error.
     * El botón que lanzó la petición se vuelve a activar en todos los casos.
     */
    private Callback<LoginResponse> respuestaSesion(Button boton) {
        return new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                boton.setEnabled(true);
                LoginResponse r = response.body();
                // El token puede venir en cualquiera de los dos campos
                String token = r == null ? null : (r.token != null ? r.token : r.plainTextToken);
                if (response.isSuccessful() && token != null) {
                    sesion.guardarSesion(token, r.user, cbRecordarme.isChecked());
                    irAlInicio();
                } else if (response.code() == 401 || response.code() == 422) {
                    Toast.makeText(LoginActivity.this, "Correo o contraseña incorrectos", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Error del servidor (" + response.code() + ")", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                boton.setEnabled(true);
                Toast.makeText(LoginActivity.this, "Sin conexión con el servidor", Toast.LENGTH_LONG).show();
            }
        };
    }

    /** Abre el muro y cierra el login para que Atrás no vuelva aquí. */
    private void irAlInicio() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
