/*
 * Reports a fixed component name, major and minor version and build number, and combines them into
 * release ("4.0"), full ("4.0.460") and display strings. When run as a program, it prints the
 * display string, or with the single argument -forbuild (any case) it prints two build property
 * lines.
 */
package com.prilavia.nvx.rumi.io;

public class Version {
    public final String getComponentName() {
        return "nvx-rumi-io";
    }

    public final int getMajorVersion() {
        return 4;
    }

    public final String getMinorVersion() {
        return "0";
    }

    public final int getBuildNumber() {
        return 460;
    }

    public final String getReleaseVersion() {
        return getMajorVersion() + "." + getMinorVersion();
    }

    public final String getFullVersion() {
        return getReleaseVersion() + "." + getBuildNumber();
    }

    public final String getComponentString() {
        return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
    }

    public final String getComponentStringShort() {
        // Yields "nvx-rumi-io-4.0.460".
        return getComponentName() + "-" + getFullVersion();
    }

    public Version() {}

    public Version(final String[] args) {
        // Validate
        if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0)) {
            // Reached for two or more arguments, or one argument other than -forbuild.
            throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
        }

        // Print result
        if (args.length == 1) {
            // A single argument can only be -forbuild here, because other values failed
            // validation.
            System.out.println("build.version=" + getFullVersion());
            System.out.println("build.releaseversion=" + getReleaseVersion());
        } else {
            // Prints "nvx-rumi-io v4.0 (build 460)".
            System.out.println(getComponentString());
        }
    }

    public static void main(final String[] args) {
        new Version(args);
    }
}
