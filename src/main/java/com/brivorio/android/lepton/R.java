package com.brivorio.android.lepton;

public final class R {

    public static final class xml {

        public static final int temp_path=0x7f0e0000;
    }

    public static final class style {

        public static final int GvrDialogTheme=0x7f0c009d;

        public static final int NoSystemUI=0x7f0c009e;

        public static final int UiButton=0x7f0c0118;

        public static final int VrActivityTheme=0x7f0c0119;
    }

    public static final class string {

        public static final int __arcore_cancel=0x7f0b0000;

        public static final int __arcore_continue=0x7f0b0001;

        public static final int __arcore_install_app=0x7f0b0002;

        public static final int __arcore_install_feature=0x7f0b0003;

        public static final int __arcore_installing=0x7f0b0004;

        public static final int app_name=0x7f0b0024;

        public static final int back_button_content_description=0x7f0b0025;

        public static final int cancel_button=0x7f0b0026;

        public static final int dialog_button_got_it=0x7f0b0027;

        public static final int dialog_button_open_help_center=0x7f0b0028;

        public static final int dialog_message_incompatible_phone=0x7f0b0029;

        public static final int dialog_message_no_cardboard=0x7f0b002a;

        public static final int dialog_title=0x7f0b002b;

        public static final int dialog_title_incompatible_phone=0x7f0b002c;

        public static final int dialog_title_vr_core_not_enabled=0x7f0b002d;

        public static final int dialog_title_vr_core_not_installed=0x7f0b002e;

        public static final int dialog_title_warning=0x7f0b002f;

        public static final int dialog_vr_core_not_enabled=0x7f0b0030;

        public static final int dialog_vr_core_not_installed=0x7f0b0031;

        public static final int go_to_playstore_button=0x7f0b0032;

        public static final int go_to_vr_listeners_settings_button=0x7f0b0033;

        public static final int gvr_vr_mode_component=0x7f0b0034;

        public static final int hello=0x7f0b0035;

        public static final int no_browser_text=0x7f0b0036;

        public static final int place_your_phone_into_cardboard=0x7f0b0037;

        public static final int place_your_viewer_into_viewer_format=0x7f0b0038;

        public static final int settings_button_content_description=0x7f0b003a;

        public static final int setup_button=0x7f0b003b;

        public static final int switch_viewer_action=0x7f0b003d;

        public static final int switch_viewer_prompt=0x7f0b003e;
    }

    public static final class layout {

        public static final int __arcore_education=0x7f090000;

        public static final int back_button=0x7f09001c;

        public static final int main=0x7f09001d;

        public static final int settings_button=0x7f090030;

        public static final int transition_view=0x7f090032;

        public static final int ui_layer=0x7f090033;

        public static final int ui_layer_with_portrait_support=0x7f090034;
    }

    public static final class id {

        public static final int __arcore_cancelButton=0x7f070000;

        public static final int __arcore_continueButton=0x7f070001;

        public static final int __arcore_messageText=0x7f070002;

        public static final int back_button=0x7f07001a;

        public static final int divider=0x7f070028;

        public static final int transition_bottom_frame=0x7f07006e;

        public static final int transition_frame=0x7f07006f;

        public static final int transition_icon=0x7f070070;

        public static final int transition_question_text=0x7f070071;

        public static final int transition_switch_action=0x7f070072;

        public static final int transition_text=0x7f070073;

        public static final int transition_top_frame=0x7f070074;

        public static final int ui_alignment_marker=0x7f070075;

        public static final int ui_back_button=0x7f070076;

        public static final int ui_settings_button=0x7f070077;
    }

    public static final class drawable {

        public static final int quantum_ic_close_white_24=0x7f060063;

        public static final int quantum_ic_settings_white_24=0x7f060064;

        public static final int rippleable=0x7f060065;

        public static final int transition=0x7f060066;
    }

    public static final class dimen {

        public static final int alignment_marker_height=0x7f05004a;

        public static final int alignment_marker_thickness=0x7f05004b;

        public static final int transition_bottom_bar_height=0x7f050064;
    }

    public static final class color {

        public static final int alignment_marker_color=0x7f04001b;

        public static final int white_transparent=0x7f040056;
    }
}
