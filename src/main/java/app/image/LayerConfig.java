/*
 * Shared constants: type codes zero to four, off, on and auto mode bytes, three resource path
 * prefixes, and two short limits, 999 and 1000.
 */
package app.image;

public class LayerConfig {
    public static final int TYPE_NONE	=0;
    public static final int TYPE_ONE	=1;
    public static final int TYPE_TWO	=2;
    public static final int TYPE_THREE	=3;
    public static final int TYPE_FOUR	=4;
    public static final byte MODE_OFF		= 0;
    public static final byte MODE_ON		= 1;
    public static final byte MODE_AUTO	= 2;
    public static final String DA_PATH = "/da/";
    public static final String SP_PATH = "/sp/";
    public static final String MP_PATH = "/mp/";
    public static final short MAX_SMALL			= 999;
    public static final short MAX_LARGE			= 1000;



}
