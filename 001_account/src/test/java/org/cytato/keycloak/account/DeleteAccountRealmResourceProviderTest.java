/*
 * Tests the delete-account endpoint against a real file avatar store in a temporary folder and a
 * deep-stubbed Keycloak session. setUp stores a three-byte avatar for the mocked user. deleteWith
 * then runs the endpoint while the bearer authenticator and UserManager constructions are mocked,
 * so the token check yields a chosen AuthResult and user removal is only recorded. Each test
 * checks the status, whether removeUser was called, and whether the avatar file is gone or still
 * there.
 */
package org.cytato.keycloak.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;

import org.cytato.keycloak.avatar.storage.AvatarStorageProvider;
import org.cytato.keycloak.avatar.storage.FileAvatarStorageProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserManager;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager.BearerTokenAuthenticator;
import org.keycloak.services.managers.AuthenticationManager.AuthResult;
import org.mockito.MockedConstruction;

class DeleteAccountRealmResourceProviderTest {

	@TempDir
	Path avatars;

	/**
	 * Deep stubs let session.getContext().getRealm() be stubbed in one chain without mocking the
	 * context separately.
	 */
	KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	RealmModel realm = mock(RealmModel.class);
	UserModel user = mock(UserModel.class);
	AvatarStorageProvider avatarStorage;

	@BeforeEach
	void setUp() {
		when(session.getContext().getRealm()).thenReturn(realm);
		when(realm.getId()).thenReturn("realm-1");
		when(user.getId()).thenReturn("user-1");
		avatarStorage = new FileAvatarStorageProvider(avatars);
		// Every lookup of the avatar storage provider on the session returns this file store, so
		// the endpoint and the assertions work on the same folder.
		doReturn(avatarStorage).when(session).getProvider(AvatarStorageProvider.class);
		// The user starts with an avatar, so a later null from loadAvatarImage proves deletion and
		// a non-null proves the image was kept.
		avatarStorage.saveAvatarImage(realm, user, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
	}

	List<UserManager> userManagers;

	/**
	 * Both constructions are mocked only inside the try block. The authenticator the endpoint
	 * builds answers authResult, and any UserManager it builds is a recording mock. The
	 * constructed managers are copied into userManagers while the mocking is still open.
	 */
	private Response deleteWith(AuthResult authResult) {
		try (MockedConstruction<BearerTokenAuthenticator> authenticators = mockConstruction(BearerTokenAuthenticator.class,
				(authenticator, context) -> when(authenticator.authenticate()).thenReturn(authResult));
				MockedConstruction<UserManager> constructed = mockConstruction(UserManager.class)) {
			// The provider is obtained through its factory, and getResource yields the object
			// whose deleteAccount is invoked.
			DeleteAccountRealmResourceProvider provider = new DeleteAccountRealmResourceProviderFactory().create(session);
			Response response = ((DeleteAccountRealmResourceProvider) provider.getResource()).deleteAccount();
			userManagers = List.copyOf(constructed.constructed());
			return response;
		}
	}

	@Test
	void deletesTheTokensUserAndAvatar() {
		// Only the user part of the AuthResult is filled; the endpoint reads nothing else from it.
		Response response = deleteWith(new AuthResult(user, null, null, null));

		assertEquals(204, response.getStatus());
		// The first UserManager the endpoint constructed must have received removeUser for exactly
		// this realm and user.
		verify(userManagers.get(0)).removeUser(realm, user);
		assertNull(avatarStorage.loadAvatarImage(realm, user));
	}

	@Test
	void withoutValidTokenAnswers401AndDeletesNobody() {
		Response response = deleteWith(null);

		assertEquals(401, response.getStatus());
		// With a null AuthResult no removal may happen; an empty list of constructed managers
		// passes as well.
		userManagers.forEach(userManager -> verify(userManager, never()).removeUser(any(), any()));
		assertNotNull(avatarStorage.loadAvatarImage(realm, user));
	}
}
