// Stand-in for maps-utils NonHierarchicalDistanceBasedAlgorithm (maps are stood in for by rule): groups items lying close together on screen.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final double WORLD_SIZE_AT_ZOOM_0 = 256;

    private final List<T> items = new ArrayList<>();
    private int maxDistance = 100;

    /** In dp of the map at the zoom asked for. */
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    /**
     * Takes the items in the order added: each one not yet clustered starts a cluster at its own
     * position and takes every unclustered item within maxDistance of it (in both axes).
     */
    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(float zoom) {
        double span = maxDistance / (WORLD_SIZE_AT_ZOOM_0 * Math.pow(2, zoom));
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            T seed = left.get(0);
            StaticCluster<T> cluster = new StaticCluster<>(seed.getPosition());
            for (T item : new ArrayList<>(left)) {
                if (Math.abs(x(item.getPosition()) - x(seed.getPosition())) <= span && Math.abs(y(item.getPosition()) - y(seed.getPosition())) <= span) {
                    cluster.items.add(item);
                    left.remove(item);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
