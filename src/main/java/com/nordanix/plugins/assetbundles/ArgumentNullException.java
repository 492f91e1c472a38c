/*
 * IllegalArgumentException subclass that the asset bundle classes throw when a required argument
 * is null, carrying a message built from the parameter name.
 */
package com.nordanix.plugins.assetbundles;

/**
 * "Null argument" exception.
 */
public class ArgumentNullException extends IllegalArgumentException {

    private static final long serialVersionUID = 6790489634293593524L;

    /**
     * Default constructor.
     */
    public ArgumentNullException() {
    }

    /**
     * <p/>
     * A message of the pattern "%s can't be null" is generated, where %s is replaced by the
     * given parameter name.
     *
     * @param paramName the null name
     */
    public ArgumentNullException(String paramName) {
        super(generateMessage(paramName));
    }

    /**
     * For example "listener" gives "listener can't be null", and a null name gives "null can't be
     * null".
     */
    private static String generateMessage(String paramName) {
        return String.format("%s can't be null", paramName);
    }
}
