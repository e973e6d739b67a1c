/*
 * Keeps the service's AudioTrack fed with silenceBuffer while the field is set and the track is
 * playing. The loop ends once the track stops or the field becomes null. Streaming writes block,
 * which paces the loop.
 */
package app.autolight.dial;

import android.media.AudioTrack;

import xnj.lazydog.autolight.LightService;

public class SilentAudioThread extends Thread{
        public final LightService lightService;

        public SilentAudioThread( LightService lightService) {
            this.lightService=lightService;
        }

        @Override
        public void run() {
            while (lightService.audioTrack!=null && lightService.audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
                lightService.audioTrack.write(lightService.silenceBuffer, 0, lightService.silenceBuffer.length);
            }
        }
    }
