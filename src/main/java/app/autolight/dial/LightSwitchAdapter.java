package app.autolight.dial;

public class LightSwitchAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public LightSwitchAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the switch state to volume sensing. It is ignored when lightListener is null.
     */
    @Override
    public void onFlip(boolean delta) {
        if (owner.lightListener!=null)owner.lightListener.setVolumeSensing(delta);
    }

}
