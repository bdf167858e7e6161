package com.melsavio.memories.data.remote.model;

public class RegisterRequest {
    public String name;
    public String apellido1;
    public String apellido2;
    public String email;
    public String password;
    /**
     * There is no constructor, and the two password fields are not compared here.
     */
    public String password_confirmation;
    public String ciudad;
    public String pais;
    public String fecha_nacimiento;
    public String referido_por;
    /** Número con prefijo y foto de perfil en Base64; null si no se dieron. */
    public String telefono;
    public String foto_perfil;
}
