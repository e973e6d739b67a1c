package app.autolight.dial;

public class LightLevelAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public LightLevelAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the knob value as motion sensitivity. It is ignored when lightListener is null.
     */
    @Override
    public void onValue(float delta) {
        if (owner.lightListener!=null)owner.lightListener.setMotionSensitivity(( delta));
    }


}
