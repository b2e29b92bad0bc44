/*
 * Shows one order, chosen by an id from the launching intent or from saved state, and passes the
 * driver's actions on it to a bound service. When the service connects, the four listener stubs
 * built in onCreate are registered and the order is fetched. Service callbacks are posted through
 * mainHandler, so all view work runs on the main looper. showOrder keeps the order field and
 * orderId in step with the latest order, then either updates the current order fragment or creates
 * one of the class the order calls for. Handlers that call the service directly check
 * checkServiceRunning first and catch RemoteException locally.
 */
package su.zenlebex.client54_deliveio.ui.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.common.OrderStatusChecker;
import su.zenlebex.client54_deliveio.preferences.PrefKeys2;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.service.GpsListener;
import su.zenlebex.client54_deliveio.service.NotificationListener;
import su.zenlebex.client54_deliveio.service.OrderListener;
import su.zenlebex.client54_deliveio.service.TaximeterListener;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.ui.chat.order.OrderChatActivity;
import su.zenlebex.client54_deliveio.ui.menu.MainMenuActivity;
import su.zenlebex.client54_deliveio.ui.menu.MenuDialogs;
import su.zenlebex.client54_deliveio.ui.widgets.extras.ExtrasDialog;
import su.zenlebex.client54_deliveio.ui.widgets.route.RouteToggleView;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.MapNavigator;
import su.zenlebex.client54_deliveio.util.ServiceNotifier;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class OrderActivity
		extends BaseStatusPanelActivity
		implements MenuDialogs.MenuDialogListener, OrderDialogs.OrderDialogListener {
	private static final String TAG = OrderActivity.class.getSimpleName();

	/**
	 * Created once in initListeners. The same instances are registered when the service connects
	 * and unregistered when it disconnects.
	 */
	OrderListener.Stub orderListener;
	GpsListener.Stub gpsListener;
	TaximeterListener.Stub taximeterListener;
	NotificationListener.Stub notificationListener;
	/**
	 * Bound to the application's main looper. AIDL stub methods run on binder threads, so every
	 * view change from a callback is posted through this handler.
	 */
	Handler mainHandler;

	/**
	 * Comes from the launching intent or from saved state. When it is true, finish() also removes
	 * the task.
	 */
	boolean removeTask;
	/**
	 * Boxed id of the order being shown; it stays null until an intent or saved state supplies
	 * one. showOrder overwrites it with the id of the order it receives.
	 */
	Integer orderId;
	/**
	 * Holds the last extras dialog so it can be dismissed before a new one is opened.
	 */
	ExtrasDialog extrasDialog;
	/**
	 * Read from preferences with a default of true. When set, starting or stopping the taximeter
	 * first asks for confirmation.
	 */
	boolean confirmTaximeter;
	/**
	 * Latest order passed to showOrder. It is null before loading or after the service returns
	 * none, and handlers that need order details return early in that case.
	 */
	Order order = null;

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();

		try {
			service.registerOrderListener(orderListener);
			service.registerGpsListener(gpsListener);
			service.registerTaximeterListener(taximeterListener);
			service.registerNotificationListener(notificationListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		loadOrder();
	}

	@Override
	protected void onServiceDisconnected2() {
		super.onServiceDisconnected2();

		// If the superclass has already cleared service, there is no reference left to unregister
		// from.
		if (service == null) return;

		try {
			service.unregisterOrderListener(orderListener);
			service.unregisterGpsListener(gpsListener);
			service.unregisterTaximeterListener(taximeterListener);
			service.unregisterNotificationListener(notificationListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updatePrice(double value) {
		try {
			value = service.roundPrice(value, false);

			final TextView view = findViewById(R.id.orderPrice);
			if (view != null)
				view.setText(String.valueOf(value));
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void finish() {
		if (removeTask)
			finishAndRemoveTask();
		else
			super.finish();
	}

	/**
	 * Fetches the bill from the service and adds a BillFragment tagged with its class name,
	 * without a container view.
	 */
	public void handleBill(View view) {
		if (!checkServiceRunning()) return;
		try {
			BillFragment fragment = BillFragment.newInstance(service.getBill());
			FragmentTransaction tx = x().m();
			tx.add(fragment, BillFragment.class.getSimpleName());
			tx.h();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void handleCallClient(View view) {
		if (!checkServiceRunning()) return;
		try {
			service.callClient(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void handleCashAccepted(View view) {
		if (!checkServiceRunning()) return;
		try {
			service.confirmCashAccepted(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void handleChangeRate(View view) {
		// No dialog opens while no order is loaded or while its rate is locked. An order that has
		// no rate at all still gets the dialog.
		if (order == null) return;
		if (order.getRate() != null && order.getRate().isLocked()) return;

		MenuDialogs.showRateDialog(this, x(), service);
	}

	/**
	 * Unlike the other order actions, this call passes no order id.
	 */
	public void handleClientNotOut(View view) {
		if (!checkServiceRunning()) return;
		try {
			service.clientNotOut();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the service for the order that follows this one. A positive id finishes this screen and
	 * reopens it for that order in a new task. Zero or less, a stopped service, a null order or a
	 * RemoteException all fall through to onBackPressed.
	 */
	public void handleClose(View view) {
		if (checkServiceRunning() && order != null)
			try {
				final int id = service.getNextOrderId(order.getId());
				if (id > 0) {
					finish();
					AppLog.d(TAG, "Show order #" + id);
					final Intent intent = new Intent(this, OrderActivity.class);
					intent.putExtra("orderId", id);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return;
				}
			} catch (RemoteException e) {
				// nop
			}
		onBackPressed();
	}

	public void handleExtras(View view) {
		if (!checkServiceRunning()) return;

		if (order == null) return;

		// The list is fetched before any dialog is touched, so on failure an extras dialog that is
		// already open stays open.
		final List<GlobalExtra> list;
		try {
			list = service.getGlobalExtras();
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}

		if (extrasDialog != null)
			extrasDialog.dismiss();

		extrasDialog = new ExtrasDialog(this, service, order);
		extrasDialog.extrasList.setItems(list);
		extrasDialog.show();
	}

	/**
	 * Acts only when the fragment returned by x().x0() is a FiscalReceiptFragment. Another
	 * fragment type raises ClassCastException, which is ignored, and a null fragment returns
	 * quietly.
	 */
	public void handleFiscalReceipt(View view) {
		try {
			final FiscalReceiptFragment fragment =
					(FiscalReceiptFragment) x().x0();
			if (fragment == null) return;
			fragment.requestReceipt();
		} catch (ClassCastException e) {
			// nop
		}
	}

	/**
	 * Same pattern as handleFiscalReceipt, but the fragment must be an OnPlaceFragment.
	 */
	public void handleOnPlace(View view) {
		try {
			final OnPlaceFragment fragment = (OnPlaceFragment) x().x0();
			if (fragment == null) return;
			fragment.confirmOnPlace();
		} catch (ClassCastException e) {
			// nop
		}
	}

	public void handleOrderChat(View view) {
		if (order == null) return;
		final Intent intent = new Intent(this, OrderChatActivity.class);
		intent.putExtra("orderId", order.getId());
		startActivity(intent);
	}

	/**
	 * Builds HTML lines joined with <br/>. Example: a client with only a name and a phone gives
	 * name<br/>tel link<br/><br/>description. The noncash marker is added only when the order has
	 * a client.
	 */
	public void handleOrderInfo(View view) {
		if (order == null) return;
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.order_info);

			final List<String> lines = new ArrayList<>();
			if (order.hasOrganization() && !StringUtils.isEmpty(order.getOrganization().getName())) {
				lines.add(order.getOrganization().getName());
				lines.add("");
			}

			if (order.hasClient()) {
				if (!StringUtils.isEmpty(order.getClient().getName()))
					lines.add(order.getClient().getName());

				if (!StringUtils.isEmpty(order.getClient().getPhone())) {
					final String phone = order.getClient().getPhone();
					lines.add(String.format("<a href=\"tel://%s\">%s</a>", phone, phone));
				}

				if (order.getClient().isCounterparty())
					lines.add(getString(R.string.counterparty));

				if (order.isNoncash())
					lines.add(getString(R.string.noncash));

				lines.add("");
			}

			lines.add(order.getDescription());

			builder.setMessage(Html.fromHtml(TextUtils.join("<br/>", lines)));
			builder.setPositiveButton("OK", null);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleOrderPause(View view) {
		if (!checkServiceRunning()) return;
		try {
			service.pauseOrder(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides logging, a remote failure is shown to the user as a short toast.
	 */
	public void handleOrderReject(View view) {
		if (!checkServiceRunning()) return;
		try {
			service.rejectOrder(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With confirmTaximeter set, the taximeter starts only after the Yes button; No leaves
	 * everything unchanged.
	 */
	public void handleOrderStart(View view) {
		if (confirmTaximeter) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.confirmation)
					.setMessage(R.string.start_taximeter_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int whichButton) {
							startTaximeter();
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		} else {
			startTaximeter();
		}
	}

	/**
	 * Same confirmation as start. The Yes listener does not call dismiss and relies on the dialog
	 * closing itself after a button click.
	 */
	public void handleOrderStop(View view) {
		if (confirmTaximeter) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.confirmation)
					.setMessage(R.string.stop_taxometer_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, int whichButton) {
							stopTaximeter();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		} else {
			stopTaximeter();
		}
	}

	public void handleRefreshPaymentState(View view) {
		if (!checkServiceRunning()) return;

		try {
			service.refreshPaymentState(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Navigates to the destination, while handleShowNavigation navigates to the pickup source.
	 */
	public void handleShowDstNavigation(View view) {
		if (order == null) return;

		MapNavigator.navigate(this, order.getDestination());
	}

	public void handleShowNavigation(View view) {
		if (order == null) return;

		MapNavigator.navigate(this, order.getSource());
	}

	public void handleStandActivate(View view) {
		if (!checkServiceRunning()) return;

		try {
			service.activateStand();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTariffSelected(int rateId) {
		if (!checkServiceRunning()) return;

		try {
			service.changeRate(rateId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (isTaskRoot()) {
			finish();

			final Intent intent = new Intent(this, MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listeners are built before the launching intent is processed. The launch intent then
		// goes through the same onNewIntent path as later ones.
		mainHandler = new Handler(getApplicationContext().getMainLooper());
		confirmTaximeter = prefs.getBoolean(PrefKeys2.CONFIRM_TAXIMETER, true);
		initListeners();
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// An intent without extras leaves orderId and removeTask unchanged. A missing orderId
		// extra gives 0 from getInt, and removeTask defaults to false.
		if ((intent != null) && (intent.getExtras() != null)) {
			setOrderId(intent.getExtras().getInt("orderId"));
			removeTask = intent.getExtras().getBoolean("removeTask", false);
		}
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// setOrderId reloads the restored order at once if the service is already bound.
		removeTask = savedInstanceState.getBoolean("removeTask");
		setOrderId(savedInstanceState.getInt("orderId"));
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt("orderId", orderId);
		outState.putBoolean("removeTask", removeTask);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each callback copies its arguments into final locals and posts to mainHandler. The taximeter
	 * callbacks drop events for other order ids on the binder thread, before anything is posted.
	 */
	public void initListeners() {
		orderListener = new OrderListener.Stub() {

			@Override
			public void onOrderChanged(final Order order) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onOrderUpdated(order);
					}
				});
			}

			@Override
			public void onOrderIdChanged(final int oldId, final int newId) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						OrderActivity.this.onOrderIdReplaced(oldId, newId);
					}
				});
			}
		};

		gpsListener = new GpsListener.Stub() {

			@Override
			public void onLocationChanged(final double lat, final double lng,
					final float accuracy, final float bearing, final float speed) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						updateRoute(lat, lng, accuracy, bearing);
					}
				});
			}

			@Override
			public void onSatellitesChanged(List<GpsSatellite> satellites) {
			}
		};

		taximeterListener = new TaximeterListener.Stub() {

			@Override
			public void onRateChanged(final int orderId, final Rate rate) {
				if (orderId != OrderActivity.this.orderId)
					return;

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The order may still be null if no load has completed yet; in that case
						// the rate is discarded.
						if (order == null) return;
						order.setRate(rate);
						showOrder(order);
					}
				});
			}

			@Override
			public void onTaximeterDataChanged(final int orderId, final TaximeterData data) {
				if (orderId != OrderActivity.this.orderId)
					return;

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							final TaximeterFragment fragment =
									(TaximeterFragment) x().x0();
							if (fragment == null) return;
							// The total is divided by 100.0, so a total of 1250 becomes a price of
							// 12.5. The price is set only when the current fragment is a
							// TaximeterFragment.
							order.setPrice(BigDecimal.valueOf(data.getTotal() / 100.0));
							fragment.updateTaximeter(data);
						} catch (ClassCastException e) {
							// nop
						}
					}
				});
			}

			@Override
			public void onTaximeterResult(Order order, TaxometrResult result) {
			}

			@Override
			public void onTaximeterStateChanged(Order order) {
			}
		};

		// Relays notification show and cancel codes to ServiceNotifier on the main thread.
		notificationListener = new NotificationListener.Stub() {

			@Override
			public void onNotificationCancelled(final int code) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						ServiceNotifier.cancel(OrderActivity.this, code);
					}
				});
			}

			@Override
			public void onNotificationShown(final int code, final String text) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						ServiceNotifier.show(OrderActivity.this, code, text);
					}
				});
			}
		};
	}

	/**
	 * Callers must make sure service is set, as setOrderId does. A null result makes showOrder
	 * close the screen, while a RemoteException is ignored and the current view stays as it is.
	 */
	protected void loadOrder() {
		AppLog.d(TAG, "Getting order #" + orderId);
		try {
			showOrder(service.getOrder(orderId));
		} catch (RemoteException e) {
			// nop
		}
	}

	public Integer getOrderId() {
		return orderId;
	}

	protected void showOrder(Order order) {
		this.order = order;
		// A null order counts as gone: the user gets an order-cancelled toast and the screen backs
		// out.
		if (order == null) {
			Toast.makeText(this, R.string.order_cancelled, Toast.LENGTH_LONG).show();
			onBackPressed();
			return;
		}

		AppLog.d(TAG, "Loading order #" + order.getId());
		orderId = order.getId();

		// The layout must contain priorityLevel, because it is used without a null check. The
		// priority colour string goes through Color.parseColor.
		final LinearLayout priorityLevel = (LinearLayout) findViewById(R.id.priorityLevel);
		if (order.getPriority() != null) {
			priorityLevel.setBackgroundColor(Color.parseColor(order.getPriority().getColor()));
			priorityLevel.setVisibility(View.VISIBLE);
		} else {
			priorityLevel.setVisibility(View.GONE);
		}

		final OrderFragment fragment = (OrderFragment) x().x0();
		// The current fragment is reused only when it is an instance of the class chosen for this
		// order. Otherwise a new fragment of that class is placed in orderContainer.
		final Class fragmentClass = OrderFragment.getFragmentClass(order);
		if ((fragment != null) && fragmentClass.isInstance(fragment)) {
			AppLog.d(TAG, "Updating current order fragment");
			fragment.updateOrder(order);
			return;
		}

		AppLog.d(TAG, "Creating new order fragment");
		final OrderFragment newFragment = OrderFragment.newInstance(
				fragmentClass,
				order
		);

		final FragmentTransaction tx = x().m();
		tx.p(R.id.orderContainer, newFragment);
		tx.s(newFragment);
		// An IllegalStateException from this call is ignored, and showOrder returns normally.
		try {
			tx.h();
		} catch (IllegalStateException e) {
			// nop
		}
	}

	protected void onOrderUpdated(Order order) {
		// Updates for other order ids are ignored. A cancelled status closes the screen the same
		// way a null order does.
		if (order == null || !order.getId().equals(orderId))
			return;

		if (OrderStatusChecker.isCancelled(order.getStatus())) {
			Toast.makeText(this, R.string.order_cancelled, Toast.LENGTH_LONG).show();
			onBackPressed();
			return;
		}

		showOrder(order);
	}

	protected void onOrderIdReplaced(final int oldId, final int newId) {
		// Reacts only when the renumbered order is the one being shown. It then switches to newId
		// and reloads if the service is bound.
		if (!orderId.equals(oldId)) return;
		setOrderId(newId);
	}

	public void startTaximeter() {
		// Besides logging, a remote failure is shown as a toast, as in handleOrderReject.
		if (!checkServiceRunning()) return;

		try {
			service.startOrderTaximeter(orderId);
		} catch (RemoteException e) {
			e.printStackTrace();
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	public void stopTaximeter() {
		if (!checkServiceRunning()) return;

		// With "1", a price dialog prefilled with the current price (0 while there is none) is
		// shown instead of stopping the taximeter here.
		String param = prefs.getString(PrefKeys2.ENTER_PRICE_ON_STOP, "0");
		// Any other value of the preference, including the default "0", stops the taximeter
		// through the service for orderId.
		if (param.equals("1")) {
			OrderDialogs.showPriceDialog(
					x(),
					order != null && order.getPrice() != null ? order.getPrice().doubleValue() : 0
			);
		} else {
			try {
				service.stopOrderTaximeter(orderId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected void updateRoute(
			final double lat,
			final double lng,
			final float accuracy,
			final float bearing) {
		// Only position and accuracy reach the route view. If the layout has no orderRoute view,
		// the update is dropped.
		final RouteToggleView view = (RouteToggleView) findViewById(R.id.orderRoute);
		if (view != null)
			view.updateLocation(lat, lng, accuracy);
	}

	/**
	 * Loads at once only when the service is bound. Otherwise onServiceConnected2 loads the order
	 * later using the stored id.
	 */
	protected void setOrderId(Integer orderId) {
		AppLog.d(TAG, "Order #" + orderId);
		this.orderId = orderId;
		if (service != null) loadOrder();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_order;
	}
}
