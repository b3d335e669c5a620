package org.cytato.keycloak.avatar.storage;

import java.nio.file.Path;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Stores avatar images as files under the folder named by the {@code folder} option, by default
 * {@code data/avatars} in the Keycloak home.
 */
public class FileAvatarStorageProviderFactory implements AvatarStorageProviderFactory {

   public static final String PROVIDER_ID = "file";

   private Path folder;

   @Override
   public String getId() {
      return PROVIDER_ID;
   }

   @Override
   public AvatarStorageProvider create(KeycloakSession session) {
      return new FileAvatarStorageProvider(folder);
   }

   @Override
   public void init(Config.Scope config) {
      folder = Path.of(config.get("folder", Path.of(System.getProperty("kc.home.dir", "."), "data", "avatars").toString()));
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
