package com.pelverel.areddit.exceptions;

/**
 * The server no longer accepts the active account's refresh token.
 */
public class RevokedTokenException extends Exception {
    public RevokedTokenException(Throwable cause) {
        super("The refresh token has been revoked.", cause);
    }
}
