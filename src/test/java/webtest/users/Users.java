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
 * Creates users in every UserAdmin service that appears: alice (password "secret", group admin),
 * erin (password "pw2" stored as bytes, group admin), bob (password "pw", groups user and staff)
 * and carol (password "c", group user); the group user requires staff.
 */
public class Users implements BundleActivator {
    private ServiceTracker tracker;

    public void start(BundleContext bc) {
        tracker = new ServiceTracker(bc, UserAdmin.class.getName(), null) {
            public Object addingService(ServiceReference ref) {
                UserAdmin ua = (UserAdmin) context.getService(ref);
                user(ua, "alice", "secret", "admin");
                user(ua, "erin", "pw2".getBytes(), "admin");
                user(ua, "bob", "pw", "user");
                user(ua, "bob", "pw", "staff");
                user(ua, "carol", "c", "user");
                ((Group) ua.getRole("user")).addRequiredMember(ua.getRole("staff"));
                return ua;
            }
        };
        tracker.open();
    }

    @SuppressWarnings("unchecked")
    static void user(UserAdmin ua, String name, Object password, String group) {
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
