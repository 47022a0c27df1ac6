package com.pelverel.karmamachine.app;

import android.app.Application;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.accounts.Scope;

/**
 * The application: sets up the API library before any screen uses it.
 */
public class KarmaMachine extends Application {
    /**
     * The scopes the app's calls need, asked for at login.
     */
    public static final Scope[] SCOPES = new Scope[] {
            Scope.IDENTITY, Scope.READ, Scope.VOTE, Scope.MYSUBREDDITS
    };

    private static final String USER_AGENT = "android:com.pelverel.karmamachine:v1.0";

    /**
     * The client id registered for the app; it also names the app's storage folder.
     */
    private static final String CLIENT_ID = "karmamachine";

    private static final String REDIRECT_URI = "karmamachine://oauth";

    @Override
    public void onCreate() {
        super.onCreate();
        Reddit.instantiate(this, USER_AGENT, CLIENT_ID, REDIRECT_URI);
    }
}
