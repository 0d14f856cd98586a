// Stand-in for Jenkins, which Maven Central does not serve. It runs unsecured: every permission is granted.
package hudson.security;

public final class Permission {

    public static final Permission CONFIGURE = new Permission();
}
