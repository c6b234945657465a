/*
 * Serves a local HTTPS login flow in which each page hands out fresh random tokens, and the next
 * request gets a 403 unless it sends those tokens back. The tokens and the current user are static
 * fields shared by all requests. A successful final POST to the self-service page adds the user to
 * navigated.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Stand-in for the identity server: HTTPS on localhost; 403 where a page's tokens are not echoed. */
public class IdentityServer
{
	/** Users whose navigation went through. */
	public static final Vector<String> navigated = new Vector<>();
	private static String requestId = token(), afrLoop = token(), viewState = token(), formState = token(), ctrlState = token(), user;

	public static void main(String[] args) throws Exception
	{
		char[] password = "standin".toCharArray();
		var keys = KeyManagerFactory.getInstance("PKIX");
		keys.init(KeyStore.getInstance(new File("stubs/standin.p12"), password), password);
		var tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		var server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", IdentityServer::answer);
		server.start();
	}

	private static String token()
	{
		return "" + ThreadLocalRandom.current().nextLong((long) 1e12, (long) 1e13);
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		var fields = new HashMap<String, String>();
		for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).split("&"))
		{
			String[] field = URLDecoder.decode(pair, UTF_8).split("=", 2);
			fields.put(field[0], field[field.length - 1]);
		}
		boolean allowed = true;
		String page = "";
		switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath())
		{
			case "GET /oim":
				page = "<form name=loginData action=/oam/server/auth_cred_submit><input name=request_id value=" + (requestId = token()) + ">";
				break;
			case "POST /oam/server/auth_cred_submit":
				user = fields.get("username");
				allowed = requestId.equals(fields.get("request_id")) && !user.isEmpty() && !fields.get("password").isEmpty();
				afrLoop = token();
				page = "_afrLoop=" + afrLoop + " _afrLoop=" + afrLoop;
				break;
			case "GET /oim/faces/pages/Self.jspx":
				allowed = afrLoop.equals(fields.get("_afrLoop"));
				page = "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + (viewState = token()) + "\"><input name=org.apache.myfaces.trinidad.faces.FORM value=" + (formState = token())
					+ "><a href=?_adf.ctrl-state=" + (ctrlState = token()) + "&><iframe name=afr::PushIframe src=/oim/afr/blank.html>";
				break;
			case "POST /oim/faces/pages/Self.jspx":
				allowed = ctrlState.equals(fields.get("_adf.ctrl-state")) && viewState.equals(fields.get("javax.faces.ViewState")) && formState.equals(fields.get("org.apache.myfaces.trinidad.faces.FORM"));
				if (allowed)
				{
					System.out.println(user + " navigated");
					navigated.add(user);
				}
		}
		byte[] body = page.getBytes(UTF_8);
		exchange.sendResponseHeaders(allowed ? 200 : 403, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
