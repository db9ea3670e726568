package ui.config;

import ui.common.view.style.option.types.AnimationConfig;
import ui.common.view.style.option.types.AnimationStyle;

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
      int gravity, AnimationConfig animationConfig, AnimationStyle animationStyle) {
    this.enterRes = enterRes;
    this.exitRes = exitRes;
    this.gravity = gravity;
  }
}
