package app.autolight.dial;

import android.util.Log;

import xnj.lazydog.autolight.LightService;

/**
 * 轮询服务状态，就绪后向界面发送消息
 */
public class ModeDelayThread extends Thread {
    public final LightControlView owner;
    /**
     * Polling budget: 15 ticks of 100 ms, about 1.5 s.
     */
    public int tick = 15;

    public ModeDelayThread(LightControlView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (tick > 0) {
            try {
                // An interrupt is only logged, and polling continues.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // lightServiceBinder is not null-checked here. On AVAILABLE, posts MSG_ON when not
            // running or MSG_OFF when running. A timeout sends nothing.
            if (owner.lightServiceBinder.service.status == LightService.AVAILABLE) {
                Log.w("Light", "in Thread" + owner.lightServiceBinder.service.status + "  " + owner.running);
                owner.lightHandler.sendEmptyMessage(!owner.running ? LightService.MSG_ON : LightService.MSG_OFF);
                break;
            } else {
                tick--;
            }

        }

    }
}
