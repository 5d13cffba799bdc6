/*
 * Shows the support list of the settings screens and opens the matching help page when a row is
 * tapped. onCreate builds the items through SettingsLogic and wraps them in the inner adapter
 * before any view exists. onViewCreated then sets the action bar and attaches that adapter, with
 * this fragment as click listener, to the list. Taps are routed by each item's settings option to
 * a SettingsLogic launcher, and the adapter draws two kinds of rows: disabled headers and themed
 * option rows with an optional tinted icon.
 */
package com.milavio.ui.fragments.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.SettingsListItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private SettingsAdapter supportAdapter;
    private SettingsLogic settingsLogic;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsLogic = SettingsLogic.getInstance();
        ArrayList<SettingsListItem> settingsListItems = settingsLogic.createSupportSettingsListItems(getActivity());
        // Layout resource 0 is passed because getView inflates its own layouts and never falls
        // back to the ArrayAdapter default.
        supportAdapter = new SettingsAdapter(getActivity(), 0, settingsListItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_support_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the host to be an AppCompatActivity; any other activity makes this cast throw.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar can be null when the host has none, and the title and back arrow are then
        // skipped.
        if(actionBar != null) {
            actionBar.setTitle(R.string.Support);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setAdapter(supportAdapter);
        setThemeValues(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are disabled by the adapter, so only option rows reach this point.
        SettingsListItem clickedItem = supportAdapter.getItem(position);
        // Options other than the three handled here fall to default and do nothing.
        switch (clickedItem.getSettingsOption()){

            case SUGGEST_FEATURE:
                settingsLogic.launchUserVoiceForum(getActivity());
                break;

            case FAQ:
                openKnowledgeBase();
                break;

            case CONTACT_US:
                openContactUs();
                break;

            default:
                break;
        }
    }

    private void openKnowledgeBase(){
        settingsLogic.launchUserVoiceKnowledgeBase(getActivity());
    }

    private void openContactUs(){
        settingsLogic.launchUserVoiceContactUs(getActivity());
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Caches the title color and two resource ids from ThemeUtils when created, and getView reads
     * them for each row.
     */
    private class SettingsAdapter extends ArrayAdapter<SettingsListItem>{

        private LayoutInflater inflater;
        private int titleColor;
        private int dividerColor;
        private int clickableBackground;

        public SettingsAdapter(Context context, int resource, List<SettingsListItem> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            // The title color is turned into a color int here because setTextColor needs one,
            // while the divider and background stay resource ids for setBackgroundResource.
            titleColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());
            clickableBackground = ThemeUtils.getClickableBackgroundSelector();
            dividerColor = ThemeUtils.getDividerColor();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SettingsListItem listItem = getItem(position);
            View listItemView;
            if(isHeaderItem(position)){

                // Header rows get the headline layout with a divider, and their text color is
                // resolved on each call rather than cached.
                listItemView = inflater.inflate(R.layout.list_view_headline, parent, false);
                TextView headlineTextView = listItemView.findViewById(R.id.text_view);
                View dividerView = listItemView.findViewById(R.id.divider);

                headlineTextView.setText(listItem.getTitle());
                headlineTextView.setTextColor(getContext().getResources().getColor(ThemeUtils.getNavigationDrawerTextColor()));
                dividerView.setBackgroundResource(dividerColor);
            }else{

                listItemView = inflater.inflate(R.layout.settings_data_list_item, parent, false);
                TextView titleTextView = listItemView.findViewById(R.id.title_text_view);
                ImageView iconImageView = listItemView.findViewById(R.id.icon_image_view);

                titleTextView.setText(listItem.getTitle());

                int iconRes = listItem.getIcon();
                // An icon of -1 marks an item without one, and GONE hides the image so it takes no
                // space.
                if(iconRes == -1){
                    iconImageView.setVisibility(View.GONE);
                }else{
                    iconImageView.setVisibility(View.VISIBLE);
                    iconImageView.setImageResource(iconRes);
                    // SRC_IN keeps the icon's shape and fills it with the primary color.
                    iconImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                }

                titleTextView.setTextColor(titleColor);
                listItemView.setBackgroundResource(clickableBackground);

            }
            return listItemView;
        }

        @Override
        public int getItemViewType(int position) {
            SettingsListItem listItem = getItem(position);
            // ListView needs this to be 0 or 1 because getViewTypeCount returns 2, with 0 marking
            // a header.
            return listItem.getListViewType();
        }

        // view type 0 is a header row
        public boolean isHeaderItem(int position){
            return getItemViewType(position) == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling headers keeps them from being clicked, so onItemClick never gets a header
            // position.
            return !isHeaderItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
