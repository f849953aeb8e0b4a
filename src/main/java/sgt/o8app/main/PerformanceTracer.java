/*
 * Starts and stops Firebase Performance traces by name and keeps the running traces in a shared
 * static map.
 */
package sgt.o8app.main;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

public class PerformanceTracer {
    public static Map<String, Trace> traces = new HashMap<>();


    public static void stopTrace(final String traceName){

        Trace trace = traces.get(traceName);
        if(null!=trace){
            trace.stop();
            traces.remove(traceName);
        }

    }

    /**
     * A second start under a name already in use replaces the map entry, so stopTrace can then
     * stop only the newer trace.
     */
    public static void startTrace(final String traceName){
        Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
        traces.put(traceName,trace);
        trace.start();
    }

    public static String getRechargeTraceName(int rechargeType){

        // Type 2 gets its own trace name; every other type shares the Normal name.
        if(rechargeType == 2){
            return "ShowRechargeWebView_First";
        } else {
            return "ShowRechargeWebView_Normal";
        }

    }
}
