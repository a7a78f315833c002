/*
 * Maps the app's generated R ids to constant names grouped by kind: view ids, animations, strings,
 * layouts, a colour and drawables. Several names point at the same resource, such as
 * panelContainer and ID_FRAGMENT_CONTAINER, or the three sets of panel animations. Screens written
 * against any of these names therefore get the same views and transitions. Every field is a copy
 * of an R value that is read statically, and the class holds no state of its own.
 */
package app.collections;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The photo editor's resource ids, under the names its screens use.
 */
public final class AppResources {

    /**
     * The constructor is private so that this holder of constants can never be instantiated.
     */
    private AppResources() {
    }

    /**
     * View ids. A lookup with findViewById gives null for an id that is not in the inflated
     * layout, so each id must exist in the layout of the screen that uses it.
     */
    public static final class IdRes {
        public static final int editorContainer = R.id.editorContainer;
        public static final int adMobView = R.id.adMobView;
        /** The editor's panel container, looked up by the activity: one id with ID_FRAGMENT_CONTAINER. */
        public static final int panelContainer = R.id.editor_fragment_container;
        public static final int ID_FRAGMENT_CONTAINER = R.id.editor_fragment_container;
        public static final int ID_ROOT = R.id.editor_root;
        public static final int ID_BOTTOM_BAR = R.id.editor_bottom_bar;
        public static final int ID_TOOLBAR = R.id.editor_toolbar;
        public static final int ID_STICKER_VIEW = R.id.sticker_view;
        public static final int ID_PHOTO = R.id.editor_photo;
        public static final int ID_BOTTOM_PANEL = R.id.editor_bottom_panel;
        public static final int ID_OVERLAY_CONTAINER = R.id.editor_overlay_container;
        public static final int ID_TOOLS_CONTAINER = R.id.editor_tools_container;
        public static final int ID_DELETE_CONTAINER = R.id.editor_delete_container;
        public static final int ID_BACK = R.id.editor_back;
        public static final int ID_BLUR = R.id.editor_blur;
        public static final int ID_TOGGLE_TOOLBAR = R.id.editor_toggle_toolbar;
        public static final int ID_FILTER = R.id.editor_filter;
        public static final int ID_CROP = R.id.editor_crop;
        public static final int ID_FRAME = R.id.editor_frame;
        public static final int ID_OVERLAY = R.id.editor_overlay;
        public static final int ID_NOISE = R.id.editor_noise;
        public static final int ID_STICKER = R.id.editor_sticker;
        public static final int ID_ADD_TEXT = R.id.editor_add_text;
        public static final int ID_SAVE = R.id.editor_save;
        public static final int ID_RESET = R.id.editor_reset;
        public static final int ID_UNDO = R.id.editor_undo;
        public static final int ID_INPUT_TEXT = R.id.input_text;
        /**
         * The lower-case names from here on match their R names exactly.
         */
        public static final int back_button = R.id.back_button;
        public static final int tab_layout = R.id.tab_layout;
        public static final int tool_container = R.id.tool_container;
        public static final int tab_icon = R.id.tab_icon;
    }

    /**
     * Panel transitions. enterAnim, ANIM_ENTER and fragment_enter are all the same slide-in, and
     * each pop variant repeats its enter or exit partner, so going back plays the same motion as
     * going forward.
     */
    public static final class AnimRes {
        public static final int enterAnim = R.anim.editor_panel_in;
        public static final int exitAnim = R.anim.editor_panel_out;
        public static final int popEnterAnim = R.anim.editor_panel_in;
        public static final int popExitAnim = R.anim.editor_panel_out;
        public static final int ANIM_ENTER = R.anim.editor_panel_in;
        public static final int ANIM_EXIT = R.anim.editor_panel_out;
        public static final int ANIM_POP_ENTER = R.anim.editor_panel_in;
        public static final int ANIM_POP_EXIT = R.anim.editor_panel_out;
        /**
         * The _2 set fades in and out instead of sliding.
         */
        public static final int ANIM_ENTER_2 = R.anim.fade_in;
        public static final int ANIM_EXIT_2 = R.anim.fade_out;
        public static final int ANIM_POP_ENTER_2 = R.anim.fade_in;
        public static final int ANIM_POP_EXIT_2 = R.anim.fade_out;
        public static final int fragment_enter = R.anim.editor_panel_in;
        public static final int fragment_exit = R.anim.editor_panel_out;
        public static final int fragment_pop_enter = R.anim.editor_panel_in;
        public static final int fragment_pop_exit = R.anim.editor_panel_out;
    }

    /**
     * String ids for the exit and reset dialogs, the text input dialog, the empty-font message and
     * the banner's unit id.
     */
    public static final class StringRes {
        public static final int exitTitle = R.string.editor_exit_title;
        public static final int exitMessage = R.string.editor_exit_message;
        public static final int banner_id = R.string.ad_banner_id;
        public static final int STRING_INPUT_TITLE = R.string.editor_input_title;
        public static final int STRING_EMPTY_TEXT_WARNING = R.string.editor_empty_text;
        public static final int STRING_RESET_TITLE = R.string.editor_reset;
        public static final int STRING_RESET_MESSAGE = R.string.editor_reset_message;
        public static final int no_fonts_found = R.string.editor_no_fonts;
    }

    /**
     * Layouts of the editor activity, its fragment, the text dialog, the tools panel and one tool
     * tab.
     */
    public static final class LayoutRes {
        public static final int activity_image_edit = R.layout.activity_image_edit;
        public static final int LAYOUT_IMAGE_EDITOR = R.layout.fragment_image_editor;
        public static final int LAYOUT_TEXT_INPUT = R.layout.dialog_text_input;
        public static final int fragment_edit_tools = R.layout.fragment_edit_tools;
        public static final int item_tool_tab = R.layout.item_tool_tab;
    }

    public static final class ColorRes {
        public static final int myPrimaryColor = R.color.myPrimaryColor;
    }

    /**
     * DRAWABLE_EDIT_ICON is the sticker's edit icon. The ic_tab_ drawables are the icons of the
     * brush, font, effect and colour tabs.
     */
    public static final class DrawableRes {
        public static final int DRAWABLE_EDIT_ICON = R.drawable.sticker_icon_edit;
        public static final int ic_tab_brush = R.drawable.ic_tab_brush;
        public static final int ic_tab_font = R.drawable.ic_tab_font;
        public static final int ic_tab_effect = R.drawable.ic_tab_effect;
        public static final int ic_tab_color = R.drawable.ic_tab_color;
    }
}
