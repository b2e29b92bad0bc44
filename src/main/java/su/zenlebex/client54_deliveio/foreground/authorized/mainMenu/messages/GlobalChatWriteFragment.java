/*
 * Shows a compose form for a global chat message, with a choice between operators and one driver
 * chosen by driver code. sendFromForm reads the form, calls sendMessage, and checks the sendFailed
 * flag it sets; only a successful remote call clears the text and pops the screen. A template
 * chosen in the picker is put into the text field rather than sent. The form survives recreation
 * in three steps: onSaveInstanceState copies the views into the driverCode and message fields and
 * the bundle, onCreate reads them back, and onCreateView writes them into the new views.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public class GlobalChatWriteFragment extends BaseFragment implements TemplatesDialogFragment.TemplateSelectionListener {

    // 0 - operators, 1 - driver
    int recipient = 0;

    /**
     * These hold saved or restored values between recreation steps; while the form is on screen,
     * the EditTexts hold the live values.
     */
    String driverCode;
    String message;

    View.OnClickListener recipientListener;
    View.OnFocusChangeListener driverCodeFocusListener;

    /**
     * Set to true at the start of each sendMessage call and cleared only when the remote call
     * returns normally. sendFromForm reads it right after the call.
     */
    private boolean sendFailed;

    public void clearMessage() {
        // The field is found through the activity, not through this fragment's view, so it must be
        // attached to the activity's layout.
        EditText editText = requireActivity().findViewById(R.id.messageText);
        editText.setText("");
    }

    public String getDriverCode() {
        EditText editText = requireActivity().findViewById(R.id.driverCodeText);
        return editText.getText().toString();
    }

    public String getMessageText() {
        return ((EditText) requireActivity().findViewById(R.id.messageText)).getText().toString();
    }

    public int getRecipient() {
        return recipient;
    }

    public void openTemplates() {
        if (!checkServiceReady()) return;
        List<String> tpl = null;
        try {
            tpl = service.getChatTemplates();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (tpl != null) {
            TemplatesDialogFragment.newInstance((ArrayList<String>) tpl).show(getChildFragmentManager(), "templates");
        }
    }

    /**
     * Recipient, driver code and text are read from the form when send is pressed. The form is
     * cleared and the screen closed only when the remote call succeeded; otherwise the typed text
     * stays in the form.
     */
    public void sendFromForm() {
        if (!checkServiceReady()) return;

        // These locals shadow the fields of the same names, so sending does not change the saved
        // driverCode or message.
        int recipient = getRecipient();
        String driverCode = getDriverCode();
        String message = getMessageText();
        sendMessage(message, recipient, driverCode);
        // For example, if sendChatMessage throws a RemoteException, sendFailed stays true, so the
        // typed text is kept and the screen stays open.
        if (sendFailed) return;
        clearMessage();
        navController.popBackStack();
    }

    public void sendMessage(String message, int recipient, String driverCode) {
        // The flag is preset to true so that both the early return for a null service and a thrown
        // exception count as failure.
        sendFailed = true;
        if (service == null) return;
        ChatChannel channel = ChatChannel.createGlobal();
        if (recipient == 1) {
            channel.setId(driverCode);
        }
        ChatMessage chatMessage = new ChatMessage(channel, message);
        try {
            service.sendChatMessage(channel, chatMessage, false);
            // This line runs only when sendChatMessage returns without throwing.
            sendFailed = false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setMessageText(String text) {
        EditText editText = requireActivity().findViewById(R.id.messageText);
        editText.setText(text);
    }

    public void setRecipient(int newRecipient) {
        recipient = newRecipient;
    }

    @Override
    public void onTemplateSelected(String template) {
        // Unlike on the channel screen, a chosen template replaces the typed text and waits for
        // the user to press send.
        setMessageText(template);
    }

    /**
     * creates the listeners and restores screen state from saved instance
     * @param savedInstanceState saved instance for restoring state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Giving focus to the driver code field switches the recipient to the driver and updates
        // the radio buttons; losing focus changes nothing.
        driverCodeFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) return;
                setRecipient(1);
                // requireView is used here because focus changes only happen while the view
                // exists.
                updateRecipientButtons(requireView());
            }
        };

        recipientListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioButton radioButtonClicked = (RadioButton) v;
                int id = radioButtonClicked.getId();

                // A click on any other view id leaves the recipient unchanged.
                if (id == R.id.recipientOperators) {
                    setRecipient(0);
                } else if (id == R.id.recipientDriver) {
                    setRecipient(1);
                }
            }
        };

        // On first creation the fields keep their defaults: recipient 0 and null texts.
        if (savedInstanceState == null) return;

        recipient = savedInstanceState.getInt("recipient");
        message = savedInstanceState.getString("message");
        driverCode = savedInstanceState.getString("driverCode");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_message, container, false);

        // Blank or null saved values are skipped, so the layout's own contents stay in place.
        if (!AppUtils.isBlank(driverCode)) {
            ((EditText) view.findViewById(R.id.driverCodeText)).setText(driverCode);
        }
        if (!AppUtils.isBlank(message)) {
            ((EditText) view.findViewById(R.id.messageText)).setText(message);
        }

        // Sets the radio buttons from the restored recipient, or from 0, before the listeners are
        // attached.
        updateRecipientButtons(view);

        ((RadioButton) view.findViewById(R.id.recipientOperators)).setOnClickListener(recipientListener);
        ((RadioButton) view.findViewById(R.id.recipientDriver)).setOnClickListener(recipientListener);

        ((EditText) view.findViewById(R.id.driverCodeText)).setOnFocusChangeListener(driverCodeFocusListener);

        ((Button) view.findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFromForm();
            }
        });
        ((Button) view.findViewById(R.id.selectTemplate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplates();
            }
        });
        return view;
    }

    public void updateRecipientButtons(View view) {
        RadioButton b1 = view.findViewById(R.id.recipientOperators);
        RadioButton b2 = view.findViewById(R.id.recipientDriver);
        // Any recipient other than 0 or 1 leaves both radio buttons as they were.
        switch (recipient) {
            case 0:
                b1.setChecked(true);
                b2.setChecked(false);
                break;
            case 1:
                b1.setChecked(false);
                b2.setChecked(true);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // When a field cannot be found, findViewById returns null and the value already held in
        // the field is saved instead.
        Activity activity = requireActivity();
        EditText et = activity.findViewById(R.id.driverCodeText);
        if (et != null) {
            driverCode = et.getText().toString();
        }
        et = activity.findViewById(R.id.messageText);
        if (et != null) {
            message = et.getText().toString();
        }

        saveInstanceState.putString("driverCode", driverCode);
        saveInstanceState.putString("message", message);
        saveInstanceState.putInt("recipient", recipient);

        super.onSaveInstanceState(saveInstanceState);
    }
}
