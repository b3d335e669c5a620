/*
 * Keycloak provider contract for writing, reading and removing a user's avatar image, with each
 * image addressed by the realm and the user it belongs to.
 */
package org.cytato.keycloak.avatar.storage;

import java.io.InputStream;

import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.Provider;

public interface AvatarStorageProvider extends Provider {

   void saveAvatarImage(RealmModel realm, UserModel user, InputStream img);

   InputStream loadAvatarImage(RealmModel realm, UserModel user);

   void deleteAvatarImage(RealmModel realm, UserModel user);
}
