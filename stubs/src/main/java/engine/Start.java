package engine;

import com.e1c.mobile.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start under Robolectric (`mvn -B test -Dtest=Start`): launches App through
 * create, start and resume as Android would, then prints the activity that runs and the calls the
 * engine's stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        Robolectric.buildActivity(App.class).create().start().resume();
        System.out.println("Running: " + App.sActivity + " (" + App.sActivity.getTitle() + ")");
        System.out.println("Engine calls: " + Engine.calls);
    }
}
