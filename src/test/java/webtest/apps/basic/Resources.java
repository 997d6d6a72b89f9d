/*
 * Test servlet that either removes a servlet by name, when remove is given, or prints how the
 * context answers resource lookups for a present file, a missing file, the /static/ folder and the
 * real path. It also reports whether the temp directory attribute names an existing directory.
 */
package webtest.apps.basic;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** ServletContext resources of this (directory) bundle, and removeServlet(?remove=NAME). */
public class Resources extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        String remove = req.getParameter("remove");
        if (remove != null) {
            try {
                Object ctx = getServletContext();
                // removeServlet is not in the javax.servlet ServletContext interface, so it is
                // looked up by reflection on the context's class. Any failure, such as the method
                // being absent, is printed instead of the result.
                out.println("removed=" + ctx.getClass().getMethod("removeServlet", String.class).invoke(ctx, remove));
            } catch (Exception e) {
                out.println("removed=" + e);
            }
            return;
        }
        out.println("resource=" + getServletContext().getResource("/static/a.txt"));
        out.println("missing=" + getServletContext().getResource("/static/none.txt"));
        // A TreeSet sorts the paths so the output is the same on every run.
        out.println("paths=" + new TreeSet(getServletContext().getResourcePaths("/static/")));
        String real = getServletContext().getRealPath("/static/a.txt");
        // getRealPath may give null when the resource has no file on disk; otherwise the file is
        // read and trimmed.
        out.println("real=" + (real == null ? null : new String(Files.readAllBytes(new File(real).toPath())).trim()));
        File temp = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        out.println("tempdir=" + (temp != null && temp.isDirectory()));
    }
}
