/*
 * Hosts the programme guide, adding the portrait EPGFragment or the landscape EPGFragmentLandscape
 * by the current orientation and passing the chosen group id in its arguments. A spinner shows the
 * media groups as a collapsible tree. The chosen id lives in selectedTVGroupId: onCreate reads it
 * from the intent, the spinner listener updates it, and onConfigurationChanged writes it into the
 * new fragment's arguments. The shown rows are kept in list, each group's children in childsMap,
 * and the expanded groups in openedMediaGroups. init builds all three, handleArrow edits list and
 * openedMediaGroups, and the adapter reads them when it draws rows.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Dictionary;
import tv.evtaro.android.transport.Storage;

public class EPGActivity extends BaseActivity {

    private static final String TAG = "EPGActivity";

    private static final String FRAGMENT_TAG_PORTRAIT = "fragment_portrait";
    private static final String FRAGMENT_TAG_LANDSCAPE = "fragment_landscape";
    public static final String TV_GROUP_ID = "tv_group_id";
    /**
     * -1 means all groups; it matches the id of the synthetic "all" entry put at the head of the
     * spinner list.
     */
    private long selectedTVGroupId = -1;

    ArrayAdapter<Storage.MediaGroup> adapter;
    Set<Storage.MediaGroup> openedMediaGroups;

    List<Storage.MediaGroup> list = new ArrayList<>();
    List<Storage.MediaGroup> availableGroups = new ArrayList<>();
    /**
     * Keyed by group id: the adapter draws an arrow only for ids present as keys, and init reads
     * the values as that group's children.
     */
    Map<Long, List<Storage.MediaGroup>> childsMap = new HashMap<>();

    int arrowDown = R.drawable.ic_keyboard_arrow_down_black_24dp;
    int arrowRight = R.drawable.ic_keyboard_arrow_right_black_24dp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.navigation_item_epg);

        FragmentManager fm = getSupportFragmentManager();
        Bundle intentExtras = getIntent().getExtras();
        // Without extras, a bundle carrying -1 is built, so the fragment always gets a TV_GROUP_ID
        // argument.
        if (intentExtras == null) {
            intentExtras = new Bundle();
            intentExtras.putLong(TV_GROUP_ID, selectedTVGroupId);
        }
        // A group asked for by the intent starts selected in the spinner.
        selectedTVGroupId = intentExtras.getLong(TV_GROUP_ID, selectedTVGroupId);

        // A fragment found by tag after recreation is reused; a new one is added only when none
        // exists, so a restored activity does not get a second copy.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment epgFragmentLandscape = fm.findFragmentByTag(FRAGMENT_TAG_LANDSCAPE);

            Log.d(TAG, "epgFragmentLandscape="+epgFragmentLandscape);


            if (epgFragmentLandscape == null) {
                FragmentTransaction ft = fm.beginTransaction();
                EPGFragmentLandscape epg = new EPGFragmentLandscape();
                epg.setArguments(intentExtras);
                // The landscape fragment goes into rootLayout, and the portrait one into
                // fragment_container.
                ft.add(R.id.rootLayout, epg, FRAGMENT_TAG_LANDSCAPE);
                ft.commit();
            }

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Fragment epgFragment = fm.findFragmentByTag(FRAGMENT_TAG_PORTRAIT);

            Log.d(TAG, "epgFragment="+epgFragment);


            if (epgFragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                EPGFragment epgF = new EPGFragment();
                epgF.setArguments(intentExtras);
                ft.add(R.id.fragment_container, epgF, FRAGMENT_TAG_PORTRAIT);
                ft.commit();
            }

        }
    }

    @Override
    protected void init() {

        super.init();

        Storage.downloadTvChannels(new Runnable() {
            @Override
            public void run() {
                Storage.downloadMediaGroups(new Runnable() {
                    @Override
                    public void run() {

                        Spinner spinner = (Spinner) findViewById(R.id.group_spinner);

                        // list and childsMap are cleared because init runs again on every
                        // orientation change.
                        list.clear();

                        availableGroups = Utils.getAvailableGroups();
                        childsMap.clear();
                        List<Storage.MediaGroup> groups = Utils.sortByHierarchy(availableGroups, childsMap);


                        // With a group chosen, the set returned for it starts expanded; with an id
                        // of 0 or below, nothing is expanded.
                        openedMediaGroups = selectedTVGroupId > 0 ? Utils.getOpenedMediaGroups(selectedTVGroupId, availableGroups) : new HashSet<Storage.MediaGroup>();

                        Set<Storage.MediaGroup> visibleGroups = new HashSet<>();
                        for (Storage.MediaGroup openedMediaGroup: openedMediaGroups) {

                            visibleGroups.add(openedMediaGroup);
                            // An opened group shows itself and its direct children.
                            visibleGroups.addAll(childsMap.get(openedMediaGroup.id));

                        }

                        for (Storage.MediaGroup group: groups) {

                            // Top-level groups (parent_id 0) always show, and deeper groups only
                            // under an opened group. For example, if group 5 is opened with
                            // children 7 and 8, rows 7 and 8 are listed, but a child of 7 is
                            // listed only if 7 is also opened.
                            if (group.parent_id == 0 || visibleGroups.contains(group)) {
                                list.add(group);
                            }
                        }

                        // Synthetic "all" entry. Its id of -1 selects all channels in the
                        // fragments, and its group_code of -1 stops the adapter from drawing an
                        // arrow on it.
                        Storage.MediaGroup group = new Storage.MediaGroup();
                        group.id = -1;
                        group.group_code = -1;
                        group.name = getString(R.string.epg_spinner_group_all);
                        list.add(0, group);


                        adapter = new TVGroupsFilterAdapter(EPGActivity.this, R.layout.activity_epg_simple_spinner_item, list, R.layout.activity_epg_simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);

                        // Selects by position. If no id matches, the spinner keeps its default
                        // first item, the "all" entry.
                        for (int i = 0; i< list.size(); i++) {
                            if (list.get(i).id == selectedTVGroupId) {
                                spinner.setSelection(i);
                                break;
                            }
                        }

                        spinner.setOnItemSelectedListener(new TvGroupsItemSelectedListener());

                    }
                }, CacheManager.Type.CACHE_OR_WEB, Dictionary.TYPE_IPTV_TV);
            }
        });

    }

    /**
     * The clicked row must hold a channel_name child whose tag is the TvChannel.
     */
    public void onChannelClick(View view) {
        Storage.TvChannel tvChannel = (Storage.TvChannel) view.findViewById(R.id.channel_name).getTag();

        handleChannel(tvChannel);

    }

    public void handleChannel(Storage.TvChannel tvChannel) {

        Utils.startTVPlayer(tvChannel, this);

    }

    class TvGroupsItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // The row's tag is its MediaGroup, set in createViewFromResource.
            Storage.MediaGroup mediaGroup = (Storage.MediaGroup) view.getTag();

            selectedTVGroupId = mediaGroup.id;

            FragmentManager fm = getSupportFragmentManager();

            // The fragment is found by the same tag it was added under and must implement
            // OnTVGroupChangeListener.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                OnTVGroupChangeListener fragment = (OnTVGroupChangeListener) fm.findFragmentByTag(FRAGMENT_TAG_LANDSCAPE);
                fragment.onTVGroupId(mediaGroup.id);

            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                OnTVGroupChangeListener fragment = (OnTVGroupChangeListener) fm.findFragmentByTag(FRAGMENT_TAG_PORTRAIT);
                fragment.onTVGroupId(mediaGroup.id);

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Implemented by the guide fragments to receive a new group id; in EPGFragment, -1 shows all
     * channels.
     */
    interface OnTVGroupChangeListener {
        void onTVGroupId(long tvGroupId);
    }

    /**
     * Draws the closed spinner row and the drop-down rows from separate layouts through one shared
     * binder.
     */
    class TVGroupsFilterAdapter extends ArrayAdapter<Storage.MediaGroup> {

        private int resource;
        private int dropDownResource;

        public TVGroupsFilterAdapter(Context context, int resource, List<Storage.MediaGroup> list, int dropDownResource) {

            super(context, resource, list);

            this.resource = resource;
            this.dropDownResource = dropDownResource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return createViewFromResource(position, convertView, parent, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return createViewFromResource(position, convertView, parent, dropDownResource);
        }

        /**
         * Indents four spaces per level, so level 2 gets eight leading spaces. An arrow is handled
         * only when the layout has R.id.arrow. It is shown for groups with children in childsMap,
         * pointing down when the group is in openedMediaGroups.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                            int resource) {

            View view;
            TextView text;

            if (convertView == null) {
                view = getLayoutInflater().inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            text = (TextView) view.findViewById(android.R.id.text1);


            Storage.MediaGroup item = getItem(position);

            StringBuilder indentPref = new StringBuilder();
            for (int i = 0; i < item.level; i++) {
                indentPref.append("    ");
            }

            text.setText(indentPref + item.name);

            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

            if (arrow != null) {
                if (item.group_code != -1 && childsMap.containsKey(item.id)) {
                    int arrowDrawableId = openedMediaGroups.contains(item) ? arrowDown : arrowRight;
                    arrow.setImageResource(arrowDrawableId);
                    arrow.setVisibility(View.VISIBLE);
                    arrow.setTag(item);
                    // Records which drawable is showing, so handleArrow can toggle it without
                    // reading the image back.
                    arrow.setTag(R.id.ARROW_DRAWABLE_ID, Integer.valueOf(arrowDrawableId));
                } else {
                    arrow.setVisibility(View.GONE);
                }
            }

            view.setTag(item);

            return view;
        }

    }

    /**
     * Toggles a group's expanded state from its arrow view, whose tags hold the group and the
     * drawable id. A missing drawable tag counts as collapsed, so the first tap expands.
     */
    public void handleArrow(View view) {

        Storage.MediaGroup group = (Storage.MediaGroup) view.getTag();

        ImageView image = (ImageView) view;

        Integer arrowDrawableId = (Integer) view.getTag(R.id.ARROW_DRAWABLE_ID);

        int newArrowId;

        if (arrowDrawableId == null || arrowDrawableId == arrowRight) {
            newArrowId = arrowDown;
        } else {
            newArrowId = arrowRight;
        }

        image.setImageResource(newArrowId);
        view.setTag(R.id.ARROW_DRAWABLE_ID, newArrowId);

        // Rows after the group are removed while their level is deeper. For example, with the
        // group at level 0 followed by rows at levels 1, 2, 1 and 0, the three deeper rows go and
        // the scan stops at the next level-0 row. Removed rows also leave openedMediaGroups, so
        // they come back collapsed.
        if (newArrowId != arrowDown) {
            // collapse: remove all deeper groups that follow this one

            int position = list.indexOf(group);

            List<Storage.MediaGroup> subList = new ArrayList<>();

            for (int i = position+1; i < list.size(); i++) {
                Storage.MediaGroup item = list.get(i);

                if (item.level > group.level) {
                    subList.add(item);
                } else{
                    break;
                }

            }

            list.removeAll(subList);
            openedMediaGroups.remove(group);
            openedMediaGroups.removeAll(subList);

        } else {
            // expand: insert the direct children right after this group

            int position = list.indexOf(group);

            // Children are inserted in availableGroups order, each after the previous one; a group
            // at position 3 with two children places them at 4 and 5. Each child's level is
            // overwritten so its indentation follows the parent.
            for (Storage.MediaGroup item: availableGroups) {

                if (item.parent_id == group.id){
                    item.level = group.level + 1;
                    list.add(++position, item);
                }

            }

            openedMediaGroups.add(group);

        }

        // Redraws the spinner rows from the edited list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");

        setContentView(R.layout.activity_epg);

        init();

        drawerToggle.syncState();

        getSupportActionBar().setTitle(R.string.navigation_item_epg);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            intentExtras = new Bundle();
        }
        // The spinner's choice (at first the intent's TV_GROUP_ID) is carried across rotation.
        intentExtras.putLong(TV_GROUP_ID, selectedTVGroupId);

        FragmentManager fm = getSupportFragmentManager();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            FragmentTransaction ft = fm.beginTransaction();
            EPGFragmentLandscape epg = new EPGFragmentLandscape();
            epg.setArguments(intentExtras);
            ft.replace(R.id.rootLayout, epg, FRAGMENT_TAG_LANDSCAPE);
            ft.commitAllowingStateLoss();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            FragmentTransaction ft = fm.beginTransaction();
            EPGFragment epg = new EPGFragment();
            epg.setArguments(intentExtras);
            ft.replace(R.id.fragment_container, epg, FRAGMENT_TAG_PORTRAIT);
            ft.commitAllowingStateLoss();
            // The radio player view is shown again only for the portrait layout.
            RadioPlayer.showRadioPlayerView(EPGActivity.this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        RadioPlayer.showRadioPlayerView(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean b = super.onCreateOptionsMenu(menu);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Search is hidden in landscape.
            menuItemActionSearch.setVisible(false);

        }

        return b;
    }

    @Override
    protected Class getSearchableActivity() {
        return EPGActivitySearch.class;
    }

    @Override
    int getContentView() {
        return R.layout.activity_epg;
    }

}
