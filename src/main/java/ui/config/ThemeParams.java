package ui.config;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;

/**
 * Holds the enter and exit animation resources and the gravity.
 */
public class ThemeParams {

  public final int enterRes;
  public final int exitRes;
  public final int gravity;

  /**
   * The animation config and style arguments are ignored.
   */
  public ThemeParams(int enterRes, int exitRes,
      int gravity, Facing animationConfig, PictureFormat animationStyle) {

    this.enterRes = enterRes;
    this.exitRes = exitRes;
    this.gravity = gravity;
  }
}
