/*
 * Routes the broadcasts this app receives. After a reboot it re-schedules the saved alarms and
 * stops. Otherwise it reads the alarm from the "alarma" extra as JSON, then passes it to
 * Alarmas.mostrar when it rings, or to Alarmas.responder for a Hecho or Posponer answer.
 */
package app.soldalio.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

// Recibe la hora de cada alarma, las respuestas desde la notificación y el
// reinicio del teléfono; la lógica está en Alarmas.
public class AlarmaReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent intento) {
    String accion = intento.getAction();
    // Tras reiniciar, Android olvida las alarmas: se ponen de nuevo.
    if (Intent.ACTION_BOOT_COMPLETED.equals(accion)) {
      Alarmas.reprogramarGuardadas(c);
      return;
    }
    JSONObject alarma;
    try {
      alarma = new JSONObject(intento.getStringExtra("alarma"));
    } catch (JSONException | NullPointerException e) {
      // If the extra is absent or is not JSON, the broadcast is dropped without doing anything.
      return;
    }
    // Any action other than these three is ignored, even when it carries a valid alarm.
    if (Alarmas.SONAR.equals(accion)) Alarmas.mostrar(c, alarma);
    else if (Alarmas.HECHO.equals(accion) || Alarmas.POSPONER.equals(accion)) {
      Alarmas.responder(c, accion, alarma);
    }
  }
}
