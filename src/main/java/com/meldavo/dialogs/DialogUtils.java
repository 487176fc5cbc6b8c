/*
 * Shows a password prompt that guards the documents list and opens the list once the right
 * password is entered.
 */
package com.meldavo.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

public class DialogUtils {

    /**
     * Asks for the documents password. The right one is remembered for the event as
     * "<entity>_authenticated" and the list opens; a wrong one is refused with a message.
     */
    public static void showDocumentsAuthenticationDialog(final FragmentActivity activity, final DatabaseEntityAliases entity,
            final String filterApplied) {
        // The entered text is hidden, and it is read in the OK handler when the button is pressed.
        final EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(LocalizationManager.getString("documents_password_title"))
                .setView(password)
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exact, case-sensitive comparison; when no password is configured,
                        // getDocumentsPassword gives null and equals is false for every input.
                        if (!password.getText().toString().equals(CurrentEventConfigurationProvider.getDocumentsPassword())) {
                            Toast.makeText(activity, LocalizationManager.getString("documents_password_wrong"), Toast.LENGTH_LONG).show();
                            // The dialog has already closed, so after a wrong password the user
                            // must open it again.
                            return;
                        }
                        // Stored in the current event's preferences, so each event needs its own
                        // login; commit writes synchronously, before the list opens.
                        EventsManager.getEventSharedPreferences(activity).edit().putBoolean(entity + "_authenticated", true).commit();
                        String meglink = "meglink://documents/collection";
                        // The same meglink is given to the list and used as its back stack tag.
                        BaseFragment list = ListViewFragmentFactory.list(activity, entity, filterApplied, true, meglink);
                        list.setEmptyListText(LocalizationManager.getString("empty_table_view_text_documents"));
                        FragmentLauncher.addFragmentToBackStack(activity, list, meglink);
                    }
                })
                .show();
    }
}
