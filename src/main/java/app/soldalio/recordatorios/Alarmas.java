package app.soldalio.recordatorios;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Lógica compartida por el plugin, el receptor y la pantalla de alarma. La
// lista de alarmas y las respuestas pendientes se guardan en SharedPreferences.
final class Alarmas {
  static final String CANAL = "alarmas";
  static final String SONAR = "app.soldalio.recordatorios.SONAR";
  static final String HECHO = "app.soldalio.recordatorios.HECHO";
  static final String POSPONER = "app.soldalio.recordatorios.POSPONER";
  static final String CERRAR = "app.soldalio.recordatorios.CERRAR";
  /**
   * This is in minutes: 10 minutes is 600000 ms when added to the current time.
   */
  static final int POSPONER_MIN = 10;

  private Alarmas() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("alarmas", Context.MODE_PRIVATE);
  }

  /**
   * Unreadable saved text counts as an empty list, so programar then cancels nothing old.
   */
  static JSONArray guardadas(Context c) {
    try {
      return new JSONArray(prefs(c).getString("lista", "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  // El código de petición combina el id de la alarma con la acción para que
  // cada una tenga su propio PendingIntent.
  private static PendingIntent intento(Context c, String accion, JSONObject a) {
    Intent i = new Intent(c, AlarmaReceiver.class)
      .setAction(accion)
      .putExtra("alarma", a.toString());
    // Each id gets four request codes, of which 0 to 2 are used, so id 5 gives 20, 21 and 22. Ids
    // above 536870911 overflow the int and wrap.
    int codigo = a.optInt("id") * 4 + codigo(accion);
    return PendingIntent.getBroadcast(c, codigo, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static int codigo(String accion) {
    if (SONAR.equals(accion)) return 0;
    if (HECHO.equals(accion)) return 1;
    // Any other action, including POSPONER, maps to 2.
    return 2;
  }

  // Lo que el web mande es la lista completa: se cambia entera.
  static void programar(Context c, JSONArray nuevas) {
    AlarmManager programador = c.getSystemService(AlarmManager.class);
    JSONArray anteriores = guardadas(c);
    // Cancelling works through the same request code and action. PendingIntent matching ignores
    // extras, so the old alarm matches even if its JSON changed.
    for (int i = 0; i < anteriores.length(); i++) {
      JSONObject vieja = anteriores.optJSONObject(i);
      if (vieja == null) continue;
      programador.cancel(intento(c, SONAR, vieja));
    }
    // The new list is saved whole, including past alarms. Those stay in storage but are not
    // scheduled below.
    prefs(c).edit().putString("lista", nuevas.toString()).apply();
    long ahora = System.currentTimeMillis();
    for (int i = 0; i < nuevas.length(); i++) {
      JSONObject alarma = nuevas.optJSONObject(i);
      if (alarma == null) continue;
      // Las que ya pasaron no se programan.
      if (alarma.optLong("at") <= ahora) continue;
      poner(c, programador, alarma);
    }
  }

  // Con permiso de alarmas exactas se usa el despertador del sistema; sin él,
  // se programa una alarma inexacta que también despierta el teléfono.
  private static void poner(Context c, AlarmManager programador, JSONObject alarma) {
    PendingIntent intento = intento(c, SONAR, alarma);
    // canScheduleExactAlarms exists only from Android 12 (S). Below that, setAlarmClock is always
    // used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !programador.canScheduleExactAlarms()) {
      programador.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarma.optLong("at"), intento);
    } else programador.setAlarmClock(
      new AlarmManager.AlarmClockInfo(alarma.optLong("at"), abrirApp(c)), intento);
  }

  // Vuelve a programar la lista guardada.
  static void reprogramarGuardadas(Context c) {
    // This cancels and sets the same list again. Any alarm whose time has passed is not set again.
    programar(c, guardadas(c));
  }

  private static PendingIntent abrirApp(Context c) {
    Intent i = new Intent(c, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE);
  }

  // Crea (o deja como está) el canal de las alarmas.
  static void crearCanal(Context c) {
    // If a channel with this id already exists, the system keeps the user's sound and importance
    // and updates only the name and description. Changes here do not reach a channel that already
    // exists.
    NotificationChannel canal = new NotificationChannel(
      CANAL, "Alertas fuertes", NotificationManager.IMPORTANCE_HIGH);
    canal.setDescription("Recordatorios que suenan como alarma");
    canal.setSound(sonido(), new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM).build());
    canal.enableVibration(true);
    // Que de verdad suene aunque el teléfono pida no molestar.
    canal.setBypassDnd(true);
    c.getSystemService(NotificationManager.class).createNotificationChannel(canal);
  }

  // Sonido de alarma del sistema; si no hay, el tono de llamada.
  static Uri sonido() {
    Uri alarma = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (alarma != null) return alarma;
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
  }

  static void mostrar(Context c, JSONObject alarma) {
    crearCanal(c);
    Intent abrir = new Intent(c, AlarmaActivity.class)
      .putExtra("alarma", alarma.toString())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // The request code is the bare id. This activity PendingIntent does not clash with the
    // broadcast ones from intento().
    PendingIntent pantalla = PendingIntent.getActivity(c, alarma.optInt("id"), abrir,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification noti = new Notification.Builder(c, CANAL)
      .setSmallIcon(R.drawable.ic_aviso)
      .setContentTitle(alarma.optString("titulo"))
      .setContentText(alarma.optString("cuerpo"))
      .setCategory(Notification.CATEGORY_ALARM)
      .setFullScreenIntent(pantalla, true)
      .setContentIntent(pantalla)
      .setAutoCancel(true)
      .addAction(new Notification.Action.Builder(null, "Hecho", intento(c, HECHO, alarma)).build())
      .addAction(new Notification.Action.Builder(null, POSPONER_MIN + " min", intento(c, POSPONER, alarma)).build())
      .build();
    // El sonido se repite hasta que se responde la alarma.
    noti.flags |= Notification.FLAG_INSISTENT;
    c.getSystemService(NotificationManager.class).notify(alarma.optInt("id"), noti);
  }

  // Cada respuesta cierra su alarma y queda guardada para el web. En
  // "posponer" además se vuelve a subir la hora al despertador.
  static void responder(Context c, String accion, JSONObject alarma) {
    // The notification is removed first, then any open alarm screen is closed through CERRAR.
    c.getSystemService(NotificationManager.class).cancel(alarma.optInt("id"));
    // Cierra la pantalla de la alarma si sigue abierta.
    c.sendBroadcast(new Intent(CERRAR).setPackage(c.getPackageName()));
    long ahora = System.currentTimeMillis();
    try {
      JSONObject reg = new JSONObject()
        .put("rec", alarma.optString("rec"))
        .put("ocurrencia", alarma.optLong("ocurrencia"))
        .put("momento", ahora);
      if (HECHO.equals(accion)) reg.put("tipo", "hecho");
      else if (POSPONER.equals(accion)) {
        reg.put("tipo", "posponer").put("minutos", POSPONER_MIN);
        // Works on a copy, so the caller's object keeps its "at". The snooze is not saved to the
        // list, but it shares the request code of the original, so the next programar call cancels
        // it with the rest.
        JSONObject mas = new JSONObject(alarma.toString()).put("at", ahora + POSPONER_MIN * DateUtils.MINUTE_IN_MILLIS);
        poner(c, c.getSystemService(AlarmManager.class), mas);
      } else return;
      // Unreadable saved actions throw JSONException, and this record is then dropped.
      JSONArray acumuladas = new JSONArray(prefs(c).getString("acciones", "[]"));
      prefs(c).edit().putString("acciones", acumuladas.put(reg).toString()).apply();
    } catch (JSONException ignorar) {}
  }

  // Entrega y vacía de un golpe: no se guarda lo ya llevado al web.
  static JSONArray tomarAcciones(Context c) {
    JSONArray acciones;
    try {
      acciones = new JSONArray(prefs(c).getString("acciones", "[]"));
    } catch (JSONException e) {
      acciones = new JSONArray();
    }
    // The key is removed even when its text could not be read.
    prefs(c).edit().remove("acciones").apply();
    return acciones;
  }
}
