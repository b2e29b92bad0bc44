/*
 * Dialog that lets the user confirm or edit an order's final price before the taximeter stops.
 * show and newInstance pass the order id and a suggested price through the arguments, onCreate
 * reads them back, and onCreateView prefills the price field. OK calls this class's onClick, which
 * sends the entered price, or only the order id when the text is not a number.
 */
package order.dialog;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;

public class OrderFinishDialogFragment extends ServiceFragment
  implements View.OnClickListener
{
  View rootView;
  /**
   * initialPrice and orderId stay 0 when the fragment has no arguments.
   */
  double initialPrice=0;
  int orderId=0;

  public OrderFinishDialogFragment() {
  }

  public static OrderFinishDialogFragment newInstance(int orderId, double price) {
    OrderFinishDialogFragment fragment = new OrderFinishDialogFragment();
    Bundle args = new Bundle();
    args.putInt("orderId", orderId);
    args.putDouble("initialPrice", price);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onClick(View v) {
    // The dialog is dismissed before the input is read; rootView still holds the view, so its text
    // can still be read.
    dismiss();
    EditText input=(EditText)rootView.findViewById(R.id.orderPrice);
    // Nothing is sent unless getLogin() returns true.
    if(getLogin()) {
      try {
        double res=Double.parseDouble(input.getText().toString());
        service2.stopOrderTaximeterWithPrice(res);
      } catch(NumberFormatException ex) {
        try {
          service2.stopOrderTaximeter(orderId);
        } catch(RemoteException exa) {
          LogUtils.logException("OrderFinishDialogFragment", exa);
        }
      } catch(RuntimeException ex) {
        throw ex;
      } catch(RemoteException ex) {
        throw new RuntimeException(ex);
      } catch (Exception exb) {
        LogUtils.logException("OrderFinishDialogFragment", exb);
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if(args==null) {
      return;
    }
    orderId=args.getInt("orderId");
    initialPrice=args.getDouble("initialPrice");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView=inflater.inflate(R.layout.fragment_order_finish_dialog, container, false);

    EditText input=(EditText)rootView.findViewById(R.id.orderPrice);
    // String.valueOf of a double always shows a decimal part, so 150 appears as "150.0", which
    // parseDouble reads back unchanged.
    input.setText(String.valueOf(initialPrice));

    Button cancelButton=(Button)rootView.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });

    Button okButton=(Button)rootView.findViewById(R.id.okButton);
    // OK goes to onClick above, while Cancel only dismisses.
    okButton.setOnClickListener(this);

    return rootView;
  }

  public static void show(FragmentManager manager, int orderId, double price) {
    OrderFinishDialogFragment fragment=OrderFinishDialogFragment.newInstance(orderId, price);
    FragmentTransaction transaction=manager.beginTransaction();

    // Added with a tag but no container view; commit schedules the transaction to run later rather
    // than at once.
    transaction.add(fragment, "OrderFinishDialogFragment");
    transaction.commit();
  }
}
