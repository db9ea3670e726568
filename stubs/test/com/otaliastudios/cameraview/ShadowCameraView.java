// Stand-in for the camera device behind CameraView: Robolectric has no camera, so opening and
// closing do nothing and takePicture() delivers, on the main looper, a PictureResult holding the
// JPEG bytes of the file named by the system property "camera.picture" to every CameraListener
// (with no such file set, nothing is delivered, as from a camera that never opened). The camera
// follows its LifecycleOwner as the real view does (open on resume, close on pause, destroy on
// destroy); the real view's annotated callbacks are not used, since they would start the engine.
// Lives in CameraView's package to reach its listeners and PictureResult's package-private parts.
package com.otaliastudios.cameraview;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = CameraView.class, isInAndroidSdk = false)
public class ShadowCameraView extends ShadowViewGroup {

  public static final String PICTURE_PROPERTY = "camera.picture";

  @RealObject private CameraView cameraView;

  @Implementation
  protected void setLifecycleOwner(LifecycleOwner owner) {
    owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      if (event == Lifecycle.Event.ON_RESUME) {
        cameraView.open();
      } else if (event == Lifecycle.Event.ON_PAUSE) {
        cameraView.close();
      } else if (event == Lifecycle.Event.ON_DESTROY) {
        cameraView.destroy();
      }
    });
  }

  /**
   * Opening does nothing, so, unlike the real view, no CameraListener ever gets onCameraOpened.
   */
  @Implementation
  protected void open() {}

  @Implementation
  protected void close() {}

  @Implementation
  protected void takePicture() {
    String path = System.getProperty(PICTURE_PROPERTY);
    if (path == null) return;
    PictureResult.Stub stub = new PictureResult.Stub();
    try {
      stub.data = Files.readAllBytes(Paths.get(path));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(stub.data, 0, stub.data.length, bounds);
    stub.size = new Size(bounds.outWidth, bounds.outHeight);
    stub.format = PictureFormat.JPEG;
    stub.facing = cameraView.getFacing();
    PictureResult result = new PictureResult(stub);
    new Handler(Looper.getMainLooper()).post(() -> {
      for (CameraListener listener : cameraView.mListeners) {
        listener.onPictureTaken(result);
      }
    });
  }

  /** Each test names its own picture. */
  @Resetter
  public static void forgetPicture() {
    System.clearProperty(PICTURE_PROPERTY);
  }
}
