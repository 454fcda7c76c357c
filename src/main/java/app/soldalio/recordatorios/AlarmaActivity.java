/*
 * Shows a full-screen alarm built from the JSON string extra "alarma", with buttons to mark it
 * done, postpone it by Alarmas.POSPONER_MIN minutes, or just close it. Done and postpone go
 * through Alarmas.responder, while close only cancels the notification with the alarm's id. Every
 * button then asks the system to dismiss the keyguard and finishes. A receiver registered for
 * Alarmas.CERRAR closes the screen when the alarm is answered elsewhere. onDestroy unregisters
 * that receiver only if onCreate got past parsing.
 */
package app.soldalio.recordatorios;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

// Pantalla de la alarma, que se muestra sobre la pantalla bloqueada y la
// enciende si está apagada.
public class AlarmaActivity extends Activity {
  /**
   * Parsed alarm. It stays null when the extra is missing or unreadable, and onDestroy uses that
   * to tell whether the receiver was registered.
   */
  private JSONObject alarma;

  @Override
  protected void onCreate(Bundle guardado) {
    super.onCreate(guardado);
    setShowWhenLocked(true);
    setTurnScreenOn(true);
    try {
      // A missing or malformed extra ends the screen before anything is registered or shown.
      alarma = new JSONObject(getIntent().getStringExtra("alarma"));
    } catch (JSONException | NullPointerException e) {
      finish();
      return;
    }
    // Registered right after parsing succeeds, so a non-null alarma always means a registered
    // receiver. Not exported, so only broadcasts sent inside this app reach it.
    ContextCompat.registerReceiver(this, cerrar, new IntentFilter(Alarmas.CERRAR), ContextCompat.RECEIVER_NOT_EXPORTED);
    LinearLayout raiz = new LinearLayout(this);
    raiz.setOrientation(LinearLayout.VERTICAL);
    raiz.setGravity(Gravity.CENTER);
    raiz.setBackgroundColor(Color.parseColor("#004899"));
    int margen = dp(24);
    raiz.setPadding(margen, margen, margen, margen);
    // Missing "titulo" or "cuerpo" keys give blank text instead of an error.
    raiz.addView(texto(alarma.optString("titulo"), 30, true));
    raiz.addView(texto(alarma.optString("cuerpo"), 20, false));
    raiz.addView(boton("Hecho", () -> responder(Alarmas.HECHO)));
    raiz.addView(boton("En " + Alarmas.POSPONER_MIN + " minutos", () -> responder(Alarmas.POSPONER)));
    raiz.addView(boton("Cerrar", () -> responder(null)));
    setContentView(raiz);
  }

  // Se cierra cuando la alarma se responde desde otro lado (la notificación).
  private final BroadcastReceiver cerrar = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intento) {
      finish();
    }
  };

  /**
   * Shared by the three buttons. A null action only cancels the notification, so nothing is stored
   * for the web and no new time is set. Any other action goes through Alarmas.responder.
   */
  private void responder(String accion) {
    if (accion == null) {
      getSystemService(NotificationManager.class).cancel(alarma.optInt("id"));
    } else {
      Alarmas.responder(this, accion, alarma);
    }
    // Pide quitar el bloqueo de pantalla antes de cerrar.
    getSystemService(KeyguardManager.class).requestDismissKeyguard(this, null);
    finish();
  }

  @Override
  protected void onDestroy() {
    // onCreate puede cerrar la pantalla antes de registrar nada (alarma
    // ilegible): sin este cuidado el desregistro tira excepción.
    if (alarma != null) unregisterReceiver(cerrar);
    super.onDestroy();
  }

  /**
   * Converts dp to pixels and truncates; for example, 24 dp at density 2.0 gives 48 px.
   */
  private int dp(int valor) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor, getResources().getDisplayMetrics());
  }

  /**
   * White centered label with a 16 dp gap below it. tam is in sp, and grande makes the label bold.
   */
  private TextView texto(String frase, int tam, boolean grande) {
    TextView t = new TextView(this);
    t.setText(frase);
    t.setTextColor(Color.WHITE);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, tam);
    t.setGravity(Gravity.CENTER);
    if (grande) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, 0, 0, dp(16));
    return t;
  }

  /**
   * Full-width button, 64 dp tall, with a 12 dp top margin; the Runnable runs on every click.
   */
  private Button boton(String rotulo, Runnable al) {
    Button b = new Button(this);
    b.setText(rotulo);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    b.setAllCaps(false);
    b.setOnClickListener(v -> al.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
    lp.topMargin = dp(12);
    b.setLayoutParams(lp);
    return b;
  }
}
