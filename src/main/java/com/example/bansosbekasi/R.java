package com.example.bansosbekasi;

public final class R {

    public static final class anim {
        public static int anim_fade_down = 2130837516;
        public static int anim_fade_up = 2130837517;
        public static int anim_pulse_glow = 2130837518;
        public static int anim_scale_in = 2130837519;

        private anim() {
        }
    }

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_orange = 2131034141;
        public static int border_color = 2131034148;
        public static int header_bg = 2131034220;
        public static int main_bg = 2131034829;
        public static int surface_bg = 2131035065;
        public static int surface_bg_variant = 2131035066;
        public static int text_primary = 2131035073;
        public static int text_secondary = 2131035074;
        public static int text_white = 2131035075;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_accent_line = 2131165306;
        public static int bg_badge_orange = 2131165307;
        public static int bg_border_navy = 2131165308;
        public static int bg_border_selected = 2131165309;
        public static int bg_button_glow = 2131165310;
        public static int bg_button_orange = 2131165311;
        public static int bg_card_rounded_navy = 2131165312;
        public static int bg_checkbox_checked = 2131165313;
        public static int bg_checkbox_unchecked = 2131165314;
        public static int bg_chip_navy = 2131165315;
        public static int bg_circle_glow_blue = 2131165316;
        public static int bg_circle_glow_orange = 2131165317;
        public static int bg_glass_card = 2131165318;
        public static int bg_gradient_bottom = 2131165319;
        public static int bg_input_field = 2131165320;
        public static int bg_input_modern = 2131165321;
        public static int bg_logo_inner = 2131165322;
        public static int bg_logo_ring_outer = 2131165323;
        public static int bg_oval_face_frame = 2131165324;
        public static int bg_scanner_frame = 2131165325;
        public static int bg_spinner_theme = 2131165326;
        public static int ic_icon_background = 2131165372;
        public static int ic_launcher_background = 2131165374;
        public static int ic_launcher_foreground = 2131165375;
        public static int logoperusahaan = 2131165385;

        private drawable() {
        }
    }

    public static final class id {
        public static int actvKabkota = 2131230791;
        public static int actvKecamatan = 2131230792;
        public static int actvProvinsi = 2131230793;
        public static int actvTahap = 2131230794;
        public static int bottomAppBar = 2131230828;
        public static int btnAmbilGaleri = 2131230833;
        public static int btnAmbilKamera = 2131230834;
        public static int btnAttachImage = 2131230835;
        public static int btnBack = 2131230836;
        public static int btnCancelImage = 2131230837;
        public static int btnCariRiwayat = 2131230838;
        public static int btnCariTracking = 2131230839;
        public static int btnCekKpm = 2131230840;
        public static int btnCloseGallery = 2131230841;
        public static int btnClosePreview = 2131230842;
        public static int btnDeleteKpm = 2131230843;
        public static int btnDeleteKtp = 2131230844;
        public static int btnDeleteLain = 2131230845;
        public static int btnDialogCancel = 2131230846;
        public static int btnDialogOk = 2131230847;
        public static int btnEndDate = 2131230848;
        public static int btnFilterTanggal = 2131230849;
        public static int btnFotoKpm = 2131230850;
        public static int btnFotoKtp = 2131230851;
        public static int btnFotoLain = 2131230852;
        public static int btnGoToSettings = 2131230853;
        public static int btnGrantPermission = 2131230854;
        public static int btnHapusFoto = 2131230855;
        public static int btnHapusRiwayat = 2131230856;
        public static int btnKeRiwayat = 2131230857;
        public static int btnKirimPenyaluran = 2131230858;
        public static int btnLihatDokumen = 2131230859;
        public static int btnLogin = 2131230860;
        public static int btnRefreshRiwayat = 2131230861;
        public static int btnRotate = 2131230862;
        public static int btnRotateGallery = 2131230863;
        public static int btnSaveProfile = 2131230864;
        public static int btnScanKpm = 2131230865;
        public static int btnScanTracking = 2131230866;
        public static int btnSendChat = 2131230867;
        public static int btnStartDate = 2131230868;
        public static int btnTglAkhir = 2131230869;
        public static int btnTglAwal = 2131230870;
        public static int btnUpload = 2131230871;
        public static int btnVerify = 2131230872;
        public static int cardHasilTracking = 2131230877;
        public static int cardLogin = 2131230878;
        public static int cardResultKpm = 2131230879;
        public static int cardResultKtp = 2131230880;
        public static int cardResultLain = 2131230881;
        public static int cardStatusScan = 2131230882;
        public static int cardThumbnail = 2131230883;
        public static int chartKecepatanLayanan = 2131230893;
        public static int chartTrendHarian = 2131230894;
        public static int containerDetilPekerjaan = 2131230913;
        public static int containerOcrSwitch = 2131230914;
        public static int containerRekapKelurahan = 2131230915;
        public static int dialogIconGlow = 2131230941;
        public static int etConfirmPassword = 2131230974;
        public static int etKeterangan = 2131230975;
        public static int etMessage = 2131230976;
        public static int etNewPassword = 2131230977;
        public static int etNippos = 2131230978;
        public static int etNokpm = 2131230979;
        public static int etOldPassword = 2131230980;
        public static int etOtpCode = 2131230981;
        public static int etPassword = 2131230982;
        public static int etSearchNokpm = 2131230983;
        public static int etSearchPanduan = 2131230984;
        public static int fabScanBarcode = 2131230988;
        public static int fabScanReceiving = 2131230989;
        public static int filterLayout = 2131230998;
        public static int frameEditPhoto = 2131231009;
        public static int frameImagePreview = 2131231010;
        public static int frameLogo = 2131231011;
        public static int frameNotif = 2131231012;
        public static int frameProfile = 2131231013;
        public static int frameScanner = 2131231014;
        public static int headerLayout = 2131231026;
        public static int headerPanduan = 2131231027;
        public static int ivArrow = 2131231056;
        public static int ivAttachmentAdmin = 2131231057;
        public static int ivAttachmentPetugas = 2131231058;
        public static int ivCheckmark = 2131231059;
        public static int ivDialogIcon = 2131231060;
        public static int ivIconPanduan = 2131231061;
        public static int ivIllustration = 2131231062;
        public static int ivLogo = 2131231063;
        public static int ivMarkerProfile = 2131231064;
        public static int ivNotifBell = 2131231065;
        public static int ivPreview = 2131231066;
        public static int ivPreviewSelected = 2131231067;
        public static int ivProfile = 2131231068;
        public static int ivProfileLarge = 2131231069;
        public static int ivResultKpm = 2131231070;
        public static int ivResultKtp = 2131231071;
        public static int ivResultLain = 2131231072;
        public static int ivRiwayatFoto = 2131231073;
        public static int ivThumbnail = 2131231074;
        public static int ivTogglePassword = 2131231075;
        public static int layoutAdmin = 2131231080;
        public static int layoutDescPanduan = 2131231081;
        public static int layoutFooterInfo = 2131231082;
        public static int layoutHeader = 2131231083;
        public static int layoutHeaderItem = 2131231084;
        public static int layoutIngatSaya = 2131231085;
        public static int layoutInputArea = 2131231086;
        public static int layoutLoading = 2131231087;
        public static int layoutMainContent = 2131231088;
        public static int layoutPetugas = 2131231089;
        public static int layoutStepIndicator = 2131231090;
        public static int loadingOverlay = 2131231100;
        public static int mapLive = 2131231102;
        public static int menuFotoKegiatan = 2131231128;
        public static int menuGalleryDokumentasi = 2131231129;
        public static int menuLaporan = 2131231130;
        public static int menuPanduan = 2131231131;
        public static int menuPenyaluran = 2131231132;
        public static int menuPusatBantuan = 2131231133;
        public static int menuSerahTerima = 2131231134;
        public static int menuTracking = 2131231135;
        public static int navDashboardPersonal = 2131231169;
        public static int navLogout = 2131231170;
        public static int navMainUtama = 2131231171;
        public static int navProfileNew = 2131231172;
        public static int overlayLoading = 2131231217;
        public static int overlayLoadingRiwayat = 2131231218;
        public static int pbChatLoading = 2131231229;
        public static int pbGalleryLoading = 2131231230;
        public static int pbLoading = 2131231231;
        public static int pbStatus = 2131231232;
        public static int pbTrackingLoading = 2131231233;
        public static int photoView = 2131231237;
        public static int photoViewZoom = 2131231238;
        public static int progressBar = 2131231244;
        public static int progressBarCek = 2131231245;
        public static int pvMainGallery = 2131231248;
        public static int rlHeaderGallery = 2131231259;
        public static int rlThumbnailArea = 2131231260;
        public static int rvChat = 2131231263;
        public static int rvGalleryThumbnails = 2131231264;
        public static int rvLaporan = 2131231265;
        public static int rvPanduan = 2131231266;
        public static int rvPreviewFoto = 2131231267;
        public static int rvRiwayat = 2131231268;
        public static int scrollView = 2131231278;
        public static int searchLayout = 2131231280;
        public static int searchWrapper = 2131231281;
        public static int spPenerima = 2131231310;
        public static int spThemeToggle = 2131231311;
        public static int swGlobalFace = 2131231336;
        public static int swGlobalOcr = 2131231337;
        public static int swOcrKtp = 2131231338;
        public static int swipeRefreshRiwayat = 2131231339;
        public static int toolbarDetail = 2131231376;
        public static int toolbarDokumentasi = 2131231377;
        public static int toolbarRiwayat = 2131231378;
        public static int topBar = 2131231380;
        public static int tvAlamatKpm = 2131231395;
        public static int tvBackToLogin = 2131231396;
        public static int tvCategoryPanduan = 2131231397;
        public static int tvDashTotalKpm = 2131231398;
        public static int tvDashTotalUang = 2131231399;
        public static int tvDataKosong = 2131231400;
        public static int tvDescPanduan = 2131231401;
        public static int tvDetailKecamatan = 2131231402;
        public static int tvDetailKeterangan = 2131231403;
        public static int tvDetailWaktu = 2131231404;
        public static int tvDialogMessage = 2131231405;
        public static int tvDialogTitle = 2131231406;
        public static int tvEndDate = 2131231407;
        public static int tvFaceStatus = 2131231408;
        public static int tvForgotPassword = 2131231409;
        public static int tvGalleryTitle = 2131231410;
        public static int tvInfoFoto = 2131231411;
        public static int tvIngatSaya = 2131231412;
        public static int tvKantor = 2131231413;
        public static int tvLevel = 2131231414;
        public static int tvLoadingMessage = 2131231415;
        public static int tvMarkerName = 2131231416;
        public static int tvMsgAdmin = 2131231417;
        public static int tvMsgPetugas = 2131231418;
        public static int tvNamaKpm = 2131231419;
        public static int tvNamaPetugas = 2131231420;
        public static int tvNfcStatus = 2131231421;
        public static int tvNikKpm = 2131231422;
        public static int tvNippos = 2131231423;
        public static int tvNominalKpm = 2131231424;
        public static int tvNotifBadge = 2131231425;
        public static int tvPermissionDesc = 2131231426;
        public static int tvPermissionTitle = 2131231427;
        public static int tvProfileName = 2131231428;
        public static int tvProfileNippos = 2131231429;
        public static int tvRiwayatKecamatan = 2131231430;
        public static int tvRiwayatNama = 2131231431;
        public static int tvRiwayatNokpm = 2131231432;
        public static int tvRiwayatNominal = 2131231433;
        public static int tvRiwayatStatus = 2131231434;
        public static int tvRiwayatTanggal = 2131231435;
        public static int tvRiwayatWaktu = 2131231436;
        public static int tvStartDate = 2131231437;
        public static int tvStatusScan = 2131231438;
        public static int tvStepInfo = 2131231439;
        public static int tvTglAkhir = 2131231440;
        public static int tvTglAwal = 2131231441;
        public static int tvTimeAdmin = 2131231442;
        public static int tvTimePetugas = 2131231443;
        public static int tvTimer = 2131231444;
        public static int tvTitlePanduan = 2131231445;
        public static int tvTotalKpm = 2131231446;
        public static int tvTotalScanHariIni = 2131231447;
        public static int tvTotalUang = 2131231448;
        public static int tvTrackAlamat = 2131231449;
        public static int tvTrackNama = 2131231450;
        public static int tvTrackNokpm = 2131231451;
        public static int tvTrackNominal = 2131231452;
        public static int tvTrackStatus = 2131231453;
        public static int vGlowBlue = 2131231459;
        public static int vGlowOrange = 2131231460;
        public static int viewBottom = 2131231463;
        public static int viewCheckboxBg = 2131231464;
        public static int viewFinder = 2131231465;
        public static int viewSelectedBorder = 2131231466;
        public static int viewTop = 2131231467;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        public static int activity_detail_foto = 2131427357;
        public static int activity_dokumentasi = 2131427358;
        public static int activity_face_verif = 2131427359;
        public static int activity_form_penyaluran = 2131427360;
        public static int activity_helpdesk = 2131427361;
        public static int activity_input_manual = 2131427362;
        public static int activity_laporan = 2131427363;
        public static int activity_login = 2131427364;
        public static int activity_main = 2131427365;
        public static int activity_otp = 2131427366;
        public static int activity_panduan = 2131427367;
        public static int activity_permission = 2131427368;
        public static int activity_photo_gallery = 2131427369;
        public static int activity_profile = 2131427370;
        public static int activity_receiving = 2131427371;
        public static int activity_riwayat_dokumentasi = 2131427372;
        public static int activity_scanner = 2131427373;
        public static int activity_scanner_tracking = 2131427374;
        public static int activity_settings = 2131427375;
        public static int activity_tracking = 2131427376;
        public static int dialog_custom = 2131427393;
        public static int dialog_preview_foto = 2131427394;
        public static int item_chat = 2131427397;
        public static int item_dropdown_navy = 2131427398;
        public static int item_gallery_thumbnail = 2131427399;
        public static int item_panduan = 2131427400;
        public static int item_preview_foto = 2131427401;
        public static int item_riwayat = 2131427402;
        public static int item_riwayat_foto = 2131427403;
        public static int item_spinner_dropdown = 2131427404;
        public static int item_spinner_selected = 2131427405;
        public static int layout_custom_marker = 2131427406;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_icon = 2131558400;
        public static int ic_icon_foreground = 2131558401;
        public static int ic_icon_round = 2131558402;
        public static int ic_launcher = 2131558403;
        public static int ic_launcher_foreground = 2131558404;
        public static int ic_launcher_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BansosBekasi = 2131755096;
        public static int Theme_BansosBekasi = 2131755625;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886087;

        private xml() {
        }
    }

    private R() {
    }
}
