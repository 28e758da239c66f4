/*
 * Stand-in for the phone's reading of APK archives, beyond Robolectric's package manager: the phone
 * reads an archive afresh each time, while Robolectric keeps its first read of a path (a new APK
 * at the same path reads as the old one) and answers an installed APK's own path with the
 * manifest's record, which has no signer. So each read goes through a new copy of the file.
 */
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
  @Override
  @Implementation
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    File copy = null;
    try {
      copy = File.createTempFile("archive", ".apk");
      Files.copy(new File(archiveFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return super.getPackageArchiveInfo(copy.getPath(), flags);
    } catch (IOException e) {
      // A missing or unreadable file is no archive.
      return null;
    } finally {
      if (copy != null) copy.delete();
    }
  }
}
