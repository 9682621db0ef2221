/*
 * Holds integer resource identifiers as compile-time constants, grouped by resource kind into
 * nested holder classes. Code elsewhere passes these ints to resource lookups instead of names.
 * The styleable group pairs int arrays of attribute identifiers with index constants, so the entry
 * at position N of an array belongs to the attribute whose index constant is N. Nothing here has
 * state or behavior, and each holder has only a private constructor, so none of these types can be
 * instantiated and only their static members are usable.
 */
package androidx.viewpager;

public final class R_2 {
   /**
    * The private constructor keeps the outer holder from being instantiated, so only its nested
    * static classes are reachable.
    */
   private R_2() {}

   /**
    * Attribute identifiers. Several of these values reappear inside the styleable arrays below;
    * for example, alpha's 2130968628 sits at position 3 of ColorStateListItem, matching
    * ColorStateListItem_alpha = 3.
    */
   public static final class attr {
      public static final int font = 2130969237;
      public static final int fontProviderAuthority = 2130969239;
      public static final int fontProviderCerts = 2130969240;
      public static final int fontProviderFetchStrategy = 2130969242;
      public static final int fontProviderFetchTimeout = 2130969243;
      public static final int fontProviderPackage = 2130969244;
      public static final int fontProviderQuery = 2130969245;
      public static final int fontStyle = 2130969247;
      public static final int fontVariationSettings = 2130969248;
      public static final int fontWeight = 2130969249;
      public static final int ttcIndex = 2130970033;
      /**
       * Order inside a holder has no effect, since each constant is always read by name.
       */
      public static final int alpha = 2130968628;

      private attr() {}
   }

   /**
    * Color resource identifiers. Each is an id, not a color value, so the color itself has to be
    * fetched through a resource lookup.
    */
   public static final class color {
      public static final int notification_action_color_filter = 2131100454;
      public static final int notification_icon_bg_color = 2131100455;
      public static final int ripple_material_light = 2131100470;
      public static final int secondary_text_default_material_light = 2131100473;

      private color() {}
   }

   /**
    * Dimension resource identifiers. As with colors, the size comes from a resource lookup and not
    * from the int itself.
    */
   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131165289;
      public static final int compat_button_inset_vertical_material = 2131165290;
      public static final int compat_button_padding_horizontal_material = 2131165291;
      public static final int compat_button_padding_vertical_material = 2131165292;
      public static final int compat_control_corner_material = 2131165293;
      public static final int compat_notification_large_icon_max_height = 2131165294;
      public static final int compat_notification_large_icon_max_width = 2131165295;
      public static final int notification_action_icon_size = 2131165992;
      public static final int notification_action_text_size = 2131165993;
      public static final int notification_big_circle_margin = 2131165994;
      public static final int notification_content_margin_start = 2131165995;
      public static final int notification_large_icon_height = 2131165996;
      public static final int notification_large_icon_width = 2131165997;
      public static final int notification_main_column_padding_top = 2131165998;
      public static final int notification_media_narrow_margin = 2131165999;
      public static final int notification_right_icon_size = 2131166000;
      public static final int notification_right_side_padding_top = 2131166001;
      public static final int notification_small_icon_background_padding = 2131166002;
      public static final int notification_small_icon_size_as_large = 2131166003;
      public static final int notification_subtext_size = 2131166004;
      public static final int notification_top_pad = 2131166005;
      public static final int notification_top_pad_large_text = 2131166006;

      private dimen() {}
   }

   /**
    * Drawable resource identifiers, passed to resource lookups to load the image they name.
    */
   public static final class drawable {
      public static final int notification_action_background = 2131231350;
      public static final int notification_bg = 2131231351;
      public static final int notification_bg_low = 2131231352;
      public static final int notification_bg_low_normal = 2131231353;
      public static final int notification_bg_low_pressed = 2131231354;
      public static final int notification_bg_normal = 2131231355;
      public static final int notification_bg_normal_pressed = 2131231356;
      public static final int notification_icon_background = 2131231357;
      public static final int notification_template_icon_bg = 2131231359;
      public static final int notification_template_icon_low_bg = 2131231360;
      public static final int notification_tile_bg = 2131231361;
      public static final int notify_panel_notification_icon_bg = 2131231362;

      private drawable() {}
   }

   /**
    * View and tag identifiers. Because they are static final ints with constant initializers, they
    * can serve as switch case labels and are inlined into any class that references them, so a
    * changed value only reaches those classes when they are recompiled.
    */
   public static final class id {
      public static final int action_container = 2131296399;
      public static final int action_divider = 2131296401;
      public static final int action_image = 2131296402;
      public static final int action_text = 2131296410;
      public static final int actions = 2131296411;
      public static final int async = 2131296453;
      public static final int blocking = 2131296479;
      public static final int chronometer = 2131296535;
      public static final int forever = 2131296705;
      public static final int icon = 2131296733;
      public static final int icon_group = 2131296736;
      public static final int info = 2131296750;
      public static final int italic = 2131296797;
      public static final int line1 = 2131296812;
      public static final int line3 = 2131296813;
      public static final int normal = 2131296943;
      public static final int notification_background = 2131296945;
      public static final int notification_main_column = 2131296946;
      public static final int notification_main_column_container = 2131296947;
      public static final int right_icon = 2131297070;
      public static final int right_side = 2131297071;
      public static final int tag_transition_group = 2131297188;
      public static final int tag_unhandled_key_event_manager = 2131297189;
      public static final int tag_unhandled_key_listeners = 2131297190;
      public static final int text = 2131297192;
      public static final int text2 = 2131297193;
      public static final int time = 2131297231;
      public static final int title = 2131297235;

      private id() {}
   }

   /**
    * Holds a single integer resource id; the integer it names is read at run time, not stored
    * here.
    */
   public static final class integer {
      public static final int status_bar_notification_info_maxnum = 2131361864;

      private integer() {}
   }

   /**
    * Layout resource identifiers, passed to inflation or resource lookups.
    */
   public static final class layout {
      public static final int notification_action = 2131493048;
      public static final int notification_action_tombstone = 2131493049;
      public static final int notification_template_custom_big = 2131493056;
      public static final int notification_template_icon_group = 2131493057;
      public static final int notification_template_part_chronometer = 2131493061;
      public static final int notification_template_part_time = 2131493062;

      private layout() {}
   }

   /**
    * A single string resource id; the text itself lives in resources.
    */
   public static final class string {
      public static final int status_bar_notification_info_overflow = 2131886690;

      private string() {}
   }

   /**
    * Style resource identifiers, each usable wherever a style id int is expected.
    */
   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2131952119;
      public static final int TextAppearance_Compat_Notification_Info = 2131952120;
      public static final int TextAppearance_Compat_Notification_Line2 = 2131952122;
      public static final int TextAppearance_Compat_Notification_Time = 2131952125;
      public static final int TextAppearance_Compat_Notification_Title = 2131952127;
      public static final int Widget_Compat_NotificationActionContainer = 2131952489;
      public static final int Widget_Compat_NotificationActionText = 2131952490;

      private style() {}
   }

   /**
    * Each int[] here lists attribute identifiers in a fixed order, and each int constant after it
    * is a position in that array, not an id. Reading position FontFamily_fontProviderQuery (6) of
    * FontFamily gives 2130969245, the same value as attr.fontProviderQuery, so arrays and indexes
    * stay in step only while the array order is unchanged.
    */
   public static final class styleable {
      /**
       * The arrays are static final, but their elements can still be written; writing into one
       * would change what every index constant of that array points at.
       */
      public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968628, 2130969366};
      public static final int ColorStateListItem_android_color = 0;
      public static final int ColorStateListItem_android_alpha = 1;
      public static final int ColorStateListItem_android_lStar = 2;
      public static final int ColorStateListItem_alpha = 3;
      public static final int ColorStateListItem_lStar = 4;
      /**
       * FontFamily holds eight ids with indexes 0 to 7; positions 2 and 7 hold 2130969241 and
       * 2130969246, which have no matching constant in attr above.
       */
      public static final int[] FontFamily = new int[]{2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246};
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 1;
      public static final int FontFamily_fontProviderFallbackQuery = 2;
      public static final int FontFamily_fontProviderFetchStrategy = 3;
      public static final int FontFamily_fontProviderFetchTimeout = 4;
      public static final int FontFamily_fontProviderPackage = 5;
      public static final int FontFamily_fontProviderQuery = 6;
      public static final int FontFamily_fontProviderSystemFontFamily = 7;
      /**
       * FontFamilyFont places five entries whose index names carry an android_ prefix before five
       * that match attr constants; for example, index 5 holds 2130969237, equal to attr.font.
       */
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969237, 2130969247, 2130969248, 2130969249, 2130970033};
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_ttcIndex = 3;
      public static final int FontFamilyFont_android_fontVariationSettings = 4;
      public static final int FontFamilyFont_font = 5;
      public static final int FontFamilyFont_fontStyle = 6;
      public static final int FontFamilyFont_fontVariationSettings = 7;
      public static final int FontFamilyFont_fontWeight = 8;
      public static final int FontFamilyFont_ttcIndex = 9;
      /**
       * GradientColor has twelve entries, so its index constants run from 0 to 11 in array order.
       */
      public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static final int GradientColor_android_startColor = 0;
      public static final int GradientColor_android_endColor = 1;
      public static final int GradientColor_android_type = 2;
      public static final int GradientColor_android_centerX = 3;
      public static final int GradientColor_android_centerY = 4;
      public static final int GradientColor_android_gradientRadius = 5;
      public static final int GradientColor_android_tileMode = 6;
      public static final int GradientColor_android_centerColor = 7;
      public static final int GradientColor_android_startX = 8;
      public static final int GradientColor_android_startY = 9;
      public static final int GradientColor_android_endX = 10;
      public static final int GradientColor_android_endY = 11;
      /**
       * GradientColorItem starts with the same value as ColorStateListItem, and both name index 0
       * as android_color.
       */
      public static final int[] GradientColorItem = new int[]{16843173, 16844052};
      public static final int GradientColorItem_android_color = 0;
      public static final int GradientColorItem_android_offset = 1;

      /**
       * As with every holder here, the private constructor blocks instantiation.
       */
      private styleable() {}
   }
}
