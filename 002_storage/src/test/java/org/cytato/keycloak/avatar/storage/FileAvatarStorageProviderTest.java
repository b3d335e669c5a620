/*
 * Tests the file avatar store built through its factory, with the factory's folder option stubbed
 * to a temporary directory so the files land there. Two users in one realm show three things: a
 * second save replaces the first image, deleting one user's image leaves the other's intact, and
 * loading or deleting a missing image gives null or does nothing.
 */
package org.cytato.keycloak.avatar.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

class FileAvatarStorageProviderTest {

	@TempDir
	Path folder;

	AvatarStorageProvider storage;
	RealmModel realm = mock(RealmModel.class);
	UserModel alice = mock(UserModel.class);
	UserModel bob = mock(UserModel.class);

	@BeforeEach
	void setUp() {
		Config.Scope config = mock(Config.Scope.class);
		// Both arguments are matched because init asks for the folder key together with a computed
		// default path.
		when(config.get(eq("folder"), anyString())).thenReturn(folder.toString());
		AvatarStorageProviderFactory factory = new FileAvatarStorageProviderFactory();
		factory.init(config);
		storage = factory.create(mock(KeycloakSession.class));
		when(realm.getId()).thenReturn("realm-1");
		when(alice.getId()).thenReturn("alice-id");
		when(bob.getId()).thenReturn("bob-id");
	}

	@Test
	void savesLoadsAndDeletesAUsersImage() throws Exception {
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		// This eight-byte image is overwritten by the seven-byte one below, so the load must
		// return exactly the second image with no leftover bytes.
		storage.saveAvatarImage(realm, alice, new ByteArrayInputStream(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }));
		storage.saveAvatarImage(realm, alice, new ByteArrayInputStream(image));
		storage.saveAvatarImage(realm, bob, new ByteArrayInputStream(new byte[] { 7 }));
		try (InputStream loaded = storage.loadAvatarImage(realm, alice)) {
			assertArrayEquals(image, loaded.readAllBytes());
		}

		// Deleting one user's image must leave the other user's one-byte image readable.
		storage.deleteAvatarImage(realm, alice);
		assertNull(storage.loadAvatarImage(realm, alice));
		try (InputStream loaded = storage.loadAvatarImage(realm, bob)) {
			assertArrayEquals(new byte[] { 7 }, loaded.readAllBytes());
		}
	}

	@Test
	void missingImageLoadsAsNullAndDeletesHarmlessly() {
		assertNull(storage.loadAvatarImage(realm, alice));
		// Deleting an image that was never saved must not throw.
		storage.deleteAvatarImage(realm, alice);
		assertNull(storage.loadAvatarImage(realm, alice));
	}
}
