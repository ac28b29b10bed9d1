/*
 * Carries a channel name into an EPG request and holds the programme list handed back; getEpgs
 * returns null until setEpgs is called.
 */
package com.elrevik.diypi.model;

import java.util.List;

/**
 * The channel of one EPG request; the plugin hands the programmes back through setEpgs.
 */
public class Channel {
    private final String name;
    private List<EpgItem> epgs;

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<EpgItem> getEpgs() {
        return epgs;
    }

    public void setEpgs(List<EpgItem> epgs) {
        this.epgs = epgs;
    }
}
