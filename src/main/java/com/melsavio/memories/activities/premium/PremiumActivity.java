package com.melsavio.memories.activities.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.melsavio.memories.R;
import com.melsavio.memories.activities.BaseActivity;

import java.util.Locale;

/**
 * Pantalla de selección de plan Premium.
 * Muestra las dos opciones (Mensual y Anual) y navega a la pasarela de pago.
 * Si la compra se completa correctamente, cierra esta pantalla.
 */
public class PremiumActivity extends BaseActivity {

    // Extra que se pasa a PasarelaPagoActivity indicando qué plan se eligió
    public static final String EXTRA_PLAN = "plan";
    public static final String PLAN_MENSUAL = "mensual";
    public static final String PLAN_ANUAL   = "anual";

    // Precio en céntimos
    public static final int PRECIO_MENSUAL_CENTIMOS = 199;   // 1,99€
    public static final int PRECIO_ANUAL_CENTIMOS   = 1999;  // 19,99€

    private ActivityResultLauncher<Intent> pasarelaLauncher;

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences p = newBase.getSharedPreferences("MemoryAppPrefs", MODE_PRIVATE);
        String idioma = p.getString("idioma_app", "Español");
        String lc = idioma.equalsIgnoreCase("English") ? "en" : "es";
        Locale locale = new Locale(lc);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_premium);

        Toolbar toolbar = findViewById(R.id.toolbar_premium);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Launcher que recibe el resultado de la pasarela de pago
        pasarelaLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // El pago se completó con éxito → cerrar esta pantalla
                        finish();
                    }
                    // Si canceló o falló, el usuario se queda en PremiumActivity para reintentar
                }
        );

        configurarBotonesPlan();
    }

    private void configurarBotonesPlan() {
        Button btnMensual = findViewById(R.id.btn_seleccionar_mensual);
        Button btnAnual   = findViewById(R.id.btn_seleccionar_anual);

        // También se puede pulsar toda la tarjeta
        CardView cvMensual = findViewById(R.id.cv_plan_mensual);
        CardView cvAnual   = findViewById(R.id.cv_plan_anual);

        btnMensual.setOnClickListener(v -> irAPasarela(PLAN_MENSUAL, PRECIO_MENSUAL_CENTIMOS));
        btnAnual.setOnClickListener(v   -> irAPasarela(PLAN_ANUAL,   PRECIO_ANUAL_CENTIMOS));
        cvMensual.setOnClickListener(v  -> irAPasarela(PLAN_MENSUAL, PRECIO_MENSUAL_CENTIMOS));
        cvAnual.setOnClickListener(v    -> irAPasarela(PLAN_ANUAL,   PRECIO_ANUAL_CENTIMOS));
    }

    private void irAPasarela(String plan, int precioCentimos) {
        Intent intent = new Intent(this, PasarelaPagoActivity.class);
        intent.putExtra(EXTRA_PLAN, plan);
        intent.putExtra(PasarelaPagoActivity.EXTRA_PRECIO_CENTIMOS, precioCentimos);
        pasarelaLauncher.launch(intent);
    }
}
