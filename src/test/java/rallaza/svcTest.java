/*
 * Tests drive the svc class through its Commons Daemon lifecycle, its blocking main method and its
 * Object methods, reading results from the map held in the rallaza.svc state var. All tests share
 * one static instance and the namespace's global state, so each test that rebinds a var restores
 * it in a finally block.
 */
package rallaza;

import static org.junit.Assert.*;

import clojure.lang.IDeref;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.util.Arrays;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Test;

public class svcTest {

// Creating it loads the namespace before any test reads its state.
private static final svc service = new svc();

private static Object kept(String key) {
    // Derefs the state var to an IDeref, then derefs that to a map and looks the keyword up; a
    // missing key gives null.
    return RT.get(((IDeref) RT.var("rallaza.svc", "state").deref()).deref(), Keyword.intern(key));
}

@Test
public void daemonLifecycle() {
    service.init(new DaemonContext() {
        public DaemonController getController() { return null; }
        public String[] getArguments() { return new String[] {"a", "b"}; }
    });
    assertEquals(Arrays.asList("a", "b"), kept("args"));
    service.start();
    assertEquals(true, kept("running"));
    service.stop();
    assertEquals(false, kept("running"));
    service.destroy();
    assertNull(kept("args"));
}

@Test
public void mainBlocksUntilStopped() throws Exception {
    Thread main = new Thread(() -> svc.main(new String[] {"x", "y"}));
    main.start();
    main.join(1000);
    assertTrue(main.isAlive());
    assertEquals(Arrays.asList("x", "y"), kept("args"));
    assertEquals(true, kept("running"));
    // Calling stop from this thread must end main's wait; the join then allows up to five seconds.
    service.stop();
    main.join(5000);
    assertFalse(main.isAlive());
}

@Test
public void objectMethodsFallBackOrDelegate() {
    svc other = new svc();
    assertTrue(service.equals(service));
    assertFalse(service.equals(other));
    assertEquals(System.identityHashCode(service), service.hashCode());
    assertTrue(service.toString().startsWith("rallaza.svc@"));
    try {
        service.clone();
        fail("clone returned");
    } catch (Exception e) {
        assertEquals(CloneNotSupportedException.class, e.getClass());
    }
    Var toStringVar = RT.var("rallaza.svc", "-toString");
    Var hashCodeVar = RT.var("rallaza.svc", "-hashCode");
    Var constantly = RT.var("clojure.core", "constantly");
    try {
        toStringVar.bindRoot(constantly.invoke("bound"));
        // 4294967297 is 2^32 + 1, so keeping the low 32 bits of the long gives the asserted 1.
        hashCodeVar.bindRoot(constantly.invoke(4294967297L));
        assertEquals("bound", service.toString());
        assertEquals(1, service.hashCode());
    } finally {
        toStringVar.unbindRoot();
        hashCodeVar.unbindRoot();
    }
}

@Test(expected = UnsupportedOperationException.class)
public void startThrowsWhenUnbound() {
    Var startVar = RT.var("rallaza.svc", "-start");
    // The raw root is saved so finally can rebind it, because other tests call start on the same
    // namespace.
    Object root = startVar.getRawRoot();
    startVar.unbindRoot();
    try {
        service.start();
    } finally {
        startVar.bindRoot(root);
    }
}

}
