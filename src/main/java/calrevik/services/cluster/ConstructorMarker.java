/*
 * Empty type that serves as an extra constructor parameter; callers here pass null for it.
 */
package calrevik.services.cluster;

class ConstructorMarker {}
