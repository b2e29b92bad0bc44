/*
 * Supplies the two tabs of the printer picker: position 0 is the Bluetooth list and position 1 the
 * USB list. Both are built through newInstance with the same order id and print text. Tab titles
 * come from string resources through the context held by the base adapter.
 */
package app.printers;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.BasePagerAdapter;

import su.zenlebex.client54_deliveio.R;

public class PrintersPagerAdapter extends BasePagerAdapter {
    int orderId;
    String printData;

    public PrintersPagerAdapter(Context context, FragmentManager fm, int orderId, String printData) {
        super(context, fm);
        this.orderId = orderId;
        this.printData = printData;
    }

    @Override
    protected Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return BluetoothPrintersFragment.newInstance(orderId, printData);
            case 1:
                return UsbPrintersFragment.newInstance(orderId, printData);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.printer_bluetooth);
            case 1:
                return context.getString(R.string.printer_usb);
        }
        return null;
    }

    /**
     * Must equal the number of positions handled in createFragment and getPageTitle. Any other position
     * yields null there.
     */
    @Override
    public int getCount() {
        return 2;
    }
}
