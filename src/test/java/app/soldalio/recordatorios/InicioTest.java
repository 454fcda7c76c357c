/*
 * Checks that MainActivity starts and that each registered plugin answers one call. Full-screen
 * permission must match what NotificationManager reports, Microsoft must start disconnected, and
 * Google must refuse a silent authorization with requiere_login.
 */
package app.soldalio.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {
  @Test
  public void laAppArrancaYCadaPluginRecibeSusLlamadas() throws Exception {
    Pagina pagina = new Pagina();
    JSONObject alarma = pagina.llamar("Alarma", "pantallaCompleta", "{}");
    assertEquals(pagina.actividad.getSystemService(NotificationManager.class)
        .canUseFullScreenIntent(), alarma.getJSONObject("data").getBoolean("permitida"));
    assertFalse(pagina.llamar("CuentaMicrosoft", "conectado", "{}")
        .getJSONObject("data").getBoolean("conectado"));
    assertEquals("requiere_login", Pagina.error(pagina.llamar("CuentaGoogle", "autorizar",
        "{interactivo:false}")));
  }
}
