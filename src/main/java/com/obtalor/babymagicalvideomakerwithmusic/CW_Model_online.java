/*
 * Pairs a path string with a boolean flag, both set in the constructor and read back through two
 * getters.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

public class CW_Model_online {
    String path;
    boolean flag;

    public CW_Model_online(String strpath, boolean flag) {
        path = strpath;
        this.flag = flag;
    }

    public String getStrpath() {
        return path;
    }

    public boolean getflag() {
        return flag;
    }
}
