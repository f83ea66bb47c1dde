// Stand-in for the headset's APK signature check under Robolectric: with these shadows in @Config,
// getPackageArchiveInfo(GET_SIGNING_CERTIFICATES) verifies an origin release's v2/v3 signature.
package stubs.origin

import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** The verifier then reads the APK with Os.pread; its mmap path needs Android's DirectByteBuffer. */
@Implements(IncrementalManager::class, isInAndroidSdk = false)
class ReadApkByPread {
  companion object {
    @JvmStatic @Implementation
    fun isIncrementalFileFd(fd: FileDescriptor) = true
  }
}

/** The framework's signers; Robolectric's own SigningInfo shadow answers only what a test set. */
@Implements(SigningInfo::class)
class RealApkSigners {
  @RealObject private lateinit var info: SigningInfo

  @Implementation
  fun getApkContentsSigners(): Array<Signature>? =
    ReflectionHelpers.getField<SigningDetails>(info, "mSigningDetails").signatures
}
