/*
 * A ResultReceiver that carries an event name, a numeric code and a listener, and forwards each
 * result it gets to that listener.
 */
package su.zenlebex.client54_deliveio.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class EventReceiver extends ResultReceiver {
  private String eventName;
  private int code;
  private ResultListener listener;

  public EventReceiver(Handler handler) {
    super(handler);
  }

  public int getCode() {
    return code;
  }

  public ResultListener getListener() {
    return listener;
  }

  public String getEventName() {
    return eventName;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof EventReceiver) {
      EventReceiver otherReceiver = (EventReceiver) other;
      // Two receivers are equal only when name and code match and both hold the very same listener
      // object; eventName must already be set, or this throws NullPointerException.
      if (!eventName.equals(otherReceiver.eventName)) return false;
      if (code != otherReceiver.code) return false;
      if (getListener() != otherReceiver.getListener()) return false;
      return true;
    }
    return false;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle data) {
    // With no listener set, results are dropped; the callback runs on the handler given to the
    // constructor.
    if (listener != null) listener.onResult(resultCode, data);
  }

  public interface ResultListener {
    void onResult(int resultCode, Bundle data);
  }
}
