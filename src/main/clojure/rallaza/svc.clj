(ns rallaza.svc
  "The functions behind the Daemon class rallaza.svc (svc.java), which loads this namespace."
  (:import (org.apache.commons.daemon DaemonContext)))

;; What -init kept, whether the service runs, and the promise that -stop delivers.
(def ^:private state (atom {}))

(defn -init [this ^DaemonContext context]
  (let [{:keys [args]} (reset! state {:args (vec (.getArguments context))
                                      :running false
                                      :stopped (promise)})]
    (println "init: args" args)))

(defn -start [this]
  (swap! state assoc :running true)
  (println "start: running"))

(defn -stop [this]
  (deliver (:stopped (swap! state assoc :running false)) true)
  (println "stop: stopped"))

(defn -destroy [this]
  (swap! state dissoc :args)
  (println "destroy: args dropped"))

(defn -main [& args]
  (let [service (rallaza.svc.)]
    (.init service (reify DaemonContext
                     (getController [_] nil)
                     (getArguments [_] (into-array String args))))
    (.start service)
    (.addShutdownHook (Runtime/getRuntime)
                      (Thread. #(do (.stop service) (.destroy service))))
    @(:stopped @state)))
