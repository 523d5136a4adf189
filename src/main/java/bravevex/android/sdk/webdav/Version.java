package bravevex.android.sdk.webdav;

/**
 * Returns the version information of this package.
 */
public final class Version {
    private Version() {
        // Disable explicit object creation
    }

    /**
     * Returns the implementation version of this package.
     *
     * @return a string with the version number in it, or null if unavailable
     */
    public static String getImplementation() {
        // getPackage() can return null when the class loader defined no package information, so
        // both getters guard against it.
        final Package p = Version.class.getPackage();
        return p == null ? null : p.getImplementationVersion();
    }

    /**
     * Returns the specification version of this package.
     *
     * @return a string with the specification version in it, or null if unavailable
     */
    public static String getSpecification() {
        final Package p = Version.class.getPackage();
        return p == null ? null : p.getSpecificationVersion();
    }

    /**
     * A short main method to output the versions to the console.
     *
     * @param args will be ignored
     */
    public static void main(final String[] args) {
        // A version missing from the manifest prints as "null".
        System.out.println("Version: " + getSpecification());
        System.out.println("Implementation: " + getImplementation());
    }
}
