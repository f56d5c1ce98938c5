/*
 * Holds the free-traffic module most recently stored by StreamAppFeatureImpl's bind and info
 * calls, as one instance built on first getInstance.
 */
package io.dcloud.appstream.js;

public class TrafficFreeHolder {
    private BaseTrafficFree trafficFree;
    private TrafficFreeHolder(){

    }

    private static class Holder{
        public final static TrafficFreeHolder INSTANCE = new TrafficFreeHolder();
    }

    public static TrafficFreeHolder getInstance(){
        return Holder.INSTANCE;
    }

    public void setTrafficFree(BaseTrafficFree trafficFree) {
        this.trafficFree = trafficFree;
    }

}
