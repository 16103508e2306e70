/*
 * Gives fixed examples of the expected behaviour of ScriptVm's static URL helpers and
 * PlayerApp.urlEncode.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import dalvavan.player.midp.PlayerApp;

/** ScriptVm's URL helpers and PlayerApp.urlEncode. */
public class UrlTest {
    static final String BASE = "http://host/apps/main.ujbc";

    @Test
    public void resolveUrlHandlesRelativeAbsoluteAndPackagePaths() {
        assertEquals("http://host/apps/b.ujbc", ScriptVm.resolveUrl(BASE, "b.ujbc"));
        assertEquals("http://host/b.ujbc", ScriptVm.resolveUrl(BASE, "/b.ujbc"));
        assertEquals("http://other/x", ScriptVm.resolveUrl(BASE, "http://other/x"));
        // An empty reference resolves to the base itself.
        assertEquals(BASE, ScriptVm.resolveUrl(BASE, ""));
        // A base without a path resolves relative names from the host root.
        assertEquals("http://host/b", ScriptVm.resolveUrl("http://host", "b"));
        String pkg = "http://host/app.uiepk";
        // A base ending in .uiepk turns relative names into entries written as
        // "uiepk:entry@package".
        assertEquals("uiepk:b.ujbc@" + pkg, ScriptVm.resolveUrl(pkg, "b.ujbc"));
        assertEquals("uiepk:dir/c.png@" + pkg, ScriptVm.resolveUrl("uiepk:dir/b.ujbc@" + pkg, "c.png"));
        // A leading slash resolves from the package root rather than from the entry's directory.
        assertEquals("uiepk:/c.png@" + pkg, ScriptVm.resolveUrl("uiepk:dir/b.ujbc@" + pkg, "/c.png"));
    }

    @Test
    public void matchesHostAndExtractPathReadTheRightPart() {
        // The extension match ignores case and the query string.
        assertTrue(ScriptVm.matchesHost("http://h/a.PNG?x=1", "png"));
        assertFalse(ScriptVm.matchesHost("http://h/apng", "png"));
        assertTrue(ScriptVm.matchesHost("uiepk:a.png@http://h/p.uiepk", "png"));
        // For package URLs, only the entry's extension counts, never the package's.
        assertFalse(ScriptVm.matchesHost("uiepk:a.ujbc@http://h/p.png", "png"));
        assertEquals("/a/b.ujbc", ScriptVm.extractPath("http://h:80/a/b.ujbc?q=1"));
        assertEquals("rel/x", ScriptVm.extractPath("rel/x"));
        // Both a URL with no host and a URL with nothing after the host give null.
        assertNull(ScriptVm.extractPath("file:///a"));
        assertNull(ScriptVm.extractPath("http://h"));
    }

    @Test
    public void urlEncodeEscapesAllButLettersAndDigitsAsUtf8() {
        // Space and slash are escaped; é becomes two UTF-8 bytes and € becomes three.
        assertEquals("aZ09%20%2F%C3%A9%E2%82%AC", PlayerApp.urlEncode("aZ09 /\u00e9\u20ac"));
    }
}
