/*
 * Shows a list of template strings passed in through the fragment's arguments. The adapter is
 * built and filled in onCreate and attached to the list in onCreateView, with the emptyList view
 * shown when there are no rows. Tapping a row passes its text to the parent fragment, if the
 * parent implements TemplateSelectionListener, and then dismisses the dialog.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;

public class TemplatesDialogFragment extends ServiceFragment implements AdapterView.OnItemClickListener {

    public interface TemplateSelectionListener {
        void onTemplateSelected(String template);
    }

    List templates;
    ArrayAdapter adapter;

    /**
     * The list is stored in the arguments under "templates" so it survives recreation; onCreate
     * reads it back under the same key.
     */
    public static TemplatesDialogFragment newInstance(ArrayList<String> tpl) {
        TemplatesDialogFragment templatesDialogFragment = new TemplatesDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("templates", tpl);
        templatesDialogFragment.setArguments(bundle);
        return templatesDialogFragment;
    }

    public void onTemplateChosen(String template) {
        Fragment fragment = getParentFragment();
        // If there is no parent, or the parent is not a listener, the choice is dropped, but the
        // dialog is still dismissed.
        if (fragment instanceof TemplateSelectionListener) {
            ((TemplateSelectionListener) fragment).onTemplateSelected(template);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the arguments are checked, so with no arguments it exists
        // but stays empty and the empty view is shown.
        adapter = new ArrayAdapter(requireContext(), R.layout.item_list_string);

        Bundle args = getArguments();
        if (args == null) return;

        templates = args.getStringArrayList("templates");
        //noinspection unchecked
        adapter.addAll(templates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_global_chat_templates_dialog, container, false);
        ListView listView = root.findViewById(R.id.templatesList);
        // The empty view is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(root.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // The text is read from the row view rather than looked up by position, which relies on
        // each item_list_string row being a TextView.
        TextView tv = (TextView) view;
        String template = tv.getText().toString();
        onTemplateChosen(template);
    }

}
