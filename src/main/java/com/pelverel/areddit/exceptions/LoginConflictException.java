package com.pelverel.areddit.exceptions;

/**
 * A service call was made while a user is logging in.
 */
public class LoginConflictException extends Exception {
    public LoginConflictException() {
        super("A service call cannot be made while a user is logging in.");
    }
}
