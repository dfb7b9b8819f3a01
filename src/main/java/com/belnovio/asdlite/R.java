package com.belnovio.asdlite;

public final class R {
    public static final class xml {
        public static final int file_paths=0x7f0b0000;
        public static final int prefs=0x7f0b0001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int DialogBaseTheme=0x7f0a0002;
        public static final int DialogTheme=0x7f0a0003;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int app_name_DND=0x7f090001;
        public static final int button_up_name=0x7f090002;
        public static final int com_spotify_sdk_login_progress=0x7f090003;
        public static final int hello=0x7f090004;
        public static final int loop_button_content_description=0x7f090005;
        public static final int menu_about=0x7f090006;
        public static final int menu_eq=0x7f090007;
        public static final int menu_export_and_mail_file=0x7f090008;
        public static final int menu_export_file=0x7f090009;
        public static final int menu_help=0x7f09000a;
        public static final int menu_privacy_policy=0x7f09000b;
        public static final int menu_send_mail=0x7f09000c;
        public static final int menu_settings=0x7f09000d;
        public static final int select_dir_button_name=0x7f09000e;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
        public static final int playlists_menu=0x7f080001;
    }
    public static final class layout {
        public static final int activity_dsp_overlay=0x7f070000;
        public static final int activity_main=0x7f070001;
        public static final int activity_main_landscape=0x7f070002;
        public static final int activity_main_tablet=0x7f070003;
        public static final int change_pitch_layout=0x7f070004;
        public static final int change_speed_layout=0x7f070005;
        public static final int com_spotify_sdk_login_activity=0x7f070006;
        public static final int com_spotify_sdk_login_dialog=0x7f070007;
        public static final int dragitem=0x7f070008;
        public static final int dragitem_edit_mode=0x7f070009;
        public static final int dragitem_edit_mode_two_lines=0x7f07000a;
        public static final int dragitem_text_only=0x7f07000b;
        public static final int dragitem_text_only_two_lines=0x7f07000c;
        public static final int dragndroplistview=0x7f07000d;
        public static final int filebrowser_layout=0x7f07000e;
        public static final int filebrowser_text_only_two_lines=0x7f07000f;
        public static final int new_eq_activity=0x7f070010;
        public static final int newer_eq_activity=0x7f070011;
        public static final int spotify_prefs_layout=0x7f070012;
        public static final int three_buttons_listview_layout=0x7f070013;
        public static final int trim_loops_layout=0x7f070014;
        public static final int two_button_search_field_listview_layout=0x7f070015;
        public static final int wait_between_loops_layout=0x7f070016;
        public static final int web_view_layout=0x7f070017;
        public static final int wheel_text_item=0x7f070018;
    }
    public static final class integer {
        public static final int bottom_three_slider_right_label_layout_weight=0x7f060000;
        public static final int newer_eq_slider_layout_weight=0x7f060001;
        public static final int top_three_slider_layout_weight=0x7f060002;
        public static final int top_three_text_views_layout_weight=0x7f060003;
    }
    public static final class id {
        public static final int DnDTextView01=0x7f050000;
        public static final int DnDTextView02=0x7f050001;
        public static final int FileBrowserTextView02=0x7f050002;
        public static final int ImageViewDelete=0x7f050003;
        public static final int ImageViewMove=0x7f050004;
        public static final int buttonApply=0x7f050005;
        public static final int buttonBackward=0x7f050006;
        public static final int buttonDSP=0x7f050007;
        public static final int buttonDSPReset=0x7f050008;
        public static final int buttonDoubleLoop=0x7f050009;
        public static final int buttonEQReset=0x7f05000a;
        public static final int buttonEndPoint=0x7f05000b;
        public static final int buttonForward=0x7f05000c;
        public static final int buttonHalfLoop=0x7f05000d;
        public static final int buttonLeft=0x7f05000e;
        public static final int buttonLists=0x7f05000f;
        public static final int buttonLogout=0x7f050010;
        public static final int buttonLoop=0x7f050011;
        public static final int buttonMiddle=0x7f050012;
        public static final int buttonPick=0x7f050013;
        public static final int buttonPlayStop=0x7f050014;
        public static final int buttonRegret=0x7f050015;
        public static final int buttonRewind=0x7f050016;
        public static final int buttonRight=0x7f050017;
        public static final int buttonSlideLoopBackward=0x7f050018;
        public static final int buttonSlideLoopForward=0x7f050019;
        public static final int buttonStartPoint=0x7f05001a;
        public static final int buttonStoreLoop=0x7f05001b;
        public static final int buttonToggleEQ=0x7f05001c;
        public static final int checkboxAlbum=0x7f05001d;
        public static final int checkboxArtist=0x7f05001e;
        public static final int checkboxEnable=0x7f05001f;
        public static final int checkboxEnableSpotify=0x7f050020;
        public static final int checkboxTitle=0x7f050021;
        public static final int com_spotify_sdk_login_webview=0x7f050022;
        public static final int com_spotify_sdk_login_webview_container=0x7f050023;
        public static final int cueSlider=0x7f050024;
        public static final int currentDirectoryTextView=0x7f050025;
        public static final int delayPlaybackPickerList=0x7f050026;
        public static final int editTextChangeSemitones=0x7f050027;
        public static final int editTextIncreasePercent=0x7f050028;
        public static final int editTextIncrement=0x7f050029;
        public static final int editTextNumberLoops=0x7f05002a;
        public static final int editTextNumberSeconds=0x7f05002b;
        public static final int endSlider=0x7f05002c;
        public static final int fileListView=0x7f05002d;
        public static final int filePickerList=0x7f05002e;
        public static final int group=0x7f05002f;
        public static final int menu_about=0x7f050030;
        public static final int menu_asd_at_some_app_store=0x7f050031;
        public static final int menu_eq=0x7f050032;
        public static final int menu_export_and_mail_file=0x7f050033;
        public static final int menu_export_file=0x7f050034;
        public static final int menu_help=0x7f050035;
        public static final int menu_privacy_policy=0x7f050036;
        public static final int menu_send_mail=0x7f050037;
        public static final int menu_settings=0x7f050038;
        public static final int mixSlider=0x7f050039;
        public static final int ms10=0x7f05003a;
        public static final int ms100=0x7f05003b;
        public static final int mySearchEditTextView=0x7f05003c;
        public static final int pitchSlider=0x7f05003d;
        public static final int qualityList=0x7f05003e;
        public static final int radioButtonEndPoint=0x7f05003f;
        public static final int radioButtonStartPoint=0x7f050040;
        public static final int radio_spt_quality_high=0x7f050041;
        public static final int radio_spt_quality_low=0x7f050042;
        public static final int radio_spt_quality_medium=0x7f050043;
        public static final int radio_wbl_loop_length=0x7f050044;
        public static final int radio_wbl_off=0x7f050045;
        public static final int radio_wbl_seconds=0x7f050046;
        public static final int rewindInitialTouchValuePickerList=0x7f050047;
        public static final int rewindOnStopPickerList=0x7f050048;
        public static final int scroll=0x7f050049;
        public static final int searchDirectoryButton=0x7f05004a;
        public static final int sec=0x7f05004b;
        public static final int seekBarEQ1=0x7f05004c;
        public static final int seekBarEQ2=0x7f05004d;
        public static final int seekBarEQ3=0x7f05004e;
        public static final int seekBarEQ4=0x7f05004f;
        public static final int seekBarEQ5=0x7f050050;
        public static final int seekBarEQ6=0x7f050051;
        public static final int seekBarEQ7=0x7f050052;
        public static final int seekBarEQVolume=0x7f050053;
        public static final int spacer=0x7f050054;
        public static final int speedSlider=0x7f050055;
        public static final int startSlider=0x7f050056;
        public static final int stopAfterLoopingPickerList=0x7f050057;
        public static final int text=0x7f050058;
        public static final int textViewCurrentPosition=0x7f050059;
        public static final int textViewEQ1DB=0x7f05005a;
        public static final int textViewEQ2DB=0x7f05005b;
        public static final int textViewEQ3DB=0x7f05005c;
        public static final int textViewEQ4DB=0x7f05005d;
        public static final int textViewEQ5DB=0x7f05005e;
        public static final int textViewEQ6DB=0x7f05005f;
        public static final int textViewEQ7DB=0x7f050060;
        public static final int textViewLoopEndLabel=0x7f050061;
        public static final int textViewLoopEndTime=0x7f050062;
        public static final int textViewLoopStartLabel=0x7f050063;
        public static final int textViewLoopStartTime=0x7f050064;
        public static final int textViewMix=0x7f050065;
        public static final int textViewMixLabel=0x7f050066;
        public static final int textViewMixValue=0x7f050067;
        public static final int textViewPitch=0x7f050068;
        public static final int textViewPitchLabel=0x7f050069;
        public static final int textViewPitchValue=0x7f05006a;
        public static final int textViewSongTitle=0x7f05006b;
        public static final int textViewSpacer1=0x7f05006c;
        public static final int textViewSpacer2=0x7f05006d;
        public static final int textViewSpacer3=0x7f05006e;
        public static final int textViewSpeed=0x7f05006f;
        public static final int textViewSpeedLabel=0x7f050070;
        public static final int textViewSpeedValue=0x7f050071;
        public static final int textViewTimeLeft=0x7f050072;
        public static final int textViewVolDB=0x7f050073;
        public static final int upDirectoryButton=0x7f050074;
        public static final int web_view=0x7f050075;
        public static final int wheel_text=0x7f050076;
    }
    public static final class drawable {
        public static final int asd_launcher=0x7f040000;
        public static final int asdlite_launcher=0x7f040001;
        public static final int back=0x7f040002;
        public static final int dir_search_alpha_zero=0x7f040003;
        public static final int dir_up=0x7f040004;
        public static final int doubleloop=0x7f040005;
        public static final int eq_icon=0x7f040006;
        public static final int eq_icon_enabled=0x7f040007;
        public static final int folder_icon=0x7f040008;
        public static final int folder_icon_light=0x7f040009;
        public static final int forward=0x7f04000a;
        public static final int halfloop=0x7f04000b;
        public static final int ic_dummy=0x7f04000c;
        public static final int ic_menu_delete=0x7f04000d;
        public static final int icmpmove=0x7f04000e;
        public static final int icmpmove2=0x7f04000f;
        public static final int loop=0x7f040010;
        public static final int noloop=0x7f040011;
        public static final int notification_icon=0x7f040012;
        public static final int notification_icon_large=0x7f040013;
        public static final int pause=0x7f040014;
        public static final int play=0x7f040015;
        public static final int rewind=0x7f040016;
        public static final int search=0x7f040017;
        public static final int set_end=0x7f040018;
        public static final int set_start=0x7f040019;
        public static final int step_backward=0x7f04001a;
        public static final int step_forward=0x7f04001b;
        public static final int stop_search=0x7f04001c;
        public static final int store=0x7f04001d;
        public static final int store_old=0x7f04001e;
        public static final int test=0x7f04001f;
        public static final int wheel_bg=0x7f040020;
        public static final int wheel_layout_bg=0x7f040021;
        public static final int wheel_val=0x7f040022;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int check_button_padding_left=0x7f030001;
        public static final int new_eq_margin_dp=0x7f030002;
        public static final int newer_eq_slider_margins=0x7f030003;
        public static final int newer_eq_slider_padding_bottom=0x7f030004;
        public static final int radio_button_padding_left=0x7f030005;
    }
    public static final class color {
        public static final int myDisabledTextColor=0x7f020000;
        public static final int myTextColor=0x7f020001;
        public static final int text_color=0x7f020002;
    }
    public static final class array {
        public static final int delayPlaybackSettingsArray=0x7f010000;
        public static final int delayPlaybackSettingsValuesArray=0x7f010001;
        public static final int filePickerSettingsArray=0x7f010002;
        public static final int filePickerSettingsValuesArray=0x7f010003;
        public static final int qualitySettingsArray=0x7f010004;
        public static final int qualitySettingsValuesArray=0x7f010005;
        public static final int rewindInitialTouchValueSettingsArray=0x7f010006;
        public static final int rewindInitialTouchValueSettingsValuesArray=0x7f010007;
        public static final int rewindOnStopSettingsArray=0x7f010008;
        public static final int rewindOnStopSettingsValuesArray=0x7f010009;
        public static final int stopAfterLoopSettingsArray=0x7f01000a;
        public static final int stopAfterLoopSettingsValuesArray=0x7f01000b;
    }
}
