/*
 * Shows the LAYOUTS names as a single-choice list with the module's current layout checked.
 * Picking one queues a database update on the BackgroundTask thread, tells layoutListener straight
 * away and dismisses. The caller must set module, moduleId and layoutListener before the dialog is
 * shown, because onCreateDialog and select read them directly. Dismissal is passed on to the
 * optional dismissListener.
 */
package app.feed.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.living.tarot.R;

import java.util.Arrays;

import app.feed.common.BackgroundTask;

/** Lets the user pick the list layout of a module and stores the choice. */
public class LayoutSelectDialog extends DialogFragment {
    // "CARD" stands for every other value: the list shows those with its plain rows.
    private static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "CARD"};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public static LayoutSelectDialog newInstance() {
        return new LayoutSelectDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any layout not in the array, null included, gives -1 and checks the last entry, index 12
        // ("CARD").
        int checked = Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        if (checked < 0)
            checked = LAYOUTS.length - 1;
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> select(LAYOUTS[which]))
                .create();
    }

    private void select(final String layout) {
        // Taken before queuing because the task may run after dismiss, when requireContext would
        // throw on the detached fragment.
        final ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        final Long id = moduleId;
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                appContext.dbManager.updateModuleLayout(id, layout);
                return null;
            }
        }.execute();
        // This runs before the write has happened, because execute only queues doInBackground; the
        // screen switches layout without waiting for the database.
        layoutListener.onLayoutSelected(layout);
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
