/*
 * Computes map padding so the visual center sits in the area left free by overlaid panels, and
 * computes the panel width for the orientation.
 */
package br.com.alrevik.gps;

/** Pure viewport padding policy for overlaid panels. */
public final class ViewportPolicy {
    private ViewportPolicy() { }

    /** Returns {left,top,right,bottom} padding that centers the free area. */
    public static double[] padding(int wPx, int hPx, int leftPx, int topPx,
                                   int rightPx, int bottomPx, boolean menuOpen) {
        // A zero or negative size gives no padding.
        if (wPx <= 0 || hPx <= 0) return new double[]{0, 0, 0, 0};
        // Insets are passed to Geo.clamp with bounds of 70 % of width for left, 55 % of height for
        // top, and 25 % for right and bottom.
        double left = Geo.clamp(leftPx, 0, wPx * .7), right = Geo.clamp(rightPx, 0, wPx * .25);
        double top = Geo.clamp(topPx, 0, hPx * .55), bottom = Geo.clamp(bottomPx, 0, hPx * .25);
        // When opposite insets exceed 80 % of a side combined, left or top shrinks to fit.
        if (left + right > wPx * .80) left = wPx * .80 - right;
        if (top + bottom > hPx * .80) top = hPx * .80 - bottom;
        // With the menu open, the center moves down to 62 % (landscape) or 64 % (portrait) of the
        // free height.
        double ratio = menuOpen ? (wPx > hPx ? .62 : .64) : .50;
        double cy = top + (hPx - top - bottom) * ratio;
        double cx = left + (wPx - left - right) * .50;
        // Only one side of each axis is ever non-zero. For example, width 1000 with left 300 gives
        // cx 650 and left padding 300.
        return new double[]{
                Math.max(0, cx * 2 - wPx), Math.max(0, cy * 2 - hPx),
                Math.max(0, wPx - cx * 2), Math.max(0, hPx - cy * 2)};
    }

    /**
     * In landscape the width is the smaller of 260 dp and 34 % of the screen. For example, density
     * 2 and width 1200 give min(520, 408) = 408. In portrait it is the screen width minus 100 dp,
     * but at least 180 dp.
     */
    public static int panelWidth(int wPx, float density, boolean landscape) {
        return landscape
                ? Math.min(Math.round(260 * density), Math.round(wPx * .34f))
                : Math.max(Math.round(180 * density), wPx - Math.round(100 * density));
    }
}
