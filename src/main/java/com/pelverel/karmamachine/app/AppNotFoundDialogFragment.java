/*
 * Builds a one-button alert for a URL passed in the fragment arguments. The URL is formatted into
 * the message string, and OK only dismisses the dialog.
 */
package com.pelverel.karmamachine.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelverel.karmamachine.R;

/**
 * Tells the user that no app can open a URL.
 */
public class AppNotFoundDialogFragment extends DialogFragment {
    /**
     * Read back in onCreateDialog from the arguments, so the URL is still there when the fragment
     * and its dialog are recreated.
     */
    private static final String ARG_URL =
            "com.pelverel.karmamachine.app.AppNotFoundDialogFragment.arg_url";

    public static AppNotFoundDialogFragment newInstance(String url) {
        final AppNotFoundDialogFragment fragment = new AppNotFoundDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_not_found_title)
                .setMessage(getString(R.string.app_not_found_message,
                        getArguments().getString(ARG_URL)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
