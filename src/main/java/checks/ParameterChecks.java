package checks;

public final class ParameterChecks {

    /** Throws NullPointerException naming the parameter when it is null. */
    public static void checkNotNull(Object value, String name) {
        if (value == null)
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
