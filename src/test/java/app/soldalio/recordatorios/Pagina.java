/*
 * Each Pagina builds its own MainActivity, while the Microsoft server is static: it starts once
 * per JVM and its address is published in the microsoft.autoridad system property. Calls are
 * numbered by llamadas. enviar posts a call through the WebView's androidBridge interface, and
 * respuesta polls the last JavaScript the bridge evaluated until a fromNative reply with that
 * callback id appears. navegar and consentir both read the reply to the latest call, so each must
 * follow the enviar it answers with no other call in between.
 */
package app.soldalio.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import microsoft.ServidorMicrosoft;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

// Plays the parts that are not in this repository: Android starts MainActivity, the web page posts
// its calls through Capacitor's bridge and reads the replies, the browser follows the sign-in page,
// and the user answers Google's consent screen. Used by the example and the tests.
final class Pagina {
  /**
   * Tests must pass this as cliente to conectar; the server refuses any other id with
   * unauthorized_client.
   */
  static final String CLIENTE_MICROSOFT = "app-de-prueba";
  static final ServidorMicrosoft MICROSOFT;

  static {
    try {
      MICROSOFT = new ServidorMicrosoft(CLIENTE_MICROSOFT, CuentaMicrosoftPlugin.REDIRECCION);
    } catch (Exception e) {
      // If the server cannot start, the class fails to load and no test runs.
      throw new IllegalStateException(e);
    }
    // Publishes the server's address, including its random loopback port, under
    // microsoft.autoridad.
    System.setProperty("microsoft.autoridad", MICROSOFT.autoridad());
  }

  final ActivityController<MainActivity> controlador;
  final MainActivity actividad;
  /**
   * The last callback id handed out; ids run 1, 2, 3 and so on within one Pagina.
   */
  private int llamadas;

  Pagina() {
    // Gives Robolectric's WebView a package name and version before the activity and its bridge
    // are built.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup drives the activity through create, start and resume.
    controlador = Robolectric.buildActivity(MainActivity.class).setup();
    actividad = controlador.get();
    // The phone is locked, as when an alarm rings: Robolectric's unlocked keyguard cannot take the
    // null callback that AlarmaActivity gives requestDismissKeyguard, which a device accepts.
    shadowOf(actividad.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
  }

  /** Posts a call as Capacitor's JavaScript does and returns the reply the page gets. */
  JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
    return respuesta(enviar(plugin, metodo, opciones));
  }

  /** Posts a call without waiting; its reply comes later through respuesta. */
  String enviar(String plugin, String metodo, String opciones) throws Exception {
    // The pre-increment makes the first call's id "1".
    String id = String.valueOf(++llamadas);
    MessageHandler puente = (MessageHandler) shadowOf(actividad.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    // The message carries the fields Capacitor's bridge reads. options must be JSON text, and
    // lenient syntax is accepted.
    puente.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", metodo)
        .put("options", new JSONObject(opciones)).toString());
    return id;
  }

  JSONObject respuesta(String id) throws Exception {
    return esperar(() -> {
      // Only the last evaluated script is seen, so a reply overwritten by a later script is
      // missed.
      String js = shadowOf(actividad.getBridge().getWebView()).getLastEvaluatedJavascript();
      if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
      // 28 is the length of "window.Capacitor.fromNative(", and the final character dropped is the
      // closing parenthesis.
      JSONObject datos = new JSONObject(js.substring(28, js.length() - 1));
      // A reply to another call gives null, so polling goes on.
      return id.equals(datos.getString("callbackId")) ? datos : null;
    });
  }

  /** The message of a rejected call's reply. */
  static String error(JSONObject respuesta) throws Exception {
    return respuesta.getJSONObject("error").getString("message");
  }

  /** Runs the app's main thread until what is looked for is there (other threads work meanwhile). */
  static <T> T esperar(Callable<T> buscar) throws Exception {
    // Makes at most 1000 rounds, each with a 10 ms sleep (about ten seconds plus the looper runs),
    // before failing.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T visto = buscar.call();
      if (visto != null) return visto;
      Thread.sleep(10);
    }
    throw new AssertionError("no llegó a tiempo");
  }

  /** The view on the screen that shows that text (a label or a button). */
  static TextView vista(Activity pantalla, String texto) {
    // Searches only the direct children of the first view in the content frame, and matches the
    // exact text; views in nested layouts are not found.
    ViewGroup contenido = pantalla.findViewById(android.R.id.content);
    ViewGroup raiz = (ViewGroup) contenido.getChildAt(0);
    for (int i = 0; i < raiz.getChildCount(); i++) {
      View vista = raiz.getChildAt(i);
      if (vista instanceof TextView && texto.equals(((TextView) vista).getText().toString())) {
        return (TextView) vista;
      }
    }
    throw new AssertionError("no se ve " + texto);
  }

  /** The browser opens the sign-in page and Android hands the app link back to MainActivity. */
  JSONObject navegar() throws Exception {
    // Takes started activities off the shadow's list until a VIEW intent appears, dropping any
    // others along the way.
    Intent pagina = esperar(() -> {
      Intent abierta = shadowOf(actividad).getNextStartedActivity();
      return abierta != null && Intent.ACTION_VIEW.equals(abierta.getAction()) ? abierta : null;
    });
    HttpURLConnection conexion =
        (HttpURLConnection) new URL(pagina.getData().toString()).openConnection();
    // Redirects are not followed, so the Location header of the server's 302 is the app link to
    // hand back.
    conexion.setInstanceFollowRedirects(false);
    String vuelta = conexion.getHeaderField("Location");
    conexion.disconnect();
    // Delivered as a new intent to the running MainActivity, as Android does when an app link
    // returns.
    controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(vuelta)));
    // The reply to the latest call, which must be the conectar that this follows.
    return respuesta(String.valueOf(llamadas));
  }

  /** The user accepts (or backs out of) Google's consent screen that the app opened. */
  JSONObject consentir(boolean acepta) throws Exception {
    ShadowActivity.IntentSenderRequest pedido =
        esperar(() -> shadowOf(actividad).getLastIntentSenderRequest());
    // The consent intent saved in the stub's PendingIntent carries the requested scopes. Returning
    // it as the result data grants them, while RESULT_CANCELED with null data makes the stub throw
    // CANCELED.
    Intent pantalla = shadowOf(((RoboIntentSender) pedido.intentSender).getPendingIntent())
        .getSavedIntent();
    shadowOf(actividad).callOnActivityResult(pedido.requestCode,
        acepta ? Activity.RESULT_OK : Activity.RESULT_CANCELED, acepta ? pantalla : null);
    return respuesta(String.valueOf(llamadas));
  }

  // Robolectric's WebView has no ServiceWorkerController: the device's part, given here.
  @Implements(ServiceWorkerController.class)
  public static class SombraServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new controller whose settings are null and whose client setter does
      // nothing.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {}
      };
    }
  }
}
