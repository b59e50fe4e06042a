/*
 * Checks that the security key list carries the user name and the operating system name taken from
 * the system properties, and that the list is built once and then reused.
 */
package dortatia.security;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SecurityKeyManagerTest {

    @Test
    public void listsUserAndOperatingSystemKeys() {
        // Cleared first so the list is built in this test, not left over from another one.
        SecurityKeyManager.clearKeys();
        List<String> descriptions = new ArrayList<String>();
        for (SecurityKey key : SecurityKeyManager.getSecurityKeys())
            descriptions.add(key.getDescription());

        assertTrue(descriptions.contains("user.name:" + System.getProperty("user.name")));
        assertTrue(descriptions.contains("os.name:" + System.getProperty("os.name")));
        assertSame(SecurityKeyManager.getSecurityKeys(), SecurityKeyManager.getSecurityKeys());
    }
}
