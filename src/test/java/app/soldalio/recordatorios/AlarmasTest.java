/*
 * Robolectric tests of the alarm plugin, driven through the web page's calls by way of Pagina.
 * They cover which alarms get scheduled, exact versus inexact AlarmManager use, the notification
 * that rings, the full-screen AlarmaActivity, the answers queued for "acciones", and re-scheduling
 * after boot. Each test gets a fresh Pagina and takes the shadow AlarmManager and
 * NotificationManager of its activity in abrir. An alarm is fired by sending the PendingIntent of
 * the next scheduled alarm. Effects are awaited with Pagina.esperar, because they show up only
 * after the main looper has run.
 */
package app.soldalio.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmasTest {
  private Pagina pagina;
  private ShadowAlarmManager despertador;
  private NotificationManager avisos;
  /**
   * Taken once per test, and every alarm time is an offset from it, so the asserts can compare
   * exact milliseconds.
   */
  private long ahora;

  @Before
  public void abrir() {
    pagina = new Pagina();
    despertador = shadowOf(pagina.actividad.getSystemService(AlarmManager.class));
    avisos = pagina.actividad.getSystemService(NotificationManager.class);
    ahora = System.currentTimeMillis();
  }

  /**
   * Builds an alarm in org.json's lenient syntax (unquoted keys, single quotes). Every field
   * derives from id: id 7 gives titulo T7, cuerpo C7, rec r7 and ocurrencia 7, so any asserted
   * value traces back to its alarm.
   */
  private String alarma(int id, long at) {
    return "{id:" + id + ", at:" + at + ", titulo:'T" + id + "', cuerpo:'C" + id
        + "', rec:'r" + id + "', ocurrencia:" + id + "}";
  }

  /**
   * Sends the whole set of alarms in one call, and the plugin must answer with success.
   */
  private void programar(String... alarmas) throws Exception {
    assertTrue(pagina.llamar("Alarma", "programar",
        "{alarmas:[" + String.join(",", alarmas) + "]}").getBoolean("success"));
  }

  /**
   * getNextScheduledAlarm takes the earliest alarm off the shadow's list and fires it. The
   * notification is then looked up under the alarm's id, so the test relies on the two ids being
   * equal.
   */
  private Notification sonar(int id) throws Exception {
    despertador.getNextScheduledAlarm().operation.send();
    return Pagina.esperar(() -> shadowOf(avisos).getNotification(id));
  }

  /**
   * Reading the actions empties the queue, so a second call right after returns an empty array.
   */
  private JSONArray acciones() throws Exception {
    return pagina.llamar("Alarma", "acciones", "{}").getJSONObject("data").getJSONArray("acciones");
  }

  @Test
  public void programarPoneLasFuturasSinExactasYCancelaLasQueSalen() throws Exception {
    // Alarm 1 is already past, so only alarms 2 and 3 are set with AlarmManager, yet all three are
    // kept in storage.
    programar(alarma(1, ahora - 1000), alarma(2, ahora + 60000), alarma(3, ahora + 120000));
    List<ScheduledAlarm> puestas = despertador.getScheduledAlarms();
    assertEquals(2, puestas.size());
    assertEquals(ahora + 60000, puestas.get(0).triggerAtTime);
    // Without exact-alarm permission, the plugin sets an allow-while-idle alarm rather than an
    // alarm clock.
    assertTrue(puestas.get(0).allowWhileIdle);
    assertNull(puestas.get(0).getAlarmClockInfo());
    assertEquals(3, Alarmas.guardadas(pagina.actividad).length());

    // Sending only alarm 3 cancels alarm 2, which leaves one alarm at ahora + 120000.
    programar(alarma(3, ahora + 120000));
    assertEquals(1, despertador.getScheduledAlarms().size());
    assertEquals(ahora + 120000, despertador.peekNextScheduledAlarm().triggerAtTime);
  }

  @Test
  public void conAlarmasExactasSeUsaElDespertador() throws Exception {
    // Once exact alarms are allowed, the alarm is set as an alarm clock whose trigger time is the
    // alarm's at.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    programar(alarma(1, ahora + 60000));
    assertEquals(ahora + 60000,
        despertador.peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
  }

  @Test
  public void suenaYSeResponde10MinDesdeLaNotificacion() throws Exception {
    programar(alarma(7, ahora + 60000));
    Notification aviso = sonar(7);
    assertEquals(Alarmas.CANAL, aviso.getChannelId());
    assertNotNull(avisos.getNotificationChannel(Alarmas.CANAL));
    assertEquals("T7", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("C7", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Hecho", aviso.actions[0].title);
    assertEquals("10 min", aviso.actions[1].title);
    // FLAG_INSISTENT makes the notification's sound repeat until the notification is cancelled or
    // opened.
    assertTrue((aviso.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals(AlarmaActivity.class.getName(),
        shadowOf(aviso.fullScreenIntent).getSavedIntent().getComponent().getClassName());

    // Pressing "10 min" removes the notification and re-schedules the alarm. The bound 600000 ms
    // is ten minutes from ahora, and the upper bound 660000 allows up to one minute to have passed
    // since ahora was taken.
    aviso.actions[1].actionIntent.send();
    // esperar stops on a non-null value, so the lambda turns "notification gone" into true.
    Pagina.esperar(() -> shadowOf(avisos).getNotification(7) == null ? true : null);
    long otraVez = despertador.peekNextScheduledAlarm().triggerAtTime - ahora;
    assertTrue(otraVez >= 600000 && otraVez < 660000);
    JSONObject respuesta = acciones().getJSONObject(0);
    assertEquals("posponer", respuesta.getString("tipo"));
    assertEquals(10, respuesta.getInt("minutos"));
    assertEquals("r7", respuesta.getString("rec"));
    assertEquals(7, respuesta.getLong("ocurrencia"));
    // The previous acciones call already drained the queue.
    assertEquals(0, acciones().length());
  }

  @Test
  public void laPantallaMuestraLaAlarmaYResponde() throws Exception {
    programar(alarma(4, ahora + 60000));
    Intent abrir = shadowOf(sonar(4).fullScreenIntent).getSavedIntent();
    AlarmaActivity pantalla = Robolectric.buildActivity(AlarmaActivity.class, abrir).setup().get();
    Pagina.vista(pantalla, "T4");
    Pagina.vista(pantalla, "C4");
    // Hecho finishes the screen, cancels notification 4 and queues a "hecho" answer.
    Pagina.vista(pantalla, "Hecho").performClick();
    assertTrue(pantalla.isFinishing());
    assertNull(shadowOf(avisos).getNotification(4));
    assertEquals("hecho", acciones().getJSONObject(0).getString("tipo"));

    pantalla = Robolectric.buildActivity(AlarmaActivity.class, abrir).setup().get();
    // Cerrar only closes the screen and queues no answer.
    Pagina.vista(pantalla, "Cerrar").performClick();
    assertTrue(pantalla.isFinishing());
    assertEquals(0, acciones().length());

    // The same saved intent still opens the screen after the earlier answers, and "En 10 minutos"
    // queues a snooze.
    pantalla = Robolectric.buildActivity(AlarmaActivity.class, abrir).setup().get();
    Pagina.vista(pantalla, "En 10 minutos").performClick();
    assertEquals("posponer", acciones().getJSONObject(0).getString("tipo"));
  }

  @Test
  public void laRespuestaDesdeLaNotificacionCierraLaPantalla() throws Exception {
    programar(alarma(5, ahora + 60000));
    Notification aviso = sonar(5);
    AlarmaActivity pantalla = Robolectric.buildActivity(AlarmaActivity.class,
        shadowOf(aviso.fullScreenIntent).getSavedIntent()).setup().get();
    // Answering from the notification's first action must also finish a screen that is already
    // open. That happens later, hence the esperar.
    aviso.actions[0].actionIntent.send();
    Pagina.esperar(() -> pantalla.isFinishing() ? true : null);
    assertEquals("hecho", acciones().getJSONObject(0).getString("tipo"));
  }

  @Test
  public void laPantallaSinAlarmaLegibleSeCierra() {
    // First an intent with no extra at all, then an extra that is not JSON; both make the screen
    // finish itself as soon as it is created.
    assertTrue(Robolectric.buildActivity(AlarmaActivity.class).setup().get().isFinishing());
    Intent malo = new Intent().putExtra("alarma", "no es json");
    assertTrue(Robolectric.buildActivity(AlarmaActivity.class, malo).setup().get().isFinishing());
  }

  @Test
  public void pedirPantallaCompletaAbreSuAjuste() throws Exception {
    assertTrue(pagina.llamar("Alarma", "pedirPantallaCompleta", "{}").getBoolean("success"));
    Intent ajuste = shadowOf(pagina.actividad).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, ajuste.getAction());
    // The settings screen is opened for this app's own package.
    assertEquals("package:app.soldalio.recordatorios", ajuste.getDataString());
  }

  @Test
  public void trasReiniciarSeVuelvenAPoner() throws Exception {
    programar(alarma(1, ahora - 1000), alarma(2, ahora + 60000));
    // Un reinicio borra las alarmas del sistema.
    AlarmManager sistema = pagina.actividad.getSystemService(AlarmManager.class);
    // Cancelling each alarm through its PendingIntent imitates the reboot, while the stored list
    // still holds both alarms.
    for (ScheduledAlarm puesta : despertador.getScheduledAlarms()) sistema.cancel(puesta.operation);
    assertNull(despertador.peekNextScheduledAlarm());
    // setPackage addresses the boot broadcast to this app only.
    pagina.actividad.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
        .setPackage(pagina.actividad.getPackageName()));
    Pagina.esperar(() -> despertador.peekNextScheduledAlarm());
    // Only the future alarm 2 comes back, and the past alarm stays unscheduled.
    assertEquals(1, despertador.getScheduledAlarms().size());
    assertEquals(ahora + 60000, despertador.peekNextScheduledAlarm().triggerAtTime);
  }
}
