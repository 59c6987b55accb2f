/*
 * Groups integer resource identifiers as nested classes of int constants for views, layouts, menus
 * and drawables. The adapters use Id values to find row children and Drawable values to set
 * backgrounds and icons. Each number has to match a resource packed with the app, because
 * findViewById returns null for an unknown id and resource lookups throw.
 */
package unnamed;

/**
 * Only static constants live here. Every group uses plain int, so the compiler cannot stop a value
 * from one group being passed where another group's value is expected.
 */
public final class ResourceIds {
    /**
     * Each field is a static final int set from a literal, so Java copies its value into every
     * class that uses it. After a number changes, every caller must be recompiled, or it keeps the
     * old value.
     */
    public static final class Id {
        public static final int collapseActionView = 0x7f0c001f;
        public static final int expanded_menu = 0x7f0c0041;
        public static final int action_bar = 0x7f0c004a;
        public static final int action_bar_activity_content = 0x7f0c0000;
        public static final int action_bar_container = 0x7f0c0049;
        public static final int action_bar_root = 0x7f0c0045;
        public static final int action_bar_spinner = 0x7f0c0001;
        public static final int action_bar_subtitle = 0x7f0c002e;
        public static final int action_bar_title = 0x7f0c002d;
        public static final int action_context_bar = 0x7f0c004b;
        public static final int action_menu_divider = 0x7f0c0002;
        public static final int action_menu_presenter = 0x7f0c0003;
        public static final int action_mode_bar = 0x7f0c0047;
        public static final int action_mode_bar_stub = 0x7f0c0046;
        public static final int action_mode_close_button = 0x7f0c002f;
        public static final int action_settings = 0x7f0c02ba;
        public static final int activity_chooser_view_content = 0x7f0c0030;
        public static final int always = 0x7f0c001e;
        public static final int beginning = 0x7f0c0019;
        public static final int checkbox = 0x7f0c0042;
        public static final int decor_content_parent = 0x7f0c0048;
        public static final int default_activity_button = 0x7f0c0033;
        public static final int dialog = 0x7f0c0025;
        public static final int disableHome = 0x7f0c0012;
        public static final int dropdown = 0x7f0c0026;
        public static final int edit_query = 0x7f0c004c;
        public static final int end = 0x7f0c001a;
        public static final int expand_activities_button = 0x7f0c0031;
        public static final int gvFiles = 0x7f0c01ac;
        public static final int home = 0x7f0c0004;
        public static final int homeAsUp = 0x7f0c0013;
        public static final int icon = 0x7f0c0035;
        public static final int ifRoom = 0x7f0c0020;
        public static final int image = 0x7f0c0032;
        public static final int listMode = 0x7f0c000f;
        public static final int list_item = 0x7f0c0034;
        public static final int middle = 0x7f0c001b;
        public static final int never = 0x7f0c0021;
        public static final int none = 0x7f0c0014;
        public static final int normal = 0x7f0c0010;
        public static final int progress_circular = 0x7f0c0005;
        public static final int progress_horizontal = 0x7f0c0006;
        public static final int radio = 0x7f0c0044;
        public static final int search_badge = 0x7f0c004e;
        public static final int search_bar = 0x7f0c004d;
        public static final int search_button = 0x7f0c004f;
        public static final int search_close_btn = 0x7f0c0054;
        public static final int search_edit_frame = 0x7f0c0050;
        public static final int search_go_btn = 0x7f0c0056;
        public static final int search_mag_icon = 0x7f0c0051;
        public static final int search_plate = 0x7f0c0052;
        public static final int search_src_text = 0x7f0c0053;
        public static final int search_voice_btn = 0x7f0c0057;
        public static final int shortcut = 0x7f0c0043;
        public static final int showCustom = 0x7f0c0015;
        public static final int showHome = 0x7f0c0016;
        public static final int showTitle = 0x7f0c0017;
        public static final int split_action_bar = 0x7f0c0007;
        public static final int submit_area = 0x7f0c0055;
        public static final int tabMode = 0x7f0c0011;
        public static final int title = 0x7f0c0036;
        public static final int tvTitle = 0x7f0c0077;
        public static final int up = 0x7f0c0008;
        public static final int useLogo = 0x7f0c0018;
        public static final int withText = 0x7f0c0022;
        public static final int wrap_content = 0x7f0c0027;
        public static final int okay = 0x7f0c02b8;
        public static final int ivImagePreview = 0x7f0c00e4;
        public static final int vpPreview = 0x7f0c00d5;
        public static final int gvSelectedImages = 0x7f0c00d6;
        public static final int llOptions = 0x7f0c00d4;
        public static final int rotate = 0x7f0c02bc;
        public static final int crop = 0x7f0c02bb;
        /**
         * Both adapters look up this view and cast it to OptimizedImageView. The view with this id
         * in their row layout must be of that type, or the cast throws ClassCastException.
         */
        public static final int ivThumbnail = 0x7f0c0201;
        /**
         * Both adapters cast this view to FrameLayout and switch its background between the
         * pressed and normal drawables, following each row's selection flag.
         */
        public static final int flSelector = 0x7f0c0205;
        /**
         * AlbumAdapter shows this frame for folder items and hides it for all others.
         * SelectedImagesAdapter binds it as its badge frame and hides it on every row it fills.
         */
        public static final int flAlbum = 0x7f0c0202;
        /**
         * Only AlbumAdapter reads this view. It casts it to TextView and writes the folder name
         * into it, and it handles the size field below the same way with the item's size.
         */
        public static final int tvAlbumName = 0x7f0c0203;
        public static final int tvAlbumSize = 0x7f0c0204;
        public static final int tvEmpty = 0x7f0c01ad;
    }

    public static final class Layout {
        public static final int abc_action_bar_up_container = 0x7f030001;
        public static final int abc_action_bar_view_list_nav_layout = 0x7f030002;
        public static final int abc_action_menu_item_layout = 0x7f030003;
        public static final int abc_action_menu_layout = 0x7f030004;
        public static final int abc_action_mode_bar = 0x7f030005;
        public static final int abc_action_mode_close_item_material = 0x7f030006;
        public static final int abc_activity_chooser_view = 0x7f030007;
        public static final int abc_activity_chooser_view_list_item = 0x7f030008;
        public static final int abc_expanded_menu_layout = 0x7f03000b;
        public static final int abc_list_menu_item_checkbox = 0x7f03000c;
        public static final int abc_list_menu_item_icon = 0x7f03000d;
        public static final int abc_list_menu_item_layout = 0x7f03000e;
        public static final int abc_list_menu_item_radio = 0x7f03000f;
        public static final int abc_popup_menu_item_layout = 0x7f030010;
        public static final int abc_screen_content_include = 0x7f030011;
        public static final int abc_screen_simple = 0x7f030012;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f030013;
        public static final int abc_screen_toolbar = 0x7f030014;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f030015;
        public static final int abc_search_view = 0x7f030016;
        public static final int abc_simple_dropdown_hint = 0x7f030018;
        public static final int activity_image_preview = 0x7f030026;
        public static final int actionbar_title = 0x7f03001c;
        public static final int fragment_albums_list = 0x7f03005a;
        public static final int fragment_preview = 0x7f03005b;
        public static final int list_file_info = 0x7f03006f;
        public static final int abc_action_bar_title_item = 0x7f030000;
        public static final int support_simple_spinner_dropdown_item = 0x7f0300b2;
    }

    public static final class Menu {
        public static final int menu_cab = 0x7f0f0000;
        public static final int menu_image_chooser = 0x7f0f0002;
        public static final int menu_preview = 0x7f0f0003;
    }

    /**
     * The adapters set image_background_pressed on a selected row and image_selector on any other
     * row. SelectedImagesAdapter loads ic_menu_add through Resources.getDrawable, which throws
     * Resources.NotFoundException if the id has no resource.
     */
    public static final class Drawable {
        public static final int list_background_selector = 0x7f0205a7;
        public static final int contacts_tab_bg_selector = 0x7f02015f;
        public static final int default_image_list = 0x7f020163;
        public static final int ic_action_rotate_right = 0x7f020541;
        public static final int ic_action_crop = 0x7f02053f;
        public static final int ic_bar_back = 0x7f020547;
        public static final int im_global_header = 0x7f020561;
        public static final int ic_menu_add = 0x7f02054f;
        public static final int image_background_pressed = 0x7f02056b;
        public static final int image_selector = 0x7f02056c;
        public static final int ic_filechooser_launcher = 0x7f02054b;
        public static final int ic_file = 0x7f02054a;
        public static final int ic_folder = 0x7f02054c;
        public static final int preview_button_selector = 0x7f02065f;
        public static final int abc_btn_check_material = 0x7f02000a;
        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f02000b;
        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f02000c;
        public static final int abc_btn_radio_material = 0x7f02000e;
        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f02000f;
        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f020010;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f020013;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f020014;
        public static final int abc_cab_background_internal_bg = 0x7f020015;
        public static final int abc_cab_background_top_material = 0x7f020016;
        public static final int abc_cab_background_top_mtrl_alpha = 0x7f020017;
        public static final int abc_edit_text_material = 0x7f02001a;
        public static final int abc_ic_ab_back_mtrl_am_alpha = 0x7f02001b;
        public static final int abc_ic_clear_mtrl_alpha = 0x7f02001c;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f02001d;
        public static final int abc_ic_go_search_api_mtrl_alpha = 0x7f02001e;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f02001f;
        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f020020;
        public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 0x7f020021;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f020022;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f020023;
        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f020024;
        public static final int abc_ic_search_api_mtrl_alpha = 0x7f020025;
        public static final int abc_ic_voice_search_api_mtrl_alpha = 0x7f020026;
        public static final int abc_item_background_holo_dark = 0x7f020027;
        public static final int abc_item_background_holo_light = 0x7f020028;
        public static final int abc_list_divider_mtrl_alpha = 0x7f020029;
        public static final int abc_list_focused_holo = 0x7f02002a;
        public static final int abc_list_longpressed_holo = 0x7f02002b;
        public static final int abc_list_pressed_holo_dark = 0x7f02002c;
        public static final int abc_list_pressed_holo_light = 0x7f02002d;
        public static final int abc_list_selector_background_transition_holo_dark = 0x7f02002e;
        public static final int abc_list_selector_background_transition_holo_light = 0x7f02002f;
        public static final int abc_list_selector_disabled_holo_dark = 0x7f020030;
        public static final int abc_list_selector_disabled_holo_light = 0x7f020031;
        public static final int abc_list_selector_holo_dark = 0x7f020032;
        public static final int abc_list_selector_holo_light = 0x7f020033;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f020034;
        public static final int abc_popup_background_mtrl_mult = 0x7f020035;
        public static final int abc_spinner_mtrl_am_alpha = 0x7f020037;
        public static final int abc_switch_thumb_material = 0x7f020039;
        public static final int abc_switch_track_mtrl_alpha = 0x7f02003a;
        public static final int abc_tab_indicator_material = 0x7f02003b;
        public static final int abc_tab_indicator_mtrl_alpha = 0x7f02003c;
        public static final int abc_textfield_activated_mtrl_alpha = 0x7f02003e;
        public static final int abc_textfield_default_mtrl_alpha = 0x7f02003f;
        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f020040;
        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f020041;
        public static final int abc_textfield_search_material = 0x7f020042;
    }
}
