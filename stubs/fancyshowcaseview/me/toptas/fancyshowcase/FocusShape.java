// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase), which the registry does not
// serve: only the members the app calls, with the library's names.
package me.toptas.fancyshowcase;

/**
 * The outline drawn around the focused view.
 */
public enum FocusShape {
    ROUNDED_RECTANGLE
}
