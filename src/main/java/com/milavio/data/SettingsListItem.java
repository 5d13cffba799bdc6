package com.milavio.data;

/**
 * One row of a settings list: a header (view type 0) or a row (view type 1) with an optional icon
 * (-1 for none).
 */
public class SettingsListItem {

    public enum SettingsOption {
        HEADER, SUGGEST_FEATURE, FAQ, CONTACT_US
    }

    private final String title;
    private final int icon;
    private final int listViewType;
    private final SettingsOption settingsOption;

    public SettingsListItem(String title, int icon, int listViewType, SettingsOption settingsOption) {
        this.title = title;
        this.icon = icon;
        this.listViewType = listViewType;
        this.settingsOption = settingsOption;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getListViewType() {
        return listViewType;
    }

    public SettingsOption getSettingsOption() {
        return settingsOption;
    }
}
