/*
 * Serves an HTTP DELETE on this realm resource. It authenticates the request's bearer token; for a
 * valid token it removes the avatar image and then the token's user, and answers 204. Without a
 * valid token it answers 401 and changes nothing. The provider is bound to one KeycloakSession,
 * and getResource returns the provider itself, so its JAX-RS method is the resource.
 */
package org.cytato.keycloak.account;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.cytato.keycloak.avatar.storage.AvatarStorageProvider;
import org.jboss.logging.Logger;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserManager;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager.AuthResult;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * The Delete Account Realm Resource Provider: {@code DELETE /realms/{realm}/delete-account} removes the
 * user that the bearer access token belongs to, together with the user's avatar image.
 */
public class DeleteAccountRealmResourceProvider implements RealmResourceProvider {
	// Retrieve a valid Logger instance
	protected static final Logger logger = Logger.getLogger(DeleteAccountRealmResourceProvider.class);

	private final KeycloakSession session;

	public DeleteAccountRealmResourceProvider(KeycloakSession session) {
		this.session = session;
	}

	@Override
	public Object getResource() {
		return this;
	}

	@DELETE
	@Path("")
	public Response deleteAccount() {
		AuthResult auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
		// A null result means the request had no usable bearer token, and the method returns
		// before anything is deleted.
		if (auth == null) {
			logger.debug("No valid bearer token, no account is deleted");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		RealmModel realm = session.getContext().getRealm();
		UserModel user = auth.getUser();
		// The avatar goes first, while the user still exists; if this call throws, removeUser is
		// never reached and the account stays.
		session.getProvider(AvatarStorageProvider.class).deleteAvatarImage(realm, user);
		new UserManager(session).removeUser(realm, user);
		logger.infof("Deleted the account of user '%s' in realm '%s'", user.getUsername(), realm.getName());
		return Response.noContent().build();
	}

	@Override
	public void close() {
		// NOP
	}

}
