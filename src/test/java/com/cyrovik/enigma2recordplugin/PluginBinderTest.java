package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The plugin facts and the activation, through the binder PriviRen binds.
 */
public class PluginBinderTest extends PluginTestBase {

    @Test
    public void pluginFactsComeThroughTheBinder() throws Exception {
        activate();
        assertEquals("Enigma2 Record Plugin", plugin.getName());
        assertEquals(app.getString(R.string.pluginBeschreibungDemo), plugin.getDescription());
        assertEquals("Max Muster (mmuster)", plugin.getAuthor());
        assertEquals(app.getString(R.string.license), plugin.getLicense());
        assertEquals("3.4.4", plugin.getVersion());
        assertTrue(plugin.hasPreferences());
        byte[] icon = plugin.getMarkIcon();
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
    }
}
