/*
 * Checks that Net.get refuses plain http with an IOException before connecting, and that Net.enc
 * form-encodes text.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class NetTest {
    @Test public void plainHttpIsRefusedBeforeAnyConnection() {
        IOException refused = assertThrows(IOException.class, () -> Net.get("http://nominatim.openstreetmap.org/search?q=x"));
        assertEquals("Conexão não segura rejeitada", refused.getMessage());
        // A space becomes a plus sign and an ampersand becomes %26.
        assertEquals("a+b%26c", Net.enc("a b&c"));
    }
}
