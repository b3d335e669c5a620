/*
 * Tests the groups-and-roles protocol mapper with mocked realm, clients, roles and groups. The
 * expected URNs show that a client id beginning with / or its encoding %2F is read as a group
 * path: /vo gives group:vo, %2Fvo%2Fsub gives group:vo:sub, and the account client gives nothing.
 * Helpers register each new client in the realm's client list and grant client roles to the user
 * or to a group. accessTokenClaims runs the mapper for the login client app with a given namespace
 * setting and compatibility flag and returns the token's other claims.
 */
package org.cytato.keycloak.protocol.oidc.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.representations.AccessToken;

class EOSCNodeGroupsAndRoleProtocolMapperTest {

	RealmModel realm = mock(RealmModel.class);
	List<ClientModel> clients = new ArrayList<>();
	UserModel user = mock(UserModel.class);
	ClientModel login = client("app");
	ClientModel vo = client("/vo");
	ClientModel sub = client("%2Fvo%2Fsub");

	/**
	 * Every client created is appended to clients, and realm.getClientsStream serves that list on
	 * each call, so clients made inside a test are visible as well.
	 */
	ClientModel client(String clientId) {
		ClientModel client = mock(ClientModel.class);
		when(client.getClientId()).thenReturn(clientId);
		clients.add(client);
		return client;
	}

	/**
	 * A role of the given client, or a realm role when client is null. It is composite exactly
	 * when composites are passed, and each getCompositesStream call gets a fresh stream.
	 */
	static RoleModel role(String name, ClientModel client, RoleModel... composites) {
		RoleModel role = mock(RoleModel.class);
		when(role.getName()).thenReturn(name);
		when(role.isClientRole()).thenReturn(client != null);
		when(role.getContainer()).thenReturn(client);
		when(role.isComposite()).thenReturn(composites.length > 0);
		when(role.getCompositesStream()).thenAnswer(invocation -> List.of(composites).stream());
		return role;
	}

	/**
	 * Each role becomes the user's only mapping for that role's client, so two roles of one client
	 * would keep only the last stubbing.
	 */
	static void grant(UserModel user, RoleModel... roles) {
		for (RoleModel role : roles)
			when(user.getClientRoleMappingsStream((ClientModel) role.getContainer())).thenAnswer(invocation -> List.of(role).stream());
	}

	/**
	 * A group with an optional parent, holding each role as its only mapping for that role's
	 * client.
	 */
	static GroupModel group(GroupModel parent, RoleModel... roles) {
		GroupModel group = mock(GroupModel.class);
		when(group.getParent()).thenReturn(parent);
		for (RoleModel role : roles)
			when(group.getClientRoleMappingsStream((ClientModel) role.getContainer())).thenAnswer(invocation -> List.of(role).stream());
		return group;
	}

	/** The claims that the mapper puts into an access token of the login client. */
	Map<String, Object> accessTokenClaims(String namespace, String compatibility) {
		// thenAnswer builds a new stream per call, since a stream can be consumed only once.
		when(realm.getClientsStream()).thenAnswer(invocation -> clients.stream());
		// A HashMap copy is needed so the optional compatibility flag can be put into it; Map.of
		// alone is immutable.
		Map<String, String> config = new HashMap<>(Map.of("urn.namespace", namespace, "claim.name", "entitlements",
				"multivalued", "true", "access.token.claim", "true"));
		if (compatibility != null)
			config.put("add.compatibility.claim", compatibility);
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(config);
		KeycloakSession session = mock(KeycloakSession.class);
		KeycloakContext context = mock(KeycloakContext.class);
		when(session.getContext()).thenReturn(context);
		when(context.getClient()).thenReturn(login);
		UserSessionModel userSession = mock(UserSessionModel.class);
		when(userSession.getUser()).thenReturn(user);
		when(userSession.getRealm()).thenReturn(realm);
		ClientSessionContext clientSessionCtx = mock(ClientSessionContext.class, RETURNS_DEEP_STUBS);
		when(clientSessionCtx.getClientSession().getClient()).thenReturn(login);
		return new EOSCNodeGroupsAndRoleProtocolMapper()
				.transformAccessToken(new AccessToken(), model, session, userSession, clientSessionCtx).getOtherClaims();
	}

	/**
	 * Claims are compared as sets, so the order of entitlements is not asserted.
	 */
	static Set<Object> set(Object claim) {
		return new HashSet<>((Collection<?>) claim);
	}

	@Test
	void accessTokenCarriesEntitlementsOfDirectGroupAndCompositeRoles() {
		ClientModel account = client("account");
		RoleModel reader = role("reader", sub);
		grant(user, role("member", vo), role("manage-account", account));
		GroupModel parent = group(null, role("admin", vo, role("editor", sub, reader), role("staff", null)));
		when(user.getGroupsStream()).thenAnswer(invocation -> List.of(group(parent, reader)).stream());

		Map<String, Object> claims = accessTokenClaims("example.org", "true");

		// member comes from the direct grant and admin from the parent group. editor comes through
		// admin's composites, and reader both through editor and directly on the child group.
		// staff is a realm role and manage-account belongs to account, so neither appears.
		Set<String> expected = Set.of("urn:example.org:group:vo:role=member", "urn:example.org:group:vo:role=admin",
				"urn:example.org:group:vo:sub:role=editor", "urn:example.org:group:vo:sub:role=reader");
		assertEquals(expected, set(claims.get("entitlements")));
		// With the flag true, the same values are also written under eduperson_entitlement.
		assertEquals(expected, set(claims.get("eduperson_entitlement")));
	}

	@Test
	void contextPathsAndRoleNamesArePercentEncoded() {
		grant(user, role("Data Manager", client("/vo/Pre Prod/a:b")), role("viewer", client("%2Fvo%2Fdev%20ops")));
		when(user.getGroupsStream()).thenAnswer(invocation -> List.<GroupModel>of().stream());

		// A space becomes %20 and a colon %3A. The already encoded id %2Fvo%2Fdev%20ops keeps
		// dev%20ops without double encoding, and the namespace ns: with its trailing colon gives
		// urn:ns: once.
		assertEquals(Set.of("urn:ns:group:vo:Pre%20Prod:a%3Ab:role=Data%20Manager", "urn:ns:group:vo:dev%20ops:role=viewer"),
				set(accessTokenClaims("ns:", null).get("entitlements")));
	}

	@Test
	void namespaceIsChosenByLoginClientIdOrDefault() {
		grant(user, role("member", vo));
		when(user.getGroupsStream()).thenAnswer(invocation -> List.<GroupModel>of().stream());

		// The namespace setting holds space-separated entries. Here app=y wins for login client
		// app, the bare z is the default when app has no entry, and with neither no entitlements
		// claim is added.
		assertEquals(Set.of("urn:y:group:vo:role=member"), set(accessTokenClaims("a=x app=y z", null).get("entitlements")));
		assertEquals(Set.of("urn:z:group:vo:role=member"), set(accessTokenClaims("a=x z", null).get("entitlements")));
		assertEquals(Set.of("urn:y:group:vo:role=member"), set(accessTokenClaims("app=y", null).get("entitlements")));
		assertFalse(accessTokenClaims("a=x b=y", null).containsKey("entitlements"));
		assertFalse(accessTokenClaims("a=x", null).containsKey("entitlements"));
	}

	@Test
	void compatibilityClaimOnlyWhenFlaggedAndNoClaimWhenNothingMaps() {
		grant(user, role("member", vo));
		when(user.getGroupsStream()).thenAnswer(invocation -> List.<GroupModel>of().stream());
		// A flag of false leaves out eduperson_entitlement.
		Map<String, Object> claims = accessTokenClaims("ns", "false");
		assertEquals(Set.of("urn:ns:group:vo:role=member"), set(claims.get("entitlements")));
		assertFalse(claims.containsKey("eduperson_entitlement"));

		UserModel withoutContextRoles = mock(UserModel.class);
		grant(withoutContextRoles, role("manage-account", client("account")));
		when(withoutContextRoles.getGroupsStream()).thenAnswer(invocation -> List.<GroupModel>of().stream());
		// user is replaced before accessTokenClaims reads it; with only an account role nothing
		// maps, and neither claim is added, not even as an empty list.
		user = withoutContextRoles;
		claims = accessTokenClaims("ns", "true");
		assertFalse(claims.containsKey("entitlements"));
		assertFalse(claims.containsKey("eduperson_entitlement"));
	}
}
