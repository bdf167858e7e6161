/*
 * Holds a user profile from the remote side, with its names, photos, referral data and usage
 * figures; besides its fields it offers only nombreCompleto, which builds a display name without
 * failing on missing parts.
 */
package com.melsavio.memories.data.remote.model;

// ── Modelos remotos ──

public class RemoteUser {
    public int id;
    public String name;
    public String primer_apellido;
    public String segundo_apellido;
    public String email;
    public String ciudad;
    public String pais;
    public String fecha_nacimiento;
    public String avatar;

    public String descripcion;
    public String google_id;
    public String facebook_id;
    public String email_verified_at;
    public int suspendido;
    public String foto_perfil_url;
    public String foto_portada_url;
    public String foto_perfil;
    public String foto_portada;
    public String referral_code;
    public int invitaciones_exitosas;
    public boolean is_premium;
    public long espacio_usado;

    /** Nombre seguido de los apellidos que existan, separados por espacios. */
    public String nombreCompleto() {
        // A null name starts the builder empty; a null or empty surname is skipped. Example: name
        // null, primer_apellido "Gil", segundo_apellido "" gives " Gil", and trim turns that into
        // "Gil".
        StringBuilder sb = new StringBuilder(name != null ? name : "");
        if (primer_apellido != null && !primer_apellido.isEmpty()) sb.append(' ').append(primer_apellido);
        if (segundo_apellido != null && !segundo_apellido.isEmpty()) sb.append(' ').append(segundo_apellido);
        return sb.toString().trim();
    }
}
