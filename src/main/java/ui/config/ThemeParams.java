package ui.config;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;

/**
 * Holds a picture's width, height and rotation in degrees.
 */
public class ThemeParams {

  public final int width;
  public final int height;
  public final int rotation;

  /**
   * The facing and format arguments are ignored.
   */
  public ThemeParams(int width, int height,
      int rotation, Facing facing, PictureFormat format) {

    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }
}
