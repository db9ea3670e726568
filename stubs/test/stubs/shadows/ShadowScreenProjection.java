// Stand-in for the screen device, part 2 of 2 (with ShadowScreenProjectionManager): what the
// system compositor does for a MediaProjection. createVirtualDisplay makes the display through
// DisplayManager and draws one frame of the screen (every visible root view of this process, at its
// place on screen) into the display's surface, so an ImageReader behind it gets real RGBA planes.
// Android 14's rule "register a MediaProjection.Callback before capturing" applies, as on a device,
// only from targetSdk 34.
//
// Threads: the frame is drawn on the main thread, and only once the ImageReader has its listener
// (an image available before that is never announced). When createVirtualDisplay runs on the main
// thread (a caller that then blocks until the frame arrives, such as a test calling
// captureFrameSync), the frame is drawn at once and announced to the reader by a helper thread once
// the listener is set; from any other thread, a helper thread waits for the listener and then posts
// the draw to the main looper, which the test must keep idling.
package stubs.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {

  @RealObject private MediaProjection realProjection;

  @Implementation
  protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
      int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
    Context context = ReflectionHelpers.getField(realProjection, "mContext");
    Map<?, ?> callbacks = ReflectionHelpers.getField(realProjection, "mCallbacks");
    if (context.getApplicationInfo().targetSdkVersion >= 34 && callbacks.isEmpty()) {
      throw new IllegalStateException("Must register a callback before starting capture, to manage"
          + " resources in response to MediaProjection states.");
    }
    // A second call on the same projection is not refused here, while Android 14 throws
    // SecurityException for apps targeting 34.
    DisplayManager displayManager = context.getSystemService(DisplayManager.class);
    VirtualDisplay display = displayManager.createVirtualDisplay(
        name, width, height, dpi, surface, flags, callback, handler);
    ImageReader reader = surface == null ? null
        : ReflectionHelpers.callInstanceMethod(Shadow.extract(surface), "getContainerImageReader");
    // A surface without an ImageReader behind it never gets a frame, while a device's compositor
    // fills any surface.
    if (reader == null) {
      return display;
    }
    Runnable draw = () -> drawScreen(displayManager, surface, width, height);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      boolean listening = listener(reader) != null;
      draw.run();
      if (!listening) {
        whenListening(reader, () -> ReflectionHelpers.callStaticMethod(ImageReader.class,
            "postEventFromNative", ClassParameter.from(Object.class, new WeakReference<>(reader))));
      }
    } else {
      whenListening(reader, () -> new Handler(Looper.getMainLooper()).post(draw));
    }
    return display;
  }

  private static Object listener(ImageReader reader) {
    synchronized (ReflectionHelpers.<Object>getField(reader, "mListenerLock")) {
      return ReflectionHelpers.getField(reader, "mListener");
    }
  }

  /** Runs then on a helper thread as soon as the reader has a listener (waits 10 s at most). */
  private static void whenListening(ImageReader reader, Runnable then) {
    Thread thread = new Thread(() -> {
      for (int i = 0; i < 10_000 && listener(reader) == null; i++) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          return;
        }
      }
      then.run();
    }, "screen-device");
    thread.setDaemon(true);
    thread.start();
  }

  private static void drawScreen(DisplayManager displayManager, Surface surface, int width,
      int height) {
    DisplayMetrics metrics = new DisplayMetrics();
    displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
    Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    for (View view : views) {
      if (view.getVisibility() != View.VISIBLE) {
        continue;
      }
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      canvas.save();
      canvas.translate(location[0], location[1]);
      view.draw(canvas);
      canvas.restore();
    }
    Canvas frame = surface.lockHardwareCanvas();
    frame.drawBitmap(screen, null, new Rect(0, 0, width, height), null);
    surface.unlockCanvasAndPost(frame);
  }
}
