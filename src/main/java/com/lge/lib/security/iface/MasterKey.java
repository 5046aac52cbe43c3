/*
 * Mutable holder pairing key and mki byte arrays with text fields.
 */
package com.lge.lib.security.iface;

public class MasterKey {
    public String keySecureText;
    public byte[] key;
    public String mkiSecureText;
    public byte[] mki;

    public MasterKey() {

    }
}
