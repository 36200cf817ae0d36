package yo.host;

import java.lang.reflect.Field;

import androidx.work.impl.WorkManagerImpl;

import app.core.SystemContext;
import yo.activity.MainActivity;
import yo.host.migration2.HostLoadTask;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.repository.YoRepository;

/**
 * Robolectric creates this in place of the manifest's YoWindowApplication (a class named "Test" + the
 * application's name). A process runs Application.onCreate once, but Robolectric keeps the statics of
 * one sandbox from test to test: the host's singletons are let go first, so each test starts the host anew.
 */
public class TestYoWindowApplication extends YoWindowApplication {

    @Override
    public void onCreate() {
        clear(YoHost.class, "instance");
        clear(YoRepository.class, "ourInstance");
        clear(OptionsDatabase.class, "ourInstance");
        clear(HostLoadTask.class, "initialized");
        clear(SystemContext.class, "instance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        set(MainActivity.class, "ourIsDestroyed", Boolean.TRUE);
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value == null && field.getType() == boolean.class ? Boolean.FALSE : value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
