/*
 * Holds the data for one row of a settings list: an icon resource id, a value text, a comment text
 * and a selection flag. The fields are public and mutable, and the three-argument constructor
 * creates a row that is not selected.
 */
package com.zaldelio.spyglass;

public class SettingsListRowInfo {

    public int     iconId;
    public String  value;
    public String  comment;
    public boolean selected;

    public SettingsListRowInfo(final int     iconId,
                               final String  value,
                               final String  comment) {
        this(iconId,
             value,
             comment,
             false);
    }

    public SettingsListRowInfo(final int     iconId,
                               final String  value,
                               final String  comment,
                               final boolean selected) {
        this.iconId = iconId;
        this.value = value;
        this.comment = comment;
        this.selected = selected;
    }
}
