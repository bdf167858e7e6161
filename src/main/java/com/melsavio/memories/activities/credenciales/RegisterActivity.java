package com.melsavio.memories.activities.credenciales;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.data.remote.ApiClient;
import com.melsavio.memories.data.remote.model.InviteResponse;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.utils.AppUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Actividad para registrar nuevos usuarios.
 * Este es el formulario detallado donde el usuario introduce sus datos personales,
 * selecciona su país con bandera, elige una foto de perfil y le da a registrarse.
 */
public class RegisterActivity extends BaseActivity {

    // Patrones de validación
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-ZáéíóúÁÉÍÓÚñÑüÜ\\s]+$");
    /**
     * Each lookahead demands at least one digit, one lowercase letter, one uppercase letter and
     * one of @$!%*?&, and .{8,} then demands at least 8 characters of any kind. "Abcdef1!" passes,
     * while "ABCDEFG1!" fails because it has no lowercase letter. The live indicators do not check
     * lowercase, so only this pattern enforces that rule, at submit time.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@$!%*?&]).{8,}$");

    /** URL del formulario de alta de Mailrelay. Al registrarse, la app
     *  envía ahí los datos del nuevo usuario para darlo de alta como
     *  suscriptor. La petición se hace desde el teléfono del cliente. */
    private static final String MAILRELAY_FORM_URL = "https://mailing.example/f/YOUR_FORM_ID";

    // Variables para guardar los ingredientes del formulario
    private TextInputEditText etNombre, etApellido1, etApellido2, etPais, etCiudad, etTelefono, etCorreo, etPassword, etConfirmPassword, etFechaNacimiento;
    private ImageView ivProfilePictureRegister;
    private CountryCodePicker ccp;
    private TextView tvReqLongitud, tvReqMayuscula, tvReqNumero, tvReqEspecial;

    // Invitaciones: si la app se abrió desde un enlace /invite/CODE,
    // precargamos el nombre del invitador y enviamos el código con el registro.
    private MaterialCardView cardBannerInvitacion;
    private TextView tvBannerInvitacion;
    /**
     * null means no invitation. It is set only by procesarEnlaceInvitacion and sent as-is with the
     * registration.
     */
    private String referidoPor = null;

    private CheckBox cbTerminos;
    private TextView tvTerminos;

    // Botones
    private Button btnCrearCuenta, btnCancelar;

    // Estado interno del formulario
    private ActivityResultLauncher<String> selectorDeGaleria;
    private String imagenPerfilBase64 = "";
    /**
     * "" means no date has been picked yet. It is filled in only by the DatePicker callback.
     */
    private String fechaNacimientoStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No usamos setLocale aquí. Dejamos que el sistema use el idioma actual.
        setContentView(R.layout.frg_signup);

        // Metemos todos los elementos del formulario en sus variables
        enlazarVistas();

        // Preparamos el selector que abre la galería del móvil
        configurarSelectorGaleria();

        // Vinculamos el teléfono a la librería CCP y ajustamos sus colores al tema.
        configurarPrefijoTelefono();

        // Comenzamos a escuchar qué va escribiendo el usuario en "Contraseña"
        configurarRequisitosPassword();

        configurarSelectorFechaNacimiento();

        // Si el usuario toca la foto vacía
        ivProfilePictureRegister.setOnClickListener(v -> selectorDeGaleria.launch("image/*"));

        // Si el usuario toca el texto de ver los Términos y condiciones
        tvTerminos.setOnClickListener(v -> mostrarDialogoTerminos());

        // Botón cancelar
        btnCancelar.setOnClickListener(v -> finish());

        // Se lanza el envío del formulario a la API con Retrofit
        btnCrearCuenta.setOnClickListener(v -> registrarUsuario());

        // Si se abrió esta pantalla desde un enlace de invitación, lo leemos.
        procesarEnlaceInvitacion();
    }

    /**
     * Lee el código de invitación de la URL (/invite/CODE). Si lo hay, pide al
     * backend el nombre del invitador y muestra el banner en la tarjeta.
     */
    private void procesarEnlaceInvitacion() {
        // getData() is null when the screen was opened without a link, which means a normal
        // registration.
        android.net.Uri data = getIntent().getData();
        if (data == null) return;
        List<String> seg = data.getPathSegments();
        // Esperamos alguna ruta  tipo /invite/XXXXX
        if (seg == null || seg.size() < 2 || !"invite".equalsIgnoreCase(seg.get(0))) return;
        String code = seg.get(1);
        if (code == null || code.trim().isEmpty()) return;
        referidoPor = code.trim();

        // This call is asynchronous, so the user may submit before it answers. In that case
        // whatever referidoPor holds at that moment is sent.
        ApiClient.getApi(this).inviteInfo(referidoPor).enqueue(new Callback<InviteResponse>() {
            @Override
            public void onResponse(Call<InviteResponse> call, Response<InviteResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null && resp.body().name != null) {
                    // findViewById returns null if the layout has no such view, so the banner is
                    // updated only when it exists.
                    if (tvBannerInvitacion != null) {
                        tvBannerInvitacion.setText(getString(R.string.invitacion_de, resp.body().name));
                    }
                    if (cardBannerInvitacion != null) cardBannerInvitacion.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the code here means the registration request sends referido_por as
                    // null when the backend rejects the invitation. On a network failure
                    // (onFailure) the code stays set and is still sent.
                    referidoPor = null; // código inválido/caducado: registro normal
                }
            }
            @Override
            public void onFailure(Call<InviteResponse> call, Throwable t) {
                // Fallo de red: el registro seguirá funcionando sin el banner.
            }
        });
    }

    /**
     * Recoge todas las cajitas de texto que hay en la pantalla (formulario de registro)
     * para que podamos leer lo que escribe el usuario.
     */
    private void enlazarVistas() {
        etNombre = findViewById(R.id.etNombre);
        etApellido1 = findViewById(R.id.etApellido1);
        etApellido2 = findViewById(R.id.etApellido2);
        etPais = findViewById(R.id.etPais);
        etCiudad = findViewById(R.id.etCiudad);
        etTelefono = findViewById(R.id.etTelefono);
        etCorreo = findViewById(R.id.etCorreo);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etFechaNacimiento = findViewById(R.id.etFechaNacimiento);

        cbTerminos = findViewById(R.id.cbTerminos);
        tvTerminos = findViewById(R.id.tvTerminos);
        btnCrearCuenta = findViewById(R.id.btnCrearCuenta);
        btnCancelar = findViewById(R.id.btnCancelar);

        ivProfilePictureRegister = findViewById(R.id.ivProfilePictureRegister);
        ccp = findViewById(R.id.ccp);

        // Enlazar los checks visuales de la contraseña
        tvReqLongitud = findViewById(R.id.tv_req_longitud);
        tvReqMayuscula = findViewById(R.id.tv_req_mayuscula);
        tvReqNumero = findViewById(R.id.tv_req_numero);
        tvReqEspecial = findViewById(R.id.tv_req_especial);

        cardBannerInvitacion = findViewById(R.id.card_banner_invitacion);
        tvBannerInvitacion = findViewById(R.id.tv_banner_invitacion);
    }

    /**
     * Hace que un clic en el campo de fecha abra una ruedita desplegable
     * (DatePicker) y que al elegir la fecha la escriba en el campo.
     */
    private void configurarSelectorFechaNacimiento() {
        // This guards against a layout without the date field. Without the listener, no date can
        // be picked, and submit stays blocked at the date check.
        if (etFechaNacimiento == null) return;
        etFechaNacimiento.setOnClickListener(v -> {
            // --- CÁLCULO DE LA FECHA MÁXIMA (16 AÑOS ATRÁS) ---
            Calendar maxDate = Calendar.getInstance();
            // The latest selectable date is today's date 16 years back, and the picker also opens
            // on it. The earliest is 100 years back (below).
            maxDate.add(Calendar.YEAR, -16);

            // --- CÁLCULO DE LA FECHA MÍNIMA (100 AÑOS ATRÁS) ---
            Calendar minDate = Calendar.getInstance();
            minDate.add(Calendar.YEAR, -100);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view, year, month, dayOfMonth) -> {
                        // Formateamos como dd/MM/yyyy y lo mostramos en pantalla
                        fechaNacimientoStr = String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year);
                        etFechaNacimiento.setText(fechaNacimientoStr);
                    }, maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));

            // Aplicamos AMBOS límites al calendario
            datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis()); // Bloquea a menores de 16 años
            datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis()); // Bloquea más de 100 años

            // This hides the calendar grid and shows spinner wheels instead.
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
            datePickerDialog.getDatePicker().setSpinnersShown(true);
            datePickerDialog.show();
        });
    }

    /**
     * Pon el "espía" a vigilar la barra del password. En el momento
     * en el que cualque apreite una tecla el sistema comprueba si la opcion cumple o no las normas
     * para que se ponga en verde si cumple o rojo si no cumple.
     */
    private void configurarRequisitosPassword() {
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                String pass = s.toString();
                int verde = Color.parseColor("#1CCE28");
                int rojo = Color.parseColor("#E8112D");

                // 1. Revisa Longitud (>= 8 caracteres)
                tvReqLongitud.setTextColor(pass.length() >= 8 ? verde : rojo);
                // 2. Revisa Mayúscula
                tvReqMayuscula.setTextColor(pass.matches(".*[A-Z].*") ? verde : rojo);
                // 3. Revisa Número
                tvReqNumero.setTextColor(pass.matches(".*[0-9].*") ? verde : rojo);
                // 4. Revisa Carácter Especial
                tvReqEspecial.setTextColor(pass.matches(".*[@$!%*?&].*") ? verde : rojo);
            }
        });
    }

    /**
     * Activa la lupa para mirar el modo oscuro/ claro del móvil
     * para cambiar autónomamente la letra del desplegable (blanca o negra).
     */
    private void configurarPrefijoTelefono() {
        // Vincula el campo de teléfono al selector de prefijo para validar el número completo.
        ccp.registerCarrierNumberEditText(etTelefono);

        // uiMode also carries the UI type bits, so it is masked down to the night bits before
        // comparing.
        boolean modoOscuro = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (modoOscuro) {
            // Si el móvil está oscuro las letras y la flecha serán blancas
            ccp.setContentColor(Color.WHITE);
            ccp.setArrowColor(Color.WHITE);
        } else {
            // Si está claro las letras y la flecha serán negras
            ccp.setContentColor(Color.BLACK);
            ccp.setArrowColor(Color.BLACK);
        }
    }

    /**
     * Sirve solamente para registrar el "ActivityResultLauncher" es decir un buscador de archivos
     * que cogerá la imagen y la va a convertir a base64 comprimida (máx. 1MB)
     */
    private void configurarSelectorGaleria() {
        // registerForActivityResult must be called before the activity is started, which is why
        // this runs from onCreate and not from the click listener.
        selectorDeGaleria = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null uri means the user backed out of the picker. The previous photo and Base64
            // value are kept.
            if (uri == null) return; // Si el usuario ha pulsado cancelar, no hacemos nada
            try (InputStream entrada = getContentResolver().openInputStream(uri)) {
                // Decodificamos la imagen elegida a Bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(entrada, null, options);

                ivProfilePictureRegister.setImageBitmap(bitmap);
                // Each new selection replaces the previous value, which stays "" if no image was
                // ever chosen.
                imagenPerfilBase64 = AppUtils.bitmapToBase64Max1MB(bitmap);
            } catch (Exception e) {
                Toast.makeText(this, "Error al cargar la imagen", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Acción principal cuando le das al botón "Crear Cuenta".
     * Comprueba uno a uno si el usuario se ha saltado algún campo dejándolo vacío.
     * Y si algún campo está incompleto, te manda un aviso (Toast) para advertirle.
     * Si está todo de 10 coge todos los datos escritos, los empaqueta en un "RegisterRequest",
     * desactiva el botón para evitar doble clic y llama a la "Api" para que cree la cuenta en el servidor.
     * Luego avisamos en la pantalla al usuario de si ha ido bien o mal (por ejemplo 422 en validación)
     */
    private void registrarUsuario() {
        String nombre = etNombre.getText().toString().trim();
        String apellido1 = etApellido1.getText().toString().trim();
        String apellido2 = etApellido2.getText().toString().trim();
        String pais = etPais.getText().toString().trim();
        String ciudad = etCiudad.getText().toString().trim();
        String telefonoBase = etTelefono.getText().toString().trim(); // Numero sin el prefijo listo para validar.
        String correo = etCorreo.getText().toString().trim();
        // Both password fields are trimmed, so leading and trailing spaces are neither validated
        // nor sent.
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // Validación de campos vacíos
        if (nombre.isEmpty() || apellido1.isEmpty() || correo.isEmpty() || password.isEmpty() || pais.isEmpty() || ciudad.isEmpty()) {
            Toast.makeText(this, "Por favor, rellena los campos obligatorios", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validaciones estrictas de textos y caracteres
        if (!NAME_PATTERN.matcher(nombre).matches()) {
            etNombre.setError("El nombre solo puede contener letras");
            etNombre.requestFocus(); return;
        }
        if (!NAME_PATTERN.matcher(apellido1).matches()) {
            etApellido1.setError("El apellido solo puede contener letras");
            etApellido1.requestFocus(); return;
        }

        // Si el teléfono no está vacio lo comprobamos.
        if (!telefonoBase.isEmpty() && !ccp.isValidFullNumber()) {
            etTelefono.setError("El número de teléfono no es válido para este país");
            etTelefono.requestFocus(); return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
            etCorreo.setError("Introduce un correo electrónico válido");
            etCorreo.requestFocus(); return;
        }

        // Requisitos de contraseña segura
        if (!PASSWORD_PATTERN.matcher(password).matches()) {
            etPassword.setError("Mínimo 8 caracteres con mayúscula, minúscula, número y un especial (@ $ ! % * ? &)");
            etPassword.requestFocus(); return;
        }
        if (!password.equals(confirmPassword)) {
            etConfirmPassword.setError("Las contraseñas no coinciden");
            etConfirmPassword.requestFocus(); return;
        }
        // This checks the stored string, not the field text. It stays "" until a date is picked in
        // the dialog.
        if (fechaNacimientoStr.isEmpty()) {
            etFechaNacimiento.setError("Debes indicar tu fecha de nacimiento");
            etFechaNacimiento.requestFocus(); return;
        }
        if (!cbTerminos.isChecked()) {
            Toast.makeText(this, "Debes aceptar los Términos y Condiciones", Toast.LENGTH_SHORT).show();
            return;
        }

        // Preparamos el paquete de datos (JSON) con todo lo introducido por el usuario
        com.melsavio.memories.data.remote.model.RegisterRequest req = new com.melsavio.memories.data.remote.model.RegisterRequest();
        req.name = nombre;
        req.apellido1 = apellido1;
        // An empty second surname is sent as null rather than as an empty string.
        req.apellido2 = apellido2.isEmpty() ? null : apellido2;
        req.email = correo;
        req.password = password;
        req.password_confirmation = confirmPassword;
        req.pais = pais;
        req.ciudad = ciudad;
        req.fecha_nacimiento = convertirFechaISO(fechaNacimientoStr);
        // Invitación (si el alta viene por un enlace de referido). Si no hay, va a null.
        req.referido_por = referidoPor;
        // Teléfono (ya validado) con su prefijo y foto de perfil; los que faltan van a null.
        req.telefono = telefonoBase.isEmpty() ? null : ccp.getFullNumberWithPlus();
        req.foto_perfil = imagenPerfilBase64 == null || imagenPerfilBase64.isEmpty() ? null : imagenPerfilBase64;

        // Desactivamos el botón para evitar envíos duplicados
        btnCrearCuenta.setEnabled(false);

        // Llamada a la api del Registro Retrofit
        ApiClient.getApi(this).register(req).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Re-enabled in every outcome so the user can retry. On success the activity
                // finishes right after anyway.
                btnCrearCuenta.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    // Alta en Mailrelay, independiente de Retrofit
                    darDeAltaEnMailrelay(correo, apellido1.isEmpty() ? nombre : (nombre + " " + apellido1));
                    Toast.makeText(RegisterActivity.this, "¡Cuenta creada con éxito! Ahora inicia sesión.", Toast.LENGTH_LONG).show();
                    finish();
                } else if (response.code() == 422) {
                    // Este error ocurre por validaciones del servidor 422
                    Toast.makeText(RegisterActivity.this, dameMensajeErrorRegistro(response), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RegisterActivity.this, "Error del servidor (" + response.code() + ")", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                btnCrearCuenta.setEnabled(true);
                Toast.makeText(RegisterActivity.this, "Sin conexión con el servidor", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Da de alta al usuario como suscriptor en Mailrelay, enviando estos datos
     * al formulario de captación de Mailrelay. NO usa Retrofit ni la API de
     * Memories: es una petición HTTP independiente, lanzada desde el teléfono
     * del cliente, tras confirmarse que el registro en la propia app ha ido
     * bien. Un fallo aquí no afecta al registro ya completado.
     */
    private void darDeAltaEnMailrelay(String email, String nombre) {
        try {
            RequestBody cuerpo = new FormBody.Builder()
                    .add("subscriber[email]", email == null ? "" : email)
                    .add("subscriber[name]", nombre == null ? "" : nombre)
                    .add("anotheremail", "")  // Este campo se envía siempre vacío
                    .build();

            Request peticion = new Request.Builder()
                    .url(MAILRELAY_FORM_URL)
                    .post(cuerpo)
                    .build();

            // OkHttp runs these callbacks on a background thread, which is why they only log and
            // never touch views.
            new OkHttpClient().newCall(peticion).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    android.util.Log.w("Mailrelay", "Alta de suscriptor fallida (se ignora): " + e.getMessage());
                }
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
                    android.util.Log.d("Mailrelay", "Alta de suscriptor -> HTTP " + resp.code());
                    // Closing the response releases its body and connection, since the body is
                    // never read.
                    resp.close();
                }
            });
        } catch (Throwable t) {
            // Cualquier complicación construyendo la petición
            android.util.Log.w("Mailrelay", "No se pudo enviar a Mailrelay (se ignora)", t);
        }
    }

    // Método para leer mensajes legibles de los errores 422
    // Recoge el cuerpo de texto que manda el servidor y convierte el JSON de errores en un texto
    // para que el usuario sepa qué ha pasado.
    private String dameMensajeErrorRegistro(Response<LoginResponse> response) {
        try {
            // An absent or empty body becomes "", which JSONObject rejects. That exception lands
            // in the catch and yields the generic message at the end.
            String cuerpo = (response.errorBody() != null) ? response.errorBody().string() : "";
            org.json.JSONObject json = new org.json.JSONObject(cuerpo);
            // Errores de validación por campo
            if (json.has("errors")) {
                org.json.JSONObject errores = json.getJSONObject("errors");

                // Error específico del password
                if (errores.has("password")) {
                    return "La contraseña no cumple los requisitos del servidor: 8+ caracteres con mayúscula, minúscula, número y un especial (@ $ ! % * ? &).";
                }

                // Error específico del email (ya registrado, etc.)
                if (errores.has("email")) {
                    return "Ese correo ya está registrado o no es válido.";
                }

                // Para cualquier otro caso mostramos el primer error del primer campo
                java.util.Iterator<String> claves = errores.keys();
                if (claves.hasNext()) {
                    org.json.JSONArray lista = errores.getJSONArray(claves.next());
                    if (lista.length() > 0) {
                        return lista.getString(0); // Primer mensaje de ese campo tal como lo manda el backend
                    }
                }
            }
            // Cualquier otro error general del servidor
            if (json.has("message")) {
                return json.getString("message");
            }
        } catch (Exception e) {
            // Si el cuerpo no es un JSON válido, devolvemos el mensaje genérico
        }
        return "Revisa los datos del formulario e inténtalo de nuevo.";
    }

    /**
     * Cambio pequeño de dd/MM/yyyy a yyyy-MM-dd, para guardarlo en la api.
     */
    private String convertirFechaISO(String ddMMyyyy) {
        try {
            String[] p = ddMMyyyy.split("/");
            // This swaps the three dd/MM/yyyy parts into yyyy-MM-dd. Any string that does not
            // split into exactly three parts is returned unchanged.
            if (p.length == 3) return p[2] + "-" + p[1] + "-" + p[0]; // yyyy-MM-dd
        } catch (Exception ignored) { }
        return ddMMyyyy;
    }

    /**
     * Abre el popUp con los términos y condiciones del idioma que tenga el móvil.
     */
    private void mostrarDialogoTerminos() {
        // 1. Detectamos el idioma actual del sistema usando Locale nativo
        String codigoIdioma = Locale.getDefault().getLanguage();
        // Any language other than English falls back to the Spanish text.
        boolean esIngles = codigoIdioma.startsWith("en");

        // 2. Definimos los textos completos para ambos idiomas
        String cuerpoTerminos;

        if (esIngles) {
            cuerpoTerminos = "TERMS AND CONDITIONS OF USE\n\n" +
                    "By registering and using this app, you agree to:\n\n" +
                    "1. Account Use: You are responsible for keeping your password confidential.\n\n" +
                    "2. User Content: By posting content, you guarantee you have the rights to it.\n\n" +
                    "3. Privacy: Personal data will be used exclusively for the app's operation.\n\n" +
                    "4. Rules: You agree to interact respectfully.\n\n" +
                    "By ticking 'I accept', you confirm that you have read these terms.";
        } else {
            cuerpoTerminos = "TÉRMINOS Y CONDICIONES DE USO\n\n" +
                    "Al registrarte y utilizar esta aplicación, aceptas los siguientes términos:\n\n" +
                    "1. Uso de la Cuenta: Eres responsable de mantener la confidencialidad de tu contraseña.\n\n" +
                    "2. Contenido del Usuario: Al publicar contenido, garantizas que tienes los derechos sobre ellos.\n\n" +
                    "3. Privacidad: Los datos personales recogidos se utilizarán exclusivamente para el funcionamiento de la aplicación.\n\n" +
                    "4. Normas: Te comprometes a interactuar con respeto.\n\n" +
                    "Al marcar la casilla 'Acepto', confirmas que has leído estas normas.";
        }

        // 3. Construimos el diálogo con Material Design
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.terminos_titulo))
                .setMessage(cuerpoTerminos)
                .setPositiveButton(getString(R.string.terminos_entendido), (dialog, which) -> dialog.dismiss())
                .show();
    }
}
