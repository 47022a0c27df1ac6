/*
 * Confirms a logout. The account name comes in through the arguments and appears in the message.
 * The confirm button calls logoutAccount and observes the result on the main thread. An error from
 * the Observable and a RuntimeException thrown while starting the call both show the same toast;
 * cancel just dismisses. Unlike the other dialogs here, it extends the framework DialogFragment
 * rather than the support one.
 */
package com.pelverel.karmamachine.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.karmamachine.R;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Asks before logging an account out. A failed logout is reported and the account kept.
 */
public class LogoutDialogFragment extends DialogFragment {
    private static final String ARG_ACCOUNT_NAME =
            "com.pelverel.karmamachine.app.LogoutDialogFragment.arg_account_name";

    public static LogoutDialogFragment newInstance(String accountName) {
        final LogoutDialogFragment fragment = new LogoutDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_NAME, accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String accountName = getArguments().getString(ARG_ACCOUNT_NAME);
        // The result may arrive after the dialog is gone, so the toast uses the app's context.
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.logout_title)
                .setMessage(getString(R.string.logout_message, accountName))
                .setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A RuntimeException thrown synchronously by logoutAccount never reaches
                        // the Observer, so it is caught here and reported the same way.
                        try {
                            // observeOn delivers onError on the main thread, where the Toast is
                            // shown.
                            AccountManager.getInstance().logoutAccount(accountName)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Void>() {
                                        // Success needs nothing here; the alert has already
                                        // dismissed itself when the button was pressed.
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            showError(context);
                                        }

                                        @Override
                                        public void onNext(Void nothing) {
                                        }
                                    });
                        } catch (RuntimeException e) {
                            showError(context);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Static and handed its context, so showing the toast uses no field or state of the fragment.
     */
    private static void showError(Context context) {
        Toast.makeText(context, R.string.logout_error, Toast.LENGTH_SHORT).show();
    }
}
