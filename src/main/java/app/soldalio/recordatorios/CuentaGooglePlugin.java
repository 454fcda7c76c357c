/*
 * Gets an access token for Drive file access and calendar events through the Google Identity
 * authorization client, and returns it to the web as "token". When consent is needed, a
 * non-interactive call is rejected with "requiere_login". An interactive call instead launches the
 * consent screen through the launcher made in load. That call waits in pendiente until alVolver
 * receives the result. explicar turns failures into readable messages.
 */
package app.soldalio.recordatorios;

import android.app.Activity;
import android.app.PendingIntent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

@CapacitorPlugin(name = "CuentaGoogle")
public class CuentaGooglePlugin extends Plugin {
  /**
   * Rejection text the web checks to learn that a visible sign-in is needed.
   */
  private static final String REQUIERE_LOGIN = "requiere_login";
  private static final String PERMISO_DRIVE = "https://www.googleapis.com/auth/drive.file";
  private static final String PERMISO_CALENDARIO = "https://www.googleapis.com/auth/calendar.events";

  private ActivityResultLauncher<IntentSenderRequest> lanzador;
  private PluginCall pendiente;

  @Override
  public void load() {
    // registerForActivityResult must be called before the activity is started, so it happens once
    // here rather than on each call.
    lanzador = getActivity().registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(), this::alVolver);
  }

  @PluginMethod
  public void autorizar(PluginCall llamada) {
    // The call defaults to interactive when the argument is absent. The equals check also turns a
    // null into false instead of throwing.
    boolean interactivo = Boolean.TRUE.equals(llamada.getBoolean("interactivo", true));
    AuthorizationRequest pedido = AuthorizationRequest.builder()
        .setRequestedScopes(Arrays.asList(
            new Scope(PERMISO_DRIVE),
            new Scope(PERMISO_CALENDARIO)))
        .build();
    Identity.getAuthorizationClient(getActivity())
        .authorize(pedido)
        .addOnSuccessListener(permiso -> {
          // With no resolution needed, access is already granted and the token comes back without
          // any screen.
          if (!permiso.hasResolution()) {
            responder(llamada, permiso);
            return;
          }
          // Renovación silenciosa: si haría falta una pantalla, se avisa sin
          // abrirla.
          if (!interactivo) {
            llamada.reject(REQUIERE_LOGIN);
            return;
          }
          // Only one call waits at a time. Another interactive call before the screen returns
          // takes its place, and the first is answered "cancelado".
          if (pendiente != null) pendiente.reject("cancelado");
          pendiente = llamada;
          PendingIntent consentimiento = permiso.getPendingIntent();
          // The consent screen's result comes back through alVolver.
          lanzador.launch(new IntentSenderRequest.Builder(
              consentimiento.getIntentSender()).build());
        })
        .addOnFailureListener(error -> llamada.reject(explicar(error), error));
  }

  private void alVolver(ActivityResult resultado) {
    // The waiting call is cleared first, so a late or repeated result can't answer it twice.
    PluginCall llamada = pendiente;
    pendiente = null;
    // A result with no waiting call is ignored.
    if (llamada == null) return;
    if (resultado.getResultCode() != Activity.RESULT_OK) {
      llamada.reject("cancelado");
      return;
    }
    try {
      AuthorizationResult permiso = Identity.getAuthorizationClient(getActivity())
          .getAuthorizationResultFromIntent(resultado.getData());
      responder(llamada, permiso);
    } catch (ApiException error) {
      llamada.reject(explicar(error), error);
    }
  }

  private static void responder(PluginCall llamada, AuthorizationResult permiso) {
    JSObject datos = new JSObject();
    datos.put("token", permiso.getAccessToken());
    llamada.resolve(datos);
  }

  private static String explicar(Exception error) {
    // DEVELOPER_ERROR gets its own message. Other errors use their own message, or a generic one
    // when it is null.
    if (error instanceof ApiException && ((ApiException) error).getStatusCode()
        == CommonStatusCodes.DEVELOPER_ERROR) {
      return "Google aún no reconoce esta app (código 10). "
          + "El registro puede tardar unas horas: inténtalo más tarde.";
    }
    if (error.getMessage() == null) return "No se pudo conectar con Google.";
    return error.getMessage();
  }
}
