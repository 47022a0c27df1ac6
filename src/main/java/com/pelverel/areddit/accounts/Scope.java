package com.pelverel.areddit.accounts;

/**
 * OAuth scopes an app can ask the user to approve.
 */
public enum Scope {
    IDENTITY, READ, VOTE, MYSUBREDDITS;

    /**
     * The wire name, e.g. "mysubreddits".
     */
    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
