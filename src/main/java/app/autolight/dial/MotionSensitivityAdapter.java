package app.autolight.dial;

public class MotionSensitivityAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public MotionSensitivityAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the knob value as motion sensitivity. It is ignored when lightServiceBinder is null.
     */
    @Override
    public void onValue(float value) {
        if (owner.lightServiceBinder!=null)owner.lightServiceBinder.setMotionSensitivity(value);
    }


}
