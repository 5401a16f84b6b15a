package rallevel;

import android.app.Application;
import android.content.Context;

import fenvovan.SURVIMQProvider;

/**
 * Keeps the application context for the classes that have none, and loads the saved settings
 * at start.
 */
public class MainApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        SURVIMQProvider.getProvider().Init(context);
    }

    public static Context getAppContext() {
        return context;
    }
}
