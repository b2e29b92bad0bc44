/*
 * Shows an order's fare breakdown in a dialog. newInstance packs a JSON string into the arguments,
 * onCreate parses it into orderJson, and onCreateView fills the layout. It first shows total rows,
 * each hidden when its value is zero. Then it adds one row per taximeter counter, with sub-rows
 * for the wait, distance, travel-time and stand charges. Last come rows for extras that no extra
 * counter already covered. A JSON error stops the filling at that point and is only printed.
 */
package order.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client54_deliveio.taxometr.counters.TaxCounter;

public class OrderBillingDialogFragment extends ServiceFragment {

    private View rootView;
    /**
     * Parsed from the "data" argument in onCreate; onCreateView reads every billing figure from
     * it.
     */
    private JSONObject orderJson;

    public OrderBillingDialogFragment() {
        // Lets the dialog be cancelled, not only closed by its button.
        setCancelable(true);
    }

    /**
     * Inflates one row with a name, value and price. group supplies only layout params because
     * attachToRoot is false, so the caller must add the row itself.
     */
    private View createBillingRow(LayoutInflater i, ViewGroup group, String name, String value, String price) {
        View counterView = i.inflate(R.layout.item_order_billing, group, false);

        ((TextView) counterView.findViewById(R.id.name))
                .setText(name);
        ((TextView) counterView.findViewById(R.id.value))
                .setText(value);
        ((TextView) counterView.findViewById(R.id.price))
                .setText(price);
        return counterView;
    }
    /**
     * Same as createBillingRow, but uses the smaller row layout for a counter's sub-items.
     */
    private View createSmallBillingRow(LayoutInflater i, ViewGroup group, String name, String value, String price) {
        View counterView = i.inflate(R.layout.item_order_billing_small, group, false);

        ((TextView) counterView.findViewById(R.id.name))
                .setText(name);
        ((TextView) counterView.findViewById(R.id.value))
                .setText(value);
        ((TextView) counterView.findViewById(R.id.price))
                .setText(price);
        return counterView;
    }

    public static OrderBillingDialogFragment newInstance(String data) {
        OrderBillingDialogFragment fragment = new OrderBillingDialogFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a counter row: the header shows the counter's total amount, and a nested list shows
     * each nonzero component.
     */
    private View createCounterView(LayoutInflater i, ViewGroup group, TaxCounter counter) {
        String name = counter.getRateName();
        // Extra counters are labelled with their extra's name instead of the rate name.
        if(counter instanceof ExtraTaxCounter) {
            name = ((ExtraTaxCounter)counter).getGlobalExtra().getName();
        }

        // A null value leaves the middle column empty.
        View counterView = createBillingRow(i, group,
                name,
                null,
                counter.getAmount().toPlainString()
                );


        LinearLayout items = (LinearLayout) counterView.findViewById(R.id.items);

        // Each component row is added only when its amount is nonzero. compareTo is used so that
        // 0.00 counts as zero, where BigDecimal.equals would not.
        BigDecimal value = counter.getWaitAmount();
        if(value.compareTo(BigDecimal.ZERO) != 0) {
            View item = createSmallBillingRow(i, items, getString(R.string.wait_time), counter.formatWaitTime(), value.toPlainString());
            items.addView(item);
        }
        value = counter.getDistanceAmount();
        if(value.compareTo(BigDecimal.ZERO) != 0) {
            // Printed with two decimals and an English locale, so a dot is the separator; for
            // example, 3.456 becomes "3.46".
            View item = createSmallBillingRow(i, items, getString(R.string.distance), String.format(Locale.ENGLISH, "%.2f", counter.distance), value.toPlainString());
            items.addView(item);
        }
        value = counter.getTimeAmount();
        if(value.compareTo(BigDecimal.ZERO) != 0) {
            View item = createSmallBillingRow(i, items, getString(R.string.travel_time), counter.formatTotalTime(), value.toPlainString());
            items.addView(item);
        }
        value = counter.getStandAmount();
        if(value.compareTo(BigDecimal.ZERO) != 0) {
            View item = createSmallBillingRow(i, items, getString(R.string.stand), counter.formatStandTime(), value.toPlainString());
            items.addView(item);
        }
        // Hides the nested list when no component was nonzero, so the header row stands alone.
        items.setVisibility( items.getChildCount()>0 ? View.VISIBLE : View.GONE );
        return counterView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; without them, or when parsing fails, orderJson stays
        // null.
        Bundle args = getArguments();
        if(args!=null) {
            String data = args.getString("data");
            try {
                orderJson = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_billing_dialog, container, false);

        // This button only dismisses the dialog; nothing is sent.
        Button cancelButton = (Button) rootView.findViewById(R.id.okButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        try {
            TextView tv = (TextView) rootView.findViewById(R.id.totalPrice);
            // The fare is shown as the raw JSON string, with no reformatting.
            tv.setText(orderJson.getString("fare"));

            LinearLayout roundPriceLayout = (LinearLayout) rootView.findViewById(R.id.roundPriceLayout);
            // Each optional row follows the same rule: the field is parsed as a BigDecimal and the
            // row is hidden when it equals zero, so "0.00" also hides it. A missing key makes
            // getString throw JSONException, which jumps to the catch and leaves the later rows
            // unfilled.
            if (new BigDecimal(orderJson.getString("roundTo")).compareTo(BigDecimal.ZERO) == 0) {
                roundPriceLayout.setVisibility(View.GONE);
            } else {
                roundPriceLayout.setVisibility(View.VISIBLE);
                tv = (TextView) rootView.findViewById(R.id.roundPrice);
                tv.setText(orderJson.getString("roundTo"));
            }

            LinearLayout minimumPriceLayout = (LinearLayout) rootView.findViewById(R.id.minimumPriceLayout);
            if (new BigDecimal(orderJson.getString("minFare")).compareTo(BigDecimal.ZERO) == 0) {
                minimumPriceLayout.setVisibility(View.GONE);
            } else {
                minimumPriceLayout.setVisibility(View.VISIBLE);
                tv = (TextView) rootView.findViewById(R.id.minimumPrice);
                tv.setText(orderJson.getString("minFare"));
            }

            LinearLayout seatPriceLayout = (LinearLayout) rootView.findViewById(R.id.seatPriceLayout);
            if (new BigDecimal(orderJson.getString("seatPrice")).compareTo(BigDecimal.ZERO) == 0) {
                seatPriceLayout.setVisibility(View.GONE);
            } else {
                seatPriceLayout.setVisibility(View.VISIBLE);
                tv = (TextView) rootView.findViewById(R.id.seatPrice);
                tv.setText(orderJson.getString("seatPrice"));
            }

            LinearLayout waitingPriceLayout = (LinearLayout) rootView.findViewById(R.id.waitingPriceLayout);
            if (new BigDecimal(orderJson.getString("waitingPrice")).compareTo(BigDecimal.ZERO) == 0) {
                waitingPriceLayout.setVisibility(View.GONE);
            } else {
                waitingPriceLayout.setVisibility(View.VISIBLE);
                // This row also shows waitingTime, but its visibility depends only on
                // waitingPrice.
                tv = (TextView) rootView.findViewById(R.id.waitingTime);
                tv.setText(orderJson.getString("waitingTime"));
                tv = (TextView) rootView.findViewById(R.id.waitingPrice);
                tv.setText(orderJson.getString("waitingPrice"));
            }

            LinearLayout discountLayout = (LinearLayout) rootView.findViewById(R.id.discountLayout);
            if (new BigDecimal(orderJson.getString("discount")).compareTo(BigDecimal.ZERO) == 0) {
                discountLayout.setVisibility(View.GONE);
            } else {
                discountLayout.setVisibility(View.VISIBLE);
                tv = (TextView) rootView.findViewById(R.id.discount);
                tv.setText(orderJson.getString("discount"));
            }

            LinearLayout markupLayout = (LinearLayout) rootView.findViewById(R.id.markupLayout);
            if (new BigDecimal(orderJson.getString("markup")).compareTo(BigDecimal.ZERO) == 0) {
                markupLayout.setVisibility(View.GONE);
            } else {
                markupLayout.setVisibility(View.VISIBLE);
                tv = (TextView) rootView.findViewById(R.id.markup);
                tv.setText(orderJson.getString("markup"));
            }

            LinearLayout countersLayout = (LinearLayout) rootView.findViewById(R.id.countersLayout);
            // Removes any children the layout already has, so only the rows built below appear.
            countersLayout.removeAllViews();


            // Regular counters come first, then extra counters, then plain extras; within each
            // group, rows follow the iteration order of keys().
            JSONObject counters = orderJson.getJSONObject("counters");
            for(Iterator<String>iter = counters.keys(); iter.hasNext();) {
                String key = iter.next();

                JSONObject counterJson = counters.getJSONObject(key);
                TaxCounter counter=new TaxCounter(counterJson);

                // container only supplies layout params; the row is added to countersLayout.
                View ratesView = createCounterView(inflater, container, counter);
                countersLayout.addView( ratesView );
            }

            // Entity ids of extras already billed by an extra counter, used below to skip
            // duplicate rows.
            List<Integer> extraIds=new ArrayList<>();
            JSONObject extrasCounters = orderJson.getJSONObject("extrasCounters");
            for(Iterator<String>iter = extrasCounters.keys(); iter.hasNext();) {
                String key = iter.next();

                JSONObject counterJson = extrasCounters.getJSONObject(key);
                ExtraTaxCounter counter=new ExtraTaxCounter(counterJson);
                extraIds.add((Integer) counter.getGlobalExtra().getEntityId());

                View extraView = createCounterView(inflater, container, counter);
                countersLayout.addView( extraView );
            }

            JSONArray extras = orderJson.getJSONArray("extras");
            for(int i=0; i<extras.length(); i++) {
                OrderExtra extra=new OrderExtra(extras.getJSONObject(i));
                // An extra whose id appeared among the extra counters is skipped, so it is not
                // listed twice.
                if(extraIds.contains(extra.getExtraId())) {
                    continue;
                }
                String countText=null;
                // A count is shown only when it is above one; 3 gives "x3", and a single extra
                // leaves the value column empty.
                if(extra.getCount()>1) {
                    countText=String.format(Locale.US, "x%d", extra.getCount());
                }
                View extraView = createBillingRow(inflater, container,
                        extra.getShortName(),
                        countText,
                        extra.getTotalPrice()!=null ? extra.getTotalPrice().toPlainString() : "");
                countersLayout.addView( extraView );
            }
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

}
