/*
 * Registers the commands once, runs scripts through runScript and reads the results with
 * getVariable. Each test uses its own variable names.
 */
package jaldalio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.StopRecord;

/** How page links and server replies run scripts: parsing, order, $variables, wait/event and sleep. */
public class ScriptRunnerTest {

    @BeforeClass
    public static void commands() {
        ScriptRunner.registerCommands();
    }

    @Test
    public void commandsRunInOrderWithVariablesSubstituted() {
        // A space after ';' is allowed; in the quoted "$a-2", $a becomes x1, giving x1-2.
        ScriptRunner.runScript("set(a,x1); set(b,\"$a-2\");set(c,t)");
        assertEquals("x1", ScriptRunner.getVariable("a"));
        assertEquals("x1-2", ScriptRunner.getVariable("b"));
        assertSame(ScriptRunner.trueValue, ScriptRunner.getVariable("c"));
    }

    @Test
    public void waitHoldsTheRestUntilItsEvent() {
        ScriptRunner.runScript("wait(k1);set(w,t)");
        assertNull(ScriptRunner.getVariable("w"));
        // The event runs the held set(w,t) within this same call.
        ScriptRunner.runScript("event(k1)");
        assertSame(ScriptRunner.trueValue, ScriptRunner.getVariable("w"));
    }

    @Test
    public void sleepLeavesTheRestToTheMapLoop() throws Exception {
        // Even sleep(0) leaves set(s,t) for processPending; the 20 ms pass lets its time come due.
        ScriptRunner.runScript("sleep(0);set(s,t)");
        assertNull(ScriptRunner.getVariable("s"));
        Thread.sleep(20);
        ScriptRunner.processPending();
        assertSame(ScriptRunner.trueValue, ScriptRunner.getVariable("s"));
    }

    @Test
    public void slotReferenceNamesAnObjectOfAPointList() {
        ItemRegistry.menuLists[6] = new Vector();
        ItemRegistry.menuLists[6].addElement(new StopRecord("f7", "Dom"));
        // $fav gives f7, the object with id f7 is looked up in list 6, and .name gives Dom.
        ScriptRunner.runScript("set(fav,f7);set(n,\"$slot[6]{$fav}.name\")");
        assertEquals("Dom", ScriptRunner.getVariable("n"));
    }
}
