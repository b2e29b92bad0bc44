/*
 * Names a price adjustment with an optional fixed amount and percent, stored in a BalanceEntity's
 * accountId, balance and credit fields. parseModifiers turns an object of named modifiers into a
 * list, and toJson/fromJson map the fields to the keys name, amount and percent.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.BalanceEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class PriceModifier extends Model<BalanceEntity> {
	public static final Parcelable.Creator<PriceModifier> CREATOR = (new ParcelableCreatorFactory()).createCreator(PriceModifier.class);

	public PriceModifier(String name, BigDecimal amount, BigDecimal percent) {
		this.data = new BalanceEntity();
		setAmount(amount);
		setPercent(percent);
		setName(name);
	}

	public PriceModifier(JSONObject obj) {
		this.data = new BalanceEntity();
		fromJson(obj);
	}

	public PriceModifier(BalanceEntity entity) {
		this.data = entity;
	}

	public BigDecimal getAmount() {
		return this.data.balance;
	}

	public String getName() {
		return this.data.accountId;
	}

	public BigDecimal getPercent() {
		return this.data.credit;
	}

	public void setAmount(BigDecimal amount) {
		this.data.balance = amount;
	}

	public void setName(String name) {
		this.data.accountId = name;
	}

	public void setPercent(BigDecimal percent) {
		this.data.credit = percent;
	}

	/**
	 * Each key of json must hold an object; before parsing, the key is written into that object as
	 * name, which changes the input. A value that is not an object is skipped after its error is
	 * printed. Null input gives an empty list.
	 */
	public static List<PriceModifier> parseModifiers(JSONObject json) {
		List<PriceModifier> modifiers = new ArrayList<>();
		if (json != null) {
			Iterator keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					JSONObject jsonObject = json.getJSONObject(key);
					jsonObject.put("name", key);
					modifiers.add(new PriceModifier(jsonObject));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return modifiers;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", data.accountId);
			// toPlainString avoids exponent notation, so 1E+2 is written as "100".
			json.put("amount", data.balance != null ? data.balance.toPlainString() : null);
			json.put("percent", data.credit != null ? data.credit.toPlainString() : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// name is required: without it a JSONException ends the read before amount and
			// percent. An amount or percent that is not a number likewise stops the read, keeping
			// the fields set before it.
			setName(json.getString("name"));
			if (json.has("amount") && !json.isNull("amount")) {
				setAmount(new BigDecimal(json.getString("amount")));
			}
			if (json.has("percent") && !json.isNull("percent")) {
				setPercent(new BigDecimal(json.getString("percent")));
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
