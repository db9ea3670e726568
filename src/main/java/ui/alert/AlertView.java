/*
 * Builds a full-screen overlay in the host activity's content view that holds a confirm/cancel
 * box, and shows it with an enter animation. The constructor keeps the context only weakly,
 * inflates the overlay and its button content, points both buttons at click listeners that forward
 * to the AlertListener, and then loads animations for the centre gravity. show() attaches the
 * overlay and animates the inner container, and the showing flag stops a second add. The context
 * must be an Activity, because buildView casts it to one.
 */
package ui.alert;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.photo.translation.R;

import app.ocr.photo.transform.AppUtilsKt;

import java.lang.ref.WeakReference;

/**
 * description:居中显示的确认/取消提示框，布局挂在 Activity 的 content 视图下。
 */
public class AlertView  {
  /**
   * The full-screen overlay that show() adds to rootGroup; it stays null if the context was
   * already cleared when buildView ran.
   */
  public ViewGroup alertRootView;
  /**
   * Set by show() after the overlay is attached and the animation starts; while it is true,
   * further show() calls return at once.
   */
  public boolean showing;
  /**
   * Held weakly so the alert does not keep the activity alive; buildView and loadAnimations
   * re-read it and bail out or skip work when it is cleared.
   */
  public WeakReference<Context> contextRef;
  public ViewGroup contentContainer;
  public AlertListener listener;
  public ViewGroup rootGroup;

  public AlertView(Context context,AlertListener listener) {
    contextRef = new WeakReference<Context>(context);
    this.listener = listener;
    buildView();
    loadAnimations();
  }

/**
 * Created with width -1 (match_parent), height -2 (wrap_content) and BOTTOM gravity, but buildView
 * switches it to CENTER and adds side margins before applying it to contentContainer.
 */
public final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);

public Animation enterAnimation;
public Animation exitAnimation;

/**
 * The sheet gravity used to compute the animation.
 */
public int gravity = Gravity.CENTER;

public Animation.AnimationListener animationListener = new Animation.AnimationListener() {
  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation) {
    rootGroup.removeView(alertRootView);
    showing = false;
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }
};

/**
 * Inflate the alert view and wire up its confirm and cancel buttons.
 */
public void buildView() {
  Context context  = contextRef.get();
  if(context == null) return;
  LayoutInflater layoutInflater = LayoutInflater.from(context);
  // The cast throws ClassCastException when the context is not an Activity, such as an application
  // context.
  Activity activity = (Activity) context;
  // The activity's content frame; the overlay is added here, so it sits above the activity's own
  // layout.
  rootGroup = activity.getWindow().getDecorView().findViewById(
          android.R.id.content);

  // The parent is passed only to resolve layout attributes; the view is not attached here, and
  // show() adds it later.
  alertRootView = (ViewGroup)layoutInflater.inflate(
          R.layout.layout_alertview, rootGroup, false);

  alertRootView.setLayoutParams( new FrameLayout.LayoutParams(-1, -1));//-1 为 match_parent，占满
  contentContainer = alertRootView.findViewById(R.id.content_container);

  layoutParams.gravity = Gravity.CENTER;

  int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_alert_left_right);
  layoutParams.setMargins(margin, 0, margin, 0);
  contentContainer.setLayoutParams( layoutParams);
  gravity = Gravity.CENTER;
  Context context1 = contextRef.get();
  if(context1 != null) {
    // With contentContainer given as root, inflate attaches the button layout and returns
    // contentContainer itself, so the lookups below search inside it.
    ViewGroup alertContentRootView = (ViewGroup) layoutInflater.inflate(
            R.layout.layout_alertview_alert, contentContainer);
    alertContentRootView.findViewById(R.id.confirm)
        .setOnClickListener(new ConfirmClickListener(AlertView.this));

    alertContentRootView.findViewById(R.id.cancel)
        .setOnClickListener(new CancelClickListener(AlertView.this));
  }
}


/**
 * Load the enter and exit animations for this sheet.
 */
public void loadAnimations() {
  Context context = contextRef.get();
  // gravity is CENTER by now, because buildView sets it first; true asks for the enter transition.
  // The result is null if the context has been cleared.
  enterAnimation = context == null ? null : AnimationUtils.loadAnimation(context, AppUtilsKt.getTransitionAnim(gravity, true));
  context = contextRef.get();
  // Same gravity with false selects the exit transition.
  exitAnimation = context == null ? null : AnimationUtils.loadAnimation(context, AppUtilsKt.getTransitionAnim(gravity, false));
}

/**
 * Adds the alert to the content view and plays the enter animation; does nothing while it shows.
 */
public void show() {
  // Without this guard a second call would add alertRootView to a parent it already has, which
  // throws IllegalStateException.
  if (showing) return;
  rootGroup.addView(alertRootView);
  contentContainer.startAnimation(enterAnimation);
  showing = true;
}

public void setShowing(boolean showing) {
  this.showing = showing;
}
}
