/*
 * Runs one scripted session and prints each call with what the page gets back, without asserting
 * anything. The session checks full screen, schedules two alarms, snoozes the first from its
 * notification and answers the second on its screen. It then reads the queued answers, authorizes
 * with Google, and runs Microsoft through connect, token, connected and disconnect.
 */
package app.soldalio.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

// The README's start: MainActivity under Robolectric as Android runs it, and the web page's calls
// with the replies the page gets.
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {
  private Pagina pagina;

  /**
   * Prints one line in the form call -> reply.
   */
  private void ver(String llamada, Object respuesta) {
    System.out.println(llamada + " -> " + respuesta);
  }

  private void llamar(String plugin, String metodo, String opciones) throws Exception {
    // Prints only the reply's data; opt gives null when the reply has no data.
    ver(plugin + "." + metodo + opciones, pagina.llamar(plugin, metodo, opciones).opt("data"));
  }

  @Test
  public void inicio() throws Exception {
    pagina = new Pagina();
    llamar("Alarma", "pantallaCompleta", "{}");

    long ahora = System.currentTimeMillis();
    llamar("Alarma", "programar", "{alarmas:["
        + "{id:1, at:" + (ahora + 60000) + ", titulo:'Pastilla', cuerpo:'La azul', rec:'r1', ocurrencia:1},"
        + "{id:2, at:" + (ahora + 120000) + ", titulo:'Llamar', cuerpo:'A Ana', rec:'r2', ocurrencia:2}]}");
    ShadowAlarmManager despertador = shadowOf(pagina.actividad.getSystemService(AlarmManager.class));
    NotificationManager avisos = pagina.actividad.getSystemService(NotificationManager.class);
    // Fires alarm 1, the earliest one, at ahora + 60000.
    despertador.getNextScheduledAlarm().operation.send();
    Notification aviso = Pagina.esperar(() -> shadowOf(avisos).getNotification(1));
    ver("suena la alarma 1", aviso.extras.getString(Notification.EXTRA_TITLE));
    aviso.actions[1].actionIntent.send();
    Pagina.esperar(() -> shadowOf(avisos).getNotification(1) == null ? true : null);
    // Lists the alarms still set, in whole seconds from ahora. Alarm 2 at ahora + 120000 ms prints
    // as 120 s, and the snoozed alarm 1 prints near 600 s.
    StringBuilder puestas = new StringBuilder();
    for (ShadowAlarmManager.ScheduledAlarm puesta : despertador.getScheduledAlarms()) {
      puestas.append((puesta.triggerAtTime - ahora) / 1000).append(" s ");
    }
    ver("pulsado '" + aviso.actions[1].title + "'; alarmas puestas", puestas);

    // The next alarm is now alarm 2, since the snoozed alarm 1 is ten minutes away.
    despertador.getNextScheduledAlarm().operation.send();
    aviso = Pagina.esperar(() -> shadowOf(avisos).getNotification(2));
    AlarmaActivity pantalla = Robolectric.buildActivity(AlarmaActivity.class,
        shadowOf(aviso.fullScreenIntent).getSavedIntent()).setup().get();
    Pagina.vista(pantalla, "Hecho").performClick();
    ver("pantalla de la alarma 2: pulsado 'Hecho'", pantalla.isFinishing());
    // Shows the answers queued so far: the snooze of alarm 1 and the Hecho of alarm 2.
    llamar("Alarma", "acciones", "{}");

    ver("CuentaGoogle.autorizar{}", "pantalla de permiso");
    // Sent without waiting, because the reply comes once consentir answers the consent screen.
    pagina.enviar("CuentaGoogle", "autorizar", "{}");
    ver("el usuario acepta", pagina.consentir(true).opt("data"));
    llamar("CuentaGoogle", "autorizar", "{interactivo:false}");

    ver("CuentaMicrosoft.conectar", "navegador");
    // Sent without waiting, because the reply comes once navegar brings the browser's redirect
    // back.
    pagina.enviar("CuentaMicrosoft", "conectar", "{cliente:'" + Pagina.CLIENTE_MICROSOFT + "'}");
    ver("vuelta del navegador", pagina.navegar().opt("data"));
    llamar("CuentaMicrosoft", "token", "{}");
    llamar("CuentaMicrosoft", "conectado", "{}");
    llamar("CuentaMicrosoft", "desconectar", "{}");
    llamar("CuentaMicrosoft", "conectado", "{}");
  }
}
