package app.autolight.dial;

public class VolumeSensingAdapter extends KnobDial.ListenerAdapter {
    public final LightControlView owner;

    public VolumeSensingAdapter(LightControlView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the switch state to volume sensing. It is ignored when lightServiceBinder is null.
     */
    @Override
    public void onFlip(boolean flipped) {
        if (owner.lightServiceBinder!=null)owner.lightServiceBinder.setVolumeSensing(flipped);
    }

}
