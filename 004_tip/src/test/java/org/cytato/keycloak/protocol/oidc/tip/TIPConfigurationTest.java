/*
 * Tests loading the TIP YAML configuration. From a stream it reads server, logging and tip
 * sections into nested getters named after the YAML keys; from a path, a missing or malformed file
 * becomes TIPConfigurationException. The last test serves OpenID discovery documents from a local
 * HTTP server. It checks that issuers without an introspection_endpoint get one filled in,
 * possibly after loading returns, while a configured endpoint is kept and an unreachable issuer
 * stays null and logs a severe record with its exception.
 */
package org.cytato.keycloak.protocol.oidc.tip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.cytato.keycloak.protocol.oidc.tip.TIPConfiguration.Config.TipConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TIPConfigurationTest {

	@TempDir
	Path dir;

	/**
	 * Loads from an in-memory UTF-8 stream instead of the path overload.
	 */
	private static TIPConfiguration load(String yaml) {
		return TIPConfiguration.loadFromYAML(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void readsTheServerLoggingAndTipSections() {
		TIPConfiguration configuration = load("""
				server:
				  port: 8443
				  tls: {enabled: true, cert: /etc/tip/cert.pem}
				logging:
				  access: {dir: /var/log/tip, stderr: true}
				  internal: {level: debug, smart: {enabled: true, dir: /var/log/smart}}
				tip:
				  linked_issuer: {issuer_url: http://localhost/realms/node}
				  remote_issuers:
				    - issuer_url: http://localhost/realms/remote
				      introspection_endpoint: http://localhost/introspect
				      client_id: tip
				      drop_claims: [email]
				      claim_renaming: {groups: roles}
				      claim_mapping:
				        strings: {azp: {app: remote-app}}
				        string_arrays: {roles: {admin: [manager, operator]}}
				""");

		// Flow-style maps such as tls and access read the same as block style.
		assertEquals(8443, configuration.getServer().getPort());
		assertTrue(configuration.getServer().getTls().getEnabled());
		assertTrue(configuration.getLogging().getAccess().isStderr());
		assertEquals("/var/log/smart", configuration.getLogging().getInternal().getSmart().getDir());
		TipConfig tip = configuration.getTip();
		assertEquals("http://localhost/realms/node", tip.getLinked_issuer().getIssuer_url());
		TipConfig.RemoteIssuer remote = tip.getRemote_issuers().get(0);
		assertEquals(List.of("email"), remote.getDrop_claims());
		assertEquals(Map.of("groups", "roles"), remote.getClaim_renaming());
		assertEquals(Map.of("app", "remote-app"), remote.getClaim_mapping().getStrings().get("azp"));
		assertEquals(List.of("manager", "operator"), remote.getClaim_mapping().getString_arrays().get("roles").get("admin"));
	}

	@Test
	void missingOrMalformedFileIsATIPConfigurationException() throws Exception {
		// The path overload reports a file that does not exist as TIPConfigurationException too.
		assertThrows(TIPConfigurationException.class, () -> TIPConfiguration.loadFromYAML(dir.resolve("missing.yaml").toString()));
		Path malformed = Files.writeString(dir.resolve("malformed.yaml"), "tip:\n  remote_issuers: [unclosed\n");
		assertThrows(TIPConfigurationException.class, () -> TIPConfiguration.loadFromYAML(malformed.toString()));
	}

	@Test
	void missingIntrospectionEndpointsAreDiscoveredFromTheIssuersAndAFailureIsLogged() throws Exception {
		// Counted down by a record at SEVERE or above that carries a throwable, which the
		// unreachable issuer's discovery failure is expected to produce.
		CountDownLatch failureLogged = new CountDownLatch(1);
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() >= Level.SEVERE.intValue() && record.getThrown() != null)
					failureLogged.countDown();
			}
			@Override
			public void flush() {}
			@Override
			public void close() {}
		};
		// Attached to TIPConfiguration's java.util.logging logger, and removed in finally so the
		// handler does not outlive the test.
		Logger.getLogger(TIPConfiguration.class.getName()).addHandler(handler);
		HttpServer node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		node.createContext("/", exchange -> {
			// The issuer is derived from the request path: GET
			// /discovered/.well-known/openid-configuration gives issuer base/discovered and
			// endpoint base/discovered/introspect.
			String issuer = "http://localhost:" + exchange.getLocalAddress().getPort()
					+ exchange.getRequestURI().getPath().replace("/.well-known/openid-configuration", "");
			byte[] body = ("{\"issuer\":\"" + issuer + "\",\"introspection_endpoint\":\"" + issuer + "/introspect\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		node.start();
		String base = "http://localhost:" + node.getAddress().getPort();
		try {
			// Three remote issuers: one with a configured endpoint, one to be discovered, and one
			// on port 1 where discovery fails; both fallbacks lack an endpoint as well.
			TipConfig tip = load("""
					tip:
					  fallback_issuer_unknown_token_issuer: {issuer_url: %1$s/unknown}
					  fallback_issuer_unsupported_token_issuer: {issuer_url: %1$s/unsupported}
					  remote_issuers:
					    - {issuer_url: %1$s/configured, introspection_endpoint: http://localhost/kept}
					    - {issuer_url: %1$s/discovered}
					    - {issuer_url: http://localhost:1/down}
					""".formatted(base)).getTip();
			// Polls up to 100 times 50 ms, about 5 seconds, because the discovered endpoint may be
			// set only after loading returns.
			for (int i = 0; i < 100 && tip.getRemote_issuers().get(1).getIntrospection_endpoint() == null; i++)
				Thread.sleep(50);

			assertEquals(base + "/unknown/introspect", tip.getFallback_issuer_unknown_token_issuer().getIntrospection_endpoint());
			assertEquals(base + "/unsupported/introspect", tip.getFallback_issuer_unsupported_token_issuer().getIntrospection_endpoint());
			// An endpoint given in the YAML is kept and not replaced by discovery.
			assertEquals("http://localhost/kept", tip.getRemote_issuers().get(0).getIntrospection_endpoint());
			assertEquals(base + "/discovered/introspect", tip.getRemote_issuers().get(1).getIntrospection_endpoint());
			// The port 1 failure must be logged within 5 seconds, and that issuer's endpoint stays
			// null.
			assertTrue(failureLogged.await(5, TimeUnit.SECONDS));
			assertNull(tip.getRemote_issuers().get(2).getIntrospection_endpoint());
		} finally {
			Logger.getLogger(TIPConfiguration.class.getName()).removeHandler(handler);
			node.stop(0);
		}
	}
}
