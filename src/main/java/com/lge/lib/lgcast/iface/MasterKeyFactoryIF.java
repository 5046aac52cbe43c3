/*
 * Forwards each request to one MasterKeyParser instance, which builds a list of MasterKey objects
 * from a named file or from given key bytes.
 */
package com.lge.lib.lgcast.iface;

import com.lge.lib.lgcast.func.MasterKeyParser;

import java.util.ArrayList;

/**
 * @hide
 */
public class MasterKeyFactoryIF{
    private MasterKeyParser parser = new MasterKeyParser();

    public ArrayList<MasterKey> createKeys(String filename){
        return parser.createKeys(filename);
    }

    public ArrayList<MasterKey> createFixedKeys(byte[] keyText){
        return parser.createFixedKeys(keyText);
    }
}
