/*
 * Registers the alarm, Google account and Microsoft account plugins, then lets BridgeActivity
 * build the bridge that serves the Capacitor web page.
 */
package app.soldalio.recordatorios;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// La app es la página web de Capacitor; aquí solo se registran los plugins
// propios antes de que el puente los cargue.
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle guardado) {
    registerPlugin(AlarmaPlugin.class);
    registerPlugin(CuentaGooglePlugin.class);
    registerPlugin(CuentaMicrosoftPlugin.class);
    super.onCreate(guardado);
  }
}
