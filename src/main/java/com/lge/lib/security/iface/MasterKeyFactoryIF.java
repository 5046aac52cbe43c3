/*
 * Delegates key creation to the single MasterKeyFactory each instance builds, returning its lists
 * unchanged.
 */
package com.lge.lib.security.iface;

import lib.internal.core.security.impl.MasterKeyFactory;

import java.util.ArrayList;

public class MasterKeyFactoryIF {
    private MasterKeyFactory keyFactory = new MasterKeyFactory();

    public MasterKeyFactoryIF() {
    }

    public ArrayList<MasterKey> createKeys(String securetext) {
        return keyFactory.createKeys(securetext);
    }

    /**
     * Takes raw bytes rather than text, with no length check here.
     */
    public ArrayList<MasterKey> createFixedKeys(byte[] mks) {
        return keyFactory.createFixedKeys(mks);
    }
}
