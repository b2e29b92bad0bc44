/*
 * Keeps a map from event receivers to the tokens the bound service returns on subscription, so
 * each receiver can later be unsubscribed with its token. Subscriptions reach the service only
 * while one is set through setService; with no service, subscribe builds the receiver but
 * registers and stores nothing. release unsubscribes every stored receiver and then empties the
 * map.
 */
package su.zenlebex.client54_deliveio.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

public class EventManager {
  HashMap subscriptions = new HashMap<>();
  SkatServiceBinder service;
  Context context;

  public EventManager(Context context) {
    this.context = context;
  }

  private void subscribeRemote(EventReceiver receiver) {
    if (service != null) {
      try {
        // The service returns a token that must be passed back to stopListen; on a RemoteException
        // the receiver is left out of the map.
        long token = service.listen(receiver.getEventName(), receiver.getCode(), receiver);
        subscriptions.put(receiver, token);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  private void unsubscribeRemote(String eventName, int code, long token) {
    if (service != null) {
      try {
        service.stopListen(eventName, code, token);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  public void subscribe(
      String eventName, int code, EventReceiver.ResultListener listener) {
    // Results are delivered on the main thread, whichever thread the service replies from.
    Handler handler = new Handler(Looper.getMainLooper());
    EventReceiver receiver = new EventReceiver(handler);
    receiver.setEventName(eventName);
    receiver.setCode(code);
    receiver.setListener(listener);
    subscribeRemote(receiver);
  }

  public void unsubscribeAll() {
    if (service == null) return;
    for (Map.Entry<EventReceiver, Long> entry : (Set<Map.Entry<EventReceiver, Long>>) subscriptions.entrySet()) {
      unsubscribeRemote(
          entry.getKey().getEventName(), entry.getKey().getCode(), entry.getValue());
    }
  }

  public void setService(SkatServiceBinder service) {
    this.service = service;
  }

  public void release() {
    if (service == null) return;
    unsubscribeAll();
    subscriptions.clear();
  }
}
