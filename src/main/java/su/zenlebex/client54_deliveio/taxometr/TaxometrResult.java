/*
 * Holds a fare outcome as price, markup and discount, saved to JSON and, through CREATOR, to
 * Android parcels. toJson writes the three values as they are. fillFromJson parses each key that
 * is present and not null from its string form, and leaves the other fields as they were. The
 * amount getters combine the fields on every call, so all of the fields they read must be set.
 */
package su.zenlebex.client54_deliveio.taxometr;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;

public class TaxometrResult extends ParcelableJsonObject {
    public static final Parcelable.Creator<TaxometrResult> CREATOR = new ParcelableCreatorFactory().createCreator(TaxometrResult.class);

    public BigDecimal price;

    public BigDecimal discount;

    public BigDecimal markup;

    public TaxometrResult() {
    }

    public TaxometrResult(BigDecimal price, BigDecimal markup, BigDecimal discount) {
        this.price = price;
        this.markup = markup;
        this.discount = discount;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("price", price);
            data.put("markup", markup);
            data.put("discount", discount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fillFromJson(JSONObject json) {
        try {
            if (json.has("price") && !json.isNull("price")) {
                price = new BigDecimal(json.getString("price"));
            }
            if (json.has("markup") && !json.isNull("markup")) {
                markup = new BigDecimal(json.getString("markup"));
            }
            if (json.has("discount") && !json.isNull("discount")) {
                discount = new BigDecimal(json.getString("discount"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public final BigDecimal getNetAmount() {
        // Markup is added, the discount taken off, and the result floored at zero: 100 + 20 − 150
        // gives 0 rather than −30.
        return price.add(markup).subtract(discount).max(BigDecimal.ZERO);
    }

    public final BigDecimal getGrossAmount() {
        // Gross leaves out the discount: 100 + 20 gives 120.
        return price.add(markup);
    }

}
