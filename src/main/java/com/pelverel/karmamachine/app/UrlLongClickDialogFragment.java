/*
 * Shows a dialog titled with a long-pressed URL that offers three actions: open the URL, copy it,
 * or share it. The URL travels in the fragment arguments, so the dialog can be rebuilt after
 * re-creation, and the click listener acts on the index of the chosen item.
 */
package com.pelverel.karmamachine.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelverel.karmamachine.R;
import com.pelverel.karmamachine.util.SystemUtils;

/**
 * A long-pressed link: open it in the browser, copy it or share it.
 */
public class UrlLongClickDialogFragment extends DialogFragment {
    private static final String ARG_URL =
            "com.pelverel.karmamachine.app.UrlLongClickDialogFragment.arg_url";

    public static UrlLongClickDialogFragment newInstance(String url) {
        final UrlLongClickDialogFragment fragment = new UrlLongClickDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here; the listener below closes over this value.
        final String url = getArguments().getString(ARG_URL);
        // Item order: open in browser, copy, share (R.array.url_long_click_actions)
        return new AlertDialog.Builder(getActivity())
                .setTitle(url)
                .setItems(R.array.url_long_click_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 0 or 1 falls through to sharing.
                        if (which == 0) {
                            // SystemUtils.openUrl gets the hosting activity and the URL unchanged.
                            SystemUtils.openUrl(getActivity(), url);
                        } else if (which == 1) {
                            ((ClipboardManager) getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText("Link", url));
                        } else {
                            // A plain-text send intent carrying the URL as both subject and text.
                            // The chooser makes the user pick the receiving app each time.
                            final Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_SUBJECT, url);
                            share.putExtra(Intent.EXTRA_TEXT, url);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share,
                                    getString(R.string.share_title)));
                        }
                    }
                })
                .create();
    }
}
