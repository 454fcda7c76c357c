// Stand-in for Microsoft's sign-in server (login.microsoftonline.com), which cannot be reached from
// here; see README. It listens on loopback and does the OAuth 2 authorization-code flow with PKCE
// (S256) and rotating refresh tokens for real, for one registered app (client id and redirect):
// GET  <autoridad()>authorize  signs the user in at once and redirects with a one-time code;
// POST <autoridad()>token      exchanges a code or a refresh token for fresh tokens.
package microsoft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServidorMicrosoft {
  private static final String RUTA = "/consumers/oauth2/v2.0/";
  private final HttpServer servidor;
  private final String cliente;
  private final String redireccion;
  /** Código de un solo uso → desafío PKCE de su inicio de sesión. */
  private final Map<String, String> codigos = new ConcurrentHashMap<>();
  /** Permisos de renovación vigentes. */
  private final Set<String> renovaciones = ConcurrentHashMap.newKeySet();

  public ServidorMicrosoft(String cliente, String redireccion) throws IOException {
    this.cliente = cliente;
    this.redireccion = redireccion;
    servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    servidor.createContext(RUTA + "authorize", this::autorizar);
    servidor.createContext(RUTA + "token", this::token);
    servidor.start();
  }

  public String autoridad() {
    return "http://127.0.0.1:" + servidor.getAddress().getPort() + RUTA;
  }

  /** The user withdraws the app's access: every refresh token issued so far stops working. */
  public void revocar() {
    renovaciones.clear();
  }

  private void autorizar(HttpExchange ida) throws IOException {
    Map<String, String> p = campos(ida.getRequestURI().getRawQuery());
    if (!redireccion.equals(p.get("redirect_uri"))) {
      responder(ida, 400, "text/plain", "redirect_uri no registrada");
      return;
    }
    // scope is never checked here, whereas Microsoft's authorize endpoint requires it.
    String error = !cliente.equals(p.get("client_id")) ? "unauthorized_client"
        : !"code".equals(p.get("response_type")) ? "unsupported_response_type"
        : !"S256".equals(p.get("code_challenge_method")) || p.get("code_challenge") == null
            ? "invalid_request" : null;
    String codigo = aleatorio();
    // Codes here never expire until they are used, unlike Microsoft's, which stay valid only for
    // minutes.
    if (error == null) codigos.put(codigo, p.get("code_challenge"));
    String vuelta = redireccion + "?" + (error != null
        ? "error=" + error + "&error_description=" + cod("Solicitud rechazada: " + error)
        : "code=" + codigo);
    if (p.get("state") != null) vuelta += "&state=" + cod(p.get("state"));
    ida.getResponseHeaders().set("Location", vuelta);
    responder(ida, 302, "text/plain", "");
  }

  private void token(HttpExchange ida) throws IOException {
    if (!"POST".equals(ida.getRequestMethod())) {
      responder(ida, 405, "text/plain", "");
      return;
    }
    Map<String, String> p = campos(new String(ida.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    boolean valido = cliente.equals(p.get("client_id"));
    if ("authorization_code".equals(p.get("grant_type"))) {
      // Removing the code makes it single-use, so the same code sent twice fails the second time
      // with invalid_grant.
      String esperado = p.get("code") == null ? null : codigos.remove(p.get("code"));
      valido &= esperado != null && redireccion.equals(p.get("redirect_uri"))
          && esperado.equals(desafio(p.get("code_verifier")));
    } else if ("refresh_token".equals(p.get("grant_type"))) {
      // Each refresh token is removed when it is used, so it works only once.
      valido &= p.get("refresh_token") != null && renovaciones.remove(p.get("refresh_token"));
    } else {
      responder(ida, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
      return;
    }
    if (!valido) {
      responder(ida, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":"
          + "\"El código o el permiso de renovación no es válido o ha vencido.\"}");
      return;
    }
    String renovacion = aleatorio();
    renovaciones.add(renovacion);
    responder(ida, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,"
        + "\"access_token\":\"" + aleatorio() + "\",\"refresh_token\":\"" + renovacion + "\"}");
  }

  private static String aleatorio() {
    byte[] b = new byte[32];
    new SecureRandom().nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private static String desafio(String verificador) {
    if (verificador == null) return null;
    try {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
          .getInstance("SHA-256").digest(verificador.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> campos(String texto) {
    Map<String, String> campos = new HashMap<>();
    if (texto == null) return campos;
    for (String par : texto.split("&")) {
      int igual = par.indexOf('=');
      if (igual > 0) {
        campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
      }
    }
    return campos;
  }

  private static String cod(String texto) {
    return URLEncoder.encode(texto, StandardCharsets.UTF_8);
  }

  private static void responder(HttpExchange ida, int estado, String tipo, String cuerpo)
      throws IOException {
    byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
    ida.getResponseHeaders().set("Content-Type", tipo);
    ida.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
    try (OutputStream salida = ida.getResponseBody()) {
      salida.write(datos);
    }
  }
}
