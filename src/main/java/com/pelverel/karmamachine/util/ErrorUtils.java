/*
 * Maps a failure to one of three error kinds by walking its cause chain, and puts the matching
 * string resource into a TextView.
 */
package com.pelverel.karmamachine.util;

import android.widget.TextView;

import com.pelverel.karmamachine.R;

import java.io.IOException;

import retrofit.RetrofitError;

public class ErrorUtils {

    /**
     * The three kinds pick the message that setMessage shows.
     */
    public enum Type {
        NETWORK_NO_CONNECTION, NETWORK_REDDIT, GENERIC
    }

    private ErrorUtils() { }

    /**
     * A network failure means no connection and an HTTP error status means the server failed.
     * Wrapping exceptions are unwrapped through their causes.
     */
    public static Type parse(Throwable e) {
        // Each link in the cause chain is checked in turn, outermost first. A RetrofitError of any
        // other kind, or a different exception, moves on to its cause. For example, a
        // RuntimeException wrapping a NETWORK RetrofitError gives NETWORK_NO_CONNECTION.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof RetrofitError) {
                final RetrofitError.Kind kind = ((RetrofitError) t).getKind();
                if (kind == RetrofitError.Kind.NETWORK) {
                    return Type.NETWORK_NO_CONNECTION;
                } else if (kind == RetrofitError.Kind.HTTP) {
                    return Type.NETWORK_REDDIT;
                }
            } else if (t instanceof IOException) {
                return Type.NETWORK_NO_CONNECTION;
            }
        }
        // This is reached when no link matched, including when e is null.
        return Type.GENERIC;
    }

    public static void setMessage(TextView textView, Throwable e) {
        final int resId;
        // The message follows parse, with GENERIC covering every unmatched failure.
        switch (parse(e)) {
            case NETWORK_NO_CONNECTION:
                resId = R.string.error_network_no_connection;
                break;
            case NETWORK_REDDIT:
                resId = R.string.error_network_reddit;
                break;
            default:
                resId = R.string.error_generic;
                break;
        }
        textView.setText(resId);
    }
}
