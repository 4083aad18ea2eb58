// Stand-in for the host platform: its resource lookup gives the description text here, the
// messages being written in plain text in the code.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    /** The description, formatted with the args when any are given. */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
