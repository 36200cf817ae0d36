/*
 * Holds Android resource id constants; isTablet names the boolean resource DisplayInfo.init reads
 * to set its tablet flag.
 */
package app.core;

public final class ResourceIds {

public static final int abc_action_bar_embed_tabs = 2131034112;

public static final int abc_allow_stacked_button_bar = 2131034113;

public static final int abc_config_actionMenuItemAllCaps = 2131034114;

public static final int config_materialPreferenceIconSpaceReserved = 2131034116;

public static final int isTablet = 2131034118 + 4;
}
