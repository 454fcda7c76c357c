/*
 * Tests the Google account plugin against the Identity stub. The first interactive autorizar opens
 * the consent screen, and once the scopes are accepted, a non-interactive call returns a new token
 * without opening the screen again. A silent call with no consent gives requiere_login, and
 * backing out of the screen gives cancelado.
 */
package app.soldalio.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CuentaGoogleTest {
  private final Pagina pagina = new Pagina();

  private static String token(JSONObject respuesta) throws Exception {
    return respuesta.getJSONObject("data").getString("token");
  }

  @Test
  public void autorizarPideConsentimientoUnaVezYLuegoDaTokenSinPantalla() throws Exception {
    // Uses enviar rather than llamar, because the reply comes only after consentir answers the
    // screen.
    pagina.enviar("CuentaGoogle", "autorizar", "{}");
    String primero = token(pagina.consentir(true));
    Object pantalla = shadowOf(pagina.actividad).getLastIntentSenderRequest();
    String segundo = token(pagina.llamar("CuentaGoogle", "autorizar", "{interactivo:false}"));
    assertNotEquals(primero, segundo);
    // The same last request shows that no second consent screen was started.
    assertSame(pantalla, shadowOf(pagina.actividad).getLastIntentSenderRequest());
  }

  @Test
  public void sinConsentimientoSeRechaza() throws Exception {
    assertEquals("requiere_login",
        Pagina.error(pagina.llamar("CuentaGoogle", "autorizar", "{interactivo:false}")));
    assertNull(shadowOf(pagina.actividad).getLastIntentSenderRequest());
    pagina.enviar("CuentaGoogle", "autorizar", "{interactivo:true}");
    assertEquals("cancelado", Pagina.error(pagina.consentir(false)));
  }
}
