/*
 * Registers a Keycloak realm resource provider under a fixed id and builds a new provider bound to
 * each session that asks for one; no configuration is read and the lifecycle hooks do nothing.
 */
package org.cytato.keycloak.account;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * The Delete Account Realm Resource Provider Factory
 */
public class DeleteAccountRealmResourceProviderFactory implements RealmResourceProviderFactory {
	// Retrieve a valid Logger instance
	protected static final Logger logger = Logger.getLogger(DeleteAccountRealmResourceProviderFactory.class);

	/**
	 * Keycloak uses this id to look up the provider and as its path segment under the realm's URL,
	 * so changing it moves the endpoint.
	 */
	public static final String ID = "delete-account";

	public DeleteAccountRealmResourceProviderFactory() {
		logger.info("Created new DeleteAccountRealmResourceProviderFactory object");
	}

	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public DeleteAccountRealmResourceProvider create(KeycloakSession session) {
		// A fresh provider is built for every session, so it holds no state shared between
		// requests.
		return new DeleteAccountRealmResourceProvider(session);
	}
	
	@Override
	public void init(Config.Scope config) {
		// NOP
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
		// NOP
	}

	@Override
	public void close() {
		// NOP		
	}

}
