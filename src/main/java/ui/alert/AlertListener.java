package ui.alert;

/**
 * Gets the results of a click on the alert's buttons; each callback gets the alert that raised it.
 */
public interface AlertListener {


    /**
     * 取消按钮被点击时的回调
     *
     * @param alert 对话框
     */
    void onCancel(AlertView alert);

    /**
     * 确认按钮被点击时的回调
     *
     * @param alert      对话框
     */
    void onConfirm(AlertView alert);
}
