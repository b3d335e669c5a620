/*
 * Registers the provider under the id 'eosc_node_access_token' and creates a new one for each
 * Keycloak session. init runs once and loads the YAML-backed Configuration from the SPI scope.
 * create then passes that same Configuration object to every new provider, so init must run before
 * create.
 */
package org.cytato.keycloak.protocol.oidc;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.protocol.oidc.TokenIntrospectionProvider;
import org.keycloak.protocol.oidc.TokenIntrospectionProviderFactory;

public class EOSCNodeAccessTokenIntrospectionProviderFactory implements TokenIntrospectionProviderFactory {

	 private static final Logger logger = Logger.getLogger(EOSCNodeAccessTokenIntrospectionProviderFactory.class);

	/**
	 * Identifier that selects this implementation in Keycloak's token-introspection SPI
	 * configuration.
	 */
	public static final String PROVIDER_ID = "eosc_node_access_token";

	/**
	 * Null until init runs.
	 */
	protected EOSCNodeAccessTokenIntrospectionProvider.Configuration eoscNodeConfiguration;

	/**
	 * Non-parametric constructor.
	 */
	public EOSCNodeAccessTokenIntrospectionProviderFactory() {
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

    /**
     * Loads the provider configuration from the provided configuration {@link Config.Scope}
     */
    @Override
    public void init(Config.Scope config) {
    	// A failed load still yields an unconfigured object rather than null, so providers created
    	// afterwards fall back to default introspection.
    	eoscNodeConfiguration = new EOSCNodeAccessTokenIntrospectionProvider.Configuration(config);
    	if(!eoscNodeConfiguration.isConfigured())
    		logger.warn("Provider factory is not configured properly, it will act as normal introspection endpoint");
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        // do nothing
    }

    @Override
    public TokenIntrospectionProvider create(KeycloakSession session) {
        // A new provider is built for each session, and all of them share the one Configuration
        // object.
        return new EOSCNodeAccessTokenIntrospectionProvider<>(session, eoscNodeConfiguration);
    }

    @Override
    public void close() {
        // do nothing
    }
}
