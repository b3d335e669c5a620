/*
 * Keycloak factory contract whose create method yields AvatarStorageProvider instances.
 */
package org.cytato.keycloak.avatar.storage;

import org.keycloak.provider.ProviderFactory;

public interface AvatarStorageProviderFactory extends ProviderFactory<AvatarStorageProvider> {
}
