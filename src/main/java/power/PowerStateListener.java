package power;

/** Told by a MultiEventReceiver of the power kind when a charger is connected or not. */
public interface PowerStateListener {
    void onPowerConnected();

    void onPowerDisconnected();
}
