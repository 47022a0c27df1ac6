package com.pelverel.areddit.exceptions;

/**
 * A thing that is looked up by name has no valid name.
 */
public class InvalidNameException extends Exception {
    public static final InvalidNameException SUBREDDIT_UNSET =
            new InvalidNameException("The subreddit's display name is not set.");

    public InvalidNameException(String message) {
        super(message);
    }
}
