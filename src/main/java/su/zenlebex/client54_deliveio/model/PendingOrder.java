/*
 * Holds an order that is waiting to be handled, together with an int mode and a timeout timestamp,
 * stored in an OrderWrapper's order, flags and timestamp fields. toJson and fromJson map these to
 * the keys order, mode and timeoutTimestamp; the order is written through its own toJson and
 * rebuilt through the Order JSON constructor.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.OrderWrapper;

import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class PendingOrder extends Model<OrderWrapper> {
	public static final Parcelable.Creator<PendingOrder> CREATOR =
			(new ParcelableCreatorFactory())
			.createCreator(PendingOrder.class);

	public PendingOrder(Order order, int mode, long timeoutTimestamp) {
		this.data = new OrderWrapper();
		this.data.order = order;
		this.data.flags = mode;
		this.data.timestamp = timeoutTimestamp;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order", this.data.order.toJson());
			jsonObject.put("mode", this.data.flags);
			jsonObject.put("timeoutTimestamp", this.data.timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
			// Absent or null keys leave the current values, so reading into an existing object
			// keeps its order, mode and timeout for any key the JSON lacks.
			if (jsonObject.has("order") && !jsonObject.isNull("order")) {
				this.setOrder(new Order(jsonObject.getJSONObject("order")));
			}

			if (jsonObject.has("mode") && !jsonObject.isNull("mode")) {
				this.setMode(jsonObject.getInt("mode"));
			}

			if (jsonObject.has("timeoutTimestamp") && !jsonObject.isNull("timeoutTimestamp")) {
				this.setTimeoutTimestamp(jsonObject.getLong("timeoutTimestamp"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getMode() {
		return this.data.flags;
	}

	public void setMode(int mode) {
		this.data.flags = mode;
	}

	public Order getOrder() {
		return this.data.order;
	}

	public void setOrder(Order order) {
		this.data.order = order;
	}

	public long getTimeoutTimestamp() {
		return this.data.timestamp;
	}

	public void setTimeoutTimestamp(long timestamp) {
		this.data.timestamp = timestamp;
	}
}
