/*
 * A mutable static hotel_options value, starting at zero, and a refresh hook.
 */
package tv.evtaro.android.transport.stub;

public class WebPortal {
    public static int hotel_options = 0;
    public static void refreshHotelStatus() {}
}
