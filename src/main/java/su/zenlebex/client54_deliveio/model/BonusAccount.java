/*
 * Holds a single bonus balance and maps it to and from a JSON object with one balance key.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.util2.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusAccount extends ParcelableJsonObject {
    public static final Parcelable.Creator<BonusAccount> CREATOR
            = new ParcelableCreatorFactory().createCreator(BonusAccount.class);

    private double balance;

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("balance", getBalance());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // A missing or non-numeric balance makes getDouble throw. The exception is only
            // printed, so the previous balance stays, which is 0.0 on a new object.
            setBalance(json.getDouble("balance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
