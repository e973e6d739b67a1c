package app.autolight.dial;

public class LightIntensityAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public LightIntensityAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the knob value as light sensitivity. It is dropped while lightListener is null.
     */
    @Override
    public void onValue(float delta) {
        if (owner.lightListener != null)
            owner.lightListener.setLightSensitivity((delta));
    }

}
