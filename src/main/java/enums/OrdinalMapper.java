package enums;

public final class OrdinalMapper {

    /** The ordinal of a constant numbered from 1. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
