/*
 * Holds the fields of one token response from the access-token endpoint; copy and the copying
 * constructor assign all five fields from another instance.
 */
package com.pelverel.areddit.accounts;

public class AccessInfo {
    public String access_token;
    public String token_type;
    public long expires_in;
    public String scope;
    public String refresh_token;

    public AccessInfo() {}
    public AccessInfo(AccessInfo src) {
        copy(src);
    }

    public void copy(AccessInfo src) {
        access_token = src.access_token;
        token_type = src.token_type;
        expires_in = src.expires_in;
        scope = src.scope;
        refresh_token = src.refresh_token;
    }
}
