/*
 * Registers the avatar-storage SPI with Keycloak as a non-internal SPI. Its providers implement
 * AvatarStorageProvider, and its factories implement AvatarStorageProviderFactory.
 */
package org.cytato.keycloak.avatar.storage;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

/**
 * Makes Keycloak load the {@link AvatarStorageProviderFactory} implementations, configured under
 * {@code --spi-avatar-storage--<provider>--<option>}.
 */
public class AvatarStorageSpi implements Spi {

   @Override
   public boolean isInternal() {
      return false;
   }

   @Override
   public String getName() {
      return "avatar-storage";
   }

   @Override
   public Class<? extends Provider> getProviderClass() {
      return AvatarStorageProvider.class;
   }

   @Override
   @SuppressWarnings("rawtypes")
   public Class<? extends ProviderFactory> getProviderFactoryClass() {
      return AvatarStorageProviderFactory.class;
   }
}
