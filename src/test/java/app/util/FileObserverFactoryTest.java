package app.util;

import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileObserverFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void observerHandsEachEventToTheBlock() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        FileObserver observer = FileObserverFactory.createObserver(folder.getRoot(), FileObserver.CREATE,
                (event, path) -> events.add(event + " " + path));
        observer.startWatching();
        try {
            new File(folder.getRoot(), "order.json").createNewFile();
            for (int i = 0; i < 100 && events.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(events.toString(), events.contains(FileObserver.CREATE + " order.json"));
        } finally {
            observer.stopWatching();
        }
    }
}
