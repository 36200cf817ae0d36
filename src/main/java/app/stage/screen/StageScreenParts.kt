/*
 * Gives stage screen classes the names that screens use for them, so code written against either
 * name refers to the same type.
 */
package app.stage.screen

// The stage screen's parts under the names the screens know them by.
typealias Hud = SwipePanel
typealias HeaderController = HeaderBuilder
typealias PrecipitationChanceController = PrecipitationChanceWidget
typealias RestoreLandscapeViewButtonController = RestoreViewButtonController
typealias RefreshSwitchController = SwipeHandler

/**
 * A second controller that a screen may hold beside its header; no screen sets one, so it stays null.
 */
class SecondaryController
