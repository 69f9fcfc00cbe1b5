/* Stand-in for the platform's cluster settings: only the members this module calls. */
package com.rentedex.ctp.cluster;

import com.rentedex.ctp.common.SystemEnvironment;

/** The cluster facts of this server. This program runs as one server: no cluster, and so the main node. */
public final class ClusterConfigBean {

    private static final ClusterConfigBean INSTANCE = new ClusterConfigBean();

    private ClusterConfigBean() {
    }

    public static ClusterConfigBean getInstance() {
        return INSTANCE;
    }

    /** Whether this server is one of a cluster (the host's setting: never). */
    public boolean isClusterEnabled() {
        return SystemEnvironment.isClusterEnabled();
    }

    /** Whether this server is the cluster's main node: a server on its own always is. */
    public boolean isClusterMain() {
        return !isClusterEnabled();
    }
}
