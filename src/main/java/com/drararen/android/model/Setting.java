package com.drararen.android.model;

/**
 * One row of the settings list: its title and the drawable resource of its icon.
 */
public class Setting {

    private String title;
    private int icon;

    public Setting(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
