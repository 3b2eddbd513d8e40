package com.ixvinex.qxwp;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {
        }

        public static final int zxing_framing_rect_height = 0x7f010000;
        public static final int zxing_framing_rect_width = 0x7f010001;
        public static final int zxing_possible_result_points = 0x7f010002;
        public static final int zxing_preview_scaling_strategy = 0x7f010003;
        public static final int zxing_result_view = 0x7f010004;
        public static final int zxing_scanner_layout = 0x7f010005;
        public static final int zxing_use_texture_view = 0x7f010006;
        public static final int zxing_viewfinder_laser = 0x7f010007;
        public static final int zxing_viewfinder_mask = 0x7f010008;
    }

    public static final class color {
        private color() {
        }

        public static final int zxing_custom_possible_result_points = 0x7f020000;
        public static final int zxing_custom_result_view = 0x7f020001;
        public static final int zxing_custom_viewfinder_laser = 0x7f020002;
        public static final int zxing_custom_viewfinder_mask = 0x7f020003;
        public static final int zxing_possible_result_points = 0x7f020004;
        public static final int zxing_result_view = 0x7f020005;
        public static final int zxing_status_text = 0x7f020006;
        public static final int zxing_transparent = 0x7f020007;
        public static final int zxing_viewfinder_laser = 0x7f020008;
        public static final int zxing_viewfinder_mask = 0x7f020009;
    }

    public static final class id {
        private id() {
        }

        public static final int centerCrop = 0x7f030000;
        public static final int fitCenter = 0x7f030001;
        public static final int fitXY = 0x7f030002;
        public static final int zxing_back_button = 0x7f030003;
        public static final int zxing_barcode_scanner = 0x7f030004;
        public static final int zxing_barcode_surface = 0x7f030005;
        public static final int zxing_camera_closed = 0x7f030006;
        public static final int zxing_camera_error = 0x7f030007;
        public static final int zxing_decode = 0x7f030008;
        public static final int zxing_decode_failed = 0x7f030009;
        public static final int zxing_decode_succeeded = 0x7f03000a;
        public static final int zxing_possible_result_points = 0x7f03000b;
        public static final int zxing_preview_failed = 0x7f03000c;
        public static final int zxing_prewiew_size_ready = 0x7f03000d;
        public static final int zxing_status_view = 0x7f03000e;
        public static final int zxing_viewfinder_view = 0x7f03000f;
    }

    public static final class layout {
        private layout() {
        }

        public static final int zxing_barcode_scanner = 0x7f040000;
        public static final int zxing_capture = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f050000;
    }

    public static final class raw {
        private raw() {
        }

        public static final int zxing_beep = 0x7f060000;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f070000;
        public static final int done = 0x7f070001;
        public static final int go = 0x7f070002;
        public static final int next = 0x7f070003;
        public static final int search = 0x7f070004;
        public static final int send = 0x7f070005;
        public static final int tip_disable_safe_input_type = 0x7f070006;
        public static final int zxing_app_name = 0x7f070007;
        public static final int zxing_button_ok = 0x7f070008;
        public static final int zxing_msg_camera_framework_bug = 0x7f070009;
        public static final int zxing_msg_default_status = 0x7f07000a;
    }

    public static final class style {
        private style() {
        }

        public static final int zxing_CaptureTheme = 0x7f080000;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] zxing_camera_preview = { 0x7f010000, 0x7f010001, 0x7f010003, 0x7f010006 };
        public static final int zxing_camera_preview_zxing_framing_rect_height = 0;
        public static final int zxing_camera_preview_zxing_framing_rect_width = 1;
        public static final int zxing_camera_preview_zxing_preview_scaling_strategy = 2;
        public static final int zxing_camera_preview_zxing_use_texture_view = 3;
        public static final int[] zxing_finder = { 0x7f010002, 0x7f010004, 0x7f010007, 0x7f010008 };
        public static final int zxing_finder_zxing_possible_result_points = 0;
        public static final int zxing_finder_zxing_result_view = 1;
        public static final int zxing_finder_zxing_viewfinder_laser = 2;
        public static final int zxing_finder_zxing_viewfinder_mask = 3;
        public static final int[] zxing_view = { 0x7f010005 };
        public static final int zxing_view_zxing_scanner_layout = 0;
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_paths = 0x7f0a0000;
    }
}
