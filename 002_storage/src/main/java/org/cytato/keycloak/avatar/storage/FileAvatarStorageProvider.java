/*
 * Keeps avatar images on the file system below one root folder, as one file per user inside a
 * directory per realm, so realm id and user id fully decide the path. Save, load and delete all
 * compute that path the same way and turn I/O failures into UncheckedIOException. A missing image
 * loads as null and deletes without error.
 */
package org.cytato.keycloak.avatar.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * One image file a user, at {@code <folder>/<realm id>/<user id>}.
 */
public class FileAvatarStorageProvider implements AvatarStorageProvider {

   private final Path folder;

   public FileAvatarStorageProvider(Path folder) {
      this.folder = folder;
   }

   private Path imageFile(RealmModel realm, UserModel user) {
      // Ids are resolved as path segments: root /data/avatars, realm id realm-1 and user id user-1
      // give /data/avatars/realm-1/user-1.
      return folder.resolve(realm.getId()).resolve(user.getId());
   }

   @Override
   public void saveAvatarImage(RealmModel realm, UserModel user, InputStream img) {
      Path file = imageFile(realm, user);
      try {
         // The realm directory is created on the first save; REPLACE_EXISTING lets a new image
         // overwrite the old one instead of failing.
         Files.createDirectories(file.getParent());
         Files.copy(img, file, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public InputStream loadAvatarImage(RealmModel realm, UserModel user) {
      try {
         // The open stream is handed to the caller, who has to close it.
         return Files.newInputStream(imageFile(realm, user));
      } catch (NoSuchFileException e) {
         return null;
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public void deleteAvatarImage(RealmModel realm, UserModel user) {
      try {
         Files.deleteIfExists(imageFile(realm, user));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public void close() {
      // NOP
   }
}
