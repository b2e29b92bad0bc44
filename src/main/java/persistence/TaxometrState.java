/*
 * Holds the in-memory taxometer state as two parts: StandTracker for the current order, fare and
 * standing flags, and TaxometrData for the rate, accumulated time, distance, prices and counters
 * that PersistenceLayer saves and restores. The StandTracker setters for pause, stop, GPS stand
 * and stand count each recompute the standing flag through refreshStanding. reset zeroes the
 * accumulated data and empties the collections, but leaves the rate and the StandTracker
 * untouched.
 */
package persistence;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.FixTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

/**
 * Собственно данные таксометра.
 */
public class TaxometrState {
	public StandTracker stand;
	/** Собственно данные таксометра. */
	public TaxometrData data;
	
	/**
	 * Both parts are created here, so neither is null after construction.
	 */
	public TaxometrState() {
		stand = new StandTracker();
		data = new TaxometrData();
	}
	
	public class StandTracker {
		/** Текущий заказ. */
		public Order order;
		public BigDecimal fare = BigDecimal.ZERO;
		public BigDecimal baseFare = BigDecimal.ZERO;
		/**
		 * Captured in epoch milliseconds when the tracker is created.
		 */
		public long startTime = System.currentTimeMillis();
		public boolean enabled = false;
		public float speed;
		private boolean stopped = false;
		private boolean paused = false;
		private boolean gpsStand = false;
		/**
		 * Standing is only allowed while this is zero or below. For example, 2 decremented to 1
		 * still blocks standing, and reaching 0 allows it if the other conditions hold.
		 */
		private int standCount;
		private boolean standing = false;
		
		/**
		 * The preferences object is fetched once, but the setting inside it is read again on every
		 * refreshStanding call.
		 */
		private final SharedPreferences prefs;
		public StandTracker() {
			prefs = App.getDefaultPreferences();
		}

		private void setStanding(boolean value) {
			standing = value;
		}
		
		public void decrementStandCount() {
			setStandCount(standCount - 1);
		}

		public int getStandCount() { return standCount; }
		public boolean getGpsStand() { return gpsStand; }
		public boolean getPaused() { return paused; }
		public boolean getStopped() { return stopped; }
		public boolean getStanding() { return standing; }
		
		public void setGpsStand(boolean gpsStand) {
			this.gpsStand = gpsStand;
			this.refreshStanding();
		}
		
		public void setPaused(boolean paused) {
			this.paused = paused;
			this.refreshStanding();
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
			this.refreshStanding();
		}

		public void setStandCount(int standCount) {
			this.standCount = standCount;
			this.refreshStanding();
		}
		
		/**
		 * Стоянка засчитывается только без паузы и остановки, при стоянке по GPS
		 * (или если настройка разрешает стоянку без GPS) и при нулевом счётчике.
		 */
		public void refreshStanding() {
			// The checks run in order, and the first one that fails sets standing to false and
			// returns.
			if (stand.paused) {
				setStanding(false);
				return;
			}

			if (stand.stopped) {
				setStanding(false);
				return;
			}
			// The setting is stored as a string. Only "1" allows standing without a GPS stand, and
			// a missing key counts as "0".
			if (
					!prefs.getString("taxometr_stand_without_gps", "0").equals("1") &&
							!stand.gpsStand
			) {
				setStanding(false);
				return;
			}
			
			if (stand.standCount > 0) {
				setStanding(false);
				return;
			}
			
			setStanding(true);
		}
	}
	
	public class TaxometrData {
		/** Тариф. */
		public Rate rate;
	
		public float distance;
		public int standTime;
		public int totalTime;
		/** Цена за посадку. */
		public BigDecimal seatPrice = BigDecimal.ZERO;
		public BigDecimal waitingPrice = BigDecimal.ZERO;
		public BigDecimal waypointMarkup;
	
		public int waitTime;
		public boolean seatPriceSet = false;
		public boolean waitingModeEnabled = false;
		
		/**
		 * PersistenceLayer fills this keyed by rate id, and extraCounters keyed by extra entity
		 * id.
		 */
		public SparseArray<TaxCounter> taxCounters;
		public FixTaxCounter fixCounter;
		public List<OrderExtra> extras;
		public SparseArray<ExtraTaxCounter> extraCounters;
		public TaxometrData() {
			// A null rate makes saveState skip writing until a rate is assigned.
			rate = null;
			taxCounters = new SparseArray<>();
			extras = new ArrayList<>();
			extraCounters = new SparseArray<>();
		}
	}
	
	public void reset() {
		// 0L widens to the float 0.0.
		data.distance = 0L;
		data.standTime = 0;
		data.waitTime = 0;
		data.waitingPrice = BigDecimal.ZERO;;
		data.totalTime = 0;
		data.seatPrice = BigDecimal.ZERO;
		data.waypointMarkup = null;
		data.seatPriceSet = false;
		data.waitingModeEnabled = false;
		
		data.taxCounters.clear();
		data.fixCounter = null;
		data.extras.clear();
		data.extraCounters.clear();
	}
}
