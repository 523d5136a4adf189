package bravevex.lonicera.model;

/**
 * Code 1 is ANDROID, which LoginSession uses as its default.
 */
public enum PlatformType {
    ANDROID(1), IOS(2);

    public final int code;

    PlatformType(int code) {
        this.code = code;
    }

    /**
     * Any code other than 1 or 2 throws.
     */
    public static PlatformType fromCode(int code) {
        switch (code) {
            case 1:
                return ANDROID;
            case 2:
                return IOS;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }
}
