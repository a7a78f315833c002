/*
 * Shows the user's saved videos and photos in two ViewPager tabs, each a MediaListFragment, under
 * a toolbar with search, sort, select-all and delete actions. Each toolbar action is fanned out to
 * every attached page by looking the page up through the adapter's instantiateItem. Pages report
 * selection changes back to this fragment as their SelectionListener, and updateSelectionTitle
 * then swaps the toolbar between its search and selection menu groups. The sort choice lives in
 * static fields on MediaFile, loaded from PrefUtils in initViews. setupToolbar must run before
 * anything else touches menu or toolbar, and viewPager must be set before any action that loops
 * over pages.
 */
package com.media.soltara.slideshow.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.bsoft.core.AdBannerLoader;
import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import app.collections.SlideshowDatabase;

public class StudioFragment extends BaseFragment implements
        MediaListFragment.SelectionListener {

    /**
     * Set by the StudioPagerAdapter constructor to the listener passed in (this fragment, from
     * initViews) and handed to each page in getItem.
     */
    private MediaListFragment.SelectionListener listener;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private Menu menu;
    private SearchView searchView;

    public static StudioFragment newInstance() {
        return new StudioFragment();
    }

    private void resetState() {
        return;
    }

    /**
     * Returning false lets SearchView carry out its default close, clearing the query and
     * collapsing, after the sort item is shown again.
     */
    private boolean onSearchClose() {
        menu.findItem(R.id.action_sort).setVisible(true);
        return false;
    }

    private void onNavigationClick(View v) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        navigateBack();
    }

    /**
     * Sort is hidden while the search field is open; onSearchClose restores it.
     */
    private void onSearchClick(View v) {
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    /**
     * For FragmentPagerAdapter, instantiateItem returns the fragment already registered for that
     * position, or else creates one. The isAdded check skips any page that was just created and
     * not yet attached. The title is reset to 0 because the selection has been deleted.
     */
    private void confirmDeleteAll(DialogInterface dialog, int which) {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment item = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            if (item.isAdded() && item instanceof MediaListFragment) {
                ((MediaListFragment) item).deleteSelected();
            }
        }
        updateSelectionTitle(0);
    }

    /**
     * Each attached page toggles its own select-all, so the selection state is kept in the pages,
     * not here.
     */
    private void selectAll() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment item = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            if (item.isAdded() && item instanceof MediaListFragment) {
                ((MediaListFragment) item).toggleSelectAll();
            }
        }
    }

    /**
     * Nothing is deleted unless OK is pressed; Cancel only dismisses the dialog.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_delete_videos)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    confirmDeleteAll(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Called on every keystroke and on submit. The same query goes to both pages, so the other tab
     * is already filtered when the user switches to it.
     */
    private void applyQuery(String mQuery) {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment item = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            if (item.isAdded() && item instanceof MediaListFragment) {
                ((MediaListFragment) item).applySearch(mQuery);
            }
        }
    }

    /**
     * A count of 3 shows the selection group with the title "3"; a count of 0 shows the search
     * group and the studio title. It dereferences menu and toolbar, so it must not run before
     * setupToolbar.
     */
    public void updateSelectionTitle(int count) {
        if (count > 0) {
            menu.setGroupVisible(R.id.group_select, true);
            menu.setGroupVisible(R.id.group_search, false);
            toolbar.setTitle(String.valueOf(count));
        } else {
            menu.setGroupVisible(R.id.group_select, false);
            menu.setGroupVisible(R.id.group_search, true);
            toolbar.setTitle(R.string.studio);
        }
    }

    /**
     * The search and sort items return early. Every other item, including select-all and delete
     * after their action, falls through to the refresh loop below.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                selectAll();
                break;
            case R.id.action_delete_all:
                showDeleteDialog();
                break;
            case R.id.menu_sort_by_title_az:
                // These are static, so every page shares them.
                MediaFile.sortField = MediaFile.SORT_BY_NAME;
                MediaFile.sortDirection = MediaFile.ORDER_ASCENDING;
                break;
            case R.id.menu_sort_by_title_za:
                MediaFile.sortField = MediaFile.SORT_BY_NAME;
                MediaFile.sortDirection = MediaFile.ORDER_DESCENDING;
                break;
            case R.id.menu_sort_by_time_asc:
                MediaFile.sortField = MediaFile.SORT_BY_TIME;
                MediaFile.sortDirection = MediaFile.ORDER_ASCENDING;
                break;
            case R.id.menu_sort_by_time_desc:
                MediaFile.sortField = MediaFile.SORT_BY_TIME;
                MediaFile.sortDirection = MediaFile.ORDER_DESCENDING;
                break;
            case R.id.action_search:
                return true;
            case R.id.action_sort:
                return false;
        }
        // The refresh passes the current static sort to each attached page, so the pages re-sort
        // even when the order did not change.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            if (fragment.isAdded() && fragment instanceof MediaListFragment) {
                ((MediaListFragment) fragment).refreshAfterUpdate(MediaFile.sortField, MediaFile.sortDirection);
            }
        }
        return false;
    }

    private void setupToolbar(View mRoot) {
        toolbar = mRoot.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> {
            onNavigationClick(v);
        });
        toolbar.inflateMenu(R.menu.menu_studio);
        menu = toolbar.getMenu();
        // Starts the toolbar in search mode, with no selection shown.
        updateSelectionTitle(0);
        toolbar.setOnMenuItemClickListener(item -> {
            return onMenuItemSelected(item);
        });

        // The SearchView is the action view of the action_search menu item, so its listeners must
        // be set after the menu is inflated.
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(v -> onSearchClick(v));
        searchView.setOnCloseListener(() -> onSearchClose());
    }

    @Override
    protected void initViews(View mRoot) {
        // Keeps ADJUST_RESIZE while the studio is shown; onDestroy puts back ADJUST_PAN for the
        // rest of the activity.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setupToolbar(mRoot);
        // The saved sort is loaded into the static fields before the adapter creates pages, so
        // their first load can use it.
        MediaFile.sortField = PrefUtils.getSortField(requireContext());
        MediaFile.sortDirection = PrefUtils.getSortDirection(requireContext());
        if (MyApplication.appEnabled) {
            FrameLayout layoutAd = mRoot.findViewById(R.id.layout_ad_banner);
            AdBannerLoader.create(requireActivity(), layoutAd)
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }
        StudioPagerAdapter adapter = new StudioPagerAdapter(getChildFragmentManager(), this);
        viewPager = mRoot.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = mRoot.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Tab indexes must match getItem: 0 is video and 1 is photo. getTabAt returns one tab per
        // page, so these two calls rely on getCount returning 2.
        tabLayout.getTabAt(0).setText(getString(R.string.video));
        tabLayout.getTabAt(1).setText(getString(R.string.photo));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tabs clears every page's selection and resets the toolbar, so a
                // selection never spans both tabs.
                updateSelectionTitle(0);
                PagerAdapter adapter = viewPager.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment item = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
                    if (item.isAdded() && item instanceof MediaListFragment) {
                        ((MediaListFragment) item).clearSelection();

                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With only two pages, a limit of 1 keeps the page not shown instantiated, so the loops
        // over pages usually reach both.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_studio, container, false);
    }

    /**
     * Search focus is dropped whenever the selection changes, before the toolbar switches groups.
     */
    @Override
    public void onSelectedCountChanged(int count) {
        Logger.logWarning("xxx onCreate Multi Select");
        if (searchView != null) {
            searchView.clearFocus();
        }
        updateSelectionTitle(count);
    }

    @Override
    public void onSelectionExit() {
        Logger.logWarning("xxx onClearMultiSelect");
    }

    @Override
    public boolean isSelectionActive() {
        Logger.logWarning("xxx isChecked Item");
        return false;
    }

    @Override
    public void onDestroy() {
        // requireActivity throws IllegalStateException once the fragment is detached; catching it
        // lets super.onDestroy still run.
        try {
            requireActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If any page has a selection, Back only clears the selections on all pages and stays on this
     * screen. handledBack makes the toolbar reset once even when both pages had selections. For
     * example, with two videos selected and no photos, both pages are cleared and the screen
     * stays; a second Back leaves the screen.
     */
    @Override
    protected void navigateBack() {
        PagerAdapter adapter = viewPager.getAdapter();
        boolean handledBack = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment item = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
            if (item.isAdded() && item instanceof MediaListFragment) {
                MediaListFragment listPage = (MediaListFragment) item;
                if (listPage.hasSelection() && !handledBack) {
                    updateSelectionTitle(0);
                    handledBack = true;
                }
                listPage.clearSelection();
            }
        }
        if (!handledBack) {
            super.navigateBack(); // Gọi navigateBack() từ BaseFragment
        }
    }

    /**
     * This is an inner class, so its constructor can write the outer listener field.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    public class StudioPagerAdapter extends FragmentPagerAdapter {
        public StudioPagerAdapter(@NonNull FragmentManager fm, MediaListFragment.SelectionListener listener) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            StudioFragment.this.listener = listener;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // The ViewPager asks only for positions below getCount, which is 2, so the null
            // default is not reached.
            switch (position) {
                case 0:
                    MediaListFragment fragment = MediaListFragment.newInstance(SlideshowDatabase.TYPE_VIDEO);
                    fragment.setSelectionListener(StudioFragment.this.listener);
                    return fragment;
                case 1:
                    MediaListFragment fragment2 = MediaListFragment.newInstance(SlideshowDatabase.TYPE_IMAGE);
                    fragment2.setSelectionListener(StudioFragment.this.listener);
                    return fragment2;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
