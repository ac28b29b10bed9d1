/*
 * Immutable programme entry; EpgList compares start as text with the current HH:mm, so start must
 * be zero-padded.
 */
package com.elrevik.diypi.model;

/**
 * One programme: start and end as HH:mm, and its title.
 */
public class EpgItem {
    public final String start;
    public final String end;
    public final String title;

    public EpgItem(String start, String end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }
}
