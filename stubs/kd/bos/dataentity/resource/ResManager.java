package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: one language, so the given text is the resource. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
