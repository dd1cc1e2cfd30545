/*
 * Holds one set of basic-authentication credentials, a host, realm, user name and password, as
 * plain mutable fields; the constructor sets all four, and each field has its own getter and
 * setter.
 */
package jp.telbevo.reader.util.web;

/** Basic authentication of one host and realm, as the user entered it. */
public class BasicAuthModel {
    private String host;
    private String realm;
    private String user;
    private String pass;

    /**
     * Each value is stored exactly as passed, with no check, so null or empty strings are kept.
     */
    public BasicAuthModel(String host, String realm, String user, String pass) {
        this.host = host;
        this.realm = realm;
        this.user = user;
        this.pass = pass;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
