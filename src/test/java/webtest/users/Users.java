package webtest.users;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Creates users in every UserAdmin service that appears: alice (password "secret", group admin)
 * and bob (password "pw", group user).
 */
public class Users implements BundleActivator {
    private ServiceTracker tracker;

    public void start(BundleContext bc) {
        tracker = new ServiceTracker(bc, UserAdmin.class.getName(), null) {
            public Object addingService(ServiceReference ref) {
                UserAdmin ua = (UserAdmin) context.getService(ref);
                user(ua, "alice", "secret", "admin");
                user(ua, "bob", "pw", "user");
                return ua;
            }
        };
        tracker.open();
    }

    @SuppressWarnings("unchecked")
    static void user(UserAdmin ua, String name, String password, String group) {
        User u = (User) ua.createRole(name, Role.USER);
        if (u == null)
            u = (User) ua.getRole(name);
        u.getCredentials().put("password", password);
        Group g = (Group) ua.createRole(group, Role.GROUP);
        if (g == null)
            g = (Group) ua.getRole(group);
        g.addMember(u);
    }

    public void stop(BundleContext bc) {
        tracker.close();
    }
}
