/*
 * A named preset holding ten band values as strings, read and written through plain getters and
 * setters.
 */
package com.dorredor.lapptech.player;

public class Preset {
    String name;
    String[] bands;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Needs at least ten entries or indexing throws; entries past the tenth are dropped, and later
     * writes to the caller's array don't reach this copy.
     */
    public void setBands(String[] bands)
    {
        this.bands=new String[10];
        for (int i = 0; i < 10; i++) {
            this.bands[i]=bands[i];
        }
    }

    public String[] getBands() {
        return bands;
    }
}
