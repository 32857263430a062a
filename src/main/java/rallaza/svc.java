/*
 * Adapts the Apache Commons Daemon lifecycle to Clojure functions. The static initializer loads
 * the rallaza/svc namespace. Each method then looks up a dash-prefixed Var in that namespace and
 * calls its function with this instance. When its Var is unbound, equals, toString, hashCode and
 * clone fall back to Object, while init, start, stop, destroy and main throw
 * UnsupportedOperationException.
 */
package rallaza;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class svc implements Daemon {

/**
 * Interning creates these Vars at class load even if the namespace never defines them, so each
 * method uses isBound to tell whether a function was supplied.
 */
private static final Var mainVar = Var.internPrivate("rallaza.svc", "-main");

private static final Var equalsVar = Var.internPrivate("rallaza.svc", "-equals");

private static final Var toStringVar =
        Var.internPrivate("rallaza.svc", "-toString");

private static final Var hashCodeVar =
        Var.internPrivate("rallaza.svc", "-hashCode");

private static final Var cloneVar = Var.internPrivate("rallaza.svc", "-clone");

private static final Var initVar = Var.internPrivate("rallaza.svc", "-init");

private static final Var startVar = Var.internPrivate("rallaza.svc", "-start");

private static final Var stopVar = Var.internPrivate("rallaza.svc", "-stop");

private static final Var destroyVar =
        Var.internPrivate("rallaza.svc", "-destroy");

// Loads the Clojure namespace that defines the implementing functions.
static {
    // Static fields above are set first, and any load failure makes class initialization fail.
    RT.var("clojure.core", "load").invoke("/rallaza/svc");
}

public boolean equals(Object other) {
    IFn realEquals = equalsVar.isBound() ? (IFn) equalsVar.get() : null;
    if (realEquals != null) {
        // The function must return a Boolean, since a nil result fails when unboxed.
        return (Boolean) realEquals.invoke(this, other);
    } else {
        return super.equals(other);
    }
}

public String toString() {
    IFn realToString = toStringVar.isBound() ? (IFn) toStringVar.get() : null;
    if (realToString != null) {
        return (String) realToString.invoke(this);
    } else {
        return super.toString();
    }
}

public int hashCode() {
    IFn realHashCode = hashCodeVar.isBound() ? (IFn) hashCodeVar.get() : null;
    if (realHashCode != null) {
        // The result is narrowed with intValue, so a Clojure long of 4294967297 becomes 1.
        return ((Number) realHashCode.invoke(this)).intValue();
    } else {
        return super.hashCode();
    }
}

public Object clone() {
    // Without -clone, Object.clone throws CloneNotSupportedException because this class does not
    // implement Cloneable; that and any other throwable pass through rethrow unwrapped.
    try {
        IFn realClone = cloneVar.isBound() ? (IFn) cloneVar.get() : null;
        if (realClone != null) {
            return realClone.invoke(this);
        } else {
            return super.clone();
        }
    } catch (Throwable t) {
        throw rethrow(t);
    }
}

public void init(DaemonContext daemonContext) {
    IFn realInit = initVar.isBound() ? (IFn) initVar.get() : null;
    if (realInit != null) {
        realInit.invoke(this, daemonContext);
    } else {
        // Lifecycle methods have no fallback, so a missing function fails the call.
        throw new UnsupportedOperationException("init (rallaza.svc/-init not defined?)");
    }
}

public void start() {
    IFn realStart = startVar.isBound() ? (IFn) startVar.get() : null;
    if (realStart != null) {
        realStart.invoke(this);
    } else {
        throw new UnsupportedOperationException("start (rallaza.svc/-start not defined?)");
    }
}

public void stop() {
    IFn realStop = stopVar.isBound() ? (IFn) stopVar.get() : null;
    if (realStop != null) {
        realStop.invoke(this);
    } else {
        throw new UnsupportedOperationException("stop (rallaza.svc/-stop not defined?)");
    }
}

public void destroy() {
    IFn realDestroy = destroyVar.isBound() ? (IFn) destroyVar.get() : null;
    if (realDestroy != null) {
        realDestroy.invoke(this);
    } else {
        throw new UnsupportedOperationException("destroy (rallaza.svc/-destroy not defined?)");
    }
}

public static void main(String[] args) {
    IFn realMain = mainVar.isBound() ? (IFn) mainVar.get() : null;
    if (realMain != null) {
        // An empty args array gives a null seq, so -main is called with no arguments.
        realMain.applyTo(RT.seq(args));
    } else {
        throw new UnsupportedOperationException("rallaza.svc/-main not defined");
    }
}

// Rethrows any throwable unchecked, without wrapping it.
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // The unchecked cast lets checked exceptions escape, and the return type lets callers write
    // throw rethrow(t).
    throw (T) t;
}

}
