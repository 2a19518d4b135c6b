package tv.evtaro.android.mobile;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import tv.evtaro.android.transport.Storage;

/** The data layer's background requests, seen from the callers that wait for their answers. */
public class StorageTest extends StubTest {

    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the middleware's address where nothing listens (a network error), then restores it. */
    public static void middlewareUnreachable(Steps steps) throws Exception {
        URI middleware = Storage.middlewareUrl;
        Storage.middlewareUrl = URI.create("https://127.0.0.2");
        try {
            steps.run();
        } finally {
            Storage.middlewareUrl = middleware;
        }
    }

    /** Twelve requests started at once, as screens starting together do: every listener hears back. */
    @Test
    public void manyRequestsAtOnceAllAnswer() throws Exception {
        activate("anna", "anna123");
        final int[] answered = new int[1];
        for (int i = 0; i < 12; i++)
            Storage.downloadEPG(new Date(), new Date(System.currentTimeMillis() + 3600000), null,
                    new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                        public void onReceived(Map<String, List<Storage.TvProgram>> data) { answered[0]++; }
                    });
        waitUntil("twelve answers", () -> answered[0] == 12);
    }
}
