/*
 * Evaluates the first script block of the calculator asset with Rhino and then calls its calculate
 * function directly, so results and rounding are checked without a WebView.
 */
package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** Runs mdmath.html's own script, with no page around it, to check the formulas where they are written. */
public class MdmathScriptTest {
	@Test
	public void formulasComputeAndAnEmptyFieldGivesNoResult() throws Exception {
		String page = new String(Files.readAllBytes(Paths.get("src/main/assets/mdmath.html")), StandardCharsets.UTF_8);
		// Takes the text between the first "<script>" and the first "</script>".
		String script = page.substring(page.indexOf("<script>") + "<script>".length(), page.indexOf("</script>"));
		Context js = Context.enter();
		try {
			// Set before any evaluation; Rhino's default language level is older than ES6.
			js.setLanguageVersion(Context.VERSION_ES6);
			Scriptable scope = js.initStandardObjects();
			js.evaluateString(scope, script, "mdmath.html", 1, null);
			// 1.88 matches sqrt(170 × 75 / 3600) = sqrt(3.54) ≈ 1.882, the Mosteller formula named
			// in the row's detail.
			assertEquals("1.88 m\u00b2", Context.toString(js.evaluateString(scope, "calculate('bsa', ['170', '75'])", "bsa", 1, null)));
			assertEquals("158.8 g", Context.toString(js.evaluateString(scope, "calculate('lvmass', ['1.0', '4.8', '0.9'])", "lvmass", 1, null)));
			// A blank field, or one with trailing text as in the next check, gives an empty string
			// rather than NaN or a partial number.
			assertEquals("", Context.toString(js.evaluateString(scope, "calculate('bsa', ['170', ' '])", "empty", 1, null)));
			assertEquals("", Context.toString(js.evaluateString(scope, "calculate('lvmass', ['1.0', '4.8x', '0.9'])", "text", 1, null)));
		} finally {
			// exit pairs with enter to release Rhino's context for this thread.
			Context.exit();
		}
	}
}
