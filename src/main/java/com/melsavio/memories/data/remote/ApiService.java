/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each annotated method into a
 * Call that the caller runs with execute or enqueue. Paths carry no leading slash, so they resolve
 * against the base URL of the Retrofit instance that creates this interface. The converter on that
 * instance serializes the request models into bodies and parses replies into the response models.
 * Endpoints whose reply is never parsed return the raw ResponseBody. Single-resource actions carry
 * the id in the path, and filtered lists carry it in the query string.
 */
package com.melsavio.memories.data.remote;

import com.melsavio.memories.data.remote.model.CapsulaRequest;
import com.melsavio.memories.data.remote.model.ComentarioRemoto;
import com.melsavio.memories.data.remote.model.ComentarioRequest;
import com.melsavio.memories.data.remote.model.Community;
import com.melsavio.memories.data.remote.model.CommunityInviteRequest;
import com.melsavio.memories.data.remote.model.CommunityPostRequest;
import com.melsavio.memories.data.remote.model.ComunidadRequest;
import com.melsavio.memories.data.remote.model.CrearPublicacionRequest;
import com.melsavio.memories.data.remote.model.Diary;
import com.melsavio.memories.data.remote.model.DiaryRequest;
import com.melsavio.memories.data.remote.model.FamilySyncRequest;
import com.melsavio.memories.data.remote.model.FechaDestacadaRequest;
import com.melsavio.memories.data.remote.model.GoogleLoginRequest;
import com.melsavio.memories.data.remote.model.IncidenciaListResponse;
import com.melsavio.memories.data.remote.model.IncidenciaRequest;
import com.melsavio.memories.data.remote.model.IncidenciaResponse;
import com.melsavio.memories.data.remote.model.InviteResponse;
import com.melsavio.memories.data.remote.model.LegacyListResponse;
import com.melsavio.memories.data.remote.model.LegacyRequest;
import com.melsavio.memories.data.remote.model.LoginRequest;
import com.melsavio.memories.data.remote.model.LoginResponse;
import com.melsavio.memories.data.remote.model.MiPerfilResponse;
import com.melsavio.memories.data.remote.model.PeticionRequest;
import com.melsavio.memories.data.remote.model.Publicacion;
import com.melsavio.memories.data.remote.model.PublicacionDetalleResponse;
import com.melsavio.memories.data.remote.model.PublicacionListResponse;
import com.melsavio.memories.data.remote.model.ReaccionRemota;
import com.melsavio.memories.data.remote.model.ReaccionRequest;
import com.melsavio.memories.data.remote.model.RegisterRequest;
import com.melsavio.memories.data.remote.model.RemoteCapsula;
import com.melsavio.memories.data.remote.model.RemoteFamilyMember;
import com.melsavio.memories.data.remote.model.RemoteFechaDestacada;
import com.melsavio.memories.data.remote.model.RemotePeticion;
import com.melsavio.memories.data.remote.model.RemoteUser;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Endpoints de la API de la app.
 */
public interface ApiService {

    // ── Autenticación ────────────────────────────────────────────────────
    @POST("auth/register")
    Call<LoginResponse> register(@Body RegisterRequest body);

    /**
     * Shares the LoginResponse type with register and googleLogin, so callers can handle all three
     * logins the same way.
     */
    @POST("auth/login")
    Call<LoginResponse> login(@Body LoginRequest body);

    /**
     * Uses a separate path from auth/login, and only the request type differs.
     */
    @POST("auth/google")
    Call<LoginResponse> googleLogin(@Body GoogleLoginRequest body);

    /**
     * The code fills the {code} segment, and Retrofit URL-encodes it so special characters cannot
     * alter the path.
     */
    @GET("auth/invite/{code}")
    Call<InviteResponse> inviteInfo(@Path("code") String code);

    /**
     * Sends no body and returns the raw ResponseBody, because nothing in the reply is parsed.
     */
    @POST("auth/logout")
    Call<ResponseBody> logout();

    // ── Mi perfil ────────────────────────────────────────────────────────
    @GET("miperfil")
    Call<MiPerfilResponse> miPerfil();

    // ── Amigos ───────────────────────────────────────────────────────────
    @GET("amigo")
    Call<List<RemoteUser>> amigoList();

    /**
     * Deletes by path id, and as with the other delete calls the reply is not parsed into a model.
     */
    @DELETE("amigo/{id}")
    Call<ResponseBody> amigoEliminar(@Path("id") int id);

    /**
     * The email is sent as the email query parameter, and Retrofit drops the parameter entirely
     * when the value is null.
     */
    @GET("user/buscar")
    Call<RemoteUser> userBuscar(@Query("email") String email);

    // ── Peticiones de amistad ────────────────────────────────────────────
    @GET("peticion")
    Call<List<RemotePeticion>> peticionList(@Query("tipo") String tipo);

    /**
     * Creates a request with POST on the same path that the list reads with GET.
     */
    @POST("peticion")
    Call<ResponseBody> peticionEnviar(@Body PeticionRequest body);

    /**
     * Cancelling is a DELETE on the request itself, while accepting and rejecting are PUTs on
     * sub-paths of it.
     */
    @DELETE("peticion/{id}")
    Call<ResponseBody> peticionCancelar(@Path("id") int id);

    /**
     * Neither accept nor reject sends a body, so the id alone picks the request.
     */
    @PUT("peticion/{id}/aceptar")
    Call<ResponseBody> peticionAceptar(@Path("id") int id);

    @PUT("peticion/{id}/rechazar")
    Call<ResponseBody> peticionRechazar(@Path("id") int id);

    // ── Tags familiares ──────────────────────────────────────────────────
    @GET("family")
    Call<List<RemoteFamilyMember>> familyList();

    /**
     * Posts the whole set in one request and gets back the resulting member list, whereas
     * familyList only reads.
     */
    @POST("family/sync")
    Call<List<RemoteFamilyMember>> familySync(@Body FamilySyncRequest body);

    // ── Publicaciones ────────────────────────────────────────────────────
    @GET("publicacion")
    Call<PublicacionListResponse> publicaciones();

    /**
     * This list is separate from publicaciones(), though both parse into PublicacionListResponse.
     */
    @GET("publicacion/inicio")
    Call<PublicacionListResponse> publicacionInicio();

    /**
     * Returns a detail type rather than the plain Publicacion that create and update return.
     */
    @GET("publicacion/{id}")
    Call<PublicacionDetalleResponse> publicacionDetalle(@Path("id") int id);

    /**
     * Create and update share CrearPublicacionRequest, and update adds the id in the path.
     */
    @POST("publicacion")
    Call<Publicacion> publicacionCreate(@Body CrearPublicacionRequest body);

    @PUT("publicacion/{id}")
    Call<Publicacion> publicacionUpdate(@Path("id") int id, @Body CrearPublicacionRequest body);

    @DELETE("publicacion/{id}")
    Call<ResponseBody> publicacionEliminar(@Path("id") int id);

    // ── Comentarios ──────────────────────────────────────────────────────
    @POST("comentario")
    Call<ComentarioRemoto> comentarioCreate(@Body ComentarioRequest body);

    // ── Reacciones / favoritos ───────────────────────────────────────────
    @POST("reaccion")
    Call<ResponseBody> favoritoMarcar(@Body ReaccionRequest body);

    /**
     * Unmarking is keyed by the publication id rather than by a reaction id.
     */
    @DELETE("reaccion/{publicacionId}")
    Call<ResponseBody> favoritoQuitar(@Path("publicacionId") int publicacionId);

    /**
     * Uses the same GET comentario path as comentariosDePublicacion, and only the query key
     * differs: user_id here.
     */
    @GET("comentario")
    Call<List<ComentarioRemoto>> comentariosDeUsuario(@Query("user_id") int usuarioId);

    /**
     * Filters by publicacion_id, and because an int is never null the parameter is always sent.
     */
    @GET("comentario")
    Call<List<ComentarioRemoto>> comentariosDePublicacion(@Query("publicacion_id") int publicacionId);

    /**
     * Reads reactions filtered by user_id from the same path that favoritoMarcar posts to.
     */
    @GET("reaccion")
    Call<List<ReaccionRemota>> favoritosDeUsuario(@Query("user_id") int usuarioId);

    // ── Comunidades ──────────────────────────────────────────────────────
    @GET("community")
    Call<List<Community>> communityList();

    @GET("community/{id}")
    Call<Community> communityDetalle(@Path("id") int id);

    /**
     * Create and update both send ComunidadRequest and get the Community back.
     */
    @POST("community")
    Call<Community> communityCreate(@Body ComunidadRequest body);

    @PUT("community/{id}")
    Call<Community> communityActualizar(@Path("id") int id, @Body ComunidadRequest body);

    /**
     * Invite and add-post are POSTs on sub-paths of a community, each with its own body type.
     */
    @POST("community/{id}/invite")
    Call<ResponseBody> communityInvite(@Path("id") int id,
                                       @Body CommunityInviteRequest body);

    @POST("community/{id}/post")
    Call<ResponseBody> communityAddPost(@Path("id") int id,
                                        @Body CommunityPostRequest body);

    /**
     * Takes two path values: the community id fills {id} and memberId fills {memberId}. Only the
     * annotation names matter for the match, not the Java parameter names.
     */
    @DELETE("community/{id}/member/{memberId}")
    Call<ResponseBody> communityRemoveMember(@Path("id") int comunidadId,
                                             @Path("memberId") int memberId);

    /**
     * Leaving is a DELETE on the leave sub-path, separate from deleting the whole community.
     */
    @DELETE("community/{id}/leave")
    Call<ResponseBody> communityAbandonar(@Path("id") int id);

    @DELETE("community/{id}")
    Call<ResponseBody> communityEliminar(@Path("id") int id);

    // ── Fechas destacadas ────────────────────────────────────────────────
    @GET("fecha-destacada")
    Call<List<RemoteFechaDestacada>> fechaDestacadaList();

    @POST("fecha-destacada")
    Call<RemoteFechaDestacada> fechaDestacadaCreate(@Body FechaDestacadaRequest body);

    /**
     * Fechas destacadas, diaries, legacy entries and capsules take long ids, while the other
     * resources take int.
     */
    @PUT("fecha-destacada/{id}")
    Call<RemoteFechaDestacada> fechaDestacadaUpdate(@Path("id") long id,
                                                    @Body FechaDestacadaRequest body);

    @DELETE("fecha-destacada/{id}")
    Call<ResponseBody> fechaDestacadaDelete(@Path("id") long id);

    // ── Diarios ──────────────────────────────────────────────────────────
    @GET("diary")
    Call<List<Diary>> diaryList();

    /**
     * Create and update both return the saved Diary parsed from the reply.
     */
    @POST("diary")
    Call<Diary> diaryCreate(@Body DiaryRequest body);

    @PUT("diary/{id}")
    Call<Diary> diaryUpdate(@Path("id") long id, @Body DiaryRequest body);

    @DELETE("diary/{id}")
    Call<ResponseBody> diaryDelete(@Path("id") long id);

    // ── Legado ───────────────────────────────────────────────────────────
    @GET("legacy")
    Call<LegacyListResponse> legacyList();

    /**
     * Saving returns only a raw body, while legacyList parses into LegacyListResponse.
     */
    @POST("legacy")
    Call<ResponseBody> legacySave(@Body LegacyRequest body);

    @DELETE("legacy/{id}")
    Call<ResponseBody> legacyDelete(@Path("id") long id);

    // ── Cápsulas ─────────────────────────────────────────────────────────
    @GET("capsula")
    Call<List<RemoteCapsula>> capsulaList();

    /**
     * Creation returns the stored RemoteCapsula, and no update method is declared for capsules.
     */
    @POST("capsula")
    Call<RemoteCapsula> capsulaCreate(@Body CapsulaRequest body);

    @DELETE("capsula/{id}")
    Call<ResponseBody> capsulaDelete(@Path("id") long id);

    // ── Incidencias ──────────────────────────────────────────────────────
    @GET("incidencia")
    Call<IncidenciaListResponse> incidenciaList();

    /**
     * Detail and create both parse into IncidenciaResponse, while the list uses its own wrapper
     * type.
     */
    @GET("incidencia/{id}")
    Call<IncidenciaResponse> incidenciaDetalle(@Path("id") int id);

    @POST("incidencia")
    Call<IncidenciaResponse> incidenciaCreate(@Body IncidenciaRequest body);
}
