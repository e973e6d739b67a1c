package app.autolight.dial;

public class LightSensitivityAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public LightSensitivityAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the knob value as light sensitivity. It is dropped while lightServiceBinder is null.
     */
    @Override
    public void onValue(float value) {
        if (owner.lightServiceBinder != null)
            owner.lightServiceBinder.setLightSensitivity(value);
    }

}
