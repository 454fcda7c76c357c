/*
 * Exposes the Android alarm logic to the web as Capacitor calls. programar makes sure the
 * notification channel exists and then replaces the whole scheduled list. acciones hands over the
 * stored responses and clears them. The last two calls report whether full-screen alarms are
 * allowed, or open the system setting for them.
 */
package app.soldalio.recordatorios;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;

// Puente de la web hacia las alarmas de Android: la web entrega la lista y
// recoge las respuestas guardadas.
@CapacitorPlugin(name = "Alarma")
public class AlarmaPlugin extends Plugin {
  @PluginMethod
  public void programar(PluginCall llamada) {
    // A missing "alarmas" argument becomes an empty array, which cancels every saved alarm and
    // stores an empty list.
    JSArray alarmas = llamada.getArray("alarmas", new JSArray());
    Alarmas.crearCanal(getContext());
    Alarmas.programar(getContext(), alarmas);
    llamada.resolve();
  }

  @PluginMethod
  public void acciones(PluginCall llamada) {
    JSONArray lista = Alarmas.tomarAcciones(getContext());
    JSObject datos = new JSObject();
    try {
      // The JSONArray is re-parsed from text to get a JSArray. If that fails, the web gets an
      // empty list, and the stored responses are already erased.
      datos.put("acciones", new JSArray(lista.toString()));
    } catch (JSONException e) {
      datos.put("acciones", new JSArray());
    }
    llamada.resolve(datos);
  }

  @PluginMethod
  public void pantallaCompleta(PluginCall llamada) {
    // Before Android 14 no special permission is needed, so the answer is true.
    boolean permitida = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      || getContext().getSystemService(NotificationManager.class).canUseFullScreenIntent();
    JSObject datos = new JSObject();
    datos.put("permitida", permitida);
    llamada.resolve(datos);
  }

  @PluginMethod
  public void pedirPantallaCompleta(PluginCall llamada) {
    // On older versions nothing opens and the call resolves at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Intent ajustes = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getContext().getPackageName()));
      getActivity().startActivity(ajustes);
    }
    llamada.resolve();
  }
}
