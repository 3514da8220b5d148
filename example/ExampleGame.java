import android.app.Activity;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

import com.lantatra.providermanager.JudiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part: an IPluginContext over an Activity that Robolectric builds, printing all that
 * the plug-ins send back. It asserts nothing; run it with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    static class GameContext implements IPluginContext {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void event(PluginEvent event) {
            System.out.println("event    " + event.name + " " + json(event.payload) + (event.message != null ? " (" + event.message + ")" : ""));
        }

        @Override
        public void log(PluginLog log) {
            System.out.println("log      " + log.severity + " " + log.message + (log.exception != null ? " " + log.exception : ""));
        }

        @Override
        public void callback(PluginCallback callback) {
            System.out.println("callback " + callback.callbackId + " " + json(callback.payload));
        }

        private static String json(JSONSerializable payload) {
            return payload != null ? payload.toJson() : "";
        }
    }

    @Test
    public void play() throws Exception {
        GameContext game = new GameContext();
        System.out.println("game context is up: " + game.getActivity().getPackageName());

        JudiManager judi = new JudiManager(game.getActivity());
        System.out.println("judi     get: " + judi.getJudi());
        judi.putJudi("judi-42");
        System.out.println("judi     after put: " + judi.getJudi());
        judi.resetJudi();
        System.out.println("judi     after reset: " + judi.getJudi());
    }
}
