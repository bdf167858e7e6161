package com.melsavio.memories.billing;

/**
 * Configuración del sistema de cobros.
 */
public final class BillingConfig {

    /** Interruptor: true = simular pagos. */
    public static final boolean PAGO_SIMULADO = true;

    /** ID del producto mensual. */
    public static final String PRODUCTO_MENSUAL = "memfeel_premium_mensual";

    /** ID del producto anual. */
    public static final String PRODUCTO_ANUAL = "memfeel_premium_anual";

    /**
     * This class holds constants only. The private constructor prevents instances.
     */
    private BillingConfig() {}
}
