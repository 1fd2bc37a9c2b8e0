package br.com.alrevik.gps;

public final class R {
    public static final class attr {
        public static final int maplibre_accuracyAlpha = 2130771968;
        public static final int maplibre_accuracyAnimationEnabled = 2130771969;
        public static final int maplibre_accuracyColor = 2130771970;
        public static final int maplibre_apiBaseUri = 2130771971;
        public static final int maplibre_apiBaseUrl = 2130771972;
        public static final int maplibre_backgroundDrawable = 2130771973;
        public static final int maplibre_backgroundDrawableStale = 2130771974;
        public static final int maplibre_backgroundStaleTintColor = 2130771975;
        public static final int maplibre_backgroundTintColor = 2130771976;
        public static final int maplibre_bearingDrawable = 2130771977;
        public static final int maplibre_bearingTintColor = 2130771978;
        public static final int maplibre_bl_arrowDirection = 2130771979;
        public static final int maplibre_bl_arrowHeight = 2130771980;
        public static final int maplibre_bl_arrowPosition = 2130771981;
        public static final int maplibre_bl_arrowWidth = 2130771982;
        public static final int maplibre_bl_bubbleColor = 2130771983;
        public static final int maplibre_bl_cornersRadius = 2130771984;
        public static final int maplibre_bl_strokeColor = 2130771985;
        public static final int maplibre_bl_strokeWidth = 2130771986;
        public static final int maplibre_cameraBearing = 2130771987;
        public static final int maplibre_cameraPitchMax = 2130771988;
        public static final int maplibre_cameraPitchMin = 2130771989;
        public static final int maplibre_cameraTargetLat = 2130771990;
        public static final int maplibre_cameraTargetLng = 2130771991;
        public static final int maplibre_cameraTilt = 2130771992;
        public static final int maplibre_cameraZoom = 2130771993;
        public static final int maplibre_cameraZoomMax = 2130771994;
        public static final int maplibre_cameraZoomMin = 2130771995;
        public static final int maplibre_compassAnimationEnabled = 2130771996;
        public static final int maplibre_cross_source_collisions = 2130771997;
        public static final int maplibre_elevation = 2130771998;
        public static final int maplibre_enableStaleState = 2130771999;
        public static final int maplibre_enableTilePrefetch = 2130772000;
        public static final int maplibre_enableZMediaOverlay = 2130772001;
        public static final int maplibre_foregroundDrawable = 2130772002;
        public static final int maplibre_foregroundDrawableStale = 2130772003;
        public static final int maplibre_foregroundLoadColor = 2130772004;
        public static final int maplibre_foregroundStaleTintColor = 2130772005;
        public static final int maplibre_foregroundTintColor = 2130772006;
        public static final int maplibre_gpsDrawable = 2130772007;
        public static final int maplibre_iconPaddingBottom = 2130772008;
        public static final int maplibre_iconPaddingLeft = 2130772009;
        public static final int maplibre_iconPaddingRight = 2130772010;
        public static final int maplibre_iconPaddingTop = 2130772011;
        public static final int maplibre_layer_above = 2130772012;
        public static final int maplibre_layer_below = 2130772013;
        public static final int maplibre_localIdeographEnabled = 2130772014;
        public static final int maplibre_localIdeographFontFamilies = 2130772015;
        public static final int maplibre_localIdeographFontFamily = 2130772016;
        public static final int maplibre_maxZoomIconScale = 2130772017;
        public static final int maplibre_minZoomIconScale = 2130772018;
        public static final int maplibre_pixelRatio = 2130772019;
        public static final int maplibre_prefetchZoomDelta = 2130772020;
        public static final int maplibre_pulsingLocationCircleAlpha = 2130772021;
        public static final int maplibre_pulsingLocationCircleColor = 2130772022;
        public static final int maplibre_pulsingLocationCircleDuration = 2130772023;
        public static final int maplibre_pulsingLocationCircleEnabled = 2130772024;
        public static final int maplibre_pulsingLocationCircleFadeEnabled = 2130772025;
        public static final int maplibre_pulsingLocationCircleInterpolator = 2130772026;
        public static final int maplibre_pulsingLocationCircleRadius = 2130772027;
        public static final int maplibre_renderTextureMode = 2130772028;
        public static final int maplibre_renderTextureTranslucentSurface = 2130772029;
        public static final int maplibre_staleStateTimeout = 2130772030;
        public static final int maplibre_trackingAnimationDurationMultiplier = 2130772031;
        public static final int maplibre_trackingGesturesManagement = 2130772032;
        public static final int maplibre_trackingInitialMoveThreshold = 2130772033;
        public static final int maplibre_trackingMultiFingerMoveThreshold = 2130772034;
        public static final int maplibre_uiAttribution = 2130772035;
        public static final int maplibre_uiAttributionGravity = 2130772036;
        public static final int maplibre_uiAttributionMarginBottom = 2130772037;
        public static final int maplibre_uiAttributionMarginLeft = 2130772038;
        public static final int maplibre_uiAttributionMarginRight = 2130772039;
        public static final int maplibre_uiAttributionMarginTop = 2130772040;
        public static final int maplibre_uiAttributionTintColor = 2130772041;
        public static final int maplibre_uiCompass = 2130772042;
        public static final int maplibre_uiCompassDrawable = 2130772043;
        public static final int maplibre_uiCompassFadeFacingNorth = 2130772044;
        public static final int maplibre_uiCompassGravity = 2130772045;
        public static final int maplibre_uiCompassMarginBottom = 2130772046;
        public static final int maplibre_uiCompassMarginLeft = 2130772047;
        public static final int maplibre_uiCompassMarginRight = 2130772048;
        public static final int maplibre_uiCompassMarginTop = 2130772049;
        public static final int maplibre_uiDoubleTapGestures = 2130772050;
        public static final int maplibre_uiHorizontalScrollGestures = 2130772051;
        public static final int maplibre_uiLogo = 2130772052;
        public static final int maplibre_uiLogoGravity = 2130772053;
        public static final int maplibre_uiLogoMarginBottom = 2130772054;
        public static final int maplibre_uiLogoMarginLeft = 2130772055;
        public static final int maplibre_uiLogoMarginRight = 2130772056;
        public static final int maplibre_uiLogoMarginTop = 2130772057;
        public static final int maplibre_uiQuickZoomGestures = 2130772058;
        public static final int maplibre_uiRotateGestures = 2130772059;
        public static final int maplibre_uiScrollGestures = 2130772060;
        public static final int maplibre_uiTiltGestures = 2130772061;
        public static final int maplibre_uiZoomGestures = 2130772062;
    }

    public static final class color {
        public static final int maplibre_blue = 2130837504;
        public static final int maplibre_gray = 2130837505;
        public static final int maplibre_gray_dark = 2130837506;
        public static final int maplibre_location_layer_blue = 2130837507;
        public static final int maplibre_location_layer_gray = 2130837508;
        public static final int rumo_green = 2130837509;
    }

    public static final class dimen {
        public static final int mapbox_defaultMultiTapMovementThreshold = 2130903040;
        public static final int mapbox_defaultScaleSpanSinceStartThreshold = 2130903041;
        public static final int mapbox_defaultShovePixelThreshold = 2130903042;
        public static final int mapbox_internalMinSpan23 = 2130903043;
        public static final int mapbox_internalMinSpan24 = 2130903044;
        public static final int maplibre_angular_velocity_multiplier = 2130903045;
        public static final int maplibre_density_constant = 2130903046;
        public static final int maplibre_eight_dp = 2130903047;
        public static final int maplibre_four_dp = 2130903048;
        public static final int maplibre_infowindow_margin = 2130903049;
        public static final int maplibre_infowindow_tipview_width = 2130903050;
        public static final int maplibre_locationComponentTrackingInitialMoveThreshold = 2130903051;
        public static final int maplibre_locationComponentTrackingMultiFingerMoveThreshold = 2130903052;
        public static final int maplibre_minimum_angled_scale_speed = 2130903053;
        public static final int maplibre_minimum_angular_velocity = 2130903054;
        public static final int maplibre_minimum_scale_span_when_rotating = 2130903055;
        public static final int maplibre_minimum_scale_speed = 2130903056;
        public static final int maplibre_minimum_scale_velocity = 2130903057;
        public static final int maplibre_my_locationview_outer_circle = 2130903058;
        public static final int maplibre_ninety_two_dp = 2130903059;
    }

    public static final class drawable {
        public static final int ic_update = 2130968576;
        public static final int icon = 2130968577;
        public static final int maplibre_compass_icon = 2130968578;
        public static final int maplibre_info_bg_selector = 2130968579;
        public static final int maplibre_info_icon_default = 2130968580;
        public static final int maplibre_info_icon_selected = 2130968581;
        public static final int maplibre_logo_helmet = 2130968582;
        public static final int maplibre_logo_icon = 2130968583;
        public static final int maplibre_marker_icon_default = 2130968584;
        public static final int maplibre_markerview_icon_default = 2130968585;
        public static final int maplibre_mylocation_bg_shape = 2130968586;
        public static final int maplibre_mylocation_icon_bearing = 2130968587;
        public static final int maplibre_mylocation_icon_default = 2130968588;
        public static final int maplibre_popup_window_transparent = 2130968589;
        public static final int maplibre_rounded_corner = 2130968590;
        public static final int maplibre_user_bearing_icon = 2130968591;
        public static final int maplibre_user_icon = 2130968592;
        public static final int maplibre_user_icon_shadow = 2130968593;
        public static final int maplibre_user_icon_stale = 2130968594;
        public static final int maplibre_user_puck_icon = 2130968595;
        public static final int maplibre_user_stroke_icon = 2130968596;
        public static final int rumo_foreground = 2130968597;
        public static final int rumo_notification = 2130968598;
    }

    public static final class id {
        public static final int bottom = 2131034112;
        public static final int center = 2131034113;
        public static final int center_horizontal = 2131034114;
        public static final int center_vertical = 2131034115;
        public static final int clip_horizontal = 2131034116;
        public static final int clip_vertical = 2131034117;
        public static final int end = 2131034118;
        public static final int fill = 2131034119;
        public static final int fill_horizontal = 2131034120;
        public static final int fill_vertical = 2131034121;
        public static final int image = 2131034122;
        public static final int infowindow_description = 2131034123;
        public static final int infowindow_title = 2131034124;
        public static final int left = 2131034125;
        public static final int right = 2131034126;
        public static final int start = 2131034127;
        public static final int top = 2131034128;
    }

    public static final class layout {
        public static final int maplibre_attribution_list_item = 2131099648;
        public static final int maplibre_infowindow_content = 2131099649;
        public static final int maplibre_view_image_marker = 2131099650;
    }

    public static final class mipmap {
        public static final int rumo = 2131165184;
    }

    public static final class raw {
        public static final int olinda_audit = 2131230720;
        public static final int pe_road_speeds = 2131230721;
        public static final int regional_cameras = 2131230722;
        public static final int rumo_day_style = 2131230723;
        public static final int rumo_night_style = 2131230724;
    }

    public static final class string {
        public static final int maplibre_attributionErrorNoBrowser = 2131296256;
        public static final int maplibre_attributionsDialogTitle = 2131296257;
        public static final int maplibre_attributionsIconContentDescription = 2131296258;
        public static final int maplibre_compassContentDescription = 2131296259;
        public static final int maplibre_mapActionDescription = 2131296260;
        public static final int maplibre_myLocationViewContentDescription = 2131296261;
        public static final int maplibre_offline_error_region_definition_invalid = 2131296262;
    }

    public static final class style {
        public static final int maplibre_LocationComponent = 2131361792;
    }

    public static final class styleable {
        public static final int[] maplibre_BubbleLayout = {2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
        public static final int maplibre_BubbleLayout_maplibre_bl_arrowDirection = 0;
        public static final int maplibre_BubbleLayout_maplibre_bl_arrowHeight = 1;
        public static final int maplibre_BubbleLayout_maplibre_bl_arrowPosition = 2;
        public static final int maplibre_BubbleLayout_maplibre_bl_arrowWidth = 3;
        public static final int maplibre_BubbleLayout_maplibre_bl_bubbleColor = 4;
        public static final int maplibre_BubbleLayout_maplibre_bl_cornersRadius = 5;
        public static final int maplibre_BubbleLayout_maplibre_bl_strokeColor = 6;
        public static final int maplibre_BubbleLayout_maplibre_bl_strokeWidth = 7;
        public static final int[] maplibre_LocationComponent = {2130771968, 2130771969, 2130771970, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771996, 2130771998, 2130771999, 2130772002, 2130772003, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772017, 2130772018, 2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034};
        public static final int maplibre_LocationComponent_maplibre_accuracyAlpha = 0;
        public static final int maplibre_LocationComponent_maplibre_accuracyAnimationEnabled = 1;
        public static final int maplibre_LocationComponent_maplibre_accuracyColor = 2;
        public static final int maplibre_LocationComponent_maplibre_backgroundDrawable = 3;
        public static final int maplibre_LocationComponent_maplibre_backgroundDrawableStale = 4;
        public static final int maplibre_LocationComponent_maplibre_backgroundStaleTintColor = 5;
        public static final int maplibre_LocationComponent_maplibre_backgroundTintColor = 6;
        public static final int maplibre_LocationComponent_maplibre_bearingDrawable = 7;
        public static final int maplibre_LocationComponent_maplibre_bearingTintColor = 8;
        public static final int maplibre_LocationComponent_maplibre_compassAnimationEnabled = 9;
        public static final int maplibre_LocationComponent_maplibre_elevation = 10;
        public static final int maplibre_LocationComponent_maplibre_enableStaleState = 11;
        public static final int maplibre_LocationComponent_maplibre_foregroundDrawable = 12;
        public static final int maplibre_LocationComponent_maplibre_foregroundDrawableStale = 13;
        public static final int maplibre_LocationComponent_maplibre_foregroundStaleTintColor = 14;
        public static final int maplibre_LocationComponent_maplibre_foregroundTintColor = 15;
        public static final int maplibre_LocationComponent_maplibre_gpsDrawable = 16;
        public static final int maplibre_LocationComponent_maplibre_iconPaddingBottom = 17;
        public static final int maplibre_LocationComponent_maplibre_iconPaddingLeft = 18;
        public static final int maplibre_LocationComponent_maplibre_iconPaddingRight = 19;
        public static final int maplibre_LocationComponent_maplibre_iconPaddingTop = 20;
        public static final int maplibre_LocationComponent_maplibre_layer_above = 21;
        public static final int maplibre_LocationComponent_maplibre_layer_below = 22;
        public static final int maplibre_LocationComponent_maplibre_maxZoomIconScale = 23;
        public static final int maplibre_LocationComponent_maplibre_minZoomIconScale = 24;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleAlpha = 25;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleColor = 26;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleDuration = 27;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleEnabled = 28;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleFadeEnabled = 29;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleInterpolator = 30;
        public static final int maplibre_LocationComponent_maplibre_pulsingLocationCircleRadius = 31;
        public static final int maplibre_LocationComponent_maplibre_staleStateTimeout = 32;
        public static final int maplibre_LocationComponent_maplibre_trackingAnimationDurationMultiplier = 33;
        public static final int maplibre_LocationComponent_maplibre_trackingGesturesManagement = 34;
        public static final int maplibre_LocationComponent_maplibre_trackingInitialMoveThreshold = 35;
        public static final int maplibre_LocationComponent_maplibre_trackingMultiFingerMoveThreshold = 36;
        public static final int[] maplibre_MapView = {2130771971, 2130771972, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771997, 2130772000, 2130772001, 2130772004, 2130772014, 2130772015, 2130772016, 2130772019, 2130772020, 2130772028, 2130772029, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050, 2130772051, 2130772052, 2130772053, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059, 2130772060, 2130772061, 2130772062};
        public static final int maplibre_MapView_maplibre_apiBaseUri = 0;
        public static final int maplibre_MapView_maplibre_apiBaseUrl = 1;
        public static final int maplibre_MapView_maplibre_cameraBearing = 2;
        public static final int maplibre_MapView_maplibre_cameraPitchMax = 3;
        public static final int maplibre_MapView_maplibre_cameraPitchMin = 4;
        public static final int maplibre_MapView_maplibre_cameraTargetLat = 5;
        public static final int maplibre_MapView_maplibre_cameraTargetLng = 6;
        public static final int maplibre_MapView_maplibre_cameraTilt = 7;
        public static final int maplibre_MapView_maplibre_cameraZoom = 8;
        public static final int maplibre_MapView_maplibre_cameraZoomMax = 9;
        public static final int maplibre_MapView_maplibre_cameraZoomMin = 10;
        public static final int maplibre_MapView_maplibre_cross_source_collisions = 11;
        public static final int maplibre_MapView_maplibre_enableTilePrefetch = 12;
        public static final int maplibre_MapView_maplibre_enableZMediaOverlay = 13;
        public static final int maplibre_MapView_maplibre_foregroundLoadColor = 14;
        public static final int maplibre_MapView_maplibre_localIdeographEnabled = 15;
        public static final int maplibre_MapView_maplibre_localIdeographFontFamilies = 16;
        public static final int maplibre_MapView_maplibre_localIdeographFontFamily = 17;
        public static final int maplibre_MapView_maplibre_pixelRatio = 18;
        public static final int maplibre_MapView_maplibre_prefetchZoomDelta = 19;
        public static final int maplibre_MapView_maplibre_renderTextureMode = 20;
        public static final int maplibre_MapView_maplibre_renderTextureTranslucentSurface = 21;
        public static final int maplibre_MapView_maplibre_uiAttribution = 22;
        public static final int maplibre_MapView_maplibre_uiAttributionGravity = 23;
        public static final int maplibre_MapView_maplibre_uiAttributionMarginBottom = 24;
        public static final int maplibre_MapView_maplibre_uiAttributionMarginLeft = 25;
        public static final int maplibre_MapView_maplibre_uiAttributionMarginRight = 26;
        public static final int maplibre_MapView_maplibre_uiAttributionMarginTop = 27;
        public static final int maplibre_MapView_maplibre_uiAttributionTintColor = 28;
        public static final int maplibre_MapView_maplibre_uiCompass = 29;
        public static final int maplibre_MapView_maplibre_uiCompassDrawable = 30;
        public static final int maplibre_MapView_maplibre_uiCompassFadeFacingNorth = 31;
        public static final int maplibre_MapView_maplibre_uiCompassGravity = 32;
        public static final int maplibre_MapView_maplibre_uiCompassMarginBottom = 33;
        public static final int maplibre_MapView_maplibre_uiCompassMarginLeft = 34;
        public static final int maplibre_MapView_maplibre_uiCompassMarginRight = 35;
        public static final int maplibre_MapView_maplibre_uiCompassMarginTop = 36;
        public static final int maplibre_MapView_maplibre_uiDoubleTapGestures = 37;
        public static final int maplibre_MapView_maplibre_uiHorizontalScrollGestures = 38;
        public static final int maplibre_MapView_maplibre_uiLogo = 39;
        public static final int maplibre_MapView_maplibre_uiLogoGravity = 40;
        public static final int maplibre_MapView_maplibre_uiLogoMarginBottom = 41;
        public static final int maplibre_MapView_maplibre_uiLogoMarginLeft = 42;
        public static final int maplibre_MapView_maplibre_uiLogoMarginRight = 43;
        public static final int maplibre_MapView_maplibre_uiLogoMarginTop = 44;
        public static final int maplibre_MapView_maplibre_uiQuickZoomGestures = 45;
        public static final int maplibre_MapView_maplibre_uiRotateGestures = 46;
        public static final int maplibre_MapView_maplibre_uiScrollGestures = 47;
        public static final int maplibre_MapView_maplibre_uiTiltGestures = 48;
        public static final int maplibre_MapView_maplibre_uiZoomGestures = 49;
    }
}
