package capture;

/** Base of the call's video capturers; the kind tells them apart. */
public abstract class CapturerBase {
    public final int kind;

    protected CapturerBase(int kind) {
        this.kind = kind;
    }
}
