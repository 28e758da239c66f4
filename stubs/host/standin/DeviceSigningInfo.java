/*
 * Stand-in for the signer data of the phone's package manager: Robolectric's SigningInfo answers
 * null unless a test set the signers, so this one answers with the signers that the APK parser
 * found in the file (its mSigningDetails).
 */
package standin;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Parcel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SigningInfo.class, minSdk = Build.VERSION_CODES.P)
public class DeviceSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo signingInfo;

  private void readSigners() {
    if (super.getApkContentsSigners() != null) return;
    SigningDetails details = ReflectionHelpers.getField(signingInfo, "mSigningDetails");
    if (details != null) setSignatures(details.getSignatures());
  }

  @Override
  @Implementation
  protected Signature[] getApkContentsSigners() {
    readSigners();
    return super.getApkContentsSigners();
  }

  @Override
  @Implementation
  protected Signature[] getSigningCertificateHistory() {
    readSigners();
    return super.getSigningCertificateHistory();
  }

  /** A copy of the record (the package manager hands out copies) carries the signers too. */
  @Override
  @Implementation
  public void writeToParcel(Parcel parcel, int flags) {
    readSigners();
    super.writeToParcel(parcel, flags);
  }

  @Override
  @Implementation
  protected boolean hasMultipleSigners() {
    readSigners();
    return super.hasMultipleSigners();
  }
}
