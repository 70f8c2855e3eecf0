/*
 * Picks a base URL for each request from a fixed list, steering away from URLs that failed
 * recently. Nodes are kept sorted by last error time, oldest first. getUrl scans from the front
 * until it meets a recent failure, then picks at random among the nodes before it. registerError
 * stamps a node and re-sorts under the write lock, while getUrl reads under the read lock, so
 * readers never see a half-sorted list.
 */
package one.hprof.sdk.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RequestUrlSelector {

    private final ArrayList<Node> nodes;
    /**
     * Milliseconds a URL stays out of rotation after its last error.
     */
    private final long deactivateUrlTimeAfterFailure;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public RequestUrlSelector(List<String> urls, long deactivateUrlTimeAfterFailure) {
        if (urls == null || urls.isEmpty()) {
            throw new IllegalArgumentException("api urls is empty");
        }
        this.nodes = new ArrayList<>(urls.size());
        for (String url : urls) {
            nodes.add(new Node(url));
        }
        this.deactivateUrlTimeAfterFailure = deactivateUrlTimeAfterFailure;
    }

    public String getUrl() {
        lock.readLock().lock();
        try {
            if (nodes.size() == 1) {
                return nodes.get(0).url;
            }

            // nodes are sorted by last error time, so only the leading ones without a recent error are picked
            long expireTime = System.currentTimeMillis() - deactivateUrlTimeAfterFailure;
            // Starting at 1 keeps the first node eligible even if every URL failed recently. With
            // timestamps 0, 0 and now minus 5 s, and a 30 s window, the loop stops at index 2, so
            // size is 2.
            int size = 1;
            for (; size < nodes.size(); size++) {
                if (nodes.get(size).errorTimestamp > expireTime) {
                    break;
                }
            }

            int i = ThreadLocalRandom.current().nextInt(size);

            return nodes.get(i).url;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void registerError(String url) {
        lock.writeLock().lock();
        try {
            for (Node node : nodes) {
                if (node.url.equals(url)) {
                    node.errorTimestamp = System.currentTimeMillis();
                    Collections.sort(nodes);
                    return;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static class Node implements Comparable<Node> {

        private final String url;
        private long errorTimestamp;

        public Node(String url) {
            this.url = url;
        }

        @Override
        public int compareTo(Node o) {
            return Long.compare(errorTimestamp, o.errorTimestamp);
        }
    }

}
