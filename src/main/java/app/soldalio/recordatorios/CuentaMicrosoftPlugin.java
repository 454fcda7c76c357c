/*
 * Signs in with a personal Microsoft account in the system browser and trades the returned code
 * for tokens using PKCE. The client id and refresh token are kept in private preferences. conectar
 * creates the verifier and state, opens the authorize page and keeps the call alive in pendiente.
 * handleOnNewIntent takes the redirect, checks the state and trades the code on a background
 * thread. token later swaps the saved refresh token for a new access token, and both exchanges go
 * through pedirToken.
 */
package app.soldalio.recordatorios;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

// Acceso a OneDrive sin biblioteca de Microsoft: el inicio de sesión abre el
// navegador del sistema, vuelve por el enlace propio de la app y el código se
// cambia por el permiso usando PKCE, sin clave secreta.
// El permiso de renovación se guarda en las preferencias privadas de la app.
@CapacitorPlugin(name = "CuentaMicrosoft")
public class CuentaMicrosoftPlugin extends Plugin {
  /**
   * Sent both to the authorize page and in the code exchange; returning intents are matched
   * against it by prefix.
   */
  static final String REDIRECCION = "app.soldalio.recordatorios://onedrive";
  private static final String REQUIERE_LOGIN = "requiere_login";
  // Solo cuentas personales de Microsoft. La propiedad "microsoft.autoridad" la cambia (pruebas).
  private static final String AUTORIDAD = System.getProperty("microsoft.autoridad",
      "https://login.microsoftonline.com/consumers/oauth2/v2.0/");
  /**
   * offline_access is the scope that makes the token endpoint also return a refresh token.
   */
  private static final String PERMISOS = "Files.ReadWrite offline_access";

  /**
   * State of the sign-in in progress: the waiting call, the PKCE verifier, the state value and the
   * client id. conectar replaces all four, so a redirect from an earlier attempt no longer matches
   * the state.
   */
  private PluginCall pendiente;
  private String verificador;
  private String estado;
  private String clientePendiente;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("onedrive", Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void conectar(PluginCall llamada) {
    // A blank or missing client id is rejected before any state changes.
    String cliente = llamada.getString("cliente", "").trim();
    if (cliente.isEmpty()) {
      llamada.reject("Falta el ID de la app de Microsoft.");
      return;
    }
    // An earlier sign-in still waiting is rejected as "cancelado" and replaced.
    if (pendiente != null) pendiente.reject("cancelado");
    verificador = aleatorio();
    estado = aleatorio();
    clientePendiente = cliente;
    // Only the SHA-256 challenge goes out here. The verifier itself is sent only in the code
    // exchange, which ties both steps together without a client secret. select_account shows the
    // account chooser even when a session exists.
    Uri inicio = Uri.parse(AUTORIDAD + "authorize").buildUpon()
        .appendQueryParameter("client_id", cliente)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("redirect_uri", REDIRECCION)
        .appendQueryParameter("scope", PERMISOS)
        .appendQueryParameter("state", estado)
        .appendQueryParameter("code_challenge", desafio(verificador))
        .appendQueryParameter("code_challenge_method", "S256")
        .appendQueryParameter("prompt", "select_account")
        .build();
    // Keep-alive lets the call survive until the redirect arrives as a new intent, possibly much
    // later.
    llamada.setKeepAlive(true);
    pendiente = llamada;
    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, inicio));
  }

  // Vuelve por el enlace propio y se cambia el código por el permiso.
  @Override
  protected void handleOnNewIntent(Intent intento) {
    super.handleOnNewIntent(intento);
    Uri vuelta = intento.getData();
    // Intents that are not the redirect, or that arrive with no sign-in waiting, are left alone.
    if (vuelta == null || !vuelta.toString().startsWith(REDIRECCION)
        || pendiente == null) return;
    PluginCall llamada = pendiente;
    pendiente = null;
    // The call gets exactly one answer from here on, so keep-alive is switched off.
    llamada.setKeepAlive(false);
    String codigo = vuelta.getQueryParameter("code");
    // A missing code, or a state different from the one made in conectar, rejects the call. The
    // server's error_description is used when present.
    if (codigo == null || !estado.equals(vuelta.getQueryParameter("state"))) {
      String motivo = vuelta.getQueryParameter("error_description");
      llamada.reject(motivo != null ? motivo : "cancelado");
      return;
    }
    // Copied into locals so a new conectar started meanwhile can't change the values the thread
    // uses.
    String cliente = clientePendiente;
    String codigoVerificador = verificador;
    // Network access is not allowed on the main thread, so the exchange runs on a plain thread and
    // answers the call from there.
    new Thread(() -> {
      try {
        JSONObject permiso = pedirToken(cliente,
            "grant_type=authorization_code"
            + "&code=" + cod(codigo)
            + "&redirect_uri=" + cod(REDIRECCION)
            + "&code_verifier=" + cod(codigoVerificador));
        // Only a successful exchange stores the client id and refresh token. getString throws if
        // the answer has no refresh_token, which rejects the call.
        prefs().edit()
            .putString("cliente", cliente)
            .putString("renovacion", permiso.getString("refresh_token"))
            .apply();
        JSObject datos = new JSObject();
        datos.put("token", permiso.getString("access_token"));
        llamada.resolve(datos);
      } catch (Exception error) {
        llamada.reject(error.getMessage() != null ? error.getMessage()
            : "No se pudo conectar con Microsoft.", error);
      }
    }).start();
  }

  // El permiso de acceso vive poco: se pide uno nuevo con el permiso de
  // renovación guardado.
  @PluginMethod
  public void token(PluginCall llamada) {
    // Both values come from a completed conectar; if either is missing, the web is told to sign
    // in.
    String cliente = prefs().getString("cliente", null);
    String permiso = prefs().getString("renovacion", null);
    if (cliente == null || permiso == null) {
      llamada.reject(REQUIERE_LOGIN);
      return;
    }
    new Thread(() -> {
      try {
        JSONObject nuevo = pedirToken(cliente,
            "grant_type=refresh_token&refresh_token=" + cod(permiso));
        // If the server sends a new refresh token it replaces the stored one; otherwise the old
        // one is kept.
        if (nuevo.has("refresh_token")) {
          prefs().edit().putString("renovacion", nuevo.getString("refresh_token")).apply();
        }
        JSObject datos = new JSObject();
        datos.put("token", nuevo.getString("access_token"));
        llamada.resolve(datos);
      } catch (ErrorMicrosoft error) {
        // Solo un permiso vencido obliga a entrar de nuevo; un corte de red no.
        if (error.vencido) prefs().edit().remove("renovacion").apply();
        llamada.reject(error.vencido ? REQUIERE_LOGIN : error.getMessage(), error);
      } catch (Exception error) {
        llamada.reject(error.getMessage() != null ? error.getMessage()
            : "Sin conexión con Microsoft.", error);
      }
    }).start();
  }

  @PluginMethod
  public void conectado(PluginCall llamada) {
    JSObject datos = new JSObject();
    // Connected means a refresh token is stored. An invalid_grant answer removes it, so an expired
    // sign-in reports false.
    datos.put("conectado", prefs().getString("renovacion", null) != null);
    llamada.resolve(datos);
  }

  @PluginMethod
  public void desconectar(PluginCall llamada) {
    // Erases the client id and refresh token together, so token then asks for a sign-in.
    prefs().edit().clear().apply();
    llamada.resolve();
  }

  // Cambio del código (o del permiso guardado) por el permiso de acceso.
  private static JSONObject pedirToken(String cliente, String cuerpo) throws Exception {
    // Posts a form to the token endpoint, with 20 s to connect and 30 s to read. Status 400 and
    // above is read from the error stream and thrown as ErrorMicrosoft, and a body that is not
    // JSON throws JSONException.
    HttpURLConnection conexion =
        (HttpURLConnection) new URL(AUTORIDAD + "token").openConnection();
    try {
      conexion.setRequestMethod("POST");
      conexion.setDoOutput(true);
      conexion.setConnectTimeout(20000);
      conexion.setReadTimeout(30000);
      conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // cuerpo must already be URL-encoded; only client_id and scope are encoded here.
      byte[] envio = ("client_id=" + cod(cliente)
          + "&scope=" + cod(PERMISOS) + "&" + cuerpo).getBytes(StandardCharsets.UTF_8);
      try (OutputStream salida = conexion.getOutputStream()) {
        salida.write(envio);
      }
      int codigo = conexion.getResponseCode();
      JSONObject datos = new JSONObject(
          leer(codigo < 400 ? conexion.getInputStream() : conexion.getErrorStream()));
      if (codigo >= 400) {
        String razon = datos.optString("error");
        throw new ErrorMicrosoft("Microsoft respondió: "
            + datos.optString("error_description", razon),
            "invalid_grant".equals(razon));
      }
      return datos;
    } finally {
      conexion.disconnect();
    }
  }

  private static String leer(InputStream flujo) throws Exception {
    // A null stream, such as an error with no body, reads as an empty JSON object, so the
    // optString calls fall back to their defaults.
    if (flujo == null) return "{}";
    try (InputStream cerrar = flujo) {
      ByteArrayOutputStream todo = new ByteArrayOutputStream();
      byte[] trozo = new byte[4096];
      int n;
      while ((n = cerrar.read(trozo)) > 0) todo.write(trozo, 0, n);
      return todo.toString("UTF-8");
    }
  }

  private static String cod(String texto) throws Exception {
    return URLEncoder.encode(texto, "UTF-8");
  }

  /**
   * Turns 32 random bytes into 43 characters of unpadded URL-safe Base64, used for both the
   * verifier and the state.
   */
  private static String aleatorio() {
    byte[] b = new byte[32];
    new SecureRandom().nextBytes(b);
    return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static String desafio(String verificador) {
    try {
      // ASCII is enough because the verifier is URL-safe Base64 text.
      byte[] huella = MessageDigest.getInstance("SHA-256")
          .digest(verificador.getBytes(StandardCharsets.US_ASCII));
      return Base64.encodeToString(huella, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (Exception e) {
      // SHA-256 is a required algorithm on Java platforms, so the checked exception is only
      // rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  // El "vencido" separa un permiso muerto (hay que entrar de nuevo) de un
  // problema pasajero.
  static class ErrorMicrosoft extends Exception {
    /**
     * True only when the server answered invalid_grant.
     */
    final boolean vencido;
    ErrorMicrosoft(String mensaje, boolean vencido) {
      super(mensaje);
      this.vencido = vencido;
    }
  }
}
