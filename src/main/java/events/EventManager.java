/*
 * Routes bundles from emitters to ResultReceiver subscribers registered under an event name and an
 * integer code. listen adds a subscriber to the list for that pair and returns its id. emitSticky
 * sends the bundle to every subscriber of the pair and, when sticky, keeps it so a later listen
 * receives it at once. stopListen drops a subscriber by the id that listen returned. All three
 * lock on the listeners map, which also guards the sticky store and the id counter.
 */
package events;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import app.util2.LogUtils;

@SuppressWarnings("unchecked")
public class EventManager {
	
	/**
	 * Subscribers compare equal by id alone, so stopListen can remove one using a probe that has
	 * no receiver.
	 */
	private static class Subscriber {
		
		public long id;
		public ResultReceiver receiver;
		
		public Subscriber(long id) {
			this.id = id;
		}
		
		public Subscriber(long id, ResultReceiver receiver) {
			this.id = id;
			this.receiver = receiver;
		}
		
		@Override
		public boolean equals(Object object) {
			if ( object instanceof Subscriber ) {
				Subscriber subscriber = (Subscriber) object;
				if ( this.id == subscriber.id ) {
					return true;
				}
			}
			
			return false;
		}
		
	}
	
	/**
	* select by event name, by action code
	* then store subscribers
	*/
	private final HashMap listeners;
	
	// select by event name, action code
	// then store last sent bundle
	private final HashMap stickyBundles;
	
	/**
	 * Counter for subscriber ids; the first listen gets 0, the next 1, and so on, within one
	 * manager.
	 */
	private long nextId;
	
	public EventManager() {
		nextId = 0;
		
		listeners = new HashMap();
		stickyBundles = new HashMap();
	}
	
	public void emit( String event, int code, Bundle bundle ) {
		emitSticky( event, code, bundle, false );
	}
	
	public void emitSticky( String event, int code, Bundle bundle, boolean sticky ) {
		synchronized ( listeners ) {
			LogUtils.logInfo( "EventManager", "emit '" + event + ":" + code + "'" );
			// A pair with no subscribers sends nothing, but a sticky bundle is still stored below.
			if ( listeners.containsKey( event ) && listeners.get( event ) != null ) {
				if ( ((HashMap) listeners.get( event )).containsKey( code ) && ((HashMap) listeners.get( event )).get( code ) != null ) {
					for ( Subscriber subscriber :  (ArrayList<Subscriber>) ((HashMap) listeners.get( event )).get( code ) ) {

						// invoke subscriber
						try {
							// A failing receiver is logged and the loop goes on to the remaining
							// subscribers.
							subscriber.receiver.send( code, bundle );
						} catch ( Exception e ) {
							LogUtils.logException( "EventManager", e );
						}
					}
				}
			}
			
			// Each sticky emit replaces the stored bundle for the pair, while a plain emit leaves
			// any stored bundle as it is.
			if ( sticky ) {
				if ( !stickyBundles.containsKey( event ) ) {
					stickyBundles.put( event, new HashMap() );
				}
				((HashMap) stickyBundles.get( event )).put( code, bundle );
			}
		}
	}

	public long listen( String event, int code, ResultReceiver receiver ) {
		synchronized ( listeners ) {
			LogUtils.logInfo( "EventManager", "listen '" + event + ":" + code + "'" );
			if ( !listeners.containsKey( event ) ) {
				listeners.put( event, new HashMap() );
			}
			if ( !((HashMap) listeners.get( event )).containsKey( code ) ) {
				((HashMap) listeners.get( event )).put( code, new ArrayList<Subscriber>() );
			}
			
			Subscriber subscriber = new Subscriber( nextId++, receiver );
			((ArrayList<Subscriber>) ((HashMap) listeners.get( event )).get( code )).add( subscriber );
			
			// Replays the last sticky bundle for the pair, if any, to the new subscriber only,
			// while the lock is still held.
			if ( stickyBundles.containsKey( event ) ) {
				if ( ((HashMap) stickyBundles.get( event )).containsKey( code ) ) {
					// invoke subscriber
					try {
						subscriber.receiver.send( code, (Bundle) ((HashMap) stickyBundles.get( event )).get( code ) );
					} catch ( Exception e ) {
						LogUtils.logException( "EventManager", e );
					}
				}
			}
			
			return subscriber.id;
		}
	}

	public void stopListen( String event, int code, long id ) {
		synchronized ( listeners ) {
			LogUtils.logInfo( "EventManager", "stopListen '" + event + ":" + code + "'" );
			if ( !listeners.containsKey( event ) ) { return; }
			if ( !((HashMap) listeners.get( event )).containsKey( code ) ) { return; }
			
			// An id that matches no entry leaves the list unchanged.
			Subscriber subscriber = new Subscriber( id );
			((ArrayList<Subscriber>) ((HashMap) listeners.get( event )).get( code )).remove( subscriber );
		}
	}
}
