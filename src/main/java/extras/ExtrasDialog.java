/*
 * Hosts an ExtrasAdapter in a list with Cancel and OK buttons for editing one order's extras.
 * show() resets the adapter from the order each time the dialog appears. OK writes the adapter's
 * selection into the order, then sends it through the service binder and stores the returned list
 * on the order. Instance state saves the showing flag together with the adapter's lists.
 */
package extras;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import app.util2.LogUtils;
import app.util2.ThemeUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

public class ExtrasDialog extends AlertDialog {
    private SkatServiceBinder skatService;
    public ExtrasAdapter adapter;
    public Order order;
    private Context context;

    public ExtrasDialog(Context context, SkatServiceBinder skatService, Order order) {
        super(context);
        this.skatService = skatService;
        this.context = context;
        this.order = order;
        // Adapter is made with the order up front so its selection exists before the list is bound
        // in onCreate.
        adapter = new ExtrasAdapter(this.context, order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_extras);

        ((ListView) findViewById(R.id.extras_list)).setAdapter(adapter);

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the adapter's own selection list, so the order receives that list
                // object.
                List selectedExtras = adapter.getSelectedExtras();

                if (order != null) {
                    // Set locally first, so the order keeps the user's choice when the service is
                    // missing or the remote call fails.
                    order.setExtras(selectedExtras);

                    if (skatService != null) {
                        try {
                            // On success the service's returned list replaces the local selection
                            // on the order.
                            order.setExtras(skatService.updateOrderExtras(selectedExtras));
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        LogUtils.logWarning("ExtrasDialog", "Extras is not set because skatService is null");
                    }
                } else {
                    LogUtils.logWarning("ExtrasDialog", "Extras is not set because order is null");
                }

                dismiss();
            }
        });
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The flag lets restore skip adapter state for a dialog that was not on screen.
        state.putBoolean("ExtrasDialog_" + "shown", isShowing());
        adapter.saveState(state);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtils.logDebug("ExtrasDialog", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean("ExtrasDialog_" + "shown")) {
            adapter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), so each appearance discards unsaved edits and reloads the
        // selection from the order.
        adapter.setOrder(order);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColor(context, R.attr.backColor)));
            // Let the dialog take focus and show the soft keyboard.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
