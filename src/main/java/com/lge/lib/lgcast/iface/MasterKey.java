/*
 * Holds a master key and its mki, each both as bytes and as text.
 */
package com.lge.lib.lgcast.iface;

/**
 * @hide
 */
public class MasterKey{
    public byte[] mki          ;
    public byte[] key          ;
    public String mkiSecureText;
    public String keySecureText;
}
