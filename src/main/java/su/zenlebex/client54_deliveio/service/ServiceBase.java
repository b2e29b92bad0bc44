/*
 * Declares an empty abstract base type with no members.
 */
package su.zenlebex.client54_deliveio.service;

public abstract class ServiceBase {
}
