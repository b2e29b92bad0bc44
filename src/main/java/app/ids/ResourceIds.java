/*
 * Groups three integer resource identifiers as constants.
 */
package app.ids;

public abstract class ResourceIds {

    public static final int resIdFirst = 2131362120;
    public static final int resIdSecond = 2131362558;
    public static final int resIdThird = 2131362685;

}
