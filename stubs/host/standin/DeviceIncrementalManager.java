/*
 * Stand-in for the phone's incremental-file check, so that the phone's package manager can read an
 * APK archive under Robolectric: its memory-mapped read fails there (IllegalAccessError on
 * DirectByteBuffer), while the incremental path reads the file through streams.
 */
package standin;

import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class DeviceIncrementalManager {
  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) {
    return true;
  }
}
