/*
 * Declares public static final int constants named after string entries, with no methods or state.
 * As compile-time constants they are copied into any code that reads them, so a changed value
 * takes effect only after that code is recompiled. The thirteen values are distinct and not listed
 * in numeric order.
 */
package android.support.v7.res;

public final class string {
    public static final int abc_action_bar_home_description = 2131296283;
    public static final int abc_action_bar_up_description = 2131296284;
    public static final int abc_action_menu_overflow_description = 2131296285;
    public static final int abc_action_mode_done = 2131296282;
    public static final int abc_activity_chooser_view_see_all = 2131296292;
    public static final int abc_activitychooserview_choose_application = 2131296291;
    public static final int abc_searchview_description_clear = 2131296288;
    public static final int abc_searchview_description_query = 2131296287;
    public static final int abc_searchview_description_search = 2131296286;
    public static final int abc_searchview_description_submit = 2131296289;
    public static final int abc_searchview_description_voice = 2131296290;
    public static final int abc_shareactionprovider_share_with = 2131296294;
    public static final int abc_shareactionprovider_share_with_application = 2131296293;
}
