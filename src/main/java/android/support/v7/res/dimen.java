/*
 * Declares public static final int constants named after dimension entries, with no methods or
 * state. Because each is a compile-time constant, code that reads one gets the number copied in
 * when it is compiled, so a changed value here reaches that code only after it is recompiled. The
 * seventeen values are distinct but not listed in numeric order, so nothing should rely on
 * declaration order.
 */
package android.support.v7.res;

public final class dimen {
    public static final int abc_action_bar_default_height = 2131492870;
    public static final int abc_action_bar_icon_vertical_padding = 2131492871;
    public static final int abc_action_bar_progress_bar_size = 2131492878;
    public static final int abc_action_bar_stacked_max_height = 2131492877;
    public static final int abc_action_bar_stacked_tab_max_width = 2131492869;
    public static final int abc_action_bar_subtitle_bottom_margin = 2131492875;
    public static final int abc_action_bar_subtitle_text_size = 2131492873;
    public static final int abc_action_bar_subtitle_top_margin = 2131492874;
    public static final int abc_action_bar_title_text_size = 2131492872;
    public static final int abc_action_button_min_width = 2131492876;
    public static final int abc_config_prefDialogWidth = 2131492868;
    public static final int abc_dropdownitem_icon_width = 2131492884;
    public static final int abc_dropdownitem_text_padding_left = 2131492882;
    public static final int abc_dropdownitem_text_padding_right = 2131492883;
    public static final int abc_panel_menu_list_width = 2131492879;
    public static final int abc_search_view_preferred_width = 2131492881;
    public static final int abc_search_view_text_min_width = 2131492880;
}
