package com.rennevel.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int main_root = 0x7f0800df;
        public static int web_view = 0x7f0801cb;
        public static int progress_bar = 0x7f080149;
        public static int btn_copy = 0x7f08005d;
        public static int btn_paste = 0x7f08005f;
        public static int btn_upload = 0x7f080060;
        public static int btn_download = 0x7f08005e;
        // Widget IDs
        public static int widget_root = 0x7f0801d0;
        public static int widget_header = 0x7f0801cd;
        public static int widget_pill_clipboard = 0x7f0801ce;
        public static int widget_pill_vault = 0x7f0801cf;
        public static int widget_clip_text = 0x7f0801cc;
        public static int widget_vault_text = 0x7f0801d1;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        // Widget layout
        public static int widget_void = 0x7f0b006e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_void_logo = 0x7f0700a2;
        public static int ic_copy = 0x7f070092;
        public static int ic_paste = 0x7f07009e;
        public static int ic_upload = 0x7f0700a1;
        public static int ic_download = 0x7f070093;
        public static int ic_drive = 0x7f070094;
        public static int ic_open = 0x7f07009d;
        public static int ic_share = 0x7f0700a0;
        public static int ic_check = 0x7f07008e;
        public static int ic_cancel = 0x7f07008d;
        public static int ic_clipboard = 0x7f070090;
        public static int widget_card_bg = 0x7f0700f1;
        public static int widget_action_btn_bg = 0x7f0700ef;
        public static int widget_action_btn_crimson_bg = 0x7f0700f0;
        public static int widget_pill_bg = 0x7f0700f2;
    }

    public static final class color {
        private color() {}
        public static int void_bg = 0x7f050309;
        public static int void_card_bg = 0x7f05030c;
        public static int void_pill_bg = 0x7f050311;
        public static int void_crimson = 0x7f05030e;
        public static int void_crimson_glow = 0x7f05030f;
        public static int void_crimson_light = 0x7f050310;
        public static int void_text_primary = 0x7f050312;
        public static int void_text_secondary = 0x7f050313;
        public static int void_text_tertiary = 0x7f050314;
        public static int void_card_border = 0x7f05030d;
        public static int void_btn_bg = 0x7f05030a;
        public static int void_btn_pressed = 0x7f05030b;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001f;
        public static int btn_copy = 0x7f0e0027;
        public static int btn_paste = 0x7f0e0029;
        public static int btn_upload = 0x7f0e002a;
        public static int btn_download = 0x7f0e0028;
        public static int toast_copied = 0x7f0e00b8;
        public static int widget_name = 0x7f0e00ba;
        public static int widget_description = 0x7f0e00b9;
        public static int label_clipboard = 0x7f0e0046;
        public static int label_vault = 0x7f0e0047;
        public static int channel_downloads_name = 0x7f0e0035;
        public static int channel_downloads_desc = 0x7f0e0034;
        public static int channel_complete_name = 0x7f0e0033;
        public static int channel_complete_desc = 0x7f0e0032;
        public static int action_open = 0x7f0e001c;
        public static int action_share = 0x7f0e001d;
        public static int action_cancel = 0x7f0e001b;
    }

    public static final class style {
        private style() {}
        public static int Theme_VOID = 0x7f0f0274;
    }

    public static final class xml {
        private xml() {}
        public static int void_widget_info = 0x7f110002;
        public static int file_paths = 0x7f110000;
    }
}
