package yo.host.model;

import yo.host.migration2.HostConfig;

/**
 * The host's model (HostConfig) under the name that widgets, jobs and screens know it by.
 */
public class HostModel extends HostConfig {
}
