/*
 * Forwards a click on the alert's cancel button to the alert's listener.
 */
package ui.alert;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {

    public final AlertView alertView;

    public CancelClickListener(AlertView alertView) {
        this.alertView = alertView;
    }

    @Override
    public void onClick(View view) {
        // The listener is read at click time, so a later change to the field takes effect; null
        // means the click does nothing.
        AlertListener listener = alertView.listener;
        if (listener != null) {
            listener.onCancel(alertView);
        }
    }
}
