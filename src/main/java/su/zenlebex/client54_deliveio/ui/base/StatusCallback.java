/*
 * Receives service events and turns each one into a small Runnable posted to the activity's
 * uiHandler, so every UI change runs on the main looper thread whatever thread delivered the
 * event. Each runnable holds this callback and reaches the activity through its activity field,
 * passing the event's arguments through. Posted runnables run later, in the order they were
 * posted.
 */
package su.zenlebex.client54_deliveio.ui.base;

import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.service.ServiceCallbacks;

class StatusCallback extends ServiceCallbacks.ServiceCallbackStub {

    /**
     * Activity whose uiHandler and UI methods every event targets. It is set once, at
     * construction.
     */
    final BaseStatusPanelActivity activity;

    StatusCallback(BaseStatusPanelActivity activity) {
        this.activity = activity;
    }

    /**
     * Обновление счетчика в верхней панели
     */
    @Override
    public void onTopPanelValueChanged(int value) {

        // Counter updates go through setTopPanelCounter. onTopPanelSetChanged instead sets the
        // panel's index.
        activity.uiHandler.post(new CounterRunnable(this, value));
    }

    /**
     * Обновление видимости верхней панели
     */
    @Override
    public void onTopPanelVisibilityChanged(boolean isVisible) {

        activity.uiHandler.post(new TopPanelVisibilityRunnable(this, isVisible));
    }

    /**
     * Обновление текста
     */
    @Override
    public void onTopPanelTextChanged(String text) {

        activity.uiHandler.post(new TopPanelTextRunnable(this, text));
    }

    /**
     * Обновление режима
     */
    @Override
    public void onTopPanelModeChanged(int value) {

        activity.uiHandler.post(new TopPanelModeRunnable(this, value));
    }

    /**
     * Обновление состояния панели
     */
    @Override
    public void onPanelStateChanged(boolean isVisible, int type, int mode) {

        // Arguments are forwarded by position: type becomes the runnable's counter and mode its
        // type, so setPanelState receives (isVisible, type, mode).
        activity.uiHandler.post(new PanelStateRunnable(this, isVisible, type, mode));
    }

    /**
     * Обновление нижней панели
     */
    @Override
    public void onBottomPanelChanged(int type, int value, boolean blink, String text) {

        // type and value reach updateBottomPanel as its text and image resource ids, blink as
        // blinkImage and text as subject.
        activity.uiHandler.post(new BottomPanelRunnable(this, type, value, blink, text));
    }

    @Override
    public void onRefreshRequested() {

        activity.uiHandler.post(new RefreshRunnable(this));
    }

    /**
     * Запрос отображения информации о пользователе
     */
    @Override
    public void onUserChanged(User user) {

        activity.uiHandler.post(new UserRunnable(this, user));
    }

    /**
     * Изменение информации о текущем профиле
     *
     * @param text Текст на кнопке
     * @param enabled Доступность кнопки
     */
    @Override
    public void onProfileButtonChanged(String text, boolean enabled) {

        activity.uiHandler.post(new ProfileButtonRunnable(this, text, enabled));
    }

    /**
     * Запрос диалога логина
     */
    @Override
    public void onLoginRequested() {

        activity.uiHandler.post(new LoginDialogRunnable(this));
    }

    /**
     * Запрос диалога включения GPS
     */
    @Override
    public void onGpsCheckRequested() {

        activity.uiHandler.post(new GpsDialogRunnable(this));
    }

    /**
     * Вывод сообщения
     */
    @Override
    public void onToastRequested(String text) {

        activity.uiHandler.post(new ToastRunnable(this, text));
    }

    @Override
    public void onPermissionsDenied() {

        activity.uiHandler.post(new PermissionWarningRunnable(this));
    }

    /**
     * Запрос подтверждения нового профиля
     */
    @Override
    public void onProfileProposed(String title, int id) {

        activity.uiHandler.post(new ProfileProposalRunnable(this, title, id));
    }

    /**
     * Запрос подтверждения начала сессии
     */
    @Override
    public void onStartSessionRequested(String name, double price) {

        // Start, date and duration requests each notify the service through
        // onSessionConfirmRequested in their runnable before showing a dialog. showSessionConfirm
        // drops that dialog if one is already open.
        activity.uiHandler.post(new StartSessionRunnable(this, name, price));
    }

    /**
     * Запрос подтверждения сессии с датой оплаты
     */
    @Override
    public void onSessionDateRequested(String name, double price, String dateIsoString) {

        // The date stays a string here. SessionDateRunnable parses it with Joda-Time on the main
        // thread.
        activity.uiHandler.post(new SessionDateRunnable(this, name, price, dateIsoString));
    }

    /**
     * Запрос подтверждения сессии с длительностью
     */
    @Override
    public void onSessionDurationRequested(String name, double price, int durationMinutes) {

        activity.uiHandler.post(new SessionDurationRunnable(this, name, price, durationMinutes));
    }

    /**
     * Передача индекса в верхнюю панель
     */
    @Override
    public void onTopPanelSetChanged(int index) {

        // Goes to topStatusPanel.setIndex, not to the counter set by onTopPanelValueChanged.
        activity.uiHandler.post(new TopPanelCounterRunnable(this, index));
    }

    @Override
    public void onOrdersCountRequested(int value) {

        activity.uiHandler.post(new OrdersCountRunnable(this, value));
    }
}
