// Stand-in for the screen device, part 1 of 2 (with ShadowScreenProjection): the system side of
// MediaProjectionManager.getMediaProjection. On RESULT_OK it hands out a real MediaProjection whose
// system service is a null proxy; any other result is a refusal (null), as on a device.
package stubs.shadows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowScreenProjectionManager {

  @RealObject private MediaProjectionManager realManager;

  @Implementation
  protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
    if (resultCode != Activity.RESULT_OK || resultData == null) {
      return null;
    }
    Context context = ReflectionHelpers.getField(realManager, "mContext");
    // Any non-null resultData passes; a device reads its projection token from it.
    return new MediaProjection(context, ReflectionHelpers.createNullProxy(IMediaProjection.class));
  }
}
