package it.fas.mytouch;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartSmokeTest {
    @Test
    public void starts() throws Exception {
        PageShadow.echo = true;
        AppRunner.start(Map.of("baudrate", "0", "server", "localhost", "port", "5432"));
        AppRunner.idle(3000);
        assertNotNull(PageShadow.find("message.html", 0));
    }
}
