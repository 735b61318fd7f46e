package com.telnonex.actrack;

import android.app.Application;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreScratchConfigTest {
    @Test public void parses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), "c.plist");
        InputStream in = app.getAssets().open("Config.plist");
        FileOutputStream out = new FileOutputStream(f);
        byte[] b = new byte[4096]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); out.close();
        System.out.println("SAXF=" + javax.xml.parsers.SAXParserFactory.newInstance().getClass());
        ServerConfig c = new ServerConfig(f);
        assertEquals("http://127.0.0.1:18080/v2/actrack/upload", c.getUploadURL().toString());
    }
}
