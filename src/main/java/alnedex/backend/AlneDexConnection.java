/*
 * Adapts Android's service-connection callbacks for AlneDexService: on connect it unwraps the
 * LocalBinder to the service object, keeps it and passes it to the listener. On disconnect it
 * passes the last service on before clearing it. The bound flag changes only through setBound.
 */
package alnedex.backend;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AlneDexService to its listener on connect and disconnect.
 */
public class AlneDexConnection implements ServiceConnection {
    private final AlneDexConnectionListener listener;
    private AlneDexService service;
    private boolean bound = false;

    public AlneDexConnection(AlneDexConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((AlneDexService.LocalBinder) binder).getService();
        listener.onServiceConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The listener gets the service before the field is cleared, so it still learns which
        // service went away.
        listener.onServiceDisconnected(service);
        service = null;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isBound() {
        return bound;
    }
}
