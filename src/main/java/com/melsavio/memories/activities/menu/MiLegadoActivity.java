/*
 * Hub screen for the legacy features: six cards that open saved albums in a given mode, the time
 * capsule, or a heirs dialog. Year and birthday cards work for every user; the other four work
 * only when PremiumLimits reports premium, and otherwise dim and open an upsell dialog.
 * Non-premium users also get a banner ad whose lifecycle follows the activity's. The bottom bar
 * switches to sibling screens and closes this one. Any failure while building the screen is
 * logged, reported with a toast, and the activity closes.
 */
package com.melsavio.memories.activities.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;
import com.melsavio.memories.activities.MainActivity;
import com.melsavio.memories.activities.ajustes.AjustesActivity;
import com.melsavio.memories.activities.premium.PremiumActivity;
import com.melsavio.memories.utils.PremiumLimits;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MiLegadoActivity extends BaseActivity {

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.act_mi_legado);
            // aplicarInsetTop is applied to the same header that gets the listener below.
            aplicarInsetTop(R.id.cl_cabecera_legado);

            // ── Apply status-bar inset to header ──────────────────────────────
            View header = findViewById(R.id.cl_cabecera_legado);
            if (header != null) {
                // Captured once so each inset dispatch adds the status-bar height to the layout's
                // own padding instead of stacking; e.g. 16 px padding with a 24 px bar stays at 40
                // px on every pass.
                final int originalPaddingTop = header.getPaddingTop();
                ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
                    int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    v.setPadding(
                            v.getPaddingLeft(),
                            top + originalPaddingTop,
                            v.getPaddingRight(),
                            v.getPaddingBottom());
                    // Returning the insets unconsumed lets child views still receive them.
                    return insets;
                });
            }

            adView = findViewById(R.id.adView_legado);

            // Premium users get the banner hidden and MobileAds is never initialised for them.
            if (PremiumLimits.esPremium(this)) {
                if (adView != null) adView.setVisibility(View.GONE);
            } else {
                MobileAds.initialize(
                        this, initializationStatus -> { });
                if (adView != null) {
                    AdRequest adRequest =
                            new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }

            configurarTarjetas();
            configurarNavegacion();
            resaltarNavActivo(R.id.cl_nav_legado);
        } catch (Throwable e) {
            Log.e("MiLegado", "Error abriendo Mi Legado", e);
            Toast.makeText(this, "No se pudo abrir Mi Legado.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // ── Abrir tarjetas ────────────────────────────────────────────────────────

    private void configurarTarjetas() {
        CardView cardRecuerdos = findViewById(R.id.card_recuerdos);
        CardView cardCumpleanos = findViewById(R.id.card_cumpleanos);
        CardView cardAnoNatural = findViewById(R.id.card_ano_natural);
        CardView cardBiografia = findViewById(R.id.card_biografia);
        CardView cardCapsula = findViewById(R.id.card_capsula);
        CardView cardHerederos = findViewById(R.id.card_herederos);

        // Read once per call and captured by the listeners below; onResume calls this method
        // again, so a purchase made elsewhere takes effect on return.
        boolean esPremium = PremiumLimits.esPremium(this);

        // Year and birthday albums are open to every user, so their cards are always shown fully
        // enabled.
        if (cardAnoNatural != null) {
            aplicarEstadoCard(cardAnoNatural, true);
            cardAnoNatural.setOnClickListener(v -> abrirAlbumesGuardados("ANO_NATURAL"));
        }
        if (cardCumpleanos != null) {
            aplicarEstadoCard(cardCumpleanos, true);
            cardCumpleanos.setOnClickListener(v -> abrirAlbumesGuardados("CUMPLEANOS"));
        }
        if (cardRecuerdos != null) {
            // A locked card only looks dimmed; it stays clickable so the listener can show the
            // upsell dialog.
            aplicarEstadoCard(cardRecuerdos, esPremium);
            cardRecuerdos.setOnClickListener(v -> {
                if (esPremium) abrirAlbumesGuardados("PERIODO");
                else mostrarDialogoLegadoPremium("Recuerdos por periodo");
            });
        }
        if (cardBiografia != null) {
            aplicarEstadoCard(cardBiografia, esPremium);
            cardBiografia.setOnClickListener(v -> {
                if (esPremium) abrirAlbumesGuardados("BIOGRAFIA");
                else mostrarDialogoLegadoPremium("Biografía de vida");
            });
        }
        if (cardCapsula != null) {
            aplicarEstadoCard(cardCapsula, esPremium);
            cardCapsula.setOnClickListener(v -> {
                if (esPremium) startActivity(new Intent(this, CapsulaDelTiempoActivity.class));
                else mostrarDialogoLegadoPremium("Cápsula del tiempo");
            });
        }
        if (cardHerederos != null) {
            aplicarEstadoCard(cardHerederos, esPremium);
            cardHerederos.setOnClickListener(v -> {
                if (esPremium) mostrarDialogoHerederos();
                else mostrarDialogoLegadoPremium("Acceso de herederos");
            });
        }
    }

    /**
     * Only changes transparency, 1 for enabled and 0.4 for locked; click handling is left to the
     * callers.
     */
    private void aplicarEstadoCard(CardView card, boolean habilitada) {
        card.setAlpha(habilitada ? 1f : 0.4f);
    }

    /**
     * The funcion argument only fills in the dialog title; the message and buttons are the same
     * for every locked card.
     */
    private void mostrarDialogoLegadoPremium(String funcion) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("🔒 " + funcion + " · Premium")
                .setMessage("Esta función del Legado está disponible solo para usuarios Premium.\n\n"
                        + "En Free solo puedes usar \"Año natural\" y \"Cumpleaños\" con vídeo predeterminado de 30''.")
                .setPositiveButton("Hazte Premium", (dialog, which) ->
                        startActivity(new Intent(this, PremiumActivity.class)))
                .setNegativeButton("Ahora no", null)
                .show();
    }

    // ── Herederos ─────────────────────────────────────────────────────────────

    private void mostrarDialogoHerederos() {
        // Heirs are stored per account, with keys suffixed by the current user's email, so
        // different accounts on the device keep separate lists.
        SharedPreferences prefs = getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String correo = prefs.getString("correo_usuario", "");
        String heredero1 = prefs.getString("legado_heredero1_" + correo, "");
        String heredero2 = prefs.getString("legado_heredero2_" + correo, "");

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        ll.setPadding(48, 24, 48, 8);

        TextView tv1 = new TextView(this); tv1.setText("Heredero 1:"); tv1.setPadding(0, 0, 0, 4);
        EditText et1 = new EditText(this); et1.setHint("Email del heredero 1"); et1.setText(heredero1);
        et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        TextView tv2 = new TextView(this); tv2.setText("Heredero 2:"); tv2.setPadding(0, 16, 0, 4);
        EditText et2 = new EditText(this); et2.setHint("Email del heredero 2"); et2.setText(heredero2);
        et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ll.addView(tv1); ll.addView(et1);
        ll.addView(tv2); ll.addView(et2);

        new MaterialAlertDialogBuilder(this)
                .setTitle("🔑 Acceso de herederos")
                .setMessage("Estas personas podrán acceder a tu Legado y descargar tu Biografía de Vida y Cápsula del Tiempo.")
                .setView(ll)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    String e1 = et1.getText().toString().trim();
                    String e2 = et2.getText().toString().trim();
                    prefs.edit()
                            .putString("legado_heredero1_" + correo, e1)
                            .putString("legado_heredero2_" + correo, e2)
                            .apply();
                    Toast.makeText(this, "Herederos registrados correctamente.", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * The mode string is the only thing AlbumesGuardadosActivity receives to tell the four album
     * types apart.
     */
    private void abrirAlbumesGuardados(String modo) {
        Intent intent = new Intent(this, AlbumesGuardadosActivity.class);
        intent.putExtra("modo_guardados", modo);
        startActivity(intent);
    }

    // ── Navegación ────────────────────────────────────────────────────────────

    private void configurarNavegacion() {
        ImageView ivConfig = findViewById(R.id.iv_configuracion_legado);
        if (ivConfig != null) ivConfig.setOnClickListener(v -> startActivity(new Intent(this, AjustesActivity.class)));

        if (findViewById(R.id.cl_nav_legado) != null) {
            // An empty listener on the current tab makes tapping it do nothing.
            findViewById(R.id.cl_nav_legado).setOnClickListener(v -> { });
        }
        if (findViewById(R.id.cl_nav_inicio) != null) {
            findViewById(R.id.cl_nav_inicio).setOnClickListener(v -> saltarA(MainActivity.class));
        }
        if (findViewById(R.id.cl_nav_perfil) != null) {
            findViewById(R.id.cl_nav_perfil).setOnClickListener(v -> saltarA(PerfilActivity.class));
        }
        if (findViewById(R.id.cl_nav_grupo) != null) {
            findViewById(R.id.cl_nav_grupo).setOnClickListener(v -> saltarA(GrupoActivity.class));
        }
        if (findViewById(R.id.cl_nav_calendario) != null) {
            findViewById(R.id.cl_nav_calendario).setOnClickListener(v -> saltarA(CalendarioActivity.class));
        }
        if (findViewById(R.id.cl_nav_arbol) != null) {
            findViewById(R.id.cl_nav_arbol).setOnClickListener(v -> saltarA(MiArbolFamiliarActivity.class));
        }
    }

    /**
     * Opens the target without animation and finishes this screen, so moving between tabs does not
     * stack activities.
     */
    private void saltarA(Class<?> destino) {
        startActivity(new Intent(this, destino).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is forwarded resume, pause and destroy; adView is null when the layout has no
        // banner or onCreate failed before finding it.
        if (adView != null) adView.resume();
        // Rebuilds the card states and listeners so premium status is re-checked each time the
        // screen returns.
        configurarTarjetas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }
}
