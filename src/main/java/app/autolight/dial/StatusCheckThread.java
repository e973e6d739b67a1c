/*
 * Runs flash detection on its own thread after the service connects, unless the service already
 * reports AVAILABLE. The binder's active flag is raised only while detectFlash runs.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.LightService;

public class StatusCheckThread extends Thread{
            public final BinderConnection connection;

            public StatusCheckThread( BinderConnection connection) {
                this.connection=connection;
            }

            @Override
            public void run() {
                if(this.connection.activity.lightServiceBinder.service.status!=LightService.AVAILABLE){
                    this.connection.activity.lightServiceBinder.active=true;
                    this.connection.activity.lightServiceBinder.service.detectFlash(connection.activity);
                    this.connection.activity.lightServiceBinder.active=false;
                }
            }
        }
