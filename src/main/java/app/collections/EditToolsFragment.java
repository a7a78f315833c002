/*
 * Hosts the image editor's text and brush tools as a row of icon tabs above a shared container,
 * and passes every value the tool fragments report on to one EditImageListener. onViewCreated
 * loads the font names, builds one tab per icon, then creates the tool fragments, adds them all to
 * tool_container and shows the brush tool. Switching tools never removes a fragment: selectTab
 * hides the tool in currentTab and shows the new one, so each tool keeps its state. attachFragment
 * and detachFragment also set EditImageActivity.exitConfirmed to true or false on every call, even
 * for a null fragment.
 */
package app.collections;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltara.editimage.activity.EditImageActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Each tool fragment calls back through one of these listener interfaces. Every callback only
 * forwards to listener when one has been set, so events that arrive before setListener are
 * dropped.
 */
public class EditToolsFragment extends BaseToolFragment implements View.OnClickListener,
    TabLayout.OnTabSelectedListener,
    BrushFragment.Listener, EffectFragment.Listener,
    ColorPickerFragment.Listener,
    FontPickerFragment.Listener,
    OpacityFragment.Listener {

    /**
     * These indices are both tab positions in tabLayout and keys for the tab fragments. Only four
     * icons exist, so index 4 gets no tab and is reached only through onOpacityTabRequested.
     */
    public static final int TAB_BRUSH = 0;
    public static final int TAB_FONT = 1;
    public static final int TAB_EFFECT = 2;
    public static final int TAB_COLOR = 3;
    public static final int TAB_OPACITY = 4;

    /**
     * The order must match TAB_BRUSH..TAB_COLOR, because setupTabs adds one tab per icon in this order.
     */
    private int[] tabIcons = {
        AppResources.DrawableRes.ic_tab_brush,
        AppResources.DrawableRes.ic_tab_font,
        AppResources.DrawableRes.ic_tab_effect,
        AppResources.DrawableRes.ic_tab_color
    };
    private ImageView backButton;
    private TabLayout tabLayout;
    private FragmentManager fragmentManager;

    private ToolFragment brushFragment;
    private ToolFragment fontPickerFragment;
    private ToolFragment effectFragment;
    private ToolFragment colorPickerFragment;
    private ToolFragment opacityFragment;
    /**
     * Set only by newInstance; an instance created any other way passes 0 to
     * EffectFragment.newInstance.
     */
    private int textSize;
    /**
     * -1 means no tool has been shown yet, which makes selectTab hide every tool instead of just
     * the previous one.
     */
    private int currentTab = -1;
    /**
     * Cleared by closeEditor so that onTabReselected ignores taps while the editor closes; only
     * onTabSelected sets it back to true.
     */
    private boolean tabListenerEnabled = true;
    private EditImageListener listener = null;
    /**
     * Stays null when FontRepository returns null, and then no font picker is created.
     */
    private ArrayList<String> fontNames = null;

    /**
     * Each icon is inflated from item_tool_tab, but only the inner tab_icon view becomes the tab's
     * custom view, with the icon set as its background.
     */
    private void setupTabs() {
        backButton.setOnClickListener(this);
        for (int resIcon : tabIcons) {
            final View view = activity.getLayoutInflater()
                .inflate(AppResources.LayoutRes.item_tool_tab, null);

            View icon = view.findViewById(AppResources.IdRes.tab_icon);
            icon.setBackgroundResource(resIcon);
            tabLayout.addTab(tabLayout.newTab().setCustomView(icon));
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * An empty list only shows the toast; because it is still non-null, initTabFragments still
     * creates a font picker with no fonts. A null result shows the toast and leaves out the font
     * picker.
     */
    private void loadFontNames() {
        fontNames = FontRepository.getFontNames();
        if (fontNames == null || (fontNames.size() <= 0)) {
            Toast.makeText(getContext(), getString(AppResources.StringRes.no_fonts_found), Toast.LENGTH_SHORT).show();
        }
    }

    private int getBackStackCount(FragmentManager fm) {
        return fm.getBackStackEntryCount();
    }

    private Fragment findTabFragment(FragmentManager fm) {
        return fm.findFragmentById(AppResources.IdRes.tool_container);
    }

    /**
     * Null entries are skipped inside detachFragment, which still clears exitConfirmed for each
     * one, so exitConfirmed is false after this call.
     */
    private void hideAllTabs() {
        detachFragment(fragmentManager, brushFragment);
        detachFragment(fragmentManager, fontPickerFragment);
        detachFragment(fragmentManager, effectFragment);
        detachFragment(fragmentManager, colorPickerFragment);
        detachFragment(fragmentManager, opacityFragment);
    }

    /**
     * Each call commits its own transaction. Because it uses add rather than replace, all tools
     * stay in tool_container together, and hide and show decide which one is seen.
     */
    private void addFragment(FragmentManager fm, Fragment fragment) {
        final FragmentTransaction trans = fm.beginTransaction();
        trans.add(AppResources.IdRes.tool_container, fragment);
        trans.commit();
    }

    /**
     * An index outside 0 to 4, such as -1, matches no case and does nothing.
     */
    private void setTabVisible(int index, boolean visible) {
        switch (index) {
            case TAB_BRUSH: {
                setFragmentAttached(brushFragment, visible);
                break;
            }
            case TAB_FONT: {
                setFragmentAttached(fontPickerFragment, visible);
                break;
            }
            case TAB_EFFECT: {
                setFragmentAttached(effectFragment, visible);
                break;
            }
            case TAB_COLOR: {
                setFragmentAttached(colorPickerFragment, visible);
                break;
            }
            case TAB_OPACITY: {
                setFragmentAttached(opacityFragment, visible);
                break;
            }
        }
    }

    /**
     * Example: from the brush tab, selecting 3 hides brushFragment, shows colorPickerFragment and
     * sets currentTab to 3. Selecting index 1 while fontPickerFragment is null hides the previous
     * tool and shows nothing, but currentTab still becomes 1.
     */
    private void selectTab(int index) {
        if(currentTab == -1) {
            hideAllTabs();
        } else {
            setTabVisible(currentTab, false);
        }
        setTabVisible(index, true);
        currentTab = index;
    }

    private void setFragmentAttached(Fragment fragment, boolean attached) {
        if(attached) {
            attachFragment(fragmentManager, fragment);
        } else {
            detachFragment(fragmentManager, fragment);
        }
    }

    /**
     * Uses hide rather than detach, so the fragment's view and state are kept for the next show.
     * exitConfirmed is set before the null check.
     */
    private void detachFragment(FragmentManager fm, Fragment fragment) {
        EditImageActivity.exitConfirmed = false;
        if (fragment == null) return;
        final FragmentTransaction trans = fm.beginTransaction();
        trans.hide(fragment).commit();
    }

    /**
     * textSize is stored in a field and is read later, when initTabFragments creates the
     * EffectFragment.
     */
    public static EditToolsFragment newInstance(int textSize) {
        EditToolsFragment f = new EditToolsFragment();
        f.textSize = textSize;
        return f;
    }

    /**
     * Passes the tool_container resource value as a back stack entry id with
     * POP_BACK_STACK_INCLUSIVE, so that entry and every entry above it are popped if such an entry
     * exists.
     */
    private void reserveContainer(FragmentManager fm) {
        fm.popBackStack(AppResources.IdRes.tool_container, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Sets exitConfirmed to true even when the fragment is null, for example a missing font
     * picker.
     */
    private void attachFragment(FragmentManager fm, Fragment fragment) {
        EditImageActivity.exitConfirmed = true;
        if (fragment == null) return;
        fm.beginTransaction().show(fragment).commit();
    }

    @Override
    public void onOpacityChanged(int opacity) {
        if (listener != null) {
            listener.onOpacityChanged(opacity);
        }
    }

    @Override
    public void onBackgroundOpacityChanged(int opacity) {
        if (listener != null) {
            listener.onBackgroundOpacityChanged(opacity);
        }
    }

    @Override
    public void onTextSizeChanged(int size) {
        if (listener != null) {
            listener.onTextSizeChanged(size);
        }
    }

    @Override
    public void onFontSelected(String fontName) {
        if (listener != null) {
            listener.onFontSelected(fontName);
        }
    }

    /**
     * Changes the visible tool but not the highlighted tab in tabLayout, because selectTab never
     * touches tabLayout.
     */
    public void showBrushTab() {
        selectTab(TAB_BRUSH);
    }

    @Override
    public void onShadowOpacityChanged(int opacity) {
        if (listener != null) {
            listener.onShadowOpacityChanged(opacity);
        }
    }

    /**
     * Tab callbacks are switched off before the current tool is detached. Only then is
     * popBackStack called on the host fragment manager.
     */
    public void closeEditor() {
        this.tabListenerEnabled = false;
        // If no tool was ever shown, currentTab is -1 and this hides nothing.
        setTabVisible(currentTab, false);
        // Pops the back stack of the manager that holds this fragment, which is not necessarily
        // fragmentManager, the activity's manager that holds the tools.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    /**
     * Unlike selectTab, it hides only the opacity tool before showing the colour picker, so any
     * other tool that is showing stays visible.
     */
    public void showColorTab() {
        setFragmentAttached(opacityFragment, false);
        setFragmentAttached(colorPickerFragment, true);
        currentTab = TAB_COLOR;
    }

    @Override
    public void onBackgroundColorSelected(int color) {
        if (listener != null) {
            listener.onBackgroundColorSelected(color);
        }
    }

    /**
     * Ignored until initTabFragments, run from onViewCreated, has created the effect fragment.
     */
    public void setEffectLevel(int progress) {
        if (effectFragment == null) return;
        ((EffectFragment) effectFragment).setEffectLevel(progress);
    }

    /**
     * The opacity tool has no tab, so it is reached only here through selectTab, and the tab strip
     * keeps its previous highlight. After that, listener hears onOpacityTabShown.
     */
    @Override
    public void onOpacityTabRequested(int textColor) {
        selectTab(TAB_OPACITY);
        if (listener != null) {
            listener.onOpacityTabShown();
        }
    }

    /**
     * Every fragment is added to tool_container before selectTab(0) detaches all but the brush
     * fragment. The font picker is created only when fontNames is non-null, so fontPickerFragment
     * can stay null.
     */
    public void initTabFragments() {
        // The tools live in the activity's fragment manager, not in this fragment's child manager.
        fragmentManager = activity.getSupportFragmentManager();
        brushFragment = new BrushFragment().setListener(this);
        effectFragment = EffectFragment.newInstance(textSize).setListener(this);
        colorPickerFragment = new ColorPickerFragment().setListener(this);
        opacityFragment = new OpacityFragment().setListener(this);

        if (getBackStackCount(fragmentManager) > 0) {
            reserveContainer(fragmentManager);
        }

        // When fontNames is null no font picker is created, but setupTabs has still added the font
        // tab at position 1.
        if (fontNames != null) {
            fontPickerFragment = new FontPickerFragment().setListener(this);
            ((FontPickerFragment) fontPickerFragment).setFontNames(fontNames);
            addFragment(fragmentManager, fontPickerFragment);
        }

        addFragment(fragmentManager, brushFragment);
        addFragment(fragmentManager, effectFragment);
        addFragment(fragmentManager, colorPickerFragment);
        addFragment(fragmentManager, opacityFragment);
        // On a fresh instance currentTab is -1, so this hides all five tools and shows only the
        // brush. On a later call it hides only the new fragment at the last-shown index.
        selectTab(TAB_BRUSH);
    }

    @Override
    public void onShadowColorSelected(int color) {
        if (listener != null) {
            listener.onShadowColorSelected(color);
        }
    }

    @Override
    public void onLetterSpacingChanged(int progress) {
        if (listener != null) {
            listener.onLetterSpacingChanged(progress);
        }
    }

    public void setOpacityLevel(int progress) {
        if (opacityFragment == null) return;
        ((OpacityFragment) opacityFragment).setOpacityLevel(progress);
    }

    @Override
    public void onTypefaceSelected(Typeface typeface) {
        if (listener != null) {
            listener.onTypefaceSelected(typeface);
        }
    }

    @Override
    public void onLineSpacingChanged(int progress) {
        if (listener != null) {
            listener.onLineSpacingChanged(progress);
        }
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public EditToolsFragment setListener(EditImageListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onShadowRadiusChanged(int progress) {
        if (listener != null) {
            listener.onShadowRadiusChanged(progress);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clears exitConfirmed and hides, rather than removes, the fragment tagged
        // ImageEditorFragment.FRAGMENT_TAG with the four custom animations. The transaction is not
        // added to the back stack.
        if (id == AppResources.IdRes.back_button) {
            EditImageActivity.exitConfirmed = false;
            final Fragment oldFragment = getFragmentManager().findFragmentByTag(ImageEditorFragment.FRAGMENT_TAG);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AppResources.AnimRes.fragment_enter, AppResources.AnimRes.fragment_exit,
                AppResources.AnimRes.fragment_pop_enter, AppResources.AnimRes.fragment_pop_exit);
            transaction.hide(oldFragment);
            transaction.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.toolId = 4;
        return inflater.inflate(AppResources.LayoutRes.fragment_edit_tools, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(AppResources.IdRes.back_button);
        tabLayout = view.findViewById(AppResources.IdRes.tab_layout);
        // Must run before initTabFragments, which reads fontNames to decide whether a font picker
        // exists.
        loadFontNames();
        setupTabs();
        initTabFragments();
    }

    @Override
    public void onEffectCleared() {
        if (listener != null) {
            listener.onEffectCleared();
        }
    }

    /**
     * True after onOpacityTabRequested until another tool is selected; showColorTab sets
     * currentTab to 3.
     */
    public boolean isOpacityTabSelected() {
        return currentTab == TAB_OPACITY;
    }

    /**
     * Forwards to the effect fragment, not the brush fragment, and is ignored before that fragment
     * exists.
     */
    public void setBrushSize(int size) {
        if (effectFragment == null) return;
        ((EffectFragment) effectFragment).setBrushSize(size);
    }

    @Override
    public void onStrokeWidthChanged(int progress) {
        if (listener != null) {
            listener.onStrokeWidthChanged(progress);
        }
    }

    @Override
    public void onShadowOffsetChanged(int dx) {
        if (listener != null) {
            listener.onShadowOffsetChanged(dx);
        }
    }

    @Override
    public void onBoldToggled() {
        if (listener != null) {
            listener.onBoldToggled();
        }
    }

    @Override
    public void onItalicToggled() {
        if (listener != null) {
            listener.onItalicToggled();
        }
    }

    /**
     * Ignored after closeEditor. Otherwise it shows the tapped tool again, which matters when a
     * tool was shown without changing the selected tab. Example: after onOpacityTabRequested from
     * the colour tab, tapping colour again fires a reselect, and selectTab(3) hides opacity and
     * shows the colour picker.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (!tabListenerEnabled) return;
        final int position = tab.getPosition();
        boolean shouldChange = false;
        switch (position) {
            case TAB_BRUSH:
            case TAB_FONT:
            case TAB_EFFECT:
            case TAB_COLOR: {
                shouldChange = true;
                break;
            }
        }
        if (shouldChange) {
            selectTab(position);
        }
    }

    /**
     * Does not check tabListenerEnabled but sets it back to true. Only the effect tab also
     * notifies listener, before the switch. Position 4 never arrives because setupTabs adds only
     * four tabs.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        boolean shouldChange = false;
        switch (position) {
            case TAB_BRUSH:
            case TAB_FONT: {
                shouldChange = true;
                break;
            }
            case TAB_EFFECT: {
                shouldChange = true;
                if (listener != null) {
                    listener.onEffectTabSelected();
                }
                break;
            }
            case TAB_COLOR: {
                shouldChange = true;
                break;
            }
        }
        if (shouldChange) {
            tabListenerEnabled = true;
            selectTab(position);
        }
    }

    /**
     * selectTab, called from onTabSelected, already hides the previous tool.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
