package com.quamera.offlinemessenger;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_logo = 2131099648;
        public static int splash_background = 2131099689;
    }

    public static final class raw {
        private raw() {}
        public static int message_receive = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
        public static int app_title = 2131427330;
        public static int burn_the_lounge = 2131427331;
        public static int cancel = 2131427339;
        public static int close = 2131427340;
        public static int create_poll = 2131427361;
        public static int display_name = 2131427364;
        public static int distance_near = 2131427365;
        public static int distance_very_near = 2131427366;
        public static int download_file = 2131427367;
        public static int encrypted_document = 2131427369;
        public static int failed_to_save = 2131427370;
        public static int file_too_large = 2131427371;
        public static int get_started = 2131427372;
        public static int gps_coords = 2131427373;
        public static int i_need_help = 2131427374;
        public static int is_typing = 2131427377;
        public static int location_permission_required = 2131427378;
        public static int location_shared = 2131427379;
        public static int matches_label = 2131427436;
        public static int matches_title = 2131427437;
        public static int me_label = 2131427438;
        public static int message_hint = 2131427439;
        public static int message_removed = 2131427440;
        public static int microphone_permission_required = 2131427441;
        public static int my_interests = 2131427442;
        public static int network_map = 2131427445;
        public static int network_map_title = 2131427446;
        public static int no_matches_yet = 2131427447;
        public static int no_nodes_connected = 2131427448;
        public static int online_count = 2131427452;
        public static int option_1 = 2131427453;
        public static int option_2 = 2131427454;
        public static int pin_message = 2131427455;
        public static int pinned_by = 2131427456;
        public static int play_audio = 2131427457;
        public static int playback_failed = 2131427458;
        public static int post_poll = 2131427459;
        public static int profile = 2131427460;
        public static int profile_settings = 2131427461;
        public static int question_label = 2131427462;
        public static int react = 2131427465;
        public static int refresh = 2131427466;
        public static int save = 2131427467;
        public static int save_to_gallery = 2131427468;
        public static int saved_to_downloads = 2131427469;
        public static int saved_to_gallery = 2131427470;
        public static int searching = 2131427471;
        public static int send_document = 2131427473;
        public static int send_photo = 2131427474;
        public static int share_location = 2131427475;
        public static int shared_document = 2131427476;
        public static int shared_location = 2131427477;
        public static int sos_btn = 2131427478;
        public static int sos_emergency = 2131427479;
        public static int tap_set_avatar = 2131427483;
        public static int toggle_mute = 2131427485;
        public static int unable_get_location = 2131427488;
        public static int unpin = 2131427489;
        public static int user_unknown = 2131427490;
        public static int verified = 2131427491;
        public static int view_on_maps = 2131427492;
        public static int voice_note_btn = 2131427493;
        public static int voice_note_label = 2131427494;
        public static int welcome = 2131427495;
    }

    public static final class style {
        private style() {}
        public static int Theme_OfflineMessenger = 2131492872;
    }
}
