package com.pelverel.karmamachine.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelverel.karmamachine.R;

/**
 * Tells the user that the session expired and the account was signed out.
 */
public class ExpiredLogoutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.expired_logout_title)
                .setMessage(R.string.expired_logout_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
