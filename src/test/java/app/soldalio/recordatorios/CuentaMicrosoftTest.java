/*
 * Tests the Microsoft account plugin against ServidorMicrosoft on loopback. It covers connecting
 * through the browser redirect, getting tokens again from the stored refresh token, disconnecting,
 * revoking access on the server side, and rejected connections.
 */
package app.soldalio.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CuentaMicrosoftTest {
  private final Pagina pagina = new Pagina();

  private JSONObject llamar(String metodo) throws Exception {
    return pagina.llamar("CuentaMicrosoft", metodo, "{}");
  }

  /**
   * The reply to conectar arrives only after navegar follows the server's redirect back into the
   * app.
   */
  private String conectar() throws Exception {
    pagina.enviar("CuentaMicrosoft", "conectar", "{cliente:'" + Pagina.CLIENTE_MICROSOFT + "'}");
    return pagina.navegar().getJSONObject("data").getString("token");
  }

  @Test
  public void conectarTokenConectadoYDesconectar() throws Exception {
    String primero = conectar();
    // The server issues a new random access token on every grant, so the token call returns a
    // different one from conectar's.
    assertNotEquals(primero, llamar("token").getJSONObject("data").getString("token"));
    assertTrue(llamar("conectado").getJSONObject("data").getBoolean("conectado"));
    llamar("desconectar");
    assertFalse(llamar("conectado").getJSONObject("data").getBoolean("conectado"));
    assertEquals("requiere_login", Pagina.error(llamar("token")));
  }

  @Test
  public void unPermisoRevocadoPideEntrarDeNuevo() throws Exception {
    conectar();
    // Revoking clears every refresh token on the server. The plugin must then report
    // requiere_login and no longer connected.
    Pagina.MICROSOFT.revocar();
    assertEquals("requiere_login", Pagina.error(llamar("token")));
    assertFalse(llamar("conectado").getJSONObject("data").getBoolean("conectado"));
  }

  @Test
  public void conectarSinClienteOConOtraVueltaSeRechaza() throws Exception {
    assertEquals("Falta el ID de la app de Microsoft.",
        Pagina.error(pagina.llamar("CuentaMicrosoft", "conectar", "{cliente:''}")));
    // A client id the server does not know comes back through the redirect as unauthorized_client.
    pagina.enviar("CuentaMicrosoft", "conectar", "{cliente:'otra-app'}");
    assertTrue(Pagina.error(pagina.navegar()).contains("unauthorized_client"));
    String id = pagina.enviar("CuentaMicrosoft", "conectar", "{cliente:'x'}");
    // Waits until the browser has been asked to open, then delivers a redirect whose state differs
    // from the one sent. That must end in cancelado.
    Pagina.esperar(() -> shadowOf(pagina.actividad).getNextStartedActivity());
    pagina.controlador.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse(CuentaMicrosoftPlugin.REDIRECCION + "?code=robado&state=otro")));
    assertEquals("cancelado", Pagina.error(pagina.respuesta(id)));
  }
}
