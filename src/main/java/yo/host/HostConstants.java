/*
 * Empty final class that declares no constants or other members.
 */
package yo.host;

public final class HostConstants {
}
