/*
 * Tests the introspection provider factory end to end against a local HTTP server that plays the
 * remote node. Each test writes a YAML configuration into a temporary folder, initialises a
 * factory from it, creates a provider on a deep-stubbed session and introspects a hand-built JWT.
 * The server records the Authorization header and form body it received and answers with the
 * status and JSON the test set. That lets the tests check which issuer entry the token's iss claim
 * selected, how claims were rewritten, and how failures and unusable configuration files behave.
 */
package org.cytato.keycloak.protocol.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.Response;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.Config;
import org.keycloak.events.Errors;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.util.JsonSerialization;

class EOSCNodeAccessTokenIntrospectionProviderTest {

	/**
	 * Only compared with the tokens' iss claim; the introspection endpoint configured beside it
	 * points at the local server.
	 */
	static final String REMOTE_ISSUER = "http://localhost/realms/remote";

	@TempDir
	Path dir;

	// the remote node: answers remoteStatus and remoteAnswer, and keeps what it was sent
	HttpServer remote;
	String remoteEndpoint;
	/**
	 * Defaults to 200; a test sets another status before introspecting to make the remote node
	 * fail.
	 */
	int remoteStatus = 200;
	String remoteAnswer;
	/**
	 * Both stay null until the server is called, which lets a test prove that no request was sent.
	 */
	String sentAuthorization;
	String sentForm;

	KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	EventBuilder event = mock(EventBuilder.class);

	@BeforeEach
	void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into remoteEndpoint once the
		// server runs.
		remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/introspect", exchange -> {
			sentAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			sentForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = remoteAnswer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(remoteStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		remote.start();
		remoteEndpoint = "http://localhost:" + remote.getAddress().getPort() + "/introspect";
		when(session.getContext().getUri().getBaseUri()).thenReturn(URI.create("http://localhost:8080/"));
		when(session.getContext().getRealm().getName()).thenReturn("node");
	}

	@AfterEach
	void tearDown() {
		remote.stop(0);
	}

	/**
	 * Only the yaml-config-file option is stubbed; passing null stands for an unset option.
	 */
	private EOSCNodeAccessTokenIntrospectionProviderFactory factory(String yamlConfigFile) {
		Config.Scope config = mock(Config.Scope.class);
		when(config.get("yaml-config-file")).thenReturn(yamlConfigFile);
		EOSCNodeAccessTokenIntrospectionProviderFactory factory = new EOSCNodeAccessTokenIntrospectionProviderFactory();
		factory.init(config);
		return factory;
	}

	private EOSCNodeAccessTokenIntrospectionProviderFactory factoryWithYaml(String yaml) throws Exception {
		// Each call overwrites the same tip.yaml in the temporary folder and returns a factory
		// initialised from it.
		return factory(Files.writeString(dir.resolve("tip.yaml"), yaml).toString());
	}

	/**
	 * Requires status 200 and returns the byte-array entity as UTF-8 text; inactive answers also
	 * come back with 200.
	 */
	private String introspect(EOSCNodeAccessTokenIntrospectionProviderFactory factory, String token) {
		Response response = factory.create(session).introspect(token, event);
		assertEquals(200, response.getStatus());
		return new String((byte[]) response.getEntity(), StandardCharsets.UTF_8);
	}

	/** An unsigned JWT with the given payload: only its 'iss' is read before introspection. */
	private static String token(String payload) {
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		// Header, payload and a fixed third part are joined by dots, each base64url without
		// padding.
		return base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(payload.getBytes()) + ".c2ln";
	}

	@Test
	void remoteTokenIsIntrospectedByItsNodeAndRewrittenByTheRules() throws Exception {
		// The first entry would fail if chosen, since its endpoint is on port 1; the test passes
		// only when the token's iss selects the second entry.
		EOSCNodeAccessTokenIntrospectionProviderFactory factory = factoryWithYaml("""
				tip:
				  remote_issuers:
				    - issuer_url: http://localhost/realms/elsewhere
				      introspection_endpoint: http://localhost:1/never-called
				    - issuer_url: %s
				      introspection_endpoint: %s
				      client_id: tip
				      client_secret: s3cret
				      drop_claims: [email, not_there]
				      claim_renaming:
				        entitlements: eduperson_entitlement
				        groups: roles
				      claim_mapping:
				        strings:
				          azp: {app: remote-app}
				          username: {nobody: somebody}
				        string_arrays:
				          roles: {admin: [manager, operator], guest: []}
				          groups: {user: [never]}
				""".formatted(REMOTE_ISSUER, remoteEndpoint));
		// Before the rules: email is dropped, entitlements and groups are renamed, then azp and
		// roles are mapped.
		remoteAnswer = """
				{"active": true, "email": "carol@example.org", "entitlements": ["urn:x"], "username": "carol",
				 "groups": ["admin", "user", "guest"], "azp": "app"}""";
		String token = token("{\"iss\":\"" + REMOTE_ISSUER + "\"}");

		JsonNode answer = JsonSerialization.mapper.readTree(introspect(factory, token));

		// client_id and client_secret travel as HTTP Basic credentials: base64 of tip:s3cret after
		// the word Basic.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("tip:s3cret".getBytes()), sentAuthorization);
		// The form body holds only the token parameter, URL-encoded.
		assertEquals("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8), sentForm);
		assertFalse(answer.has("email"));
		assertFalse(answer.has("entitlements"));
		// Trace: groups [admin, user, guest] is renamed to roles. Mapping replaces admin with
		// manager and operator, keeps the unmapped user, and drops guest because its list is
		// empty, giving [manager, operator, user]. The rule keyed on groups finds no claim any
		// more, so user never becomes never.
		assertFalse(answer.has("groups"));
		assertEquals("[\"urn:x\"]", answer.get("eduperson_entitlement").toString());
		// mapping looks claims up by their new names, and a value can expand or vanish
		assertEquals("[\"manager\",\"operator\",\"user\"]", answer.get("roles").toString());
		// azp app matches its strings rule and becomes remote-app; username carol has no entry in
		// its rule, which lists only nobody, and stays.
		assertEquals("remote-app", answer.get("azp").asText());
		assertEquals("carol", answer.get("username").asText());
		// A successful introspection is reported exactly once on the event builder.
		verify(event).success();
	}

	@Test
	void unknownIssuerGoesToTheFallbackOrIsInactive() throws Exception {
		String unknownToken = token("{\"iss\":\"http://localhost/realms/unknown\"}");
		String noIssuerToken = token("{}");
		EOSCNodeAccessTokenIntrospectionProviderFactory withoutFallback = factoryWithYaml("""
				tip:
				  remote_issuers:
				    - issuer_url: %s
				      introspection_endpoint: %s
				""".formatted(REMOTE_ISSUER, remoteEndpoint));
		// Without a fallback, both an unknown iss and a missing iss yield the literal inactive
		// answer, space included, and sentForm still null shows the remote node was never called.
		assertEquals("{\"active\": false}", introspect(withoutFallback, unknownToken));
		assertEquals("{\"active\": false}", introspect(withoutFallback, noIssuerToken));
		assertNull(sentForm);

		EOSCNodeAccessTokenIntrospectionProviderFactory withFallback = factoryWithYaml("""
				tip:
				  fallback_issuer_unknown_token_issuer:
				    issuer_url: http://localhost/realms/fallback
				    introspection_endpoint: %s
				    drop_claims: [email]
				  remote_issuers: []
				""".formatted(remoteEndpoint));
		// an inactive answer comes back as the remote node sent it, without the rules
		remoteAnswer = "{\"active\":false,\"email\":\"kept@example.org\"}";
		assertEquals(remoteAnswer, introspect(withFallback, unknownToken));
		// The unknown-issuer token itself was posted to the fallback's endpoint, even though
		// remote_issuers is empty.
		assertEquals("token=" + URLEncoder.encode(unknownToken, StandardCharsets.UTF_8), sentForm);
	}

	@Test
	void remoteErrorOrUnreadableTokenFailsTheRequest() throws Exception {
		EOSCNodeAccessTokenIntrospectionProviderFactory factory = factoryWithYaml("""
				tip:
				  remote_issuers:
				    - issuer_url: %s
				      introspection_endpoint: %s
				""".formatted(REMOTE_ISSUER, remoteEndpoint));
		// A 401 from the remote node, and below a string that is not a JWT, must both end in a
		// RuntimeException rather than an inactive answer.
		remoteStatus = 401;
		remoteAnswer = "{\"error\":\"unauthorized\"}";
		assertThrows(RuntimeException.class, () -> factory.create(session).introspect(token("{\"iss\":\"" + REMOTE_ISSUER + "\"}"), event));
		assertThrows(RuntimeException.class, () -> factory.create(session).introspect("not-a-token", event));
		// Each of the two failing calls is reported once as TOKEN_INTROSPECTION_FAILED.
		verify(event, times(2)).error(Errors.TOKEN_INTROSPECTION_FAILED);
	}

	@Test
	void missingOrMalformedFileLeavesTheFactoryUnconfigured() throws Exception {
		// A file with only an empty remote_issuers list counts as configured. A null path, a
		// missing file and unclosed YAML leave the factory unconfigured, but init does not throw.
		assertTrue(factoryWithYaml("tip:\n  remote_issuers: []\n").eoscNodeConfiguration.isConfigured());
		assertFalse(factory(null).eoscNodeConfiguration.isConfigured());
		assertFalse(factory(dir.resolve("missing.yaml").toString()).eoscNodeConfiguration.isConfigured());
		assertFalse(factoryWithYaml("tip: [unclosed").eoscNodeConfiguration.isConfigured());
	}
}
