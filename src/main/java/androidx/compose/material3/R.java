package androidx.compose.material3;

public final class R {
  private R() {}
  public static final class integer {
    private integer() {}

    public static int m3c_window_layout_in_display_cutout_mode=0x7f060000;
  }
  public static final class string {
    private string() {}

    public static int m3c_bottom_sheet_collapse_description=0x7f080010;
    public static int m3c_bottom_sheet_dismiss_description=0x7f080011;
    public static int m3c_bottom_sheet_drag_handle_description=0x7f080012;
    public static int m3c_bottom_sheet_expand_description=0x7f080013;
    public static int m3c_bottom_sheet_pane_title=0x7f080014;
    public static int m3c_date_input_headline=0x7f080015;
    public static int m3c_date_input_headline_description=0x7f080016;
    public static int m3c_date_input_invalid_for_pattern=0x7f080017;
    public static int m3c_date_input_invalid_not_allowed=0x7f080018;
    public static int m3c_date_input_invalid_year_range=0x7f080019;
    public static int m3c_date_input_label=0x7f08001a;
    public static int m3c_date_input_no_input_description=0x7f08001b;
    public static int m3c_date_input_title=0x7f08001c;
    public static int m3c_date_picker_headline=0x7f08001d;
    public static int m3c_date_picker_headline_description=0x7f08001e;
    public static int m3c_date_picker_navigate_to_year_description=0x7f08001f;
    public static int m3c_date_picker_no_selection_description=0x7f080020;
    public static int m3c_date_picker_scroll_to_earlier_years=0x7f080021;
    public static int m3c_date_picker_scroll_to_later_years=0x7f080022;
    public static int m3c_date_picker_switch_to_calendar_mode=0x7f080023;
    public static int m3c_date_picker_switch_to_day_selection=0x7f080024;
    public static int m3c_date_picker_switch_to_input_mode=0x7f080025;
    public static int m3c_date_picker_switch_to_next_month=0x7f080026;
    public static int m3c_date_picker_switch_to_previous_month=0x7f080027;
    public static int m3c_date_picker_switch_to_year_selection=0x7f080028;
    public static int m3c_date_picker_title=0x7f080029;
    public static int m3c_date_picker_today_description=0x7f08002a;
    public static int m3c_date_picker_year_picker_pane_title=0x7f08002b;
    public static int m3c_date_range_input_invalid_range_input=0x7f08002c;
    public static int m3c_date_range_input_title=0x7f08002d;
    public static int m3c_date_range_picker_day_in_range=0x7f08002e;
    public static int m3c_date_range_picker_end_headline=0x7f08002f;
    public static int m3c_date_range_picker_scroll_to_next_month=0x7f080030;
    public static int m3c_date_range_picker_scroll_to_previous_month=0x7f080031;
    public static int m3c_date_range_picker_start_headline=0x7f080032;
    public static int m3c_date_range_picker_title=0x7f080033;
    public static int m3c_dialog=0x7f080034;
    public static int m3c_dropdown_menu_collapsed=0x7f080035;
    public static int m3c_dropdown_menu_expanded=0x7f080036;
    public static int m3c_dropdown_menu_toggle=0x7f080037;
    public static int m3c_floating_toolbar_collapse=0x7f080038;
    public static int m3c_floating_toolbar_expand=0x7f080039;
    public static int m3c_search_bar_search=0x7f08003a;
    public static int m3c_snackbar_dismiss=0x7f08003b;
    public static int m3c_snackbar_pane_title=0x7f08003c;
    public static int m3c_suggestions_available=0x7f08003d;
    public static int m3c_time_input_dialog_title=0x7f08003e;
    public static int m3c_time_picker_am=0x7f08003f;
    public static int m3c_time_picker_dialog_title=0x7f080040;
    public static int m3c_time_picker_hour=0x7f080041;
    public static int m3c_time_picker_hour_24h_suffix=0x7f080042;
    public static int m3c_time_picker_hour_selection=0x7f080043;
    public static int m3c_time_picker_hour_suffix=0x7f080044;
    public static int m3c_time_picker_hour_text_field=0x7f080045;
    public static int m3c_time_picker_minute=0x7f080046;
    public static int m3c_time_picker_minute_selection=0x7f080047;
    public static int m3c_time_picker_minute_suffix=0x7f080048;
    public static int m3c_time_picker_minute_text_field=0x7f080049;
    public static int m3c_time_picker_period_toggle_description=0x7f08004a;
    public static int m3c_time_picker_pm=0x7f08004b;
    public static int m3c_time_picker_toggle_keyboard=0x7f08004c;
    public static int m3c_time_picker_toggle_touch=0x7f08004d;
    public static int m3c_tooltip_long_press_label=0x7f08004e;
    public static int m3c_tooltip_pane_description=0x7f08004f;
    public static int m3c_wide_navigation_rail_close_rail=0x7f080050;
    public static int m3c_wide_navigation_rail_pane_title=0x7f080051;
  }
  public static final class style {
    private style() {}

    public static int EdgeToEdgeFloatingDialogTheme=0x7f090001;
    public static int EdgeToEdgeFloatingDialogWindowTheme=0x7f090002;
  }
}
