/*
 * Holds attribute-id arrays for several styleable views, together with index constants that give
 * each attribute's position in its array. Each array is paired with constants named
 * ArrayName_attribute, whose values are the positions of those ids in that array, so code holding
 * the array can pick out one attribute by index. The array and its constants must change together:
 * moving an id within an array without updating its constant makes that index point at a different
 * attribute. Nothing here is computed, and every value is fixed at class load.
 */
package com.bradador.call_autocallrecorder;

public final class ResourceIds {
    public static final class Styleable {
        /**
         * Order matters here: adSize sits at 0, adSizes at 1 and adUnitId at 2, matching the three
         * constants below.
         */
        public static final int[] AdsAttrs = { R.attr.adSize, R.attr.adSizes, R.attr.adUnitId };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsMyAppsView = { R.attr.leftLabel, R.attr.leftLabelStyle, R.attr.rightLabel, R.attr.rightLabelStyle };
        public static final int AdsMyAppsView_leftLabel = 0;
        public static final int AdsMyAppsView_leftLabelStyle = 1;
        public static final int AdsMyAppsView_rightLabel = 2;
        public static final int AdsMyAppsView_rightLabelStyle = 3;
        public static final int[] CoordinatorLayout = { R.attr.keylines, R.attr.statusBarBackground };
        /**
         * A platform attribute, android.R.attr.layout_gravity, sits at index 0 ahead of six app
         * attributes. Its constant carries an android_ prefix to tell it apart.
         */
        public static final int[] CoordinatorLayout_Layout = { android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        /**
         * Indices for the CoordinatorLayout array itself are listed after the nested Layout ones,
         * so the order of constants in the source does not follow the order of the arrays.
         */
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery };
        /**
         * The platform entries come first, in the order font, fontWeight, fontStyle. That is why
         * android_fontStyle is 2 and android_fontWeight is 1, the reverse of the order in which
         * their constants are declared below.
         */
        public static final int[] FontFamilyFont = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, R.attr.font, R.attr.fontStyle, R.attr.fontWeight };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * The array holds eleven attributes, indexed 0 to 10 by the constants that follow it.
         */
        public static final int[] PagerSlidingTabStrip = { R.attr.pstsDividerColor, R.attr.pstsDividerPadding, R.attr.pstsIndicatorColor, R.attr.pstsIndicatorHeight, R.attr.pstsScrollOffset, R.attr.pstsShouldExpand, R.attr.pstsTabBackground, R.attr.pstsTabPaddingLeftRight, R.attr.pstsTextAllCaps, R.attr.pstsUnderlineColor, R.attr.pstsUnderlineHeight };
        public static final int PagerSlidingTabStrip_pstsDividerColor = 0;
        public static final int PagerSlidingTabStrip_pstsDividerPadding = 1;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor = 2;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 3;
        public static final int PagerSlidingTabStrip_pstsScrollOffset = 4;
        public static final int PagerSlidingTabStrip_pstsShouldExpand = 5;
        public static final int PagerSlidingTabStrip_pstsTabBackground = 6;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 7;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps = 8;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor = 9;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 10;
        /**
         * The nine attributes are in alphabetical order, so, for example, maxHeight sits at 3 and
         * rows at 6.
         */
        public static final int[] PasswordView = { R.attr.cols, R.attr.horizontalSpacing, R.attr.maxHScale, R.attr.maxHeight, R.attr.maxVScale, R.attr.maxWidth, R.attr.rows, R.attr.squareChildren, R.attr.verticalSpacing };
        public static final int PasswordView_cols = 0;
        public static final int PasswordView_horizontalSpacing = 1;
        public static final int PasswordView_maxHScale = 2;
        public static final int PasswordView_maxHeight = 3;
        public static final int PasswordView_maxVScale = 4;
        public static final int PasswordView_maxWidth = 5;
        public static final int PasswordView_rows = 6;
        public static final int PasswordView_squareChildren = 7;
        public static final int PasswordView_verticalSpacing = 8;
    }
}
