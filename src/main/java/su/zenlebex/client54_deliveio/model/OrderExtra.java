/*
 * Represents one additional service on an order, keeping every value in a SettingsEntity: the
 * service id lives in sequence, the count in offset, the fixed price in balance, the percent price
 * in limit, the taximeter price in minAmount and the total in maxAmount. Setters and getters
 * translate between service terms and those fields, and toJson/fromJson map them to keys such as
 * extraId, count and price. calculatePrice combines the fixed, distance-based percent and
 * taximeter amounts, and as a side effect writes the taximeter amount back into ratePrice.
 * toString and renderTemplate turn the same state into display text and a filled invoice template.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import app.db.entity.SettingsEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.taxometr.counters.ExtraTaxCounter;

public class OrderExtra extends ParcelableJsonObject {
	/**
	 * Backing store for every field; the accessors below only read and write its members.
	 */
	public SettingsEntity data;

	public static final Parcelable.Creator<OrderExtra> CREATOR = (new ParcelableCreatorFactory()).createCreator(OrderExtra.class);

	public OrderExtra() {
		this.data = new SettingsEntity();
	}

	public OrderExtra(JSONObject jsonObject) {
		this.data = new SettingsEntity();
		fromJson(jsonObject);
	}

	/**
	 * Wraps the given entity as is, so changes made through this object show up in that entity.
	 */
	public OrderExtra(SettingsEntity entity) {
		this.data = entity;
	}

	/**
	 * @param extraId - id дополнительной услуги
	 */
	public void setExtraId(int extraId) {
		data.sequence = extraId;
	}

	/**
	 * @param globalExtra - объект глобальной услуги
	 */
	public void setGlobalExtra(GlobalExtra globalExtra) {
		// A null argument leaves everything unchanged, including the existing names.
		if (globalExtra == null) {
			return;
		}

		data.extra = globalExtra;

		// The global service also overwrites the short name and name, replacing values set earlier
		// through setShortName or setName.
		data.locale = globalExtra.getShortName();
		data.currency = globalExtra.getName();
	}

	/**
	 * @param name - Обозначение услуги
	 */
	public void setName(String name) {
		data.currency = name;
	}

	/**
	 * @param price - цена доп. услуги
	 */
	public void setPrice(BigDecimal price) {
		data.balance = price;
	}

	/**
	 * @param pricePercent - цена в процентах доп. услуги
	 */
	public void setPricePercent(BigDecimal pricePercent) {
		data.limit = pricePercent;
	}

	/**
	 * @param rate - тариф
	 */
	public void setRate(Rate rate) {
		data.rate = rate;
	}

	/**
	 * @param rateId - id тарифа
	 */
	public void setRateId(Integer rateId) {
		data.pageSize = rateId;
	}

	/**
	 * @param ratePrice - стоимость рассчитаная по тарификатору
	 */
	public void setRatePrice(BigDecimal ratePrice) {
		data.minAmount = ratePrice;
	}

	/**
	 * @param shortName - сокращенное название услуги
	 */
	public void setShortName(String shortName) {
		data.locale = shortName;
	}

	/**
	 * @param totalPrice - общая стоимость услуги
	 */
	public void setTotalPrice(BigDecimal totalPrice) {
		data.maxAmount = totalPrice;
	}

	/**
	 * @param count - количество
	 */
	public void setCount(int count) {
		data.offset = count;
	}

	/**
	 * @param data - включен или нет
	 */
	public void setEnabled(boolean data) {
		this.data.enabled = data;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			// JSONObject.put with a null value removes the key, so unset prices, rate id, names,
			// rate and global service are left out of the output rather than written as null.
			jsonObject.put("enabled", data.enabled);
			jsonObject.put("extraId", data.sequence);
			jsonObject.put("count", data.offset);
			jsonObject.put("price", data.balance);
			jsonObject.put("pricePercent", data.limit);
			jsonObject.put("rateId", data.pageSize);
			jsonObject.put("rate", data.rate != null ? data.rate.toJson() : null);
			jsonObject.put("ratePrice", data.minAmount);
			jsonObject.put("totalPrice", data.maxAmount);
			jsonObject.put("shortName", data.locale);
			jsonObject.put("name", data.currency);
			jsonObject.put("globalExtra", data.extra != null ? data.extra.toJson() : null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		// Every key is optional, and a missing or null key keeps the current value. An exception,
		// such as a price string BigDecimal cannot parse, ends the read at that key; fields read
		// before it stay set.
		try {
			if (jsonObject.has("enabled")) {
				setEnabled(jsonObject.getBoolean("enabled"));
			}

			if (jsonObject.has("extraId")) {
				setExtraId(jsonObject.getInt("extraId"));
			}

			// The snake_case key is accepted too; because it is read after extraId, it wins when
			// both are present.
			if (jsonObject.has("extra_id")) {
				setExtraId(jsonObject.getInt("extra_id"));
			}

			if (jsonObject.has("count")) {
				setCount(jsonObject.getInt("count"));
			}

			if (jsonObject.has("price") && !jsonObject.isNull("price")) {
				// Prices are read through getString and parsed by BigDecimal, so a string such as
				// "12.50" keeps its two decimal places.
				setPrice(new BigDecimal(jsonObject.getString("price")));
			}

			if (jsonObject.has("pricePercent") && !jsonObject.isNull("pricePercent")) {
				setPricePercent(new BigDecimal(jsonObject.getString("pricePercent")));
			}

			if (jsonObject.has("rateId") && !jsonObject.isNull("rateId")) {
				setRateId(jsonObject.getInt("rateId"));
			}

			if (jsonObject.has("rate") && !jsonObject.isNull("rate")) {
				Rate rate = new Rate();
				rate.fromJson(jsonObject.getJSONObject("rate"));

				setRate(rate);
			}

			if (jsonObject.has("ratePrice") && !jsonObject.isNull("ratePrice")) {
				setRatePrice(new BigDecimal(jsonObject.getString("ratePrice")));
			}

			if (jsonObject.has("totalPrice") && !jsonObject.isNull("totalPrice")) {
				setTotalPrice(new BigDecimal(jsonObject.getString("totalPrice")));
			}

			if (jsonObject.has("shortName") && !jsonObject.isNull("shortName")) {
				setShortName(jsonObject.getString("shortName"));
			}

			if (jsonObject.has("name") && !jsonObject.isNull("name")) {
				setName(jsonObject.getString("name"));
			}

			// Read last, so when a global service is present, its short name and name replace
			// those read from shortName and name above.
			if (jsonObject.has("globalExtra") && !jsonObject.isNull("globalExtra")) {
				GlobalExtra globalExtra = new GlobalExtra();
				globalExtra.fromJson(jsonObject.getJSONObject("globalExtra"));

				setGlobalExtra(globalExtra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the service id, so two entries with the same extraId but
		// different prices or counts are equal.
		return obj instanceof OrderExtra && this.getExtraId() == ((OrderExtra) obj).getExtraId();
	}

	/**
	 * Расчитанная цена (с учетом тарификатора) услуги
	 * @param distance - дистанция
	 * @return сумма
	 */
	public BigDecimal calculatePrice(BigDecimal distance, SparseArray<ExtraTaxCounter> extraCounters) {
		BigDecimal price = this.getPrice();
		BigDecimal count = new BigDecimal(this.getCount());

		// The percent part scales with both count and distance and is rounded half-up to 2
		// decimals. Example: price 100, percent 10, count 2, distance 5 gives 10*2*5 = 100,
		// divided by 100 is 1.00, so 101.00 before the taximeter amount.
		if (this.getPricePercent() != null) {
			BigDecimal bigder = this.getPricePercent().multiply(count).multiply(distance);

			price = price.add(bigder.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
		}

		// Looks for a taximeter counter keyed by this service id; when one is found, its amount
		// replaces the stored ratePrice, so later calls and toJson see the new value.
		for (int i = 0; i < extraCounters.size(); i++) {
			int key = extraCounters.keyAt(i);

			if (key == this.getExtraId()) {
				ExtraTaxCounter counter = extraCounters.get(key);

				this.setRatePrice(counter.getAmount());

				break;
			}
		}

		// Without a matching counter, a ratePrice stored earlier (from JSON or a previous call) is
		// still added.
		if (this.getRatePrice() != null) {
			price = price.add(this.getRatePrice());
		}

		return price;
	}

	public String renderTemplate(boolean isExtraPrint) {
		// The flag picks the print invoice template or the regular invoice template; either one
		// gets this service's JSON fields as template values.
		String templateUri = isExtraPrint ? "assets/templates/invoice/print/extra" : "assets/templates/invoice/extra";
		try {
			return AppUtils.renderTemplate(
					templateUri,
					toMap(this.toJson())
			);
		} catch (JSONException ex) {
			// A JSON conversion failure is logged and yields null instead of rendered text.
			LogUtils.logError("OrderExtra", "Ошибка формирования json " + Log.getStackTraceString(ex));

			return null;
		}
	}

	/**
	 * @return количество
	 */
	public int getCount() {
		return data.offset;
	}

	/**
	 * @return boolean включен или нет
	 */
	public boolean isEnabled() {
		return data.enabled;
	}

	/**
	 * @return id дополнительной услуги
	 */
	public int getExtraId() {
		return data.sequence;
	}

	/**
	 * @return Объект глобальной услуги
	 */
	public GlobalExtra getGlobalExtra() {
		return data.extra;
	}

	/**
	 * @return Обозначение услуги
	 */
	public String getName() {
		return data.currency;
	}

	/**
	 * @return цена доп. услуги
	 */
	public BigDecimal getPrice() {
		return data.balance;
	}

	/**
	 * @return цена в процентах доп. услуги
	 */
	public BigDecimal getPricePercent() {
		return data.limit;
	}

	/**
	 * @return тариф
	 */
	public Rate getRate() {
		return data.rate;
	}

	/**
	 * @return строка цен услуги
	 */
	@Override
	public String toString() {
		String priceStr = "";

		// A nonzero total price takes precedence and is returned alone; otherwise the text is
		// built from the parts below.
		if (this.getTotalPrice() != null && this.getTotalPrice().signum() != 0) {
			priceStr += String.format("%s", this.getTotalPrice().toString());

			if (!AppUtils.isBlank(priceStr)) {
				return priceStr;
			}
		}

		// Each nonzero part is joined with " + ": the percent gets a % sign and the taximeter
		// price is rounded half-up to 2 decimals. Example: price 50, percent 10 and rate price
		// 12.345 give "50 + 10% + 12.35".
		priceStr = this.getPrice() == null || this.getPrice().signum() == 0 ? "" : this.getPrice().toString();
		priceStr = this.getPricePercent() == null || this.getPricePercent().signum() == 0 ? priceStr : AppUtils.isBlank(priceStr)
				? String.format("%s%%", this.getPricePercent().toString())
				: priceStr + " + " + String.format("%s%%", this.getPricePercent().toString());
		priceStr = this.getRatePrice() == null || this.getRatePrice().signum() == 0 ? priceStr : AppUtils.isBlank(priceStr)
				? String.format("%s", this
					.getRatePrice()
					.setScale(2, RoundingMode.HALF_UP)
					.toString()
				)
				: priceStr + " + " + String.format("%s", this
					.getRatePrice()
					.setScale(2, RoundingMode.HALF_UP)
					.toString()
				);

		// When every part is null or zero, the result is "0".
		return AppUtils.isBlank(priceStr) ? "0" : priceStr;
	}

	/**
	 * @return id тарифа
	 */
	public Integer getRateId() {
		return data.pageSize;
	}

	/**
	 * @return стоимость рассчитаная по тарификатору
	 */
	public BigDecimal getRatePrice() {
		return data.minAmount;
	}

	/**
	 * @return сокращенное название услуги
	 */
	public String getShortName() {
		return data.locale;
	}

	/**
	 * @return общая стоимость услуги
	 */
	public BigDecimal getTotalPrice() {
		return data.maxAmount;
	}
}
